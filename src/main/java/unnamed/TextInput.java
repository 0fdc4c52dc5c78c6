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
        maxLength = text.length();
        inputTimer = DataUtils.newHandle();
        blinkTimer = DataUtils.newHandle();
        pendingKey = -1;
        palette.set(pal);
        cachedPalette.set(pal);
        Rect t = cachedPalette;
        t.offset(t, 1, 1);
        keyLabels = new String[12];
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
        TextInput ti = this;
        int total = 0;
        if (ti.font != null) {
            total += ti.font.getHeight();
        }
        if (ti.cursorView != null) {
            ti.cursorView.setFrame(ti.selStart);
            total += ti.cursorView.frameRect.height;
            ti.cursorView.setFrame(ti.selEnd);
            total += ti.cursorView.frameRect.height;
        }
        return total;
    }
}
