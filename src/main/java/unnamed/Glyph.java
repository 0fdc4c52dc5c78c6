/*
 * Draws one frame of a sprite sheet. setFrame copies the frame's placement into frameRect, and
 * draw copies that frame's source region to x,y, shifted by frameRect's position and the Canvas
 * offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a sprite: an Image cut into frames by a FrameData
public final class Glyph {

    private Image image;
    private FrameData frames;
    private int frame;
    public Rect frameRect = new Rect();

    Glyph(Image image, FrameData frames) {
        this.image = image;
        this.frames = frames;
        setFrame(0);
    }

    public final void setFrame(int i) {
        frame = i;
        frameRect.set(frames.frameX[i], frames.frameY[i], frames.frameW[i], frames.frameH[i]);
    }

    public final void draw(Canvas target, int x, int y) {
        int w = frames.srcW[frame];
        int h = frames.srcH[frame];
        // Frames with no source area are skipped.
        if (w > 0 && h > 0) {
            target.graphics.drawRegion(image, frames.srcX[frame], frames.srcY[frame], w, h, 0,
                    x + frameRect.x + target.offsetX, y + frameRect.y + target.offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
