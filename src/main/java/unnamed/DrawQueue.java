/*
 * Keeps up to 50 commands of seven ints each, packed into one array. It also keeps six ints of
 * state per type in slots, set by setPosition and setSize. remove drops every command of a type
 * and resets that type's slots.
 */
package unnamed;

public final class DrawQueue {

    int[] commands;
    int count = 0;
    private int capacity = 0;
    /**
     * Six ints per type, so these 30 entries cover types 0 to 4.
     */
    int[] slots = new int[30];
    Listener target;

    public DrawQueue(int maxCommands) {
        count = 0;
        capacity = 50;
        commands = new int[350];
    }

    public final void add(int type, int v1, int v2, int v3, int v4, int v5, int v6) {
        if (count == capacity) {
            return;
        }
        // When the queue is full, a new command is dropped without notice; command n starts at
        // index n*7.
        int off = count++ * 7;
        commands[off] = type;
        commands[off + 1] = v1;
        commands[off + 2] = v2;
        commands[off + 3] = v3;
        commands[off + 4] = v4;
        commands[off + 5] = v5;
        commands[off + 6] = v6;
    }

    public final void remove(int type) {
        setPosition(type, 0, 0);
        int off = count * 7;
        // Walking backwards lets each removal shift later entries down without skipping entries
        // not yet checked.
        for (int i = count - 1; i >= 0; i--) {
            off -= 7;
            if (commands[off] != type) {
                continue;
            }
            int idx = i;
            int dst = idx * 7;
            int src = dst + 7;
            for (; idx < count - 1; idx++) {
                for (int j = 0; j < 7; j++) {
                    commands[dst + j] = commands[src + j];
                }
                dst += 7;
                src += 7;
            }
            count--;
        }
        setSize(type, -100, -100, 10000, 10000);
    }

    public final void setPosition(int type, int x, int y) {
        int off = type * 6;
        slots[off] = x;
        slots[off + 1] = y;
    }

    public final void setSize(int type, int w, int h, int clipX, int clipY) {
        int off = type * 6;
        slots[off + 2] = w;
        slots[off + 3] = h;
        slots[off + 4] = clipX;
        slots[off + 5] = clipY;
    }
}
