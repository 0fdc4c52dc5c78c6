/*
 * A mutable x, y, width, height rectangle whose setters overwrite all four fields from arguments
 * read first, so a Rect may be its own source; grow of (10, 10, 20, 20) by 2, 3 gives (8, 7, 24,
 * 26).
 */
package unnamed;

public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect r) {
        set(r.x, r.y, r.width, r.height);
    }

    // src widened by dx, dy on every side
    public final void grow(Rect src, int dx, int dy) {
        set(src.x - dx, src.y - dy, src.width + (dx << 1), src.height + (dy << 1));
    }

    public final void offset(Rect src, int dx, int dy) {
        set(src.x + dx, src.y + dy, src.width, src.height);
    }
}
