/*
 * Runs the menus, dialog, soft-key bar and touch handling through static state alone, with bind
 * needed first since almost every method reads controller. open builds a '|'-joined label text
 * with matching arrays of commands and arguments, lays it out in a SummaryPanel, and sets the
 * soft-key labels. keyReleased and pointerPressed turn input into a selection move or a
 * handleCommand call. handleCommand switches screens, changes settings or gives control to the
 * race through controller.setState. draw paints the title, menu and dialog only in controller
 * state 2, but the soft-key bar in every state.
 */
package unnamed;

import java.io.IOException;

// the menus, the soft-key bar, the dialog and the touch zones
// modes: 0 title, 1 race, 2 main-menu screens, 3 pause menu over the race, 4 menu screens over the race, 5 language
public final class Hud {

    private static final int CMD_SCREEN = 0;
    private static final int CMD_CONTINUE = 1;
    private static final int CMD_NEW = 2;
    private static final int CMD_QUICK = 3;
    private static final int CMD_OPTION = 4;
    private static final int CMD_TABLE = 5;
    private static final int CMD_ASK_EXIT = 6;
    private static final int CMD_EXIT = 7;
    private static final int CMD_CLOSE = 8;
    private static final int CMD_RESUME = 9;
    private static final int CMD_RESTART = 10;
    private static final int CMD_MAIN = 11;
    private static final int CMD_LANGUAGE = 12;
    private static final int CMD_CHEATS = 13;
    // the settings on the Options screen, their lowest and highest values (language: the last shipped one)
    private static final int[] OPTIONS = { 0, 1, 3, 8, 9, 10, 11, 12, 14 };
    private static final int[] OPTION_MIN = { 1, 0, 0, 0, 0, 1, 0, 0, 0 };
    private static final int[] OPTION_MAX = { 6, 17, 5, 1, 2, 2, 2, 1, 0 };
    /**
     * Text id of the Back label; keyReleased checks for it in softLeft to go back to the main
     * menu.
     */
    private static final int BACK = 211;

    public static SummaryPanel menu;
    public static int currentScreen;
    public static boolean dialogVisible;
    public static int[] dialogArgs = new int[7];
    public static int backgroundMode;
    public static Canvas background;
    public static int lastMode;
    private static GameController controller;
    private static int mode = -1;
    private static int softLeft = -1;
    private static int softRight = -1;
    /**
     * Race soft keys saved by hide and put back on Resume.
     */
    private static int[] raceSoftkeys = new int[2];
    private static SummaryPanel dialog;
    private static Glyph arrows;
    /**
     * Entries are seven ints: type, two arguments, then x, y, width and height, as pointerPressed
     * reads them.
     */
    private static DrawQueue zones = new DrawQueue(50);
    private static TextBuffer items;
    /**
     * One command and argument per menu row, at most 16 rows; the table screen uses 11.
     */
    private static int[] itemCommand = new int[16];
    private static int[] itemArg = new int[16];
    private static int itemCount;
    /**
     * Milliseconds summed by update; it makes the title prompt blink.
     */
    private static long clock;

    public static void bind(GameController c) throws IOException {
        controller = c;
        // The one glyph serves as the menu arrows, the dialog style and the cursor.
        arrows = DataUtils.loadGlyph(290, -1, 291, false);
    }

    public static void setMode(int m) {
        mode = m;
        dialogVisible = false;
        menu = null;
        setSoftkeys(-1, -1);
        // the name entry's letters are left: their touch zones go
        zones.remove(4);
        // Only modes 3 and 5 build their screen here; other modes wait for openScreen.
        if (m == 3 || m == 5) {
            open(m);
        }
    }

    public static int getMode() {
        return mode;
    }

    private static void item(TextBuffer line, int command, int arg) {
        if (itemCount > 0) {
            // Rows are split on '|', so the row index is the index into itemCommand and itemArg.
            items.append("|");
        }
        items.append(line);
        itemCommand[itemCount] = command;
        itemArg[itemCount++] = arg;
    }

    private static TextBuffer optionValue(int setting, int v) {
        switch (setting) {
        case 0:
            return GameController.getText(81 + v);
        case 8:
        case 12:
            return GameController.getText(v == 1 ? 216 : 217);
        case 9:
            return GameController.getText(250 + v);
        case 11:
            return GameController.getText(253 + v);
        case 14:
            return GameController.getText(-1 - v);
        default:
            // Settings without their own texts show a number: setting 10 as it is, the others
            // counted from 1, so setting 1 at 0 shows "1".
            return new TextBuffer().append(setting == 10 ? v : v + 1);
        }
    }

