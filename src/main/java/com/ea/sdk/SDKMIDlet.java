/*
 * Runs the application lifecycle. The first startApp builds a full-screen GameCanvas and starts
 * this object on its own thread as the game loop; later startApp calls resume the game, and
 * pauseApp pauses it. The loop in run updates, ticks and repaints the canvas about every frameTime
 * milliseconds until the static running flag is cleared by destroyApp or stopLoop. destroyApp and
 * run coordinate through running, threadDone and destroyRequested, so notifyDestroyed comes after
 * the loop's exit work. Paused time is summed in pausedTotal and subtracted from the clock given
 * to the screen.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AudioManager;
import unnamed.GameCanvas;
import unnamed.NativeGraphics;

public class SDKMIDlet extends MIDlet implements Runnable {

    public static SDKMIDlet instance;
    private static boolean running = false;
    private boolean threadDone;
    private boolean destroyRequested;
    private GameCanvas canvas;
    private int canvasWidth;
    private int canvasHeight;
    private static long frameTime = 25;
    public boolean paused;
    private long pauseStart;
    /**
     * Sum of all finished pauses; with 3000 ms paused, a clock of 10000 reaches tick as 7000.
     */
    public long pausedTotal;
    private boolean started;

    public SDKMIDlet() {
        threadDone = false;
        destroyRequested = false;
        canvas = null;
        paused = false;
        pauseStart = 0L;
        pausedTotal = 0L;
        started = false;
        instance = this;
    }

    protected void destroyApp(boolean flag) {
        // While the loop is running, this stops it and yields until run sets threadDone after
        // screen.exit. When run itself calls this, running is already false, so the wait is
        // skipped.
        if (canvas != null && running) {
            running = false;
            destroyRequested = true;
            do {
                if (threadDone) {
                    break;
                }
                Thread.yield();
            } while (true);
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        if (canvas != null) {
            pauseGame();
        }
    }

    protected void startApp() {
        if (canvas == null) {
            NativeGraphics.init(this);
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setFullScreenMode(true);
            canvasWidth = canvas.getWidth();
            canvasHeight = canvas.getHeight();
            new Thread(this).start();
        } else {
            resumeGame();
        }
    }

    public final void resumeGame() {
        if (paused) {
            pausedTotal = pausedTotal + (System.currentTimeMillis() - pauseStart);
            GameCanvas.releaseAll();
            canvas.screen.resumeSelection();
            paused = false;
        }
    }

    public final void pauseGame() {
        // The guard keeps a second pause from moving pauseStart forward, which would drop the
        // earlier part of the pause from pausedTotal.
        if (!paused) {
            pauseStart = System.currentTimeMillis();
            if (canvas.screen != null) {
                canvas.screen.stopWorld();
            }
            paused = true;
            AudioManager.getInstance().suspend();
        }
    }

    public void run() {
        if (!this.started) {
            started = true;
            canvas.start();
            running = true;
            threadDone = false;
            destroyRequested = false;
        }
        do {
            if (!running) {
                break;
            }
            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                continue;
            }
            long now = System.currentTimeMillis();
            long frameEnd = now + frameTime;
            if (canvas.getWidth() != canvasWidth || canvas.getHeight() != canvasHeight) {
                canvasWidth = canvas.getWidth();
                canvasHeight = canvas.getHeight();
                canvas.setFullScreenMode(false);
                canvas.setFullScreenMode(true);
                canvas.screen.setSize(canvasWidth, canvasHeight);
            }
            canvas.busy = true;
            canvas.update();
            canvas.busy = false;
            try {
                canvas.busy = true;
                // The screen gets a clock that leaves out paused time, and an exception from tick
                // is swallowed so the loop keeps going.
                canvas.screen.tick(now - pausedTotal);
                canvas.busy = false;
            } catch (Exception exception) {
            }
            canvas.repaint();
            canvas.serviceRepaints();
            // Sleeps for the rest of the frame, but at least 1 ms: work done 5 ms into a 25 ms
            // frame sleeps 20 ms, and work that took 30 ms sleeps 1 ms.
            long remaining = frameEnd - System.currentTimeMillis();
            try {
                Thread.sleep(remaining >= 1L ? remaining : 1L);
            } catch (InterruptedException interruptedexception) {
            }
        } while (true);
        canvas.screen.exit();
        threadDone = true;
        // When the loop ended through stopLoop rather than destroyApp, the app destroys itself
        // here.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    public static void stopLoop() {
        running = false;
    }

    public static String readAppProperty(String s) {
        return instance.getAppProperty(s);
    }
}
