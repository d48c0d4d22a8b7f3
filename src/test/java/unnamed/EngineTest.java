/*
 * Unit tests for Engine's helpers: fixed-point math with 10 fraction bits (1024 is 1.0), bounded
 * random numbers, a stable index sort, a stack of saved clips, key state tracking, and splitting a
 * time into hours, minutes and seconds. ClipGraphics takes the place of a device Graphics and
 * keeps only the clip that Engine sets and reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class EngineTest {

  /** MicroEmulator's Graphics needs a device; this one only keeps its clip. */
  static final class ClipGraphics extends Graphics {
    /**
     * x and y start at 0, so a new instance's clip is the whole w by h area.
     */
    int x, y, w, h;

    ClipGraphics(int w, int h) { this.w = w; this.h = h; }
    public void setClip(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    public int getClipX() { return x; }
    public int getClipY() { return y; }
    public int getClipWidth() { return w; }
    public int getClipHeight() { return h; }
    int[] clip() { return new int[] {x, y, w, h}; }
  }

  @Test
  public void fixedPointSqrtAndHypot() {
    // sqrt keeps the scale: sqrt(1.0) is 1.0, and sqrt(4.0), raw 4096, is 2.0, raw 2048. Likewise
    // hypot of 3.0 and 4.0 is 5.0, raw 5120.
    assertEquals(1024, Engine.sqrt(1024));
    assertEquals(2048, Engine.sqrt(4096));
    assertEquals(0, Engine.sqrt(0));
    assertEquals(5120, Engine.hypot(3 << 10, 4 << 10));
    // 22.10 positions square past 2^31.
    assertEquals(1 << 20, Engine.hypot(1 << 20, 0));
    // Kart.projectHeading: whole-pixel vectors shorter than 32 give 0, then shifted by 10 they don't.
    assertEquals(0, Engine.hypot(3, 4));
    // This length is about 31 raw units, under the 32 limit; a negative component counts the same
    // as a positive one.
    assertEquals(0, Engine.hypot(-22, 22));
  }

  @Test
  public void randomRangeBounds() {
    // The upper bound is exclusive. 2000 draws must hit both ends of [0, 3) and the low end of
    // [-3, 0). Even the full int span, whose width does not fit in an int, must stay below
    // MAX_VALUE.
    boolean low = false, high = false, neg = false;
    for (int i = 0; i < 2000; i++) {
      int r = Engine.randomRange(0, 3);
      assertTrue(r >= 0 && r < 3);
      low |= r == 0;
      high |= r == 2;
      int n = Engine.randomRange(-3, 0);
      assertTrue(n >= -3 && n < 0);
      neg |= n == -3;
      int w = Engine.randomRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
      assertTrue(w < Integer.MAX_VALUE);
    }
    assertTrue(low && high && neg);
    // An empty or reversed range returns the lower bound.
    assertEquals(5, Engine.randomRange(5, 5));
    assertEquals(5, Engine.randomRange(5, 3));
  }

  @Test
  public void sortOrderIsAscendingAndStable() {
    // The two 10s at indices 1 and 3 keep their order, MAX_VALUE sorts last, and only the order
    // array is permuted; keys stay as given.
    int[] keys = {30, 10, Integer.MAX_VALUE, 10, -5};
    int[] order = {0, 1, 2, 3, 4};
    Engine.sortOrder(keys, order);
    assertArrayEquals(new int[] {4, 1, 3, 0, 2}, order);
    assertArrayEquals(new int[] {30, 10, Integer.MAX_VALUE, 10, -5}, keys);
  }

  @Test
  public void clipTestsStartFromTheSavedClip() {
    ClipGraphics g = new ClipGraphics(100, 100);
    Engine.saveClip(g);
    // isInClip sets the clip to the rectangle cut by the saved clip, not by the current one, and
    // returns false when nothing is left.
    assertTrue(Engine.isInClip(g, 10, 10, 5, 8));
    assertArrayEquals(new int[] {10, 10, 5, 8}, g.clip());
    // The second glyph lies outside the first one's clip and must still draw.
    assertTrue(Engine.isInClip(g, 16, 10, 5, 8));
    assertArrayEquals(new int[] {16, 10, 5, 8}, g.clip());
    assertFalse(Engine.isInClip(g, 100, 10, 5, 8));
    // left, top, right, bottom
    assertTrue(Engine.isInClip(g, new int[] {90, -10, 120, 20}));
    // {90, -10, 120, 20} cut by 0..100 gives left 90, top 0, width 10, height 20.
    assertArrayEquals(new int[] {90, 0, 10, 20}, g.clip());
    Engine.restoreClip(g);
    assertArrayEquals(new int[] {0, 0, 100, 100}, g.clip());

    // TileScroller: viewport clip saved, then each screen piece cut from it.
    Engine.saveClip(g);
    assertTrue(Engine.isInClip(g, new int[] {0, 0, 100, 60}));
    // Saves nest, and isVisible cuts by the innermost saved clip (0, 0, 100, 60). So -8..32 by
    // 50..90 becomes 0..32 by 50..60, and two restores return to the full area.
    Engine.saveClip(g);
    assertTrue(Engine.isVisible(-8, 50, 40, 40));
    assertArrayEquals(new int[] {0, 50, 32, 10}, g.clip());
    assertTrue(Engine.isVisible(32, 0, 40, 40));
    assertArrayEquals(new int[] {32, 0, 40, 40}, g.clip());
    Engine.restoreClip(g);
    Engine.restoreClip(g);
    assertArrayEquals(new int[] {0, 0, 100, 100}, g.clip());
  }

  @Test
  public void keyStates() {
    Engine.pause();
    byte[][] gameRows = Engine.rows;
    // Each row maps a device key code (first byte) to an action (second byte); the game's own
    // table is kept and put back at the end.
    Engine.rows = new byte[][] {{-3, Engine.KEY_LEFT, 0, 0}, {42, Engine.KEY_AUTO, 0, 0},
        {-5, Engine.KEY_FIRE, 0, 0}, {51, 3, 0, 0}};
    Engine.pressKey(-3);
    // A code with no row is ignored.
    Engine.pressKey(99);
    assertTrue(Engine.keyLeft());
    // A tap is reported once, while held stays true until release.
    assertTrue(Engine.keyTapped(Engine.KEY_LEFT));
    assertFalse(Engine.keyTapped(Engine.KEY_LEFT));
    assertTrue(Engine.keyHeld(Engine.KEY_LEFT));
    Engine.releaseKey(-3);
    assertFalse(Engine.keyLeft());

    // A key pressed and released before any query still counts as tapped.
    Engine.pressKey(42);
    Engine.releaseKey(42);
    assertTrue(Engine.keyTapped(Engine.KEY_AUTO));

    Engine.pressKey(51);
    // consumeKey clears both held and tapped.
    Engine.consumeKey(3);
    assertFalse(Engine.keyHeld(3));
    assertFalse(Engine.keyTapped(3));

    // GameView.tick asks twice in one frame.
    Engine.pressKey(-5);
    assertTrue(Engine.fireTapped());
    assertTrue(Engine.fireTapped());

    Engine.pressKey(-3);
    // pause drops keys that are held.
    Engine.pause();
    assertFalse(Engine.keyLeft());
    Engine.resume();
    Engine.rows = gameRows;
  }

  @Test
  public void timePartsAsFormatTimeShowsThem() {
    // 1 h 2 min 3 s plus one unit short of the next second: the fraction never rounds up.
    int t = ((1 * 60 + 2) * 60 + 3) * Engine.TIME_UNITS + Engine.TIME_UNITS - 1;
    assertEquals(1, Engine.hoursPart(t));
    assertEquals(2, Engine.minutesPart(t));
    assertEquals(3, Engine.secondsPart(t));
    // One unit short of an hour reads as 0:59:59.
    t = 3600 * Engine.TIME_UNITS - 1;
    assertEquals(0, Engine.hoursPart(t));
    assertEquals(59, Engine.minutesPart(t));
    assertEquals(59, Engine.secondsPart(t));
    // GameView.updateStats: 1000 ticks of 60 ms are 1:00.
    assertEquals(1, Engine.minutesPart(1000 * 60));
    assertEquals(0, Engine.secondsPart(1000 * 60));
  }
}
