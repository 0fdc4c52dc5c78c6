package unnamed;

import java.io.IOException;

public final class Font {

    private int handle;
    private Object data;
    private Image glyphs;
    private byte[] widths;
    private static int loadedFont = -1;
    private int height;

    Font(int h) {
        new Transform();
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
        widths = DataUtils.loadBytes(id);
        self.data = NativeGraphics.createFont(self.glyphs, self.widths);
        self.selectIfChanged();
        self.height = NativeGraphics.fontHeight();
        if (self.data != null) {
            return true;
        } else {
            return false;
        }
    }

    final int measure(CharBuffer buf) {
        selectIfChanged();
        return NativeGraphics.measureText(buf);
    }

    final int measureLimited(CharBuffer buf, int maxPixels) {
        selectIfChanged();
        return NativeGraphics.measureText(buf, maxPixels, 1);
    }

    final void drawAt(GlyphInfo gi, CharBuffer buf, int x, int y) {
        GlyphInfo glyph = gi;
        int buf2 = glyph.image;
        NativeGraphics.bindImage(buf2);
        selectIfChanged();
        int i = x + gi.offsetX;
        int scaleStyle2 = 0;
        NativeGraphics.drawText(buf, i, y + scaleStyle2 + gi.offsetY, 0);
    }

    final void drawCentered(GlyphInfo gi, CharBuffer buf, int cx, int cy) {
        int xx = cx - (measure(buf) >> 1);
        int yy = cy - (height >> 1);
        drawAt(gi, buf, xx, yy);
    }

    final void drawCenteredTop(GlyphInfo gi, CharBuffer buf, int cx, int y) {
        drawAt(gi, buf, cx - (measure(buf) >> 1), y);
    }

    final void drawClipped(GlyphInfo gi, CharBuffer buf, int maxPixels, int x, int y) {
        GlyphInfo glyph = gi;
        int buf2 = glyph.image;
        NativeGraphics.bindImage(buf2);
        selectIfChanged();
        int i = x + gi.offsetX;
        int scaleStyle2 = 0;
        NativeGraphics.drawTextClipped(
                buf, maxPixels, 1, i, y + scaleStyle2 + gi.offsetY, 0);
    }

    final int getHeight() {
        return height;
    }

    final Object getData() {
        return data;
    }
}
