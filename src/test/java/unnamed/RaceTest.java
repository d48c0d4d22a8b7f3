package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Races driven tick by tick, with karts placed through their own calls.
 */
public class RaceTest {

  /** Layout 0's gate: its two ends stand at x 576, y 772 and 892 (src/data/world.txt). */
  private static final int GATE_X = 576;
  /**
   * Midway between the gate's ends: (772 + 892) / 2 = 832.
   */
  private static final int GATE_Y = 832;

  @Before
  public void boot() throws Exception {
    Harness.boot();
    restore();
  }

  /** Steering keys up, progress reset through the reset menu (one kart, levels 0-2), main menu. */
  @After
  public void restore() {
    // Clears held and tapped steering so that no key carries into the next test.
    Engine.consumeKey(Engine.KEY_UP);
    Engine.consumeKey(Engine.KEY_DOWN);
    Harness.toMainMenu();
    UserInterface.sendCommand(6, 18);
    UserInterface.sendCommand(22, -1);
    Harness.toMainMenu();
  }

  /** Loads a level as its details menu does, runs the countdown out; returns the player. */
  private static Kart start(int level) {
    UserInterface.sendCommand(47, level);
    UserInterface.sendCommand(10, -1);
    for (int i = 0; i < 100 && !GameView.canUse(13, 0); i++) UserInterface.update();
    return GameView.player;
  }

  /** Puts the kart there through its own calls, as resetLevel places it, and runs ticks. */
  private static void placeAt(Kart kart, int x, int y, int ticks) {
    // Positions are 22.10 fixed point, so pixels are shifted by 10.
    kart.setAnchorX(x << 10);
    kart.setAnchorY(y << 10);
    kart.init();
    for (int i = 0; i < ticks; i++) GameView.tick();
  }

  private static int[] target(Kart kart) {
    // A copy keeps the values across later queries.
    return GameView.queryTarget(3, kart, kart.getTargetIndex()).clone();
  }

  /** Next to its target (not on it, which would leave init no heading), one tick or more. */
  private static void reach(Kart kart, int ticks) {
    int[] t = target(kart);
    // 20 px is close enough to count as reached.
    placeAt(kart, t[0] - 20, t[1], ticks);
  }

  private static int lastTarget() {
    return ResourceManager.getHeight(GameView.pathId) - 1;
  }

  /** Holds Up or Down to turn the kart's motion toward its next path point. */
  private static void steer() {
    Kart p = GameView.player;
    Engine.releaseKey(Harness.UP);
    Engine.releaseKey(Harness.DOWN);
    int[] t = target(p);
    // long, because products of 22.10 speeds and pixel offsets can pass 2^31.
    long vx = p.getCenterX() - p.getPrevCenterX(), vy = p.getCenterY() - p.getPrevCenterY();
    long dx = t[0] - (p.getCenterX() >> 10), dy = t[1] - (p.getCenterY() >> 10);
    // The sign of the cross product tells which side of the motion the target lies on.
    long cross = vx * dy - vy * dx;
    // Integer.MIN_VALUE means there is no target. If the target lies within about 5.7° ahead
    // (|cross| < dot / 10), the keys stay up.
    if (t[0] == Integer.MIN_VALUE || Math.abs(cross) * 10 < vx * dx + vy * dy) return;
    Engine.pressKey(cross < 0 ? Harness.UP : Harness.DOWN);
  }

  @Test
  public void aTimeTrialIsSteeredByKeysThroughItsLapsToTheResults() {
    UserInterface.sendCommand(47, 1); // time trial: one kart, two laps through the gate
    UserInterface.sendCommand(10, -1);
    // A 4000-frame bound stops a kart that never finishes from hanging the test.
    for (int i = 0; i < 4000 && UserInterface.currentMenu() == 0; i++) {
      steer();
      UserInterface.update();
    }
    assertEquals("the race won", 13, UserInterface.currentMenu());
    assertEquals("laps", 2, GameView.player.getCheckpointIndex());
    assertEquals("its time is the record", GameView.player.getPendingEvents(), UserInterface.recordOf(1));
  }

  @Test
  public void steeringTapsLeaveThePauseMenuOnResume() {
    Kart p = start(1);
    // A steering tap is left unread before pausing, and it must not act on the pause menu.
    Engine.pressKey(Harness.UP);
    Engine.releaseKey(Harness.UP);
    UserInterface.update();
    Harness.tap(Harness.SOFT_RIGHT);
    assertEquals("paused", 9, UserInterface.currentMenu());
    UserInterface.update();
    Harness.tap(Harness.FIRE);
    // The clock is read before the resume frame; it changes only while racing.
    int clock = p.getPendingEvents();
    UserInterface.update();
    assertTrue("resumed, not restarted or quit", GameView.canUse(13, 0) && p.getPendingEvents() != clock);
  }

