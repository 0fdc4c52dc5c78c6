package unnamed;

import javax.microedition.lcdui.Graphics;

// draws the route through the view matrix, its gates, and the markers of the rider's model
// modes: 1 the start (the view zooms in), 2 a lap (the route flashes), 3 riding
public final class MapDisplay {

    /**
     * Milliseconds, for both the start and the lap animation.
     */
    private static final int ANIMATION = 1200;
    public int animTimer;
    /**
     * 2 while a start or lap animation is set, -1 otherwise.
     */
    public int pendingEvent = -1;
    private GameController controller;
    private int mode = 3;
    private int[] markers = new int[96];
    private int markerCount;
    private long lastDraw;

    public MapDisplay(GameController controller) {
        this.controller = controller;
    }

    public final void init() {
        refresh();
    }

    public final void stop() {
        animTimer = 0;
        pendingEvent = -1;
        mode = 3;
    }

    public final void dispose() {
        markerCount = 0;
        lastDraw = 0;
    }

    // the animation of a mode ends in event 2
    public final void setMode(int m) {
        mode = m;
        // Riding has no animation.
        animTimer = m == 3 ? 0 : ANIMATION;
        pendingEvent = m == 3 ? -1 : 2;
    }

    // the next frame starts the animation clock anew (after a pause or a panel)
    public final void refresh() {
        // With lastDraw 0, draw takes no time off, so time spent away does not count.
        lastDraw = 0;
    }

    public final void addMarker(int x, int y, int colour) {
        // 96 ints hold 32 markers; later ones in a frame are dropped.
        if (markerCount < markers.length) {
            markers[markerCount++] = x;
            markers[markerCount++] = y;
            markers[markerCount++] = colour;
        }
    }

    // one screen coordinate (row 0: x, row 4: y) of a route point, zoomed about centre
    private static int transform(int[] m, int row, int x, int y, int z, int centre, int zoom) {
        // m holds rows of four in 16.16 fixed point; the fourth entry adds after the shift. The
        // distance from centre is then scaled by zoom / 65536: 32768 brings a point 100 px off
        // centre to 50.
        return centre + (int) ((long) ((m[row] * x + m[row + 1] * y + m[row + 2] * z >> 16) + m[row + 3] - centre) * zoom >> 16);
    }

    public final void draw(Canvas target, int[] m) {
        long now = System.currentTimeMillis();
        if (lastDraw > 0) {
            animTimer -= (int) (now - lastDraw);
        }
        lastDraw = now;
        target.clear(null, -13610976);
        Graphics g = target.graphics;
        int cx = controller.getScreenWidth() >> 1;
        int cy = controller.getScreenHeight() * 2 / 3;
        // the start zooms in from far; a lap flashes the route
        int zoom = mode == 1 && animTimer > 0 ? 65536 - (animTimer << 16) / ANIMATION * 7 / 8 : 65536;
        // The route colour alternates every 150 ms while the lap animation runs.
        g.setColor(mode == 2 && animTimer > 0 && (animTimer / 150 & 1) == 0 ? 16776960 : 14737632);
        int[] route = controller.getWorldState().route;
        // Four ints per point: x, y, z and gate.
        int points = route.length >> 2;
        int lastX = 0;
        int lastY = 0;
        // Runs to points inclusive, wrapping to point 0 so the line closes the loop.
        for (int i = 0; i <= points; i++) {
            int p = (i % points) << 2;
            int x = route[p];
            int y = route[p + 1];
            int z = route[p + 2];
            int sx = transform(m, 0, x, y, z, cx, zoom) + target.offsetX;
            int sy = transform(m, 4, x, y, z, cy, zoom) + target.offsetY;
            if (i > 0) {
                g.drawLine(lastX, lastY, sx, sy);
            }
            if (i < points && route[p + 3] != 0) {
                // the gate's window, across the route from this point
                int n = ((i + 1) % points) << 2;
                int dx = route[n] - x;
                int dy = route[n + 1] - y;
                // At least 1, so coinciding points never divide by zero.
                int flat = Math.max(1, (int) Math.sqrt((double) (dx * dx + dy * dy)));
                // Gate 2 sits on the route; each step away moves 60 units sideways. Heading along
                // +x, gate 3 lands 60 units toward +y.
                int offset = (route[p + 3] - 2) * 60;
                int gx = x - dy * offset / flat;
                int gy = y + dx * offset / flat;
                // The route colour is restored so the flash carries on past the gate.
                int colour = g.getColor();
                g.setColor(16728128);
                // A 7×7 square centred on the gate.
                g.fillRect(transform(m, 0, gx, gy, z, cx, zoom) + target.offsetX - 3, transform(m, 4, gx, gy, z, cy, zoom) + target.offsetY - 3, 7, 7);
                g.setColor(colour);
            }
            lastX = sx;
            lastY = sy;
        }
        for (int i = 0; i < markerCount; i += 3) {
            g.setColor(markers[i + 2] & 16777215);
            g.fillRect(markers[i] + target.offsetX - 1, markers[i + 1] + target.offsetY - 1, 3, 3);
        }
        // Markers last one frame and must be added again before each draw.
        markerCount = 0;
    }
}