    private static int languageCount() {
        int n = 0;
        // Counts upward while resolveLanguage returns its argument: if 0, 1 and 2 return
        // themselves and 3 does not, the count is 3.
        while (NativeGraphics.resolveLanguage(n) == n) {
            n++;
        }
        return n;
    }

    // 0 main menu, 1 options, 2 high-score tables, 3 pause, 5 languages, 6 after a practice run, 9 table lastMode
    public static void openScreen(int screen) throws IOException {
        open(screen);
    }

    public static void openSubScreen(int screen) throws IOException {
        open(screen);
    }

    private static void open(int screen) {
        currentScreen = screen;
        items = new TextBuffer();
        itemCount = 0;
        switch (screen) {
        case 0:
            if (controller.hasSavedGame()) {
                // Continue appears only with a save, which moves every later row down by one.
                item(GameController.getText(202), CMD_CONTINUE, 0);
            }
            item(GameController.getText(203), CMD_NEW, 0);
            item(GameController.getText(204), CMD_QUICK, 0);
            item(GameController.getText(205), CMD_SCREEN, 1);
            item(GameController.getText(206), CMD_SCREEN, 2);
            item(GameController.getText(207), CMD_ASK_EXIT, 0);
            break;
        case 1:
            for (int i = 0; i < OPTIONS.length; i++) {
                int s = OPTIONS[i];
                // Each label is text 230 + setting, so setting 9 uses text 239, followed by the
                // current value.
                item(GameController.getText(230 + s).append(": ").append(optionValue(s, controller.getSetting(s))), CMD_OPTION, i);
            }
            if (GameController.cheatsEnabled) {
                item(GameController.getText(218).append(": ").append(GameController.getText(controller.isHintsEnabled() ? 216 : 217)), CMD_CHEATS, 0);
            }
            break;
        case 2:
            for (int i = 0; i < 4; i++) {
                item(GameController.getText(220 + i), CMD_TABLE, i);
            }
            break;
        case 3:
            item(GameController.getText(212), CMD_RESUME, 0);
            item(GameController.getText(213), CMD_RESTART, 0);
            item(GameController.getText(214), CMD_MAIN, 0);
            break;
        case 5:
            for (int i = 0; i < languageCount(); i++) {
                item(GameController.getText(-1 - i), CMD_LANGUAGE, i);
            }
            break;
        case 6:
            item(GameController.getText(215), CMD_RESTART, 0);
            item(GameController.getText(214), CMD_MAIN, 0);
            break;
        default:
            // Any screen not listed shows the high scores of lastMode: a heading and ten ranks,
            // and every row returns to the main menu.
            item(GameController.getText(220 + lastMode), CMD_SCREEN, 0);
            for (int rank = 0; rank < 10; rank++) {
                // Name texts are numbered from -4092 by mode and rank: mode 1, rank 0 gives -4082.
                item(new TextBuffer().append(rank + 1).append(". ").append(GameController.getText(-4092 + lastMode * 10 + rank))
                        .append(" ").append(GameController.getScore(lastMode, rank)), CMD_SCREEN, 0);
            }
            break;
        }
        menu = new SummaryPanel();
        relayout();
        menu.selectedIndex = 0;
        // Back shows only on options, tables and a table; the right label 76 works as fire through
        // mapKey.
        setSoftkeys(screen == 1 || screen == 2 || screen == 9 ? BACK : -1, 76);
    }

    // lays the menu out in the screen as it is now
    public static void relayout() {
        if (menu == null) {
            return;
        }
        // Leaves 8 pixels at each side and sits above the soft-key bar, with 16 pixels taken off
        // the height.
        Rect area = DataUtils.createRect(8, 0, controller.getScreenWidth() - 16, controller.getScreenHeight() - getBarHeight() - 16);
        menu.relayout(controller.getFont(0), items, area, arrows, 1, 1, 0, menu.selectedIndex);
        // Centred in the space above the bar; >> binds after the subtractions, so a 320 screen, a
        // 20 bar and a 100 menu give (320 - 20 - 100) / 2 = 100.
        menu.bounds.y = controller.getScreenHeight() - getBarHeight() - menu.bounds.height >> 1;
        DataUtils.releaseRect(area);
    }

