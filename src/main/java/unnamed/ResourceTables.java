package unnamed;

/**
 * The program's controller: loads the data with a progress display, restores the saved
 * progress, then runs the frame loop that drives the menus or the race. Also holds the type-7
 * tables that ResourceManager.readTables installs.
 */
public final class ResourceTables implements Runnable {

    /** Installed by ResourceManager.readTables: menus (5 bytes a row) and their items. */
    public static byte[] codes;
    public static byte[][] pairs;
    public static byte[][] menus;
    public static byte[][][] entries;

    /** One tick every 60 ms: Engine's time parts read the tick count times 60 as milliseconds. */
    private static final int FRAME_MS = 60;
    /**
     * Written by start and shutdown on the caller's thread, read by the loop thread.
     */
    private static volatile boolean running;

    public static final void init() {
        ResourceManager.loadAll();
        BitmapFont.init();
        // Progress first: it holds the saved language and options.
        UserInterface.loadProgress();
        ResourceManager.setLanguage(UserInterface.stateOf(UserInterface.STATE_LANGUAGE));
        GameView.initialize();
        UserInterface.soundPlayer = new SoundPlayer();
        GameView.setupSounds(UserInterface.soundPlayer);
        UserInterface.applyOptions();
    }

    public static final void start() {
        UserInterface.openMenu(0, false);
        // Set before the thread starts, or run would see false and return at once.
        running = true;
        new Thread(new ResourceTables()).start();
    }

    public static final void shutdown() {
        running = false;
        ResourceManager.saveDirty();
        if (UserInterface.soundPlayer != null) UserInterface.soundPlayer.stop();
    }

    /** The bar reads its counts from ResourceManager; these calls only repaint it. */
    public static final void reserve(int count) {
        UserInterface.refresh();
    }

    /**
     * count & 15 is zero at 16, 32, 48 and so on.
     */
    public static final void onEntryLoaded(int count) {
        // Repaint every 16 entries: enough for a moving bar.
        if ((count & 15) == 0) UserInterface.refresh();
    }

    public static final void finishLoad() {
        // The full bar stays until the main menu opens.
    }

    public void run() {
        while (running) {
            long started = System.currentTimeMillis();
            UserInterface.update();
            Engine.canvas.repaint();
            Engine.canvas.serviceRepaints();
            // Time left in the 60 ms frame; a frame of 45 ms sleeps 15, and an overrun still
            // sleeps 1 ms so the loop never spins without yielding.
            long left = FRAME_MS - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