  @Test
  public void aReachedTargetActsByTheModesRule() throws Exception {
    Kart p = start(1); // rule 0: the next target and a bump
    int[] t = target(p);
    placeAt(p, t[0] - 400, t[1], 1);
    assertEquals("150 px away is not reached", 0, p.getTargetIndex());
    reach(p, 1);
    assertEquals(1, p.getTargetIndex());
    assertEquals(1, p.getBumpCount());

    p = start(0); // rule 3: the level's time bonus (100) for each target but the last
    int clock = p.getPendingEvents();
    reach(p, 1);
    // Jumps to the last target. Two ticks ran, and only the first target gave the bonus of 100.
    p.setTargetIndex(lastTarget());
    reach(p, 1);
    assertEquals("less two ticks", clock + 100 - 2, p.getPendingEvents());

    p = start(4); // rule 1: the far corner's index drops below the path and stays there
    reach(p, 2);
    assertEquals(-1, p.getTargetIndex());

    p = start(3); // rule 2: a point, and a wave sends every kart to another target
    // The other karts wait away from every path point: one that reached the new target in the same
    // tick would start a second wave, which may pick the reached point again.
    for (Kart other : (Kart[]) field(GameView.class, null, "units")) if (other != p) placeAt(other, 512, 640, 0);
    int reached = p.getTargetIndex();
    reach(p, 1);
    assertEquals(1, p.getCollisionCount());
    assertTrue(p.getTargetIndex() != reached);

    p = start(6); // rule 4: a point each tick near the target, which stays
    reached = p.getTargetIndex();
    // Two ticks near the target give two points.
    reach(p, 2);
    assertEquals(2, p.getCollisionCount());
    assertEquals(reached, p.getTargetIndex());

    p = start(5); // rule 5: the first to the target holds the flag, the others chase it
    reach(p, 1);
    assertTrue(p.isFinished());
    assertEquals("the holder runs", 3, p.getAiMode());
  }

  @Test
  public void theGateCountsOnlyAKartThatPassedItsLastTarget() {
    Kart p = start(1); // gate rule 1: a lap per crossing, the kart stops at the level's two
    // Being on the gate before passing the last target is no lap.
    placeAt(p, GATE_X, GATE_Y, 1);
    assertEquals("no target passed yet", 0, p.getCheckpointIndex());
    for (int lap = 1; lap <= 2; lap++) {
      p.setTargetIndex(lastTarget());
      reach(p, 2);
      assertTrue("past the last target it waits for the gate", GameView.needsRespawn[0]);
      placeAt(p, GATE_X + 84, GATE_Y, 1);
      assertEquals("84 px short of the line", lap - 1, p.getCheckpointIndex());
      // 6 px past the line counts as a lap.
      placeAt(p, GATE_X - 6, GATE_Y, 1);
      assertEquals(lap, p.getCheckpointIndex());
      assertFalse(GameView.needsRespawn[0]);
    }
    assertTrue("two laps: finished", p.isPaused());

    p = start(0); // gate rule 2: the first crossing ends the race
    // One past the last target, so the first crossing counts.
    p.setTargetIndex(lastTarget() + 1);
    placeAt(p, GATE_X, GATE_Y, 2);
    assertTrue(p.isPaused());
    for (int i = 0; i < 40 && UserInterface.currentMenu() == 0; i++) UserInterface.update();
    assertEquals("time left: won", 13, UserInterface.currentMenu());
  }

  @Test
  public void placesFollowTheModesRanking() {
    Kart p = start(2); // Grand Prix: laps, then targets (two karts start by the first one)
    // getHitPoints is the place. One lap puts the player 1st, and -1 puts it 4th.
    p.setCheckpointIndex(1);
    GameView.tick();
    assertEquals(1, p.getHitPoints());
    p.setCheckpointIndex(-1);
    GameView.tick();
    assertEquals(4, p.getHitPoints());
    p.setCheckpointIndex(0);
    // With laps equal, two more targets reached put the player ahead again.
    p.addBump();
    p.addBump();
    GameView.tick();
    assertEquals(1, p.getHitPoints());
    placeAt(start(7), 400, 804, 1); // breakaway likewise, then the distance to the target
    assertEquals("the farther", 2, GameView.player.getHitPoints());

    start(3).setCollisionCount(-1); // target hunt: more points first
    GameView.tick();
    assertEquals(3, GameView.player.getHitPoints());
    start(5).setCollisionCount(-1); // tag: fewer ticks as "it" first
    GameView.tick();
    assertEquals(1, GameView.player.getHitPoints());
    start(0).setPendingEvents(-5); // checkpoints: more time left first
    GameView.tick();
    assertEquals(2, GameView.player.getHitPoints());
  }