    // text, left and right labels, their commands and arguments
    public static void showDialog(int text, int left, int right, int leftCommand, int rightCommand, int leftArg, int rightArg) {
        dialogArgs[0] = text;
        dialogArgs[1] = left;
        dialogArgs[2] = right;
        dialogArgs[3] = leftCommand;
        dialogArgs[4] = rightCommand;
        dialogArgs[5] = leftArg;
        dialogArgs[6] = rightArg;
        Rect area = DataUtils.createRect(16, 0, controller.getScreenWidth() - 32, controller.getScreenHeight());
        dialog = new SummaryPanel();
        dialog.relayout(controller.getFont(0), GameController.getText(text), area, null, 1, 1, 0, -1);
        // The dialog is centred over the whole screen height.
        dialog.bounds.y = controller.getScreenHeight() - dialog.bounds.height >> 1;
        DataUtils.releaseRect(area);
        dialogVisible = true;
        // The dialog's labels take the soft keys; keyReleased runs dialogArgs 3 and 5 for the left
        // key and 4 and 6 for the right.
        setSoftkeys(left, right);
    }

    public static void handleCommand(int command, int a, int b) throws IOException {
        RouteScreen race = controller.getWorldScene();
        switch (command) {
        case CMD_SCREEN:
            openScreen(a);
            break;
        case CMD_CONTINUE:
            race.loadSavedGame();
            controller.setState(1);
            break;
        case CMD_NEW:
            race.resetSession();
            controller.setState(1);
            break;
        case CMD_QUICK:
            race.startQuickRace();
            controller.setState(1);
            break;
        case CMD_OPTION:
        case CMD_CHEATS:
            if (command == CMD_CHEATS) {
                controller.setHintsEnabled(!controller.isHintsEnabled());
            } else {
                int s = OPTIONS[a];
                // The value goes up by one and wraps back to the minimum: setting 3 at 5 becomes
                // 6, which is over 5, so 0. Language wraps at the last shown language.
                int max = s == 14 ? languageCount() - 1 : OPTION_MAX[a];
                int v = controller.getSetting(s) + 1;
                controller.setSetting(s, v > max ? OPTION_MIN[a] : v);
                if (s == 14) {
                    NativeGraphics.setLanguage(controller.getSetting(s));
                } else if (s == 8) {
                    controller.getWorldState().applyOption(controller.getSetting(s) == 1);
                }
            }
            // Reopening rebuilds the labels with the new value; the saved index keeps the cursor
            // on the changed row.
            int selected = menu.selectedIndex;
            openScreen(1);
            menu.selectedIndex = selected;
            break;
        case CMD_TABLE:
            lastMode = a;
            openScreen(9);
            break;
        case CMD_ASK_EXIT:
            showDialog(208, 209, 210, CMD_EXIT, CMD_CLOSE, 0, 0);
            break;
        case CMD_EXIT:
            controller.exit();
            break;
        case CMD_CLOSE:
            dialogVisible = false;
            setSoftkeys(-1, 76);
            break;
        case CMD_RESUME:
            // unload goes back to mode 1 and drops the menu before the race runs again.
            unload();
            setSoftkeys(raceSoftkeys[0], raceSoftkeys[1]);
            controller.setState(1);
            break;
        case CMD_RESTART:
            unload();
            race.retryRace();
            controller.setState(1);
            break;
        case CMD_MAIN:
            setMode(2);
            openScreen(0);
            controller.setState(2);
            break;
        // CMD_LANGUAGE: stores and applies the language, then shows the title.
        default:
            controller.setSetting(14, a);
            NativeGraphics.setLanguage(a);
            setMode(0);
            break;
        }
    }

    public static void update(long elapsed) {
        clock += elapsed;
    }

    public static void keyReleased(int key) throws IOException {
        if (key == 32 || key == 64) {
            // A soft key first becomes the action of its label: label 76 gives fire (16) and label
            // 42 gives 524288.
            key = mapKey(key);
        }
        if (dialogVisible) {
            if (key == 32 || key == 64) {
                handleCommand(dialogArgs[key == 32 ? 3 : 4], dialogArgs[key == 32 ? 5 : 6], 0);
            }
        } else if (mode == 0) {
            // On the title, any key release opens the main menu.
            setMode(2);
            openScreen(0);
        } else if (menu != null) {
            switch (key) {
            case 1:
                // Wraps around: with 5 rows, up from row 0 goes to (0 + 4) % 5 = 4.
                menu.selectedIndex = (menu.selectedIndex + itemCount - 1) % itemCount;
                break;
            case 2:
                menu.selectedIndex = (menu.selectedIndex + 1) % itemCount;
                break;
            case 16:
            // 4096 is GameCanvas's flag for the 5 key (128 << 5).
            case 4096:
                handleCommand(itemCommand[menu.selectedIndex], itemArg[menu.selectedIndex], 0);
                break;
            case 32:
                // A left soft key showing Back returns to the main menu.
                if (softLeft == BACK) {
                    openScreen(0);
                }
                break;
            }
        }
    }

