package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menus, screens and saved progress. A menu is a row of ResourceTables.menus (type, title
 * text, parent menu) and its items are ResourceTables.entries[menu], 6 bytes each: text id,
 * command, argument, condition kind for GameView.canUse, text shown while a toggle is off.
 */
public final class UserInterface {

    /** Persisted ints (stateOf): options, then the progress bits GameView keeps in 8..18. */
    public static final int STATE_SOUND = 1;
    public static final int STATE_VIBRATION = 2;
    public static final int STATE_LEFT_HANDED = 3;
    public static final int STATE_LANGUAGE = 4;
    private static final int STATE_COUNT = 32;
    private static final int NO_RECORD = Integer.MIN_VALUE;

    private static final int MAIN_MENU = 0;
    private static final int PAUSE_MENU = 9;
    private static final int RACE_SCREEN = 9;
    private static final int MENU_MUSIC = 61;
    /** Shown with the error code when the progress cannot be saved. */
    private static final int SAVE_ERROR_TEXT = 183;

    public static SoundPlayer soundPlayer;
    /** y of the selected row, for the medal icon GameView.drawIcon draws beside it. */
    public static int selectedY;

    private static int[] states = new int[STATE_COUNT];
    private static int[] records = new int[STATE_COUNT];
    private static int[] stack = new int[8];
    private static int depth;
    private static boolean inRace;
    private static boolean musicPlaying;
    private static int[] selected = new int[32];
    /** Parent menu of each menu (where back goes); setParent moves it, resetParent restores it. */
    private static int[] parents = new int[32];
    /** Pixel rows kept free under a menu's title for a preview (reserveRows). */
    private static int[] reserved = new int[32];
    private static String waitText;
    private static String errorText;

    // ---- progress ----

    /** Reads the saved states and records; a missing store is a fresh profile. */
    public static final void loadProgress() {
        ResourceManager.setStoreNames(new String[] { "progress", "records" });
        int[] saved = ResourceManager.loadInts(0);
        ResourceManager.takeErrorCode();
        int[] best = ResourceManager.loadInts(1);
        ResourceManager.takeErrorCode();
        // A missing store or one of the wrong length is a fresh profile: sound and vibration on,
        // and any saved records are dropped with it.
        boolean fresh = saved == null || saved.length != STATE_COUNT;
        if (fresh) {
            saved = new int[STATE_COUNT];
            saved[STATE_SOUND] = 1;
            saved[STATE_VIBRATION] = 1;
            best = null;
        }
        states = saved;
        if (best == null || best.length != STATE_COUNT) {
            best = new int[STATE_COUNT];
            // NO_RECORD marks a level without a record, so the first value saved always wins.
            for (int i = 0; i < STATE_COUNT; i++) best[i] = NO_RECORD;
        }
        records = best;
        if (fresh) GameView.resetProgress();
        // Parents moved by setParent are not saved; each load starts from the table's parents.
        for (int i = 0; i < parents.length; i++) resetParent(i);
    }

    public static final int stateOf(int id) {
        return states[id];
    }

    public static final void setStateOf(int id, int value) {
        states[id] = value;
        // Each change rewrites the whole array into store 0; it reaches storage at the next
        // save().
        ResourceManager.setInts(0, states);
    }

    public static final void enableItem(int id, int bit) {
        // bit is 0..31, the width of one int state.
        setStateOf(id, states[id] | 1 << bit);
    }

    public static final boolean isItemEnabled(int id, int bit) {
        return (states[id] & 1 << bit) != 0;
    }

    /** Keeps value when it beats the level's record; sign 1: higher is better, -1: lower. */
    public static final boolean saveRecord(int level, int value, String name, int sign) {
        int old = records[level];
        // NO_RECORD is tested first, because Integer.MIN_VALUE times -1 is still
        // Integer.MIN_VALUE. With sign -1, old 5000 and value 4800: -4800 <= -5000 is false, so
        // 4800 is kept. A tie is never a record.
        if (old != NO_RECORD && value * sign <= old * sign) return false;
        records[level] = value;
        ResourceManager.setInts(1, records);
        return true;
    }

    public static final int recordOf(int level) {
        return records[level];
    }

