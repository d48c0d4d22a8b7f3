/*
 * Tests UserInterface's menu navigation, command handling, item locking, progress saving and
 * best-record keeping, driving it through Harness key taps and direct calls. Before each test, the
 * app is booted and brought to the main menu. Tests that change shared menu or item state set it
 * back at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class UserInterfaceTest {

  @Before
  public void start() throws Exception {
    Harness.boot();
    Harness.toMainMenu();
  }

  @Test
  public void walksFromTheMainMenuToALevelAndRefusesALockedOne() {
    Harness.tap(Harness.FIRE); // Career
    assertEquals(17, UserInterface.currentMenu());
    Harness.tap(Harness.FIRE); // Cup 1
    assertEquals(1, UserInterface.currentMenu());
    int locked = 3;
    // The test expects item 3 of state 14 to be locked.
    assertFalse(UserInterface.isItemEnabled(14, UserInterface.itemArgument(1, locked)));
    UserInterface.selectItem(1, locked);
    Harness.tap(Harness.FIRE);
    assertEquals("a locked level is refused", 1, UserInterface.currentMenu());
    // Three taps move the selection from item 3 to item 0 (3 - 3 = 0).
    Harness.tap(Harness.UP);
    Harness.tap(Harness.UP);
    Harness.tap(Harness.UP);
    Harness.tap(Harness.FIRE); // level 0
    assertEquals(8, UserInterface.currentMenu());
    Harness.tap(Harness.SOFT_RIGHT);
    assertEquals(1, UserInterface.currentMenu());
  }

  @Test
  public void progressIsWrittenToTheStore() throws Exception {
    UserInterface.enableItem(12, 5);
    UserInterface.sendCommand(6, 7); // opening a menu saves what is dirty
    RecordStore store = RecordStore.openRecordStore("progress", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    // This skips 48 bytes (12 ints of 4 bytes) to reach the int for state 12. It then checks bit 5
    // (value 32), the bit that enableItem(12, 5) set.
    saved.skipBytes(12 * 4);
    assertTrue((saved.readInt() & 1 << 5) != 0);
  }

  @Test
  public void commandsOpenReplaceAndGoBack() {
    // Command 6 opens a menu, 7 replaces the current one and 3 goes back. Opening 17, then 7, then
    // replacing 7 with 11 leaves 17 as the menu that back returns to.
    UserInterface.sendCommand(6, 17);
    UserInterface.sendCommand(6, 7);
    UserInterface.sendCommand(7, 11);
    assertEquals(11, UserInterface.currentMenu());
    UserInterface.sendCommand(3, -1);
    assertEquals("back pops the replaced menu", 17, UserInterface.currentMenu());
    UserInterface.sendCommand(3, -1);
    assertEquals(0, UserInterface.currentMenu());
    UserInterface.sendCommand(3, -1);
    assertEquals("the main menu has no parent", 0, UserInterface.currentMenu());
    UserInterface.openMenu(12, false);
    UserInterface.setParent(12, 2);
    UserInterface.sendCommand(3, -1);
    assertEquals("alone, back goes to the menu's parent", 2, UserInterface.currentMenu());
    // This restores the parent so later tests see the default.
    UserInterface.resetParent(12);
  }

  @Test
  public void lockedItemsFollowTheirCondition() {
    int level = 4;
    // The value 7 sets the low three bits. Level 4 therefore stays locked until enableItem sets
    // its bit.
    UserInterface.setStateOf(14, 7);
    assertFalse(UserInterface.isUsable(1, level));
    UserInterface.enableItem(14, level);
    assertTrue(UserInterface.isUsable(1, level));
    assertTrue(UserInterface.isItemEnabled(14, 0));
    assertFalse(UserInterface.isItemEnabled(14, 3));
    UserInterface.setStateOf(14, 7);
  }

  @Test
  public void recordsKeepTheBetterValueBySign() {
    // A sign of 1 keeps the larger value and -1 the smaller. An equal value does not count as a
    // new record.
    assertTrue(UserInterface.saveRecord(20, 100, null, 1));
    assertFalse(UserInterface.saveRecord(20, 90, null, 1));
    assertTrue(UserInterface.saveRecord(20, 110, null, 1));
    assertEquals(110, UserInterface.recordOf(20));
    assertTrue(UserInterface.saveRecord(21, 500, null, -1));
    assertFalse(UserInterface.saveRecord(21, 500, null, -1));
    assertTrue(UserInterface.saveRecord(21, 400, null, -1));
    assertEquals(400, UserInterface.recordOf(21));
  }
}
