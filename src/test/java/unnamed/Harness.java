package unnamed;

/**
 * Starts the game once per test run in MicroEmulator's headless host (memory record stores, the
 * game's classes on the system class loader so tests see its statics), then stops its frame loop
 * so that each test runs frames itself.
 */
final class Harness {

  /**
   * Device key codes, as the game's key rows list them.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int FIRE = -5;
  static final int SOFT_RIGHT = -7;

  static void boot() throws Exception {
    // Only the first call boots; the game's statics then last for the whole run.
    if (GameMidlet.instance != null) return;
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMidlet"});
    ResourceTables.shutdown();
    Thread.sleep(300);
  }

  /** Presses and releases a device key, then runs one frame. */
  static void tap(int keyCode) {
    // Press and release both come before the frame; the tap is still seen, as keyStates shows.
    Engine.pressKey(keyCode);
    Engine.releaseKey(keyCode);
    UserInterface.update();
  }

  /** Goes back to the main menu with its first item selected. */
  static void toMainMenu() {
    UserInterface.openMenu(0, false);
    UserInterface.selectItem(0, 0);
  }
}
