/*
 * Adapts the lcdui Canvas to the game. Key and pointer callbacks become three-int events in a
 * static queue guarded by the class lock, and update drains that queue on the game's thread into
 * the GameHost. start makes and initializes the GameController before storing it, so paint,
 * showNotify and hideNotify do nothing until initialization is done. held stores the pressed
 * flags, so a second press without a release is dropped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// the lcdui canvas: queues key and pointer events and hands them to the game on its own thread
public final class GameCanvas extends javax.microedition.lcdui.Canvas {

    public GameHost screen;
    public boolean busy;
    /**
     * Three ints per event (type, a, b), so 96 slots hold 32 events. Types: 0 key down, 1 key up,
     * 2 press, 3 release, 4 drag.
     */
    private static int[] events = new int[96];
    private static int eventCount;
    /**
     * Bitmask of the flags of keys currently down.
     */
    private static int held;

    // the screen is handed to paint and the events once it is initialized
    public final void start() {
        GameHost game = new GameController(this);
        game.initialize();
        screen = game;
    }

    // UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, soft keys 32 and 64, 0..9 128 << n, * 131072, # 262144
    private int flag(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // The number keys have consecutive codes, so '3' gives 128 << 3 = 1024.
            return 128 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
        case KEY_STAR:
            return 131072;
        case KEY_POUND:
            return 262144;
        case -6:
            return 32;
        case -7:
            return 64;
        }
        // getGameAction throws IllegalArgumentException for codes it does not know; those map to
        // 0.
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    private static synchronized void queue(int type, int a, int b) {
        // When the queue is full, the event is dropped.
        if (eventCount + 3 <= events.length) {
            events[eventCount++] = type;
            events[eventCount++] = a;
            events[eventCount++] = b;
        }
    }

    protected final void keyPressed(int keyCode) {
        int f = flag(keyCode);
        // Unmapped keys (flag 0) and repeat presses of a held key are not queued.
        if (f != 0 && (held & f) == 0) {
            held |= f;
            queue(0, f, 0);
        }
    }

    protected final void keyReleased(int keyCode) {
        int f = flag(keyCode);
        // A release whose flag was not held, including flag 0, is ignored.
        if ((held & f) != 0) {
            held &= ~f;
            queue(1, f, 0);
        }
    }

    protected final void pointerPressed(int x, int y) {
        queue(2, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        queue(3, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        queue(4, x, y);
    }

    public static synchronized void releaseAll() {
        held = 0;
        // Pending events are thrown away too, not just the held keys.
        eventCount = 0;
    }

    public final void update() {
        int[] batch;
        synchronized (GameCanvas.class) {
            // The batch is copied under the lock and handled outside it, so the UI thread can keep
            // queueing while the game works.
            batch = new int[eventCount];
            System.arraycopy(events, 0, batch, 0, eventCount);
            eventCount = 0;
        }
        for (int i = 0; i < batch.length; i += 3) {
            switch (batch[i]) {
            case 0:
                screen.handleKeyPressed(batch[i + 1]);
                break;
            case 1:
                screen.handleKeyReleased(batch[i + 1]);
                break;
            case 2:
                screen.pointerPressed(batch[i + 1], batch[i + 2]);
                break;
            case 3:
                // A release passes only x.
                screen.pointerReleased(batch[i + 1]);
                break;
            // Type 4, a drag, falls to default.
            default:
                screen.pointerDragged(batch[i + 1], batch[i + 2]);
                break;
            }
        }
    }

    protected final void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    protected final void showNotify() {
        if (screen != null) {
            screen.onShow();
        }
    }

    protected final void hideNotify() {
        if (screen != null) {
            screen.onHide();
        }
    }
}