  /** The results as command 49 gives them (13 won, 12 failed), then the main menu again. */
  private static int finish(int pendingEvents) {
    // The clock or score is set first; command 49 judges the tier from it.
    GameView.player.setPendingEvents(pendingEvents);
    GameView.handleCommand(49, -1);
    int menu = UserInterface.currentMenu();
    // The main menu is reopened so that the next call starts from it.
    UserInterface.openMenu(0, false);
    return menu;
  }

  /** Medal bits of a level: 8 bronze, 10 silver, 12 gold. */
  private static boolean medals(int level, boolean bronze, boolean silver, boolean gold) {
    return UserInterface.isItemEnabled(8, level) == bronze && UserInterface.isItemEnabled(10, level) == silver
        && UserInterface.isItemEnabled(12, level) == gold;
  }

  @Test
  public void tiersCountFromEachThresholdInTheRankKindsDirection() {
    start(0); // time left, higher is better: 50, 150, 300
    // 49 is below 50 and fails; exactly 50 earns bronze.
    assertEquals(12, finish(49));
    assertEquals(13, finish(50));
    // A better tier keeps the bits of the lower tiers too.
    assertTrue(medals(0, true, false, false));
    assertEquals(13, finish(150));
    assertTrue(medals(0, true, true, false));
    assertEquals(13, finish(300));
    assertTrue(medals(0, true, true, true));

    start(1); // time, lower is better: 1900, 1650, 1450
    // Lower is better: 1901 fails, and exactly 1900 earns bronze.
    assertEquals(12, finish(1901));
    assertEquals(13, finish(1900));
    assertTrue(medals(1, true, false, false));
    assertEquals(13, finish(1650));
    assertTrue(medals(1, true, true, false));
    assertEquals(13, finish(1450));
    assertTrue(medals(1, true, true, true));
  }

