/*
 * Keeps the current language's texts, a bound bitmap font and a bound Graphics surface as static
 * state, and draws text by copying glyph cells out of the font image. init must run before
 * bindSurface. bindImage picks the surface that draw writes to, and bindFont picks the font that
 * the measure and draw methods read. load fills the language codes and system texts from resource
 * 0's bytes. loadPack and setLanguage reload the game texts whenever the pack or the language
 * changes, and getText and getSystemText wrap one table line in a TextBuffer with its '%' filled
 * in.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// texts of the current language, bitmap fonts and the draw surfaces they are drawn on
public final class NativeGraphics {

    /**
     * Graphics per surface handle; a handle is simply its index here, handed out in order by
     * bindSurface.
     */
    private static Graphics[] surfaces;
    private static int surfaceCount;
    private static Graphics surface;
    /**
     * The bound font as built by createFont: [0] the glyph image, [1] the byte widths, [2] the x
     * offset of each glyph cell.
     */
    private static Object[] font;
    private static String[] languages = new String[0];
    private static String[] systemTexts = new String[0];
    private static String[] texts = new String[0];
    /**
     * pack and language together pick the text resource, so a change to either one reloads texts.
     */
    private static int pack;
    private static int language;

    public static void init(MIDlet midlet) {
        surfaces = new Graphics[4];
        surfaceCount = 0;
    }

    // a Canvas hands its Graphics to its surface handle (-1: a new handle)
    public static int bindSurface(int handle, Graphics g) {
        if (handle < 0) {
            // A full table doubles, 4 then 8 then 16 handles, copying the old entries over.
            if (surfaceCount == surfaces.length) {
                Graphics[] grown = new Graphics[surfaceCount << 1];
                System.arraycopy(surfaces, 0, grown, 0, surfaceCount);
                surfaces = grown;
            }
            handle = surfaceCount++;
        }
        // An existing handle keeps its index and only its Graphics is replaced.
        surfaces[handle] = g;
        return handle;
    }

    public static void bindImage(int handle) {
        surface = surfaces[handle];
    }

    private static String[] split(String all, char separator) {
        // One piece more than there are separators, so "" gives [""] and "a\nb\n" gives ["a", "b",
        // ""].
        int count = 1;
        for (int i = all.indexOf(separator); i >= 0; i = all.indexOf(separator, i + 1)) {
            count++;
        }
        String[] out = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf(separator, start);
            out[i] = all.substring(start, end < 0 ? all.length() : end);
            start = end + 1;
        }
        return out;
    }

    private static String[] lines(byte[] data) throws IOException {
        return split(new String(data, "UTF-8"), '\n');
    }

    // resource 0: the first line holds the language codes, the others the system texts
    public static void load(byte[] data) throws IOException {
        String[] all = lines(data);
        // Codes are split on single spaces; trim only removes whitespace at the two ends of the
        // line.
        languages = split(all[0].trim(), ' ');
        systemTexts = new String[all.length - 1];
        System.arraycopy(all, 1, systemTexts, 0, systemTexts.length);
    }

    // the game texts of the current language: resource pack * 1000 + language
    public static void loadPack(int id) throws IOException {
        pack = id;
        // For example, pack 2 in language 1 reads resource 2001.
        texts = lines(DataUtils.loadResource(pack * 1000 + language));
    }

    public static int resolveLanguage(int setting) {
        if (setting >= 0 && setting < languages.length) {
            return setting;
        }
        // An out-of-range setting such as -1 falls back to the device locale: with codes {en, de},
        // a locale "de-DE" picks 1, and no match gives -1.
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < languages.length; i++) {
            if (locale.startsWith(languages[i])) {
                return i;
            }
        }
        return -1;
    }

    public static void setLanguage(int lang) throws IOException {
        language = lang;
        loadPack(pack);
    }

    private static TextBuffer text(String[] table, int id, TextBuffer arg) {
        // An id past the end of the table yields an empty text; id must not be negative, and every
        // '%' in the line takes arg.
        TextBuffer t = new TextBuffer(id < table.length ? table[id] : "");
        return arg == null ? t : t.format(arg.toString());
    }

    public static TextBuffer getText(int id, TextBuffer arg) {
        return text(texts, id, arg);
    }

    public static TextBuffer getSystemText(int id, TextBuffer arg) {
        return text(systemTexts, id, arg);
    }

    // one row of cells in the glyph image, one width a character from ' '
    public static Object createFont(Image glyphs, byte[] widths) {
        if (glyphs == null || widths == null) {
            return null;
        }
        // Prefix sums of the widths give the x where each cell starts: widths {3, 5, 4} give
        // offsets {0, 3, 8}.
        int[] offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
        return new Object[] { glyphs, widths, offsets };
    }

    public static void bindFont(Object f) {
        font = (Object[]) f;
    }

    public static int fontHeight() {
        return ((Image) font[0]).getHeight();
    }

    private static int width(char c) {
        byte[] widths = (byte[]) font[1];
        // Characters below ' ' or past the width table count as width 0, so they are neither
        // measured nor drawn.
        int i = c - 32;
        return i >= 0 && i < widths.length ? widths[i] : 0;
    }

    public static int measureText(TextBuffer t) {
        int w = 0;
        for (int i = 0; i < t.length(); i++) {
            w += width(t.charAt(i));
        }
        return w;
    }

    // how many characters from the start fit in maxPixels
    public static int measureText(TextBuffer t, int maxPixels, int mode) {
        int i = 0;
        // Stops before the first character that would overflow: with widths of 5 and maxPixels 12
        // it returns 2, since the third character would need 15.
        for (int w = 0; i < t.length() && (w += width(t.charAt(i))) <= maxPixels; i++) {
        }
        return i;
    }

    public static void drawText(TextBuffer t, int x, int y, int anchor) {
        draw(t, t.length(), x, y);
    }

    public static void drawTextClipped(TextBuffer t, int maxPixels, int mode, int x, int y, int anchor) {
        draw(t, measureText(t, maxPixels, mode), x, y);
    }

    private static void draw(TextBuffer t, int count, int x, int y) {
        Image glyphs = (Image) font[0];
        int[] offsets = (int[]) font[2];
        for (int i = 0; i < count; i++) {
            char c = t.charAt(i);
            int w = width(c);
            // Each drawn region is the glyph's width by the full image height, placed with its
            // top-left corner at x, y; x then advances by that width.
            if (w > 0) {
                surface.drawRegion(glyphs, offsets[c - 32], 0, w, glyphs.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += w;
        }
    }
}
