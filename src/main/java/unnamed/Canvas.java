/*
 * Draws through one lcdui Graphics, adding offsetX and offsetY to every position, while the clip
 * covers width by height from the surface's corner. bind stores the Graphics and the handle that
 * NativeGraphics.bindSurface returns, and it has to run before anything is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game's draw target: the screen's Graphics or an Image's; colours are 0xAARRGGBB, alpha 0 draws nothing
public final class Canvas {

    /**
     * -1 until the first bind; the held handle is passed back to bindSurface on each rebind.
     */
    public int image = -1;
    public int offsetX;
    public int offsetY;
    Graphics graphics;
    private int width;
    private int height;

    /**
     * With a null target no Graphics is set, so bind must come before any drawing call.
     */
    public Canvas(Image target, int width, int height) {
        if (target != null) {
            bind(target.getGraphics(), width, height);
        }
        resize(width, height);
    }

    public final void bind(Graphics g, int width, int height) {
        graphics = g;
        image = NativeGraphics.bindSurface(image, g);
        resize(width, height);
    }

    public final void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // Before a Graphics is bound, only the size is recorded.
        if (graphics != null) {
            resetClip();
        }
    }

    public final void clear(Rect r, int colour) {
        if (r == null) {
            // The offset is subtracted so fill's addition cancels it: with offsetX 10, fill(-10,
            // ...) draws from x 0 and covers the whole target.
            fill(-offsetX, -offsetY, width, height, colour);
        } else {
            fillRect(r, colour);
        }
    }

    public final void fillRect(Rect r, int colour) {
        fill(r.x, r.y, r.width, r.height, colour);
    }

    private void fill(int x, int y, int w, int h, int colour) {
        if ((colour >>> 24) != 0) {
            // Masking to the low 24 bits drops the alpha byte before it reaches setColor.
            graphics.setColor(colour & 16777215);
            graphics.fillRect(x + offsetX, y + offsetY, w, h);
        }
    }

    public final void drawFrame(Rect r, int fill, int border, int borderWidth) {
        fillRect(r, fill);
        if ((border >>> 24) != 0) {
            graphics.setColor(border & 16777215);
            for (int i = 0; i < borderWidth; i++) {
                // Each pass draws one ring, one pixel further in; drawRect covers w + 1 pixels,
                // hence the -1. Width 20 with borderWidth 2 gives a ring 19 wide at x, then 17
                // wide at x + 1.
                graphics.drawRect(r.x + offsetX + i, r.y + offsetY + i, r.width - 1 - (i << 1), r.height - 1 - (i << 1));
            }
        }
    }

    public final void drawImage(Image img, int x, int y) {
        graphics.drawImage(img, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void setClip(Rect r) {
        graphics.setClip(r.x + offsetX, r.y + offsetY, r.width, r.height);
    }

    public final void resetClip() {
        // The clip ignores the offset and always spans the whole target from 0,0.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Offsets add up, so callers undo a shift by translating by the negative amount.
     */
    public final void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }
}