    /** Options to the platform: vibration, softkey side, sound volumes. */
    public static final void applyOptions() {
        Engine.vibration = states[STATE_VIBRATION] != 0;
        Engine.leftHanded = states[STATE_LEFT_HANDED] != 0;
        int volume = states[STATE_SOUND] != 0 ? 100 : 0;
        soundPlayer.setVolumes(volume, volume);
        if (volume == 0) musicPlaying = false;
    }

    private static void resetAll() {
        ResourceManager.clearAll();
        int[] kept = states;
        states = new int[STATE_COUNT];
        // Only the options 1..4 (sound, vibration, left-handed, language) survive; state 0 and the
        // progress bits are cleared.
        for (int i = STATE_SOUND; i <= STATE_LANGUAGE; i++) states[i] = kept[i];
        for (int i = 0; i < STATE_COUNT; i++) records[i] = NO_RECORD;
        ResourceManager.setInts(1, records);
        GameView.resetProgress();
    }

    // ---- menus ----

    public static final int countItems(int menu) {
        return ResourceTables.entries[menu].length;
    }

    public static final int itemArgument(int menu, int item) {
        return ResourceTables.entries[menu][item][2];
    }

    public static final int itemText(int menu, int item) {
        // Text ids are 0..255; setItemText keeps only the low 8 bits.
        return ResourceTables.entries[menu][item][0] & 0xFF;
    }

    public static final int itemCommand(int menu, int item) {
        return ResourceTables.entries[menu][item][1];
    }

    public static final void setItemText(int menu, int item, int text) {
        ResourceTables.entries[menu][item][0] = (byte) text;
    }

    /** Index of the item showing text, or -1. */
    public static final int lookupText(int menu, int text) {
        // Searches from the end, so with duplicate texts the last item wins.
        for (int i = countItems(menu) - 1; i >= 0; i--) {
            if (itemText(menu, i) == text) return i;
        }
        return -1;
    }

    public static final void selectItem(int menu, int item) {
        if (item >= 0) selected[menu] = item;
    }

    /** Whether the item can be chosen (not locked). */
    public static final boolean isUsable(int menu, int item) {
        return GameView.canUse(ResourceTables.entries[menu][item][3], itemArgument(menu, item));
    }

    public static final int typeOf(int menu) {
        return ResourceTables.menus[menu][0] & 0xFF;
    }

    public static final int reservedRows() {
        return depth > 0 ? reserved[stack[depth - 1]] : 0;
    }

    public static final void reserveRows(int rows) {
        if (depth > 0) reserved[stack[depth - 1]] = rows;
    }

    public static final int currentMenu() {
        return depth > 0 ? stack[depth - 1] : MAIN_MENU;
    }

    public static final void setParent(int menu, int parent) {
        parents[menu] = parent;
    }

    public static final void resetParent(int menu) {
        // Menus beyond the table get 255, which back reads as having no parent.
        parents[menu] = menu < ResourceTables.menus.length ? ResourceTables.menus[menu][2] & 0xFF : 255;
    }

    // ---- navigation ----

    /** Opens a menu over the current screen, or, with over false, in place of all screens. */
    public static final void openMenu(int menu, boolean over) {
        if (!over) closeMenus();
        push(menu);
    }

    public static final void closeMenus() {
        depth = 0;
        inRace = false;
    }

    private static void push(int menu) {
        // The stack holds 8 entries, so menus nest at most 8 deep.
        stack[depth++] = menu;
        opened(menu);
    }

    private static void opened(int menu) {
        reserved[menu] = 0;
        // Info lines do nothing when chosen: start on the first item that does.
        while (itemCommand(menu, selected[menu]) == 0 && selected[menu] < countItems(menu) - 1) selected[menu]++;
        GameView.onMenuEvent(menu, itemArgument(menu, selected[menu]));
        // Every menu open also saves what is dirty.
        save();
    }

    /** Saves what is dirty; a store that cannot be written shows its error code. */
    private static void save() {
        ResourceManager.saveDirty();
        int code = ResourceManager.takeErrorCode();
        // The error line stays until the next move, select or back key clears it.
        if (code != 0) errorText = ResourceManager.getText(SAVE_ERROR_TEXT) + " " + code;
    }

    private static void back() {
        // Pops the top menu; a menu still below it simply shows. With none left, a race resumes, a
        // menu without a parent (255) reopens itself, a type-132 parent goes through command 46,
        // and any other parent opens.
        int menu = stack[--depth];
        if (depth > 0) return;
        if (inRace) {
            GameView.refreshHud(true);
            return;
        }
        int parent = parents[menu];
        if (parent == 255) {
            push(menu);
        } else if (typeOf(parent) == 132) {
            // Level lists get their labels when they open.
            GameView.handleCommand(46, parent);
        } else {
            push(parent);
        }
    }