    public static void pointerPressed(int x, int y) throws IOException {
        int width = controller.getScreenWidth();
        if (y >= controller.getScreenHeight() - getBarHeight()) {
            // The bar is split into quarters: on a 240-pixel screen, x below 60 is the left key
            // and x above 180 the right; the middle does nothing.
            if (x < width >> 2) {
                keyReleased(32);
            } else if (x > width - (width >> 2)) {
                keyReleased(64);
            }
            return;
        }
        for (int off = 0; off < zones.count * 7; off += 7) {
            int[] c = zones.commands;
            // Type 4 zones are the name-entry arrows: the first argument is the letter index and
            // the second is the step.
            if (c[off] == 4 && x >= c[off + 3] && y >= c[off + 4] && x < c[off + 3] + c[off + 5] && y < c[off + 4] + c[off + 6]) {
                // a letter of the name entry: its up or down arrow
                TextInput input = controller.getWorldScene().m_NameInput;
                input.cursor = c[off + 1];
                // Letters wrap within A to Z; adding 26 keeps a step of -1 from going negative, so
                // 'A' goes to 'Z' and 'Z' + 1 goes to 'A'.
                input.text.setCharAt(input.cursor, (char) ('A' + (input.text.charAt(input.cursor) - 'A' + 26 + c[off + 2]) % 26));
                return;
            }
        }
        // a menu row is selected and run as by fire; the title goes on as by any key
        if (menu != null && !dialogVisible) {
            int row = menu.rowAt(x, y);
            // A touch outside every row is ignored.
            if (row < 0) {
                return;
            }
            menu.selectedIndex = row;
        }
        // With a dialog showing this does nothing, since the dialog takes only the soft keys.
        keyReleased(16);
    }

    // a soft key becomes the action of its label
    public static int mapKey(int key) {
        int label = key == 32 ? softLeft : softRight;
        if (label == 42) {
            // Label 42 turns into flag 524288, the next bit above GameCanvas's highest flag,
            // 262144.
            return 524288;
        }
        return label == 76 ? 16 : key;
    }

    public static void setSoftkeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    public static int getBarHeight() {
        // The font height plus 4 pixels, so the label drawn at bar.y + 2 gets 2 pixels above and
        // below.
        return controller.getFont(0).getHeight() + 4;
    }

    public static Glyph getDialogStyle() {
        return arrows;
    }

    public static Glyph getCursorGlyph() {
        return arrows;
    }

    public static DrawQueue getTouchZones() {
        return zones;
    }

    // the race is left for the pause menu: its soft keys come back on Resume
    public static void hide() {
        // The current soft keys are saved before the pause menu replaces them.
        dialogVisible = false;
        raceSoftkeys[0] = softLeft;
        raceSoftkeys[1] = softRight;
    }

    public static void unload() {
        mode = 1;
        menu = null;
        dialogVisible = false;
    }

    public static void drawBackground(Canvas g) {
        // An opaque colour, since its alpha byte is not zero.
        g.clear(null, -15720384);
    }

    public static void draw(Canvas g) {
        int width = controller.getScreenWidth();
        int height = controller.getScreenHeight();
        Font font = controller.getFont(0);
        if (controller.getState() == 2) {
            // Modes 3 and 4 lie over the race, so the screen is not cleared and the race shows
            // beneath.
            if (mode != 3 && mode != 4) {
                drawBackground(g);
            }
            if (mode == 0) {
                controller.getFont(1).drawCentered(g, GameController.getText(200), width >> 1, height / 3);
                // The prompt shows for 500 ms and hides for 500 ms: clock 0 to 499 shown, 500 to
                // 999 hidden.
                if ((clock / 500 & 1) == 0) {
                    font.drawCentered(g, GameController.getText(201), width >> 1, height * 2 / 3);
                }
            } else if (menu != null) {
                menu.draw(g);
            }
            if (dialogVisible) {
                dialog.draw(g);
            }
        }
        if (softLeft >= 0 || softRight >= 0) {
            Rect bar = DataUtils.createRect(0, height - getBarHeight(), width, getBarHeight());
            // -16777216 is 0xFF000000, opaque black.
            g.fillRect(bar, -16777216);
            if (softLeft >= 0) {
                font.drawAt(g, GameController.getText(softLeft), 2, bar.y + 2);
            }
            if (softRight >= 0) {
                TextBuffer label = GameController.getText(softRight);
                // The right label ends 2 pixels from the right edge.
                font.drawAt(g, label, width - font.measure(label) - 2, bar.y + 2);
            }
            DataUtils.releaseRect(bar);
        }
    }
}
