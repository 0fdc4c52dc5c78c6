/*
 * Holds the state of a keypad text field: the text, two rectangles, two timer handles, cursor and
 * selection indices, and the letters for each key.
 */
package unnamed;

public final class TextInput {

    Font font;
    public TextBuffer text;
    public Rect palette = new Rect();
    private Rect cachedPalette = new Rect();
    int pendingKey;
    int inputTimer;
    int blinkTimer;
    int cursor;
    int maxLength;
    private String[] keyLabels;
    Glyph cursorView;
    int selStart;
    int selEnd;
    DrawQueue drawQueue;

    public TextInput(Font f, TextBuffer initial, Rect pal) {
        font = f;
        text = new TextBuffer(4);
        if (initial != null) {
            text.append(initial);
        }
        text.append("AAA");
        // After construction the text ends with "AAA", so maxLength is the initial length plus 3,
        // or just 3 when there is no initial text.
        maxLength = text.length();
        inputTimer = DataUtils.newHandle();
        blinkTimer = DataUtils.newHandle();
        pendingKey = -1;
        palette.set(pal);
        cachedPalette.set(pal);
        // cachedPalette is a copy of the given rectangle passed through offset by 1, 1.
        cachedPalette.offset(cachedPalette, 1, 1);
        // Labels are indexed by key digit: keys 2 to 9 carry letters, and keys 0, 1, 10 and 11
        // carry none.
        keyLabels = new String[12];
        keyLabels[0] = "";
        keyLabels[1] = "";
        keyLabels[2] = "ABC";
        keyLabels[3] = "DEF";
        keyLabels[4] = "GHI";
        keyLabels[5] = "JKL";
        keyLabels[6] = "MNO";
        keyLabels[7] = "PQRS";
        keyLabels[8] = "TUV";
        keyLabels[9] = "WXYZ";
        keyLabels[10] = "";
        keyLabels[11] = "";
    }

    final int getBoxHeight() {
        int total = 0;
        if (font != null) {
            total += font.getHeight();
        }
        if (cursorView != null) {
            // Adds the font height and the heights of the selStart and selEnd frames, for example
            // 12 + 8 + 10 = 30; cursorView is left on the selEnd frame.
            cursorView.setFrame(selStart);
            total += cursorView.frameRect.height;
            cursorView.setFrame(selEnd);
            total += cursorView.frameRect.height;
        }
        return total;
    }
}
