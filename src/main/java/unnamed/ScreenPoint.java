/*
 * A mutable x, y, z triple; RideSession uses it for tilt input and for projected points.
 */
package unnamed;

public final class ScreenPoint {

    public int x;
    public int y;
    public int z;

    public ScreenPoint() {
    }

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
