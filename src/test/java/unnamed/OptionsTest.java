/*
 * Covers five behaviours: options and progress surviving a save and reload, the language menu
 * changing menu texts, pausing the MIDlet stopping the race, how store slots save and read, and
 * how language codes pick texts. Each test starts at the main menu of the booted game. restore
 * puts options, language and progress back and resets through the reset menu, so results do not
 * depend on test order. restartMidlet replays the start path with the slot masks cleared, so
 * stores are read as a new VM would read them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OptionsTest {

  @Before
  public void start() throws Exception {
    Harness.boot();
    Harness.toMainMenu();
  }

  /** Options back to the defaults, progress through the reset menu, English, main menu. */
  @After
  public void restore() {
    UserInterface.setStateOf(UserInterface.STATE_VIBRATION, 1);
    UserInterface.setStateOf(UserInterface.STATE_LEFT_HANDED, 0);
    UserInterface.setStateOf(UserInterface.STATE_LANGUAGE, 0);
    ResourceManager.setLanguage(0);
    // Pushes the restored states into Engine's flags.
    UserInterface.applyOptions();
    UserInterface.sendCommand(6, 18);
    UserInterface.sendCommand(22, -1);
    Harness.toMainMenu();
  }

  /** The store slots' masks as a new VM has them, then the MIDlet's start path again. */
  private static void restartMidlet() throws Exception {
    // Zero masks mark every slot as neither loaded nor changed, so the next load reads the stores
    // rather than memory.
    for (String name : new String[] {"loadedMask", "dirtyMask"}) {
      Field mask = ResourceManager.class.getDeclaredField(name);
      mask.setAccessible(true);
      mask.setInt(null, 0);
    }
    ResourceTables.init();
  }

  @Test
  public void optionsAndProgressSurviveARestart() throws Exception {
    UserInterface.sendCommand(6, 7);
    UserInterface.selectItem(7, 0);
    // Each DOWN then FIRE moves to the next options item and toggles it.
    Harness.tap(Harness.DOWN);
    Harness.tap(Harness.FIRE); // vibration off
    Harness.tap(Harness.DOWN);
    Harness.tap(Harness.FIRE); // left-handed on
    assertTrue(Engine.leftHanded);
    // Progress and a record are set without saving them, so only destroyApp writes them.
    UserInterface.enableItem(12, 0);
    UserInterface.saveRecord(0, 1234, null, -1);
    GameMidlet.instance.destroyApp(true); // saves what is dirty
    // The flags are set against the stored options, so only the reload can make the checks below
    // pass.
    Engine.leftHanded = false;
    Engine.vibration = true;
    restartMidlet();
    UserInterface.loadProgress(); // read again, with nothing set in between
    UserInterface.applyOptions();
    assertFalse(Engine.vibration);
    assertTrue(Engine.leftHanded);
    // Sound was never touched and keeps its value of 1.
    assertEquals(1, UserInterface.stateOf(UserInterface.STATE_SOUND));
    assertTrue(UserInterface.isItemEnabled(12, 0));
    assertEquals(1234, UserInterface.recordOf(0));
  }

  @Test
  public void aLanguageChosenInTheMenuChangesTheMenuTexts() {
    // itemText gives the text id of main menu item 2, so the same call shows the change of
    // language.
    assertEquals("Options", ResourceManager.getText(UserInterface.itemText(0, 2)));
    UserInterface.sendCommand(6, 7);
    UserInterface.sendCommand(6, 10);
    UserInterface.selectItem(10, 3);
    Harness.tap(Harness.FIRE); // Deutsch
    assertEquals("back in the options", 7, UserInterface.currentMenu());
    assertEquals(3, UserInterface.stateOf(UserInterface.STATE_LANGUAGE));
    assertEquals("Optionen", ResourceManager.getText(UserInterface.itemText(0, 2)));
  }

  @Test
  public void pausingTheMidletStopsTheRaceAndOpensItsPauseMenu() throws Exception {
    GameView.handleCommand(47, 0);
    GameView.handleCommand(10, -1);
    for (int i = 0; i < 100 && !GameView.canUse(13, 0); i++) UserInterface.update();
    // One more frame after the countdown, so at least one race tick has run.
    UserInterface.update();
    int ticks = GameView.tickCount;
    assertTrue("racing", ticks > 0);
    GameMidlet.instance.pauseApp();
    // While paused, frames run but tickCount does not move.
    for (int i = 0; i < 5; i++) UserInterface.update();
    assertEquals(ticks, GameView.tickCount);
    assertEquals("the pause menu", 9, UserInterface.currentMenu());
    GameMidlet.instance.startApp(); // the host resumes the MIDlet: the pause menu stays
    UserInterface.update();
    assertEquals(ticks, GameView.tickCount);
    // The tap's own frame leaves the menu without a tick; the next update runs exactly one.
    Harness.tap(Harness.FIRE); // Resume
    UserInterface.update();
    assertEquals(ticks + 1, GameView.tickCount);
  }

  private static byte[] stored(String name) throws Exception {
    // Opens without creating, so a missing store throws RecordStoreNotFoundException.
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  @Test
  public void storeSlotsSaveOnlyChangesRetryFailedSavesAndReadMissingStoresAsNull() throws Exception {
    // Pending changes of the two real slots are written before the slot names change.
    ResourceManager.saveDirty();
    // A third slot; the array is kept, so its name can be changed in place.
    String[] names = {"progress", "records", null};
    ResourceManager.setStoreNames(names);
    try {
      ResourceManager.setData(2, new byte[] {1, 2});
      // Error code 3 is what this save of a slot with no store name must report.
      ResourceManager.saveIfDirty(2); // a store without a name cannot be opened
      assertEquals(3, ResourceManager.takeErrorCode());
      // Naming the slot in the same array lets the retry write, because the failed save left the
      // slot dirty.
      names[2] = "optionsTest";
      ResourceManager.saveIfDirty(2);
      assertArrayEquals("the failed save kept its dirty bit", new byte[] {1, 2}, stored("optionsTest"));

      RecordStore.deleteRecordStore("optionsTest");
      // The same bytes as the last save set no dirty bit, so the deleted store is not created
      // again.
      ResourceManager.setData(2, new byte[] {1, 2});
      ResourceManager.saveIfDirty(2);
      try {
        stored("optionsTest");
        fail("the same bytes are no change, so nothing is written");
      } catch (RecordStoreNotFoundException expected) {
      }
      ResourceManager.setData(2, new byte[] {1, 3});
      ResourceManager.saveIfDirty(2);
      assertArrayEquals(new byte[] {1, 3}, stored("optionsTest"));

      // With the store gone, the load returns null with error code 1. The slot is not marked
      // loaded, so the store created by hand next is read, giving the big-endian ints 7 and -1.
      ResourceManager.clearStore(2); // deletes the store and forgets the slot
      assertNull(ResourceManager.loadInts(2));
      assertEquals("not found", 1, ResourceManager.takeErrorCode());
      RecordStore store = RecordStore.openRecordStore("optionsTest", true);
      store.addRecord(new byte[] {0, 0, 0, 7, -1, -1, -1, -1}, 0, 8);
      store.closeRecordStore();
      assertArrayEquals("a missing store is read again", new int[] {7, -1}, ResourceManager.loadInts(2));
    } finally {
      // Puts back the two real slot names even when an assertion failed.
      ResourceManager.clearStore(2);
      ResourceManager.setStoreNames(new String[] {"progress", "records"});
    }
  }

  @Test
  public void languagesArePickedByTheirPositionInTheFile() {
    String[] codes = ResourceManager.languages;
    try {
      // A code's place in this array picks the language block at the same place in text.lng, so
      // swapping codes swaps texts; an unknown code leaves the current texts.
      ResourceManager.languages = new String[] {"DE", "FR", "IT", "EN", "ES"};
      ResourceManager.loadLanguage("DE"); // first in text.lng: English
      assertEquals("Options", ResourceManager.getText(28));
      ResourceManager.loadLanguage("EN"); // fourth: German
      assertEquals("Optionen", ResourceManager.getText(28));
      ResourceManager.loadLanguage("PL"); // not in the list: German stays
      assertEquals("Optionen", ResourceManager.getText(28));
    } finally {
      ResourceManager.languages = codes;
      ResourceManager.loadLanguage("FR"); // "EN" counts as loaded: restore() reloads it after this
    }
  }
}
