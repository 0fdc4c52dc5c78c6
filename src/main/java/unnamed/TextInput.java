package unnamed;

public final class TextInput {

    Font font;
    public CharBuffer text;
    public Transform palette = new Transform();
    private Transform cachedPalette = new Transform();
    int selected;
    int cursorX;
    int cursorY;
    int maxLength;
    private String[] keyLabels;
    TextCursor cursorView;
    int selStart;
    int selEnd;
    DrawQueue drawQueue;

    public TextInput(Font f, CharBuffer initial, Transform pal) {
        font = f;
        text = new CharBuffer(4);
        if (initial != null) {
            text.append(initial);
        }
        text.append("AAA");
        maxLength = text.length();
        cursorX = DataUtils.newHandle();
        cursorY = DataUtils.newHandle();
        selected = -1;
        palette.set(pal);
        cachedPalette.set(pal);
        Transform t = cachedPalette;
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

    final int totalHeight() {
        TextInput ti = this;
        int total = 0;
        if (ti.font != null) {
            total += ti.font.getHeight();
        }
        if (ti.cursorView != null) {
            ti.cursorView.setIndex(ti.selStart);
            total += ti.cursorView.bounds.height;
            ti.cursorView.setIndex(ti.selEnd);
            total += ti.cursorView.bounds.height;
        }
        return total;
    }
}
