package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Font {

    private int handle;
    private Object data;
    private Image glyphs;
    private byte[] widths;
    private static int loadedFont = -1;
    private int height;

    Font(int h) {
        new Rect();
        handle = h;
    }

    public static void invalidate() {
        loadedFont = -1;
    }

    public final boolean selectIfChanged() {
        if (loadedFont == handle) {
            return false;
        }
        NativeGraphics.bindFont(data);
        loadedFont = handle;
        return true;
    }

    public final boolean load(int dataId, int glyphsImage) throws IOException {
        glyphs = DataUtils.loadImage(dataId, false);
        int id = glyphsImage;
        Font self = this;
        widths = DataUtils.loadResource(id);
        self.data = NativeGraphics.createFont(self.glyphs, self.widths);
        self.selectIfChanged();
        self.height = NativeGraphics.fontHeight();
        if (self.data != null) {
            return true;
        } else {
            return false;
        }
    }

    final int measure(TextBuffer buf) {
        selectIfChanged();
        return NativeGraphics.measureText(buf);
    }

    final int measureLimited(TextBuffer buf, int maxPixels) {
        selectIfChanged();
        return NativeGraphics.measureText(buf, maxPixels, 1);
    }

    final void drawAt(Canvas gi, TextBuffer buf, int x, int y) {
        Canvas glyph = gi;
        int buf2 = glyph.image;
        NativeGraphics.bindImage(buf2);
        selectIfChanged();
        int i = x + gi.offsetX;
        int scaleStyle2 = 0;
        NativeGraphics.drawText(buf, i, y + scaleStyle2 + gi.offsetY, 0);
    }

    final void drawCentered(Canvas gi, TextBuffer buf, int cx, int cy) {
        int xx = cx - (measure(buf) >> 1);
        int yy = cy - (height >> 1);
        drawAt(gi, buf, xx, yy);
    }

    final void drawCenteredTop(Canvas gi, TextBuffer buf, int cx, int y) {
        drawAt(gi, buf, cx - (measure(buf) >> 1), y);
    }

    final void drawClipped(Canvas gi, TextBuffer buf, int maxPixels, int x, int y) {
        Canvas glyph = gi;
        int buf2 = glyph.image;
        NativeGraphics.bindImage(buf2);
        selectIfChanged();
        int i = x + gi.offsetX;
        int scaleStyle2 = 0;
        NativeGraphics.drawTextClipped(
                buf, maxPixels, 1, i, y + scaleStyle2 + gi.offsetY, 0);
    }

    final int charWidth(TextBuffer buf, int i) {
        int c = buf.charAt(i) - 32;
        return c >= 0 && c < widths.length ? widths[c] : 0;
    }

    final void drawChar(Canvas gi, TextBuffer buf, int i, int x, int y) {
        drawAt(gi, new TextBuffer(String.valueOf(buf.charAt(i))), x, y);
    }

    final int getHeight() {
        return height;
    }

    final Object getData() {
        return data;
    }
}