  private static Object field(Class<?> owner, Object of, String name) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(of);
  }

  /** Places objects (type, x, y) as a level lists them; footing 2 stands them 14 px lower. */
  private static void objects(int... typeXY) {
    short[] data = new short[typeXY.length];
    // Every third value is a y, so (0, 100, 200) is stored as 0, 100, 214.
    for (int i = 0; i < data.length; i++) data[i] = (short) (typeXY[i] + (i % 3 == 2 ? 14 : 0));
    SpriteManager.initObjects(data, ResourceManager.getShorts(132));
  }

  /** The kart's body moved, with its motion, to x, y hits a cone there; frames the cone slides. */
  private static int coneSlides(Kart kart, int[][] body, int x, int y) throws Exception {
    // Columns 0 and 3 move by dx, and 1 and 4 by dy, so the motion between them is kept.
    int[][] points = (int[][]) field(Kart.class, kart, "points");
    for (int i = 0; i < points.length; i++) points[i] = body[i].clone();
    kart.updateCenter(0);
    int dx = (x << 10) - kart.getCenterX(), dy = (y << 10) - kart.getCenterY();
    for (int[] point : points) {
      point[0] += dx;
      point[3] += dx;
      point[1] += dy;
      point[4] += dy;
    }
    kart.updateCenter(0);
    kart.updateAnchors(0);
    objects(0, x, y);
    assertTrue(SpriteManager.resolveHits(kart));
    int[][] slots = (int[][]) field(SpriteManager.class, null, "activeSlots");
    int frames = 0;
    // -1 in slot 0 means the slide is over; 1000 frames bound it.
    for (; slots[0][0] != -1 && frames < 1000; frames++) SpriteManager.step();
    return frames;
  }

  @Test
  public void weatherAndObjectsActByTheLevelsData() throws Exception {
    Kart p = start(1);
    assertFalse("no rain where the level has no weather", (Boolean) field(GameView.class, null, "raining"));
    int x = p.getCenterX() >> 10, y = p.getCenterY() >> 10;
    objects(2, x, y, 0, x, y); // a lamp, then a cone
    SpriteManager.resolveHits(p);
    SpriteManager.step();
    // 25 ticks on, the lit lamp is hidden and no longer blocks the hit.
    SpriteManager.updateStates(GameView.tickCount + 25); // the lit lamp is hidden
    assertTrue("the cone after the hidden lamp is hit", SpriteManager.resolveHits(p));

    int[] cones = new int[24];
    // Eight cones of type 0, all on the kart.
    for (int i = 0; i < 24; i += 3) {
      cones[i + 1] = x;
      cones[i + 2] = y;
    }
    objects(cones);
    SpriteManager.resolveHits(p); // eight boosts, the most there can be
    objects(cones); // the level loaded again
    SpriteManager.resolveHits(p);
    assertTrue("boosts start after a reload", ((int[][]) field(SpriteManager.class, null, "activeSlots"))[0][0] == 0);

    objects(1, x - 20, y, 0, x + 20, y, 0, x + 36, y); // the kart pushes a crate and a cone
    SpriteManager.resolveHits(p);
    SpriteManager.step(); // the crate stops and is lit; the cone pushes the far cone
    SpriteManager.step();
    assertEquals("a pushed cone is not lit", 0, ((int[]) field(SpriteManager.class, null, "objectState"))[6]);

    Engine.pressKey(-3); // throttle
    for (int i = 0; i < 20; i++) GameView.tick();
    Engine.releaseKey(-3);
    int[][] body = ((int[][]) field(Kart.class, p, "points")).clone();
    for (int i = 0; i < body.length; i++) body[i] = body[i].clone();
    assertEquals("a cone slows the same anywhere", coneSlides(p, body, 192, 192), coneSlides(p, body, 832, 832));
    // Previous y 3000 units lower on screen, about 2.9 px per tick northward.
    for (int[] point : body) point[4] = point[1] + 3000; // the same kart moving north
    coneSlides(p, body, 300, 4); // pushed over the top edge
    // objectData[2] is the first object's y.
    assertTrue("the cone stays on the map", ((short[]) field(SpriteManager.class, null, "objectData"))[2] >= 0);
  }

  @Test
  public void terrainAndPartsStayInsideTheirBuffers() throws Exception {
    HeightMapWalker walker = new HeightMapWalker();
    byte[] heights = new byte[16];
    for (int row = 0; row < 4; row++) heights[row * 4 + 2] = 16;
    walker.setSource(heights, 4, 4);
    walker.setPosition(5 << 5, 0); // beyond the last column: pinned between heights 0 and 16
    assertEquals(15, walker.accumX >> 10);

    int[] buffer = (int[]) field(TexturedRasterizer.class, null, "frameBuffer");
    int[] u = {0, 0, 0, 0};
    Arrays.fill(buffer, 7);
    TexturedRasterizer.setOffset(0, 0); // crosses the right edge
    TexturedRasterizer.drawTexturedPolygon(null, new int[] {80 << 10, 130 << 10, 130 << 10, 80 << 10},
        new int[] {0, 0, 50 << 10, 50 << 10}, u, u, 66, 4, -1);
    // The buffer is 96 wide. Row 10 is drawn up to the edge, and the span past x = 96 must not
    // spill into row 11.
    assertEquals(0, buffer[10 * 96 + 90]);
    assertEquals("nothing wraps into the next row", 7, buffer[11 * 96 + 5]);
    TexturedRasterizer.setOffset(10, 10); // crosses the left, top and bottom edges
    // Offset 10 moves x 0..40 to -10..30, so column 20 is drawn and column 40 is not.
    TexturedRasterizer.drawTexturedPolygon(null, new int[] {0, 40 << 10, 40 << 10, 0},
        new int[] {0, 0, 200 << 10, 200 << 10}, u, u, 66, 4, -1);
    assertEquals(0, buffer[50 * 96 + 20]);
    assertEquals(7, buffer[50 * 96 + 40]);
  }

  @Test
  public void targetsOfEachKind() {
    Kart p = start(5);
    int[] t = GameView.queryTarget(1, null, -1);
    assertTrue(t[0] == p.getCenterX() >> 10 && t[1] == p.getCenterY() >> 10);
    t = GameView.queryTarget(0, p, -1);
    assertTrue("the kart beside it", Math.abs(t[0] - 214) < 4 && Math.abs(t[1] - 680) < 4);
    assertEquals(ResourceManager.getCell(GameView.trackRow, 1, 1), GameView.queryTarget(2, p, 1)[1]);
    assertEquals(ResourceManager.getCell(GameView.pathId, 7, 1), GameView.queryTarget(3, p, 7)[1]);
    for (int kind = 2; kind <= 3; kind++) {
      // Rows -1 and 8 lie outside the tables; x comes back as Integer.MIN_VALUE, the mark steer()
      // checks for.
      assertEquals(Integer.MIN_VALUE, GameView.queryTarget(kind, p, -1)[0]);
      assertEquals(Integer.MIN_VALUE, GameView.queryTarget(kind, p, 8)[0]);
    }
    int first = ResourceManager.getCell(GameView.pathId, 0, 0);
    assertEquals("no holder: the first path point", first, GameView.queryTarget(5, null, -1)[0]);
    // A finished kart holds the flag, and kind 5 then aims at it.
    p.setFinished(true);
    assertEquals(p.getCenterX() >> 10, GameView.queryTarget(5, null, -1)[0]);
    assertEquals("the holder itself", first, GameView.queryTarget(5, p, -1)[0]);
  }
}
