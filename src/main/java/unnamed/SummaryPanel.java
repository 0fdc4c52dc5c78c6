/*
 * Lays out a text into lines that fit a rectangle and draws the visible lines in a frame, with
 * optional centring, a highlighted row and scroll markers. relayout must run before drawing: it
 * stores the inputs, wraps the text and works out how many rows fit. setMessage, the scroll
 * methods and rowAt all work on that layout, and draw shows it until dismiss.
 */
package unnamed;

// a framed, word-wrapped text ('|' breaks the line); with a selection it is a menu list
public final class SummaryPanel {

    private static final int PAD = 4;
    public Rect bounds = new Rect();
    private Rect area = new Rect();
    public int selectedIndex = -1;
    /**
     * Shared by every panel: these hold the arguments of the latest relayout, whichever panel made
     * it.
     */
    public static Font lastFont;
    public static TextBuffer lastText;
    public static Glyph lastStyle;
    public static int lastMode;
    public static int lastAlign;
    public static int lastScroll;
    public static int lastSelection;
    private Font font;
    private TextBuffer text;
    private Glyph style;
    private int mode;
    private int align;
    private int scroll;
    private TextBuffer[] lines = new TextBuffer[0];
    /**
     * visible is the number of rows that fit, at least 1; the scroll methods keep scroll within
     * 0..lines.length - visible.
     */
    private int visible;
    private boolean closed;

    public SummaryPanel() {
    }

    public SummaryPanel(Font font, TextBuffer text, Rect area, Glyph style, int mode) {
        relayout(font, text, area, style, mode, 0, 0, -1);
    }

    public final void setup(Font font, TextBuffer text, Rect area, int mode) {
        relayout(font, text, area, null, mode, 0, 0, -1);
    }

    // mode 1 shrinks the panel to its text; align 1 centres the lines
    public final void relayout(Font font, TextBuffer text, Rect area, Glyph style, int mode, int align, int scroll, int selection) {
        lastFont = this.font = font;
        lastText = this.text = text;
        lastStyle = this.style = style;
        lastMode = this.mode = mode;
        lastAlign = this.align = align;
        lastScroll = this.scroll = scroll;
        lastSelection = selectedIndex = selection;
        closed = false;
        this.area.set(area);
        bounds.set(area);
        // The text gets the width minus PAD pixels of padding on each side.
        wrap(area.width - (PAD << 1));
        int lineHeight = font.getHeight();
        if (mode == 1) {
            // For example, 3 lines at 10 px make the panel 38 high, never more than area's height.
            bounds.height = Math.min(area.height, lines.length * lineHeight + (PAD << 1));
        }
        visible = Math.max(1, (bounds.height - (PAD << 1)) / lineHeight);
    }

    private void wrap(int width) {
        // Each line ends at a space, a '|' or the end of the text, so text.length() + 1 slots
        // always suffice.
        TextBuffer[] out = new TextBuffer[text.length() + 1];
        int count = 0;
        TextBuffer line = new TextBuffer();
        TextBuffer word = new TextBuffer();
        for (int i = 0; i <= text.length(); i++) {
            // A '|' after the last character flushes the final word and line.
            char c = i < text.length() ? text.charAt(i) : '|';
            if (c != ' ' && c != '|') {
                word.append(String.valueOf(c));
                continue;
            }
            // A word that would overflow starts a new line, unless the line is empty, so a word
            // wider than width stands alone; each word's trailing space counts in the measure.
            if (line.length() > 0 && font.measure(line) + font.measure(word) > width) {
                out[count++] = line;
                line = new TextBuffer();
            }
            line.append(word);
            word.clear();
            // '|' always ends the line, so "ab|cd" gives two lines, and a text ending in '|' ends
            // with an empty line.
            if (c == '|') {
                out[count++] = line;
                line = new TextBuffer();
            } else {
                line.append(" ");
            }
        }
        lines = new TextBuffer[count];
        System.arraycopy(out, 0, lines, 0, count);
    }

    public final void setMessage(TextBuffer message) {
        // Keeps the font, area, style, mode and align, returns scroll to the top and clears the
        // selection.
        relayout(font, message, area, style, mode, align, 0, -1);
    }

    public final void scrollUp() {
        if (scroll > 0) {
            scroll--;
        }
    }

    public final void scrollDown() {
        if (scroll + visible < lines.length) {
            scroll++;
        }
    }

    // the line drawn at a point, -1 where there is none
    public final int rowAt(int x, int y) {
        // With bounds.y 0 and a line height of 10, y 25 gives row 2 + scroll; points in the top
        // padding, beside the panel or below the shown rows give -1.
        int i = scroll + (y - bounds.y - PAD) / font.getHeight();
        return x >= bounds.x && x < bounds.x + bounds.width && y >= bounds.y + PAD && i < lines.length && i < scroll + visible ? i : -1;
    }

    public final void dismiss() {
        closed = true;
    }

    public final void draw(Canvas g) {
        if (closed) {
            return;
        }
        if (selectedIndex >= 0) {
            // Scrolls just enough to show the selection: with visible 3 and selectedIndex 5,
            // scroll stays within 3..5.
            scroll = DataUtils.clamp(scroll, selectedIndex - visible + 1, selectedIndex);
        }
        g.drawFrame(bounds, -14671808, -1, 1);
        int lineHeight = font.getHeight();
        Rect row = DataUtils.obtainRect();
        for (int i = scroll; i < lines.length && i < scroll + visible; i++) {
            int y = bounds.y + PAD + (i - scroll) * lineHeight;
            if (i == selectedIndex) {
                row.set(bounds.x + 1, y, bounds.width - 2, lineHeight);
                g.fillRect(row, -12558176);
            }
            if (align == 1) {
                font.drawCenteredTop(g, lines[i], bounds.x + (bounds.width >> 1), y);
            } else {
                font.drawAt(g, lines[i], bounds.x + PAD, y);
            }
        }
        DataUtils.releaseRect(row);
        // Frame 3 is drawn at the top right when rows lie above, and frame 4 at the bottom right
        // when rows lie below.
        if (style != null && scroll > 0) {
            style.setFrame(3);
            style.draw(g, bounds.x + bounds.width - style.frameRect.width, bounds.y);
        }
        if (style != null && scroll + visible < lines.length) {
            style.setFrame(4);
            style.draw(g, bounds.x + bounds.width - style.frameRect.width, bounds.y + bounds.height - style.frameRect.height);
        }
    }
}
