/*
 * Drives career play end to end through the same menus and commands the game uses, then checks
 * what was shown and what reached the record stores. Every test starts from a booted game with
 * progress reset and resets again afterwards, so unlocks, medals and records from one test never
 * reach the next. Races end quickly: either debug key 7 is held, or the player's points and clock
 * are set directly. runToResults then ticks frames until a results menu replaces the race. Stored
 * values are read straight from record 1 of the "progress" and "records" stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CareerTest {

  /**
   * Digit keys are pressed by their character codes, so '7' is key code 55.
   */
  private static final int KEY_1 = '1';
  private static final int KEY_2 = '2';
  private static final int KEY_7 = '7';

  @Before
  public void freshProfile() throws Exception {
    Harness.boot();
    resetProgress();
  }

  @After
  public void cleanUp() {
    resetProgress();
  }

  /** Through the reset menu (18), as a player would, then back to the main menu. */
  private static void resetProgress() {
    Harness.toMainMenu();
    // Command 6 opens the reset menu 18, then command 22 is sent from it, the same path a player's
    // menu choices take.
    UserInterface.sendCommand(6, 18);
    UserInterface.sendCommand(22, -1);
    Harness.toMainMenu();
  }

  /** Ticks the race until a menu shows; returns it (0 if the race never ended). */
  private static int runToResults() {
    // Menu 0 means the race view is still up. The 400-frame cap stops a race that never ends from
    // hanging the test, which then gets 0 and fails its assertion.
    for (int i = 0; i < 400 && UserInterface.currentMenu() == 0; i++) UserInterface.update();
    return UserInterface.currentMenu();
  }

  /** Debug key 7 held ends the race at once with tier 1 (GameView.checkFinish). */
  private static int endWithKey7() {
    Engine.pressKey(KEY_7);
    int menu = runToResults();
    // Released after the frames so the held key does not also end the next race.
    Engine.releaseKey(KEY_7);
    return menu;
  }

  private static void choose(int menu, int text) {
    // Selects by text id rather than by position, so the item is found wherever it sits. The FIRE
    // tap then runs one frame to act on it.
    UserInterface.selectItem(menu, UserInterface.lookupText(menu, text));
    Harness.tap(Harness.FIRE);
  }

  /**
   * Reads the int at a position in record 1 of a store, big-endian as DataInputStream reads it:
   * index 12 skips 48 bytes. Opening with create false throws when the store does not exist, so a
   * missing save fails the test instead of reading as zero.
   */
  private static int storedInt(String store, int index) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    in.skipBytes(index * 4);
    return in.readInt();
  }

  @Test
  public void aLevelChosenInTheMenusIsWonAndItsMedalRecordAndUnlockAreStored() throws Exception {
    choose(0, 26); // Career
    choose(17, 32); // Cup 1
    UserInterface.selectItem(1, 0);
    Harness.tap(Harness.DOWN); // "2. Time trial": level 1, one kart
    Harness.tap(Harness.FIRE);
    assertEquals(8, UserInterface.currentMenu());
    choose(8, 51); // Race!
    assertEquals("the race ended with the results", 13, endWithKey7());
    assertEquals("Medal: Gold", ResourceManager.getText(7));
    choose(13, 70); // Continue: reward 2 opens level 4
    assertEquals(15, UserInterface.currentMenu());
    // Word 12 of the progress record carries the gold bit of level 1, and word 14 the set of
    // opened levels, here level 4 from the reward.
    assertTrue((storedInt("progress", 12) & 1 << 1) != 0);
    assertTrue((storedInt("progress", 14) & 1 << 4) != 0);
    // The best time the game reports must match what reached the records store at index 1.
    assertEquals(UserInterface.recordOf(1), storedInt("records", 1));
    choose(15, 70);
    assertEquals("a new record", 16, UserInterface.currentMenu());
    choose(16, 70);
    assertEquals(5, UserInterface.currentMenu());
    Harness.tap(Harness.FIRE); // "Next level" is preselected
    assertEquals(8, UserInterface.currentMenu());
    assertEquals("level 2's goals are places", "Goals: 3, 2, 1", ResourceManager.getText(4));
  }

  @Test
  public void quickRaceShowsEveryUnlockedPlayableLevelOnceARound() {
    // 7 sets bits 0 to 2 and 1 << 17 sets bit 17, so four levels are open but only three of them
    // are playable.
    UserInterface.setStateOf(14, 7 | 1 << 17); // levels 0-2 and 17: playable are 0, 1, 17
    Set<String> round = new HashSet<String>();
    // Six quick races make two rounds. After the first three, the set must hold three different
    // goal texts, so no level repeats within a round. The set is then cleared and the second round
    // is checked the same way.
    for (int i = 0; i < 6; i++) {
      if (i == 3) {
        assertEquals("levels 0, 1 and 17, each once", 3, round.size());
        round.clear();
      }
      GameView.handleCommand(52, -1);
      round.add(ResourceManager.getText(4)); // each of the three has its own goals
    }
    assertEquals(3, round.size());
    assertEquals("the quick race's results", 14, endWithKey7());
    assertEquals("no medal line: a quick race awards none", -1, UserInterface.lookupText(14, 7));
  }

  @Test
  public void conditionsOfEveryKind() {
    assertTrue(GameView.canUse(6, 1));
    assertFalse("cup 2 has no open level", GameView.canUse(6, 2));
    assertTrue(GameView.canUse(7, 2));
    assertFalse(GameView.canUse(7, 3));
    Engine.pressKey(KEY_1);
    assertTrue("key 1 opens every level", GameView.canUse(7, 3) && GameView.canUse(6, 2));
    // Even with key 1 held, level 24 stays unusable.
    assertFalse(GameView.canUse(7, 24));
    Engine.releaseKey(KEY_1);

    GameView.handleCommand(47, 1);
    assertFalse("no medal on the chosen level", GameView.canUse(9, 0));
    // A bronze on level 1 (menu 8's bit) makes condition 9 true for the chosen level.
    UserInterface.enableItem(8, 1);
    assertTrue(GameView.canUse(9, 0));
    GameView.handleCommand(10, -1); // one kart: straight to the race on level 1
    assertTrue("level 2 is open", GameView.canUse(8, 0));
    assertFalse("counting down", GameView.canUse(13, 0));
    for (int i = 0; i < 100 && !GameView.canUse(13, 0); i++) UserInterface.update();
    assertTrue("racing", GameView.canUse(13, 0));
    // Only levels 0 and 1 stay open, so the level-2 condition turns false.
    UserInterface.setStateOf(14, 1 | 1 << 1);
    assertFalse(GameView.canUse(8, 0));

    assertTrue(GameView.canUse(11, 0));
    assertFalse(GameView.canUse(11, 1));
    assertFalse("one kart: no kart menu", GameView.canUse(12, 0));
    Engine.pressKey(KEY_2);
    assertTrue(GameView.canUse(11, 1) && GameView.canUse(12, 0));
    Engine.releaseKey(KEY_2);
    // Kart 3, opened by its bit in menu 17, is usable without key 2, and the kart menu is offered
    // again.
    UserInterface.enableItem(17, 3);
    assertTrue(GameView.canUse(11, 3) && GameView.canUse(12, 0));
    assertTrue(GameView.canUse(0, -1));
  }

  /** Target hunt (level 3, points 2 / 3 / 5): the clock runs out with the points given. */
  private static void targetHunt(int points) {
    GameView.handleCommand(47, 3);
    GameView.handleCommand(10, -1);
    for (int i = 0; i < 100 && !GameView.canUse(13, 0); i++) UserInterface.update();
    // Points go in as the collision count and the clock is set to 1, so the next frames end the
    // hunt with exactly these points.
    GameView.player.setCollisionCount(points);
    GameView.player.setPendingEvents(1);
    assertEquals(13, runToResults());
  }

  @Test
  public void aMedalIsReplacedOnlyByABetterOne() {
    // Points 2, 5 and 3 give bronze, gold and silver in turn. The medal text shows each run's own
    // tier, but the stored bits only gain a tier that beats the best so far, so silver is never
    // set once gold is held.
    targetHunt(2);
    assertEquals("Medal: Bronze", ResourceManager.getText(7));
    assertTrue(UserInterface.isItemEnabled(8, 3));
    targetHunt(5);
    assertTrue(UserInterface.isItemEnabled(12, 3));
    targetHunt(3);
    assertEquals("Medal: Silver", ResourceManager.getText(7));
    assertFalse("gold is kept", UserInterface.isItemEnabled(10, 3));
    GameView.handleCommand(47, 3);
    // Choosing the level again shows the kept best: gold with 5 points.
    assertEquals("Best: Gold 5", ResourceManager.getText(18));
  }

  @Test
  public void rewardsOpenALevelAndAKartOnce() {
    GameView.handleCommand(47, 0); // level 0: rewards 1 (level 3) and 22 (kart 1)
    GameView.handleCommand(10, -1);
    assertEquals(13, endWithKey7());
    choose(13, 70);
    assertEquals(15, UserInterface.currentMenu());
    // After level 0, the results show its two rewards one after the other: first the level screen,
    // with no rows held for a preview, then the kart screen with 60 rows held for one.
    assertEquals("New level: Target hunt", ResourceManager.getText(164));
    assertTrue(UserInterface.isItemEnabled(14, 3) && UserInterface.isItemEnabled(16, 1));
    assertEquals("no kart to show", 0, UserInterface.reservedRows());
    choose(15, 70);
    assertEquals(15, UserInterface.currentMenu());
    assertEquals("New kart: Blaze", ResourceManager.getText(164));
    assertTrue(UserInterface.isItemEnabled(17, 1) && UserInterface.isItemEnabled(16, 22));
    assertEquals("room for the kart's preview", 60, UserInterface.reservedRows());

    GameView.handleCommand(11, -1); // retry: two karts now, so the kart menu
    assertEquals(6, UserInterface.currentMenu());
    Harness.tap(Harness.DOWN); // from Comet, the kart raced last, to Blaze
    Harness.tap(Harness.FIRE);
    assertEquals("the player drives Blaze", 1, GameView.player.kartId);
    assertEquals(13, endWithKey7());
    choose(13, 70);
    // A second win on level 0 must not bring the reward screens back.
    assertNotEquals("each reward is given once", 15, UserInterface.currentMenu());
  }
}