    public static final void sendCommand(int command, int argument) {
        switch (command) {
        case 0:
            return;
        case 1:
            ResourceTables.shutdown();
            Engine.midlet.notifyDestroyed();
            return;
        case 3:
        case 24:
            back();
            return;
        case 6:
            push(argument);
            return;
        case 7:
            // Replaces the top menu instead of stacking over it.
            if (depth > 0) depth--;
            push(argument);
            return;
        case 20:
            // Flips the option between 0 and 1.
            setStateOf(argument, states[argument] == 0 ? 1 : 0);
            applyOptions();
            return;
        case 21:
            setStateOf(STATE_LANGUAGE, argument);
            ResourceManager.setLanguage(argument);
            back();
            return;
        case 22:
            resetAll();
            back();
            return;
        case 23:
            // The link's address is a setting, so a run can point it at this machine.
            String url = System.getProperty("unnamed.link");
            DrawUtil.launchUrl(Engine.midlet, url != null ? url : "http://localhost/");
            return;
        case 25:
            depth--;
            GameView.resetLevel(true);
            return;
        case 26:
            openMenu(MAIN_MENU, false);
            return;
        default:
            GameView.handleCommand(command, argument);
        }
    }

    /** The race screen (9): loads the chosen level, then ticks it each frame. */
    public static final void showScreen(int screen) {
        closeMenus();
        stopMusic();
        Engine.backdrop = null;
        GameView.reloadLevel(true);
        // Any other screen leaves no menu and no race, so the next update opens the main menu.
        inRace = screen == RACE_SCREEN;
    }

    public static final void refresh() {
        if (Engine.canvas != null) Engine.canvas.repaint();
    }

    /** Shows text id as the wait message while a level loads; flush ends it. */
    public static final void showWait(int text) {
        waitText = ResourceManager.getText(text);
        if (Engine.canvas != null) {
            Engine.canvas.repaint();
            Engine.canvas.serviceRepaints();
        }
    }

    public static final void flush() {
        waitText = null;
    }

    public static final void playSound(int sound) {
        soundPlayer.play(sound, false, false);
    }

    private static void stopMusic() {
        soundPlayer.stop();
        musicPlaying = false;
    }

    /** One frame: the race, or the keys of the top menu. */
    public static final void update() {
        if (Engine.paused) {
            if (musicPlaying) stopMusic();
            // A pause during a race leaves the pause menu open for when play resumes.
            if (inRace && depth == 0) openMenu(PAUSE_MENU, true);
            return;
        }
        int selectKey = Engine.leftHanded ? Engine.KEY_SOFT_RIGHT : Engine.KEY_SOFT_LEFT;
        int backKey = Engine.leftHanded ? Engine.KEY_SOFT_LEFT : Engine.KEY_SOFT_RIGHT;
        if (inRace && depth == 0) {
            // Steering reads Up/Down as held: their taps are no moves for the next menu.
            Engine.keyTapped(Engine.KEY_UP);
            Engine.keyTapped(Engine.KEY_DOWN);
            if (Engine.keyTapped(selectKey) || Engine.keyTapped(backKey)) {
                openMenu(PAUSE_MENU, true);
                return;
            }
            GameView.tick();
            return;
        }
        // Outside a race there is always a menu; with none open, the main menu opens.
        if (depth == 0) openMenu(MAIN_MENU, false);
        if (!inRace && !musicPlaying && states[STATE_SOUND] != 0) {
            soundPlayer.play(MENU_MUSIC, true, true);
            musicPlaying = true;
        }
        int menu = stack[depth - 1];
        int count = countItems(menu);
        int item = selected[menu];
        int move = 0;
        // Adding count - 1 modulo count steps up with wrap: item 0 of 5 goes to 4. Down wins when
        // both keys are tapped.
        if (Engine.keyTapped(Engine.KEY_UP)) move = count - 1;
        if (Engine.keyTapped(Engine.KEY_DOWN)) move = 1;
        if (move != 0) {
            errorText = null;
            // The event first: the kart menu selects the last kart there, and the move must win.
            GameView.onMenuEvent(menu, itemArgument(menu, (item + move) % count));
            selected[menu] = (item + move) % count;
        } else if (Engine.keyTapped(Engine.KEY_FIRE) || Engine.keyTapped(selectKey)) {
            errorText = null;
            int command = itemCommand(menu, item);
            int argument = itemArgument(menu, item);
            // A locked item is refused, and so is a level a demo does not allow.
            if (!isUsable(menu, item) || command == 47 && GameView.isDemo() && !GameView.allowLevel(argument)) return;
            sendCommand(command, argument);
            // Options and resets are saved at once, not only when the next menu opens.
            save();
        } else if (Engine.keyTapped(backKey)) {
            errorText = null;
            back();
        }
    }

