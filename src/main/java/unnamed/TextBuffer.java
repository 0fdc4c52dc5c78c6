/*
 * A mutable character array with a used length: the append methods grow it in place and return
 * this for chaining, while concat and format build new buffers and leave this one unchanged.
 */
package unnamed;

// a growable run of characters; '%' marks where format() puts its argument
public final class TextBuffer {

    private static final char PLACEHOLDER = '%';
    private char[] chars;
    /**
     * Only chars[0..length) is the text; callers of charAt and setCharAt must keep indices below
     * length().
     */
    private int length;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(String s) {
        this(s.length());
        append(s);
    }

    public TextBuffer(int capacity) {
        chars = new char[capacity];
    }

    public final TextBuffer append(TextBuffer t) {
        for (int i = 0; i < t.length; i++) {
            put(t.chars[i]);
        }
        return this;
    }

    public final TextBuffer append(String s) {
        for (int i = 0; i < s.length(); i++) {
            put(s.charAt(i));
        }
        return this;
    }

    public final TextBuffer append(int value) {
        return append(String.valueOf(value));
    }

    private void put(char c) {
        if (length == chars.length) {
            // Grows to twice the length plus 4, so even an empty-capacity buffer grows: 0, then 4,
            // then 12, then 28.
            char[] grown = new char[(length << 1) + 4];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        chars[length++] = c;
    }

    public final TextBuffer concat(TextBuffer t) {
        return new TextBuffer(length + t.length).append(this).append(t);
    }

    public final TextBuffer format(String arg) {
        TextBuffer out = new TextBuffer(length + arg.length());
        for (int i = 0; i < length; i++) {
            // Every '%' takes arg, so "Lap %" with "2" gives "Lap 2"; without a '%' the result is
            // a copy.
            if (chars[i] == PLACEHOLDER) {
                out.append(arg);
            } else {
                out.put(chars[i]);
            }
        }
        return out;
    }

    public final TextBuffer format(int value) {
        return format(String.valueOf(value));
    }

    public final void clear() {
        // Keeps the array, so later appends reuse its capacity.
        length = 0;
    }

    public final int length() {
        return length;
    }

    public final int capacity() {
        return chars.length;
    }

    public final char charAt(int i) {
        return chars[i];
    }

    public final void setCharAt(int i, char c) {
        chars[i] = c;
    }

    public final String toString() {
        return new String(chars, 0, length);
    }
}
