/*
 * Runs the application as a state machine: -2 shows an error panel, 0 loads resources one step per
 * tick, 1 runs the ride scene (RouteScreen) and 2 runs the HUD menus. tick advances the active
 * state and applies actions queued by queueAction, paint renders that state into a shared back
 * buffer, and the key and pointer handlers route input by state. High scores, their names,
 * settings and achievements are stored together in one record, and the ride session in a second
 * record. A Throwable caught in tick, paint or an input handler is written to the error panel and
 * passed to shutdown.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameController implements GameHost, AppListener {
    private GameCanvas canvas;
    private AudioManager musicPlayer;
    private Canvas backBuffer;
    private RouteScreen worldScene;
    private RideSession worldState;
    private int screenWidth;
    private int screenHeight;
    /**
     * Stays -1 until initialize sets 0; the last loading step sets 2, and setState and shutdown
     * move it among 1, 2 and -2.
     */
    private int state = -1;
    /**
     * Set by a key press while the error panel shows; a later release of a key other than 1 or 2
     * then quits.
     */
    private boolean exitRequested = false;
    private SummaryPanel dialogManager;
    /**
     * Milliseconds during which key presses and releases are dropped; tick subtracts the elapsed
     * time from it each frame.
     */
    private int inputDelay = 0;
    public static boolean cheatsEnabled = false;
    /**
     * Static copy of the width last seen by tick; when screenWidth differs from it, tick pushes
     * the size to the scene and flags a relayout. A change of height alone does not trigger this.
     */
    private static int lastScreenWidth;
    /**
     * True from queueAction until the next tick applies the queued action; paint and every input
     * handler do nothing while it is set.
     */
    private boolean paused = false;
    /**
     * Only value 2 is queued, and tick passes it straight to setState; pendingArg is a Hud mode
     * and pendingArg2 a screen, -1 meaning none.
     */
    private int pendingAction = -1;
    private int pendingArg = -1;
    private int pendingArg2 = -1;
    private TextBuffer logBuffer;
    private int initStep = 0;
    private long lastFrameTime = -1;
    /**
     * Makes the next tick use an elapsed time of 1 instead of the real gap; set again by onHide
     * and stopWorld.
     */
    private boolean firstFrame = true;
    /**
     * Set on every tick in state 2 and read by onShow, which then saves settings.
     */
    private static boolean settingsDirty = false;
    /**
     * Set by tick when the width changes and cleared by paint after it rebinds the back buffer and
     * relays out the scene, HUD and dialogs.
     */
    private static boolean screenResized = false;
    /**
     * Cleared during a relayout while the scene reports state 1 or 2, and set again by paint once
     * the scene leaves both states.
     */
    private static boolean soundActive = true;
    private Graphics currentDisplay = null;
    private Font[] fonts = new Font[5];
    /**
     * Four tables of ten scores, table t at indices t*10 to t*10+9; addHighScore keeps each table
     * in descending order, and highScoreNames is parallel.
     */
    private static final int[] highScores = new int[40];
    private static final TextBuffer[] highScoreNames = new TextBuffer[40];
    /**
     * Persisted options: 1 and 3 derive 2 and 4, 8 is passed to the session's applyOption, 12
     * gates sound playback, 13 gates pausing music and 14 holds the language.
     */
    private int[] settings = new int[16];
    private boolean[] achievements = new boolean[49];
    private boolean hasSave = false;
    private boolean hintsEnabled = false;
    /**
     * progress out of progressTotal sets the fill of the loading bar; loading sets progress to the
     * number of steps done against a total of 10.
     */
    private int progressTotal;
    private int progress;
    private int randomOffset;
    public SummaryPanel menuDialog;
    private Glyph animatedIcon;
    /**
     * Sound id of the current item (item plus 2816), or -1 when nothing is selected.
     */
    private int selectedItem = -1;
    private int hoverItem = -1;
    private int idleTime = -1;

    /**
     * Blocks key input for 500 ms; tick counts this down by the elapsed time.
     */
    public final void delayInput() {
        this.inputDelay = 500;
    }

    /**
     * Only stores the canvas and prepares DataUtils; sizes, buffers and state are set later by
     * initialize.
     */
    public GameController(GameCanvas canvas) { 
        this.logBuffer = new TextBuffer("");
        this.canvas = canvas;
        DataUtils.initialize();
    }

    /**
     * Must run before the first tick, since it sets state 0 so that tick starts loading. Cheats
     * turn on only when the Enable-Cheats property, trimmed, is exactly "on", and turning them on
     * also turns hints off.
     */
    public final void initialize() {
    	DataUtils.setCacheSize(275000);
    	DataUtils.seedRandom((int)System.currentTimeMillis());
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        lastScreenWidth = this.canvas.getWidth();
        // Created without a Graphics object; paint binds it to the real one on the first frame.
        this.backBuffer = new Canvas(null, this.screenWidth, this.screenHeight);
        this.state = 0;
        this.progressTotal = 10;
        String cheatsProperty;
        if((cheatsProperty = SDKMIDlet.readAppProperty("Enable-Cheats")) != null && cheatsProperty.trim().equals("on")) {
         cheatsEnabled = true;
         this.hintsEnabled = false;
        } else {
         cheatsEnabled = false;
        }

    }

    /**
     * Writes settings when a tick in state 2 has marked them dirty, then stops the music.
     */
    public final void onShow() {
        if(settingsDirty) {
            this.saveSettings();
        }

        this.stopMusic();
    }

    /**
     * Clears key 0 in the session and makes the next tick treat elapsed time as 1. Music is
     * stopped unless loading is still under way.
     */
    public final void onHide() {
        if(this.worldState != null) {
            this.worldState.setKey(0, false);
        }

        this.firstFrame = true;
        if(this.state != 0) {
            this.stopMusic();
        }

    }

    /**
     * Pauses the scene only while riding and when no queued action is pending; any failure is
     * ignored, and the next tick uses elapsed 1.
     */
    public final void stopWorld() {
        try {
            if(this.state == 1 && !this.paused) {
                this.worldScene.pause();
            }
        } catch (Throwable ignored) {
            ;
        }

        this.firstFrame = true;
    }

    /**
     * Defers the switch to the next tick. For example, queueAction(4, 7) from state 1 sets Hud
     * mode 4, opens sub-screen 7 and enters state 2 within one tick. queueAction(0, 3) from state
     * 1 first only switches to state 2 and returns with paused still set, so the following tick
     * sets mode 0, opens screen 3 and enters state 2 again.
     */
    public final void queueAction(int mode, int screen) {
        this.paused = true;
        this.pendingAction = 2;
        this.pendingArg = mode;
        this.pendingArg2 = screen;
    }

    /**
     * When entering state 1 the HUD is unloaded, and when entering state 2 the scene is released.
     * Both are skipped when the Hud mode is 3 or 4, because paint still draws the scene beneath
     * the HUD in those modes.
     */
    public final void setState(int newState) {
        this.state = newState;
        switch(this.state) {
        case 1:
            if(Hud.getMode() != 4 && Hud.getMode() != 3) {
                Hud.unload();
            }
            break;
        case 2:
            if(Hud.getMode() != 4 && Hud.getMode() != 3) {
                this.worldScene.release();
            }
        }

        System.gc();
        System.gc();
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Shows "message|log" on the error panel. Before loading step 6 creates the panel, it does
     * nothing.
     */
    private void logError(String message) {
        if(this.dialogManager != null) {
            TextBuffer messageText = new TextBuffer(message);
            if(this.dialogManager != null) {
                try {
                    TextBuffer fullText = (new TextBuffer("")).append(messageText).append("|").append(this.logBuffer);
                    this.dialogManager.setMessage(fullText);
                } catch (Throwable ignored) {
                    ;
                }
            }
        }

    }

    public final void exit() {
        this.shutdown(0);
    }

    // a non-zero reason shows the error panel once before quitting
    private void shutdown(int reason) {
        this.stopMusic();
        DataUtils.cleanup();
        // A failure while the panel is already showing (state -2) stops the loop at once, so the
        // panel is entered at most once.
        if(reason == 0 || this.dialogManager == null || this.state == -2) {
            SDKMIDlet.stopLoop();
        } else {
            this.setState(-2);
        }

    }

    /**
     * Runs one loading step per call, so each tick advances the bar once. Order matters: the scene
     * and the session must both exist before they are attached and linked in steps 3 and 4, the
     * session must exist before step 8 loads a saved game into it, and step 9 reads the language
     * setting loaded in step 8. Afterwards progress equals the number of steps done, e.g. 4 of 10
     * after step 3.
     */
    private boolean runInitStep() throws IOException {
        DataUtils.cleanup();
        int value;
        switch(this.initStep++) {
        case 0:
            this.animatedIcon = DataUtils.loadGlyph(281, -1, 282, false);
            break;
        case 1:
            this.worldScene = new RouteScreen(this);
            break;
        case 2:
            this.worldState = new RideSession(this);
            break;
        case 3:
            this.worldScene.attach(this.worldState, this.screenWidth, this.screenHeight);
            break;
        case 4:
            this.worldState.setScreen(this.worldScene);
            this.musicPlayer = AudioManager.getInstance();
            this.musicPlayer.setListener(this);
            break;
        case 5:
            NativeGraphics.load(DataUtils.loadResource(0));
            break;
        case 6:
            this.fonts[0] = new Font(0);
            this.fonts[0].load(1, 2);
            this.fonts[1] = new Font(1);
            this.fonts[1].load(3, 4);
            this.fonts[2] = new Font(2);
            this.fonts[2].load(5, 6);
            this.fonts[3] = new Font(3);
            this.fonts[3].load(7, 8);
            this.fonts[4] = new Font(4);
            this.fonts[4].load(9, 10);
            TextBuffer noError = new TextBuffer("No Error");
            Rect screenRect = new Rect(this.screenWidth, this.screenHeight);
            this.dialogManager = new SummaryPanel();
            this.dialogManager.setup(this.fonts[0], noError, screenRect, 0);
            break;
        case 7:
            NativeGraphics.loadPack(1);
            break;
        case 8:
            // start from defaults, then overlay the stored values
            resetHighScores();
            this.clearAchievements();
            this.resetSettings(false);
            DataInputStream input = null;

            try {
                byte[] data;
                if((data = DataUtils.readRecord("settings.dat", 1)) != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream reader = input = new DataInputStream(bytes);
                    value = reader.readInt();
                    int version = reader.readInt();
                    // Stored values are used only when both header ints match; otherwise the
                    // defaults just set stay. After the header come 40 entries of score int, one
                    // length byte and name bytes, then 16 setting ints and 49 achievement
                    // booleans, the same order saveSettings writes.
                    if(value == 783264714 && version == 33) {
                        for(value = 0; value < 40; ++value) {
                            highScores[value] = reader.readInt();
                            byte length;
                            byte[] nameBytes = new byte[length = reader.readByte()];

                            for(int j = 0; j < length; ++j) {
                                nameBytes[j] = reader.readByte();
                            }

                            highScoreNames[value] = new TextBuffer(new String(nameBytes));
                        }

                        for(value = 0; value < 16; ++value) {
                            this.settings[value] = reader.readInt();
                        }

                        for(value = 0; value < 49; ++value) {
                            this.achievements[value] = reader.readBoolean();
                        }
                    }
                }
            } catch (IOException e) {
                // unreadable settings keep the defaults
            } finally {
                DataUtils.closeInput(input);
            }

            this.loadGame();
            // Passes true to applyOption only when setting 8 is 1, its default.
            this.worldState.applyOption(this.settings[8] == 1);
            break;
        case 9:
            Hud.bind(this);
            // A negative result leaves the stored language unresolved and puts the HUD in mode 5.
            // Otherwise the resolved value is stored without saving, made active, and the HUD
            // starts in mode 0.
            if((value = NativeGraphics.resolveLanguage(this.settings[14])) < 0) {
                Hud.setMode(5);
                break;
            }

            this.applySetting(14, value, false);
            NativeGraphics.setLanguage(value);
            Hud.setMode(0);
            break;
        case 10:
            // Starts item 0's sound at volume 5, stops it and restores volume 100, then ends
            // loading by entering state 2, so tick makes no further calls to this method.
            this.musicPlayer.selectBank(0);
            this.musicPlayer.setVolume(5);
            this.selectItem(0);
            this.musicPlayer.stop();
            this.musicPlayer.setVolume(100);
            this.state = 2;
        }

        this.progress = value = this.initStep;
        return true;
    }

    /**
     * Each call detects width changes, measures the frame time, applies any queued action, counts
     * down the timers, advances the current state and sleeps 10 ms.
     */
    public final void tick(long now) {
        if(lastScreenWidth != this.screenWidth) {
            this.setSize(this.screenWidth, this.screenHeight);
            lastScreenWidth = this.screenWidth;
            screenResized = true;
        }

        int elapsed = (int)(now - this.lastFrameTime);
        this.lastFrameTime = now;
        // Gaps are kept between 0 and 1000 ms. On the first frame lastFrameTime is -1, so the raw
        // gap is huge, but firstFrame replaces it with 1 anyway.
        elapsed = DataUtils.clamp(elapsed, 0, 1000);
        if(this.firstFrame) {
            elapsed = 1;
            this.firstFrame = false;
        }

        DataUtils.updateTimers();
        if(this.paused) {
            if(this.pendingAction == 2) {
                // Unless the queued Hud mode is 3 or 4, the switch to state 2 runs alone first;
                // paused stays set, so the rest is applied on the next tick.
                if(this.state != 2 && this.pendingArg != 4 && this.pendingArg != 3) {
                    this.setState(2);
                    return;
                }

                if(this.pendingArg != -1) {
                    Hud.setMode(this.pendingArg);
                }

                if(this.pendingArg2 != -1) {
                    try {
                        if(Hud.getMode() == 4) {
                            Hud.openSubScreen(this.pendingArg2);
                        } else {
                            Hud.openScreen(this.pendingArg2);
                        }
                    } catch (IOException ignored) {
                        ;
                    }
                }

                this.setState(this.pendingAction);
            }

            this.paused = false;
        }

        this.idleTime -= elapsed;
        this.inputDelay -= elapsed;

        try {
            switch(this.state) {
            case 0:
                this.runInitStep();
                break;
            case 1:
                if(this.worldScene != null) {
                    this.worldScene.update(elapsed);
                }
                break;
            case 2:
                settingsDirty = true;
                Hud.update(elapsed);
            }
        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }

        try {
            Thread.sleep(10);
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    /**
     * Draws nothing while an action is queued. The back buffer is bound again when the Graphics
     * object changes or after a resize, and a resize also rebuilds the layouts that depend on
     * screen size before drawing.
     */
    public final void paint(Graphics context) {
        if(this.paused) {
            return;
        }

        try {
            if(context != this.currentDisplay || screenResized) {
                this.backBuffer.bind(context, this.screenWidth, this.screenHeight);
                this.currentDisplay = context;
            }

            if(screenResized) {
                screenResized = false;
                switch(this.state) {
                case 1:
                    if(this.worldScene.getState() == 2 || this.worldScene.getState() == 1) {
                        soundActive = false;
                    }

                    if(this.worldState.getPhase() == 5) {
                        (this.worldScene).layoutSummary();
                    }
                    break;
                case 2:
                    if(Hud.getMode() == 3 || Hud.getMode() == 2) {
                        Hud.relayout();
                    }

                    // In any Hud mode other than 0 and 1, the current screen is reopened at the
                    // new size, and the previous menu selection is put back.
                    if(Hud.getMode() != 0 && Hud.getMode() != 1) {
                        int savedSelection = Hud.menu.selectedIndex;
                        Hud.openScreen(Hud.currentScreen);
                        Hud.menu.selectedIndex = savedSelection;
                    }

                    if(Hud.dialogVisible) {
                        Hud.showDialog(Hud.dialogArgs[0], Hud.dialogArgs[1], Hud.dialogArgs[2], Hud.dialogArgs[3], Hud.dialogArgs[4], Hud.dialogArgs[5], Hud.dialogArgs[6]);
                    }
                }

                if(this.worldScene != null) {
                    if((this.worldScene.getState() == 1 || this.worldScene.getState() == 2) && this.menuDialog != null) {
                        Rect dialogRect = new Rect(this.screenWidth, this.screenHeight);
                        (this.menuDialog).relayout(SummaryPanel.lastFont, SummaryPanel.lastText, dialogRect, SummaryPanel.lastStyle, SummaryPanel.lastMode, SummaryPanel.lastAlign, SummaryPanel.lastScroll, SummaryPanel.lastSelection);
                    }

                    if(this.state == 1) {
                        (this.worldScene).layoutOverlay();
                    }
                }
            }

            // In background mode 1, the HUD background is resized to the screen on every frame.
            if(Hud.backgroundMode == 1) {
                Hud.background.resize(this.screenWidth, this.screenHeight);
            }

            if(this.worldScene != null && !soundActive && this.worldScene.getState() != 2 && this.worldScene.getState() != 1) {
                soundActive = true;
            }

            switch(this.state) {
            case -2:
                this.backBuffer.clear(null, 0);
                this.dialogManager.draw(this.backBuffer);
                break;
            case 0:
                this.backBuffer.clear(null, -16777216);
                if(this.animatedIcon != null) {
                    this.animatedIcon.setFrame(0);
                    // Centres the loading bar vertically: (height minus frame height) >> 1, e.g.
                    // (320 - 20) >> 1 = 150.
                    this.drawProgress(this.backBuffer, this.screenHeight - this.animatedIcon.frameRect.height >> 1);
                }
                break;
            case 1:
                if(this.worldScene != null) {
                    this.worldScene.paint(this.backBuffer);
                }
                break;
            case 2:
                // In Hud modes 3 and 4 the ride scene is drawn first, and the HUD is drawn over
                // it.
                if(Hud.getMode() == 3 || Hud.getMode() == 4) {
                    this.worldScene.paint(this.backBuffer);
                }

                Hud.draw(this.backBuffer);
                break;
            default:
                break;
            }

        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }
    }

    /**
     * Codes accepted by isActionKey are dropped, as is all input while paused or within the input
     * delay. Presses go to the scene only in state 1; in state 2 they are not forwarded, because
     * the HUD takes only releases; in state -2 they just mark exitRequested.
     */
    public final void handleKeyPressed(int key) {
        if(isActionKey(key)) {
            return;
        }

        if(this.paused) {
            return;
        }

        if(this.inputDelay > 0) {
            return;
        }

        try {
            if(this.state == 1 && this.worldScene != null) {
            	(this.worldScene).keyPressed(key);
            } else if(this.state == -2) {
                this.exitRequested = true;
            }
        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }    
    }

    /**
     * On the error panel, release of key 1 or 2 dismisses it; any other released key quits only
     * after a press has set exitRequested.
     */
    public final void handleKeyReleased(int key) {
        if(isActionKey(key)) {
            return;
        }

        if(this.paused) {
            return;
        }

        if(this.inputDelay > 0) {
            return;
        }

        try {
            if(this.state == 1 && this.worldScene != null) {
            	(this.worldScene).keyReleased(key);
            } else if(this.state == 2) {
                Hud.keyReleased(key);
            } else if(this.state == -2) {
                if(key == 1 && this.dialogManager != null) {
                    this.dialogManager.dismiss();
                } else if(key == 2 && this.dialogManager != null) {
                    this.dialogManager.dismiss();
                } else if(this.exitRequested) {
                    this.shutdown(0);
                }
            }
        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("run ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }
    }

    /**
     * True for nine single-bit codes, 128 through 65536 with 4096 left out; both key handlers drop
     * these.
     */
    private static boolean isActionKey(int key) {
        switch(key) {
        case 128:
        case 256:
        case 512:
        case 1024:
        case 2048:
        case 8192:
        case 16384:
        case 32768:
        case 65536:
            return true;
        default:
            return false;
        }
    }

    /**
     * Adds a fixed offset to the code, then applies every filter of handleKeyPressed; releaseKey
     * does the same for releases.
     */
    public final void pressKey(int key) {
        this.handleKeyPressed(key + 1049810);
    }

    public final void releaseKey(int key) {
        this.handleKeyReleased(key + 1049810);
    }

    /**
     * Presses go to the HUD in state 2 and to the scene in state 1; they are dropped in every
     * other state.
     */
    public final void pointerPressed(int x, int y) {
        if(this.paused) {
            return;
        }

        try {
            if(this.state == 2) {
                Hud.pointerPressed(x, y);
            } else if(this.state == 1 && this.worldScene != null) {
            	(this.worldScene).pointerPressed(x, y);
            }

        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("appPointerPressed ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("appPointerPressed ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }
    }
    
    /**
     * The x value is ignored; releases reach the scene only in state 1.
     */
    public final void pointerReleased(int x) {
        if(this.paused) {
            return;
        }

        try {
            if(this.state == 1 && this.worldScene != null) {
            	(this.worldScene).pointerReleased();
            }
        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("appPointerPressed ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("appPointerPressed ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }
    }

    public final void pointerDragged(int x, int y) {
        if(this.paused) {
            return;
        }

        try {
            if(this.state == 1 && this.worldScene != null) {
            	(this.worldScene).pointerDragged(x, y);
            }
        } catch (OutOfMemoryError e) {
            this.logError(new StringBuffer().append("appPointerPressed ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(2);
        } catch (Throwable e) {
            this.logError(new StringBuffer().append("appPointerPressed ").append(e.getClass().getName()).append(" ").append(e.getMessage()).toString());
            this.shutdown(1);
        }
    }

    /**
     * Stores the size and passes it to the scene. The relayout in paint happens only after tick
     * notices the new width.
     */
    public final void setSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        if(this.worldScene != null) {
            (this.worldScene).setSize(this.screenWidth, this.screenHeight);
        }

    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Returns null instead of throwing when the resource cannot be read.
     */
    public final byte[] loadData(int id) {
        try {
            return DataUtils.loadResource(id);
        } catch (IOException e) {
            return null;
        }
    }

    public final RouteScreen getWorldScene() {
        return this.worldScene;
    }

    public final RideSession getWorldState() {
        return this.worldState;
    }

    public final Font getFont(int index) {
        return this.fonts[index];
    }

    // negative ids select stored entries (-8184 + i score i, -4092 + i name i) or system texts, the others localized texts
    public static TextBuffer getText(int id) {
        // Ranges, for example: -8184 gives score 0 as text, -8179 gives score 5, -4092 gives name
        // 0, -4089 gives name 3, -1 gives system text 0 and -2048 gives system text 2047.
        return id < 0?(id < -4092?(new TextBuffer()).append(highScores[id - -8184]):(id < -2048?highScoreNames[id - -4092]:NativeGraphics.getSystemText(-id - 1, null))):NativeGraphics.getText(id, null);
    }
    
    public static TextBuffer getMessage(int id, TextBuffer argument) {
       return NativeGraphics.getText(id, argument);
    }
 
    public static void sendCommand(int command, int first, int second) throws IOException {
        Hud.handleCommand(command, first, second);
    }

    /**
     * Returns the first rank whose stored score is strictly lower, so an equal score ranks below
     * the existing one. With table scores 900, 500, 500, 0, a score of 500 gets rank 3. It returns
     * -1 when the score does not beat the tenth entry.
     */
    public static int findScoreRank(int table, int score) {
        table *= 10;

        for(int rank = 0; rank < 10; ++rank) {
            if(score > highScores[table + rank]) {
                return rank;
            }
        }

        return -1;
    }

    public static int getScore(int table, int rank) {
        return highScores[table * 10 + rank];
    }

    /**
     * Moves the entries from the rank down one place, drops the tenth, inserts the new one and
     * saves settings immediately.
     */
    public final void addHighScore(int table, int score, TextBuffer name) {
        int rank;
        if((rank = findScoreRank(table, score)) < 0) {
            return;
        }

        table *= 10;

        for(int slot = 9; slot > rank; --slot) {
            highScores[table + slot] = highScores[table + slot - 1];
            highScoreNames[table + slot] = highScoreNames[table + slot - 1];
        }

        highScores[table + rank] = score;
        highScoreNames[table + rank] = name;
        this.saveSettings();
    }

    /**
     * Sets all 40 entries, in all four tables, to score 0 and name "---".
     */
    public static void resetHighScores() {
        for(int i = 0; i < 40; ++i) {
            highScores[i] = 0;
            highScoreNames[i] = new TextBuffer("---");
        }

    }

    public final int getSetting(int index) {
        return this.settings[index];
    }

    public final void setSetting(int index, int value) {
        this.applySetting(index, value, false);
    }

    // settings 3 and 1 drive their dependent settings 4 and 2
    private void applySetting(int index, int value, boolean skipSave) {
        // The dependent value is written before any save, e.g. setting 1 to 4 makes setting 2 (4 +
        // 9) % 18 = 13, and setting 3 to 5 makes setting 4 (5 + 3) % 6 = 2.
        this.settings[index] = value;
        if(index == 3) {
            this.applySetting(4, (value + 3) % 6, skipSave);
        } else if(index == 1) {
            this.applySetting(2, (value + 9) % 18, skipSave);
        }

        if(!skipSave) {
            this.saveSettings();
        }

    }

    /**
     * Settings 1 and 3 go through applySetting, so settings 2 and 4 get 9 and 3. This method never
     * writes the settings record; with saveGame true, it only writes the session with its saved
     * flag false.
     */
    public final void resetSettings(boolean saveGame) {
        this.settings[0] = 1;
        this.applySetting(1, 0, true);
        this.applySetting(3, 0, true);
        this.settings[5] = 1;
        this.settings[6] = 1;
        this.settings[7] = 1;
        this.settings[8] = 1;
        this.settings[9] = 2;
        this.settings[10] = 1;
        this.settings[11] = 0;
        this.settings[13] = 1;
        this.settings[12] = 1;
        this.settings[14] = -1;
        this.settings[15] = 1;
        if(saveGame) {
            this.saveGame(false);
        }

    }

    public final boolean isAchievementUnlocked(int index) {
        return this.achievements[index];
    }

    /**
     * Saves right away, so an unlock survives even when the game is not saved later.
     */
    public final void unlockAchievement(int index) {
        this.achievements[index] = true;
        this.saveSettings();
    }

    public final void clearAchievements() {
        for(int i = 0; i < 49; ++i) {
            this.achievements[i] = false;
        }

    }

    /**
     * Builds the whole record in memory and writes it in one call, as a header followed by the
     * layout read in loading step 8. Names are written with a one-byte length prefix, and an
     * IOException drops the write without changing memory.
     */
    public final void saveSettings() {
        DataOutputStream output = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer = output = new DataOutputStream(buffer);
            // file header: magic and version
            writer.writeInt(783264714);
            output.writeInt(33);

            byte[] bytes;
            int i;
            byte length;
            for(i = 0; i < 40; ++i) {
                output.writeInt(highScores[i]);
                length = (byte)(bytes = highScoreNames[i].toString().getBytes()).length;
                output.writeByte(length);

                for(int j = 0; j < length; ++j) {
                    output.writeByte(bytes[j]);
                }
            }

            for(i = 0; i < 16; ++i) {
                output.writeInt(this.settings[i]);
            }

            for(i = 0; i < 49; ++i) {
                output.writeBoolean(this.achievements[i]);
            }

            bytes = buffer.toByteArray();
            DataUtils.writeRecord("settings.dat", 1, bytes);
        } catch (IOException e) {
            return;
        } finally {
            DataUtils.closeOutput(output);
        }

    }

    /**
     * With markSaved true, nothing is written when the session status is 2. Otherwise it writes a
     * header, the session data and then the flag, and hasSave takes the flag's value, or false if
     * writing fails.
     */
    public final void saveGame(boolean markSaved) {
        if(markSaved && this.worldState.getStatus() == 2) {
            return;
        }

        DataOutputStream output = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer = output = new DataOutputStream(buffer);
            writer.writeInt(1296438215);
            output.writeInt(163);
            this.worldState.save(output);
            this.hasSave = markSaved;
            output.writeBoolean(this.hasSave);
            byte[] bytes = buffer.toByteArray();
            DataUtils.writeRecord("savegamemm.dat", 1, bytes);
        } catch (IOException e) {
            this.hasSave = false;
            return;
        } finally {
            DataUtils.closeOutput(output);
        }

    }

    /**
     * Returns true only when the record exists, its header matches and the session loads; hasSave
     * is then taken from the trailing flag and is false in every other case.
     */
    public final boolean loadGame() {
        boolean loaded = false;
        this.hasSave = false;
        DataInputStream input = null;

        try {
            byte[] data;
            if((data = DataUtils.readRecord("savegamemm.dat", 1)) == null) {
                return loaded;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream reader = input = new DataInputStream(bytes);
            int magic = reader.readInt();
            int version = reader.readInt();
            if(magic == 1296438215 && version == 163) {
                this.worldState.load(input);
                this.hasSave = reader.readBoolean();
                return true;
            }
        } catch (IOException e) {
            loaded = false;
            this.hasSave = false;
            return loaded;
        } finally {
            DataUtils.closeInput(input);
        }

        return false;
    }

    public final boolean hasSavedGame() {
        return this.hasSave;
    }

    public final boolean isHintsEnabled() {
        return this.hintsEnabled;
    }

    public final void setHintsEnabled(boolean enabled) {
        this.hintsEnabled = enabled;
    }

    public final void setProgressTotal(int total) {
        this.progressTotal = total;
    }

    public final void setProgress(int value) {
        this.progress = value;
    }

    public final void showMenu() {
        // The text id is 174 plus nextRandom(6), and the chosen text is followed by text 112.
        this.randomOffset = 174 + DataUtils.nextRandom(6);
        Rect area = DataUtils.obtainRect();
        area.set(0, 0, this.screenWidth, this.screenHeight);
        // The height left over is what draw has free above the HUD bar, the loading bar and the
        // title line, each with a 10-pixel gap.
        area.height -= Hud.getBarHeight() + 10;
        area.height -= this.fonts[0].getHeight() + 10;
        this.animatedIcon.setFrame(0);
        area.height -= this.animatedIcon.frameRect.height + 10;
        this.menuDialog = new SummaryPanel(this.fonts[0], getText(this.randomOffset).concat(getText(112)), area, Hud.getDialogStyle(), 1);
        DataUtils.releaseRect(area);
        Hud.setSoftkeys(-1, 76);
    }

    /**
     * The left cap uses frame 3 once progress is above zero and frame 0 before that; the right cap
     * uses frame 5 when loading is complete and frame 2 otherwise. Frame 1 is tiled across the
     * track, and frame 4 is tiled over the share completed. tileCount (screen width / frame width
     * + 1) is enough tiles to cover the whole track.
     */
    private void drawProgress(Canvas target, int y) {
        this.animatedIcon.setFrame(this.progress > 0?3:0);
        int rightX = this.screenWidth - 10 - this.animatedIcon.frameRect.width;
        this.animatedIcon.draw(target, 10, y);
        this.animatedIcon.setFrame(this.progress >= this.progressTotal?5:2);
        this.animatedIcon.draw(target, rightX, y);
        int barX = 10 + this.animatedIcon.frameRect.width;
        this.animatedIcon.setFrame(1);
        Rect bar = DataUtils.obtainRect();
        bar.set(barX, y, rightX - barX, this.animatedIcon.frameRect.height);
        target.setClip(bar);
        int drawX = barX;
        int tileCount = this.screenWidth / this.animatedIcon.frameRect.width + 1;

        int fillX;
        for(fillX = 0; fillX < tileCount; ++fillX) {
            this.animatedIcon.draw(target, drawX, y);
            drawX += this.animatedIcon.frameRect.width;
        }

        target.resetClip();
        // clip the filled part to the share of completed steps
        bar.width = bar.width * this.progress / this.progressTotal;
        target.setClip(bar);
        fillX = bar.x;
        DataUtils.releaseRect(bar);
        this.animatedIcon.setFrame(4);

        for(int tile = 0; tile < tileCount; ++tile) {
            this.animatedIcon.draw(target, fillX, y);
            fillX += this.animatedIcon.frameRect.width;
        }

        target.resetClip();
    }

    /**
     * Lays out from the bottom up: HUD bar plus 10, then the loading bar, then text 2 once loading
     * is complete, then the menu dialog centred in what is left. For example, with screen 320, bar
     * 30, icon 16, font 12 and dialog 100, the loading bar sits at y 264, the text at 242 and the
     * dialog offset is (320 - 78 - 100) >> 1 = 71.
     */
    public final void draw(Canvas target) {
        boolean loaded = this.progress >= this.progressTotal;
        target.clear(null, -16777216);
        if(loaded) {
            Hud.drawBackground(target);
        }

        int usedHeight = Hud.getBarHeight() + 10;
        this.animatedIcon.setFrame(0);
        this.drawProgress(target, this.screenHeight - usedHeight - this.animatedIcon.frameRect.height);
        usedHeight += this.animatedIcon.frameRect.height + 10;
        if(loaded) {
            this.fonts[0].drawCenteredTop(target, getText(2), this.screenWidth >> 1, this.screenHeight - usedHeight - this.fonts[0].getHeight());
        }

        usedHeight += this.fonts[0].getHeight();
        if(this.menuDialog != null) {
            int offsetY = (this.screenHeight - usedHeight - (this.menuDialog).bounds.height) >> 1;
            target.translate(0, offsetY);
            (this.menuDialog).draw(target);
            target.translate(0, -offsetY);
        }

    }

    /**
     * Pauses the music only when setting 13 is 1.
     */
    public final void stopMusicIfSelected() {
        if(this.musicPlayer != null && this.settings[13] == 1) {
            this.musicPlayer.pause();
        }

    }

    /**
     * Stops the music when hoverItem is 16; selectItem resets hoverItem to -1.
     */
    public final void checkHoverTimeout() {
        if(this.hoverItem == 16) {
            this.stopMusic();
        }

    }

    /**
     * Blocks the calling thread for 300 ms, then restarts the sound of the selected item, if there
     * is one.
     */
    public final void resumeSelection() {
        try {
            Thread.sleep(300);
        } catch (Throwable ignored) {
            ;
        }

        if(this.selectedItem != -1) {
        	startSound(this.selectedItem, -1);
        }
    }

    /**
     * Negative ids are ignored; the player is prepared first, and it plays only when setting 12 is
     * 1.
     */
    private void startSound(int soundId, int unused) {
        if(soundId < 0) {
            return;
        }

        this.musicPlayer.prepare(-1);
        if(this.musicPlayer != null && this.settings[12] == 1) {
            this.musicPlayer.play(soundId);
        }

    }

    public final void selectItem(int item) {
        // item sounds are numbered from 2816
        if(item >= 0 && item < 14) {
            item += 2816;
        } else {
            item = -1;
            this.stopMusic();
        }

        this.selectedItem = item;
        this.hoverItem = -1;
        startSound(item, -1);
    }

    public final void stopMusic() {
        if(this.musicPlayer != null) {
            this.musicPlayer.stop();
        }

    }
}