    // ---- drawing ----

    public static final void paint(Graphics g) {
        int width = Engine.screenWidth();
        int height = Engine.screenHeight();
        Font font = Engine.uiFont;
        // Depth 0 outside a race means the menus have not opened yet, which is during loading.
        if (waitText != null || depth == 0 && !inRace) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (waitText != null) {
                BitmapFont.drawString(g, font, -1, waitText, width >> 1, height >> 1, Graphics.HCENTER);
            } else {
                // Loading res.bin: a bar of the entries read so far.
                int count = ResourceManager.getCount();
                g.setColor(0xffffff);
                g.drawRect(20, height >> 1, width - 40, 8);
                // The count > 0 guard avoids a division by zero. At width 240 the inner bar is 200
                // px, so 50 of 200 entries fill 50 px.
                if (count > 0) g.fillRect(20, height >> 1, (width - 40) * ResourceManager.getLoadedCount() / count, 8);
            }
            return;
        }
        if (inRace) {
            GameView.renderFrame(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // The menus' fire burns along the bottom; the race drops it (showScreen).
            if (Engine.backdrop == null) Engine.backdrop = new FireEffect(0, height - 96, width, 96);
            Engine.drawBackdrop(g);
        }
        if (depth > 0) drawMenu(g, stack[depth - 1], font, width);
        if (errorText != null) BitmapFont.drawString(g, font, -1, errorText, width >> 1, height - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void drawMenu(Graphics g, int menu, Font font, int width) {
        int lineHeight = BitmapFont.getFontHeight(font);
        int rowHeight = lineHeight + 6;
        int count = countItems(menu);
        int item = selected[menu];
        // Items start 36 px down, below the title, plus any rows a preview reserved.
        int top = 36 + reserved[menu];
        if (inRace) {
            g.setColor(0);
            // Over the race frame the menu gets its own black panel.
            g.fillRect(8, 4, width - 16, top + count * rowHeight);
        }
        String title = ResourceManager.getText(ResourceTables.menus[menu][1] & 0xFF);
        if (title != null) BitmapFont.drawString(g, font, -1, title, width >> 1, 10, Graphics.HCENTER);
        for (int i = 0, y = top; i < count; i++, y += rowHeight) {
            boolean usable = isUsable(menu, i);
            if (i == item) {
                selectedY = y;
                g.setColor(usable ? 0x3060c0 : 0x505050);
                g.fillRect(16, y - 3, width - 32, rowHeight);
            }
            byte[] entry = ResourceTables.entries[menu][i];
            // A toggle shows its second text while its option is off.
            int text = entry[1] == 20 && states[entry[2]] == 0 ? entry[4] : entry[0];
            String label = ResourceManager.getText(text & 0xFF);
            if (label != null) BitmapFont.drawString(g, font, -1, label, width >> 1, y, Graphics.HCENTER);
            if (!usable) {
                // Locked: struck through.
                g.setColor(0x909090);
                g.drawLine(24, y + (lineHeight >> 1), width - 24, y + (lineHeight >> 1));
            }
        }
        GameView.drawIcon(menu, item, 0);
    }

    /** A banner: text on a bar of the given colour. */
    public static final void drawBanner(Graphics g, Font font, int color, String text, int x, int y, int anchor) {
        if (text == null) return;
        int textWidth = BitmapFont.getStringWidth(font, text);
        g.setColor(color);
        // The bar reaches 6 px past the text on each side and 3 px above and below it.
        g.fillRect(x - (textWidth >> 1) - 6, y - 3, textWidth + 12, BitmapFont.getFontHeight(font) + 6);
        BitmapFont.drawString(g, font, -1, text, x, y, anchor);
    }
}
