/*
 * Declares what the game answers to: per-frame tick and paint, size changes, key flags, pointer
 * input, visibility changes and leaving.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// what the MIDlet and the canvas drive: GameController
public interface GameHost {

    void initialize();

    void tick(long now);

    void paint(Graphics g);

    void setSize(int width, int height);

    void handleKeyPressed(int key);

    void handleKeyReleased(int key);

    void pointerPressed(int x, int y);

    /**
     * Only x is given; GameCanvas drops y for releases.
     */
    void pointerReleased(int x);

    void pointerDragged(int x, int y);

    void onShow();

    void onHide();

    void stopWorld();

    void resumeSelection();

    void exit();
}
