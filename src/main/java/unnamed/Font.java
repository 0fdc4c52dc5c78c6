/*
 * Wraps a native-graphics font built from a glyph image and a width table, and measures and draws
 * TextBuffer text with it. The static loadedFont records which handle is bound, so each method
 * rebinds only when another font was used last; invalidate forces the next call to rebind. load
 * must run before the other calls, since it creates the native data and reads the height.
 */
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

    public final boolean load(int glyphsImage, int widthsId) throws IOException {
        glyphs = DataUtils.loadImage(glyphsImage, false);
        widths = DataUtils.loadResource(widthsId);
        data = NativeGraphics.createFont(glyphs, widths);
        // Binding first makes fontHeight report this font's height.
        selectIfChanged();
        height = NativeGraphics.fontHeight();
        return data != null;
    }

    final int measure(TextBuffer buf) {
        selectIfChanged();
        return NativeGraphics.measureText(buf);
    }

    final int measureLimited(TextBuffer buf, int maxPixels) {
        selectIfChanged();
        return NativeGraphics.measureText(buf, maxPixels, 1);
    }

    final void drawAt(Canvas g, TextBuffer buf, int x, int y) {
        NativeGraphics.bindImage(g.image);
        selectIfChanged();
        NativeGraphics.drawText(buf, x + g.offsetX, y + g.offsetY, 0);
    }

    final void drawCentered(Canvas g, TextBuffer buf, int cx, int cy) {
        // Centers on both axes: text of width 40 and height 10 around (100, 50) is drawn at (80,
        // 45).
        int xx = cx - (measure(buf) >> 1);
        int yy = cy - (height >> 1);
        drawAt(g, buf, xx, yy);
    }

    final void drawCenteredTop(Canvas g, TextBuffer buf, int cx, int y) {
        drawAt(g, buf, cx - (measure(buf) >> 1), y);
    }

    final void drawClipped(Canvas g, TextBuffer buf, int maxPixels, int x, int y) {
        NativeGraphics.bindImage(g.image);
        selectIfChanged();
        NativeGraphics.drawTextClipped(
                buf, maxPixels, 1, x + g.offsetX, y + g.offsetY, 0);
    }

    final int charWidth(TextBuffer buf, int i) {
        // The width table starts at character 32, so 'A' (65) reads entry 33; characters outside
        // the table count as width 0.
        int c = buf.charAt(i) - 32;
        return c >= 0 && c < widths.length ? widths[c] : 0;
    }

    final void drawChar(Canvas g, TextBuffer buf, int i, int x, int y) {
        drawAt(g, new TextBuffer(String.valueOf(buf.charAt(i))), x, y);
    }

    final int getHeight() {
        return height;
    }

    final Object getData() {
        return data;
    }
}
