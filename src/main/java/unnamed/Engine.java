package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The platform side of the game: lifecycle, keys, drawing by resource id on the frame's Graphics,
 * the clip stack, fixed-point maths (1024 = 1.0) and the options it reads.
 */
public final class Engine {
  /** Game key numbers that rows map device keys to; the digits '1'..'8' are keys 1..8. */
  public static final int KEY_UP = 20;
  public static final int KEY_DOWN = 21;
  public static final int KEY_LEFT = 22;
  public static final int KEY_RIGHT = 23;
  public static final int KEY_FIRE = 24;
  /** The device's left and right softkeys (UserInterface swaps their roles when leftHanded). */
  public static final int KEY_SOFT_LEFT = 25;
  public static final int KEY_SOFT_RIGHT = 26;
  /** The auto-throttle toggle, mapped from '*'. */
  public static final int KEY_AUTO = 32;
  /** Time parts count this many units a second: GameView passes ticks * 60, a 60 ms tick. */
  public static final int TIME_UNITS = 1000;

  public static MIDlet midlet;
  public static MainCanvas canvas;
  /** Set while the canvas is hidden or the MIDlet paused; the frame loop and the UI read it. */
  public static boolean paused;
  public static boolean vibration = true;
  public static boolean leftHanded;
  /** Set in attachMidlet, because a Font needs the running device. */
  public static Font uiFont;
  /** Running FireEffect painted by drawBackdrop; null draws nothing. */
  public static FireEffect backdrop;
  /** Key table installed by ResourceManager.readTables: {device key code, game key, 0, 0}. */
  public static byte[][] rows;
  /** The Graphics of the frame being painted, for the drawing calls that take none. */
  public static Graphics graphics;
  /** Polygon scratch shared by Kart and GameView; 32 covers any face of a model. */
  public static final int[] scratchX = new int[32];
  public static final int[] scratchY = new int[32];

  /**
   * 240 x 320 until the canvas reports its size.
   */
  private static int width = 240;
  private static int height = 320;
  private static int frameCount;
  private static int tapFrame = -1;
  /**
   * setKey masks game keys to 0..127, while keyHeld and keyTapped index with k unchecked.
   */
  private static final boolean[] held = new boolean[128];
  private static final boolean[] tapped = new boolean[128];
  private static final Random random = new Random();
  // Clip stack: x, y, w, h per level and the Graphics that was saved.
  private static final int[] clips = new int[16 * 4];
  private static final Graphics[] clipOwners = new Graphics[16];
  private static int clipDepth;

  public static final void attachMidlet(MIDlet m) {
    midlet = m;
    // The font exists before the canvas becomes current, so no paint finds it null.
    uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    canvas = new MainCanvas();
    Display.getDisplay(m).setCurrent(canvas);
  }

  public static final void render(Graphics g) {
    graphics = g;
    // fireTapped compares against this count.
    frameCount++;
    // A frame that threw half-way must not leave its saved clips behind.
    clipDepth = 0;
    UserInterface.paint(g);
  }

  public static final void setSize(int w, int h) {
    width = w;
    height = h;
  }

  public static final void pause() {
    paused = true;
    // Releases are lost while hidden, so no key may stay held.
    for (int k = 0; k < held.length; k++) {
      held[k] = false;
      tapped[k] = false;
    }
  }

  public static final void resume() {
    paused = false;
  }

  public static final int screenWidth() {
    return width;
  }

  public static final int screenHeight() {
    return height;
  }

  public static final void pressKey(int code) {
    setKey(code, true);
  }

  public static final void releaseKey(int code) {
    setKey(code, false);
  }

  // Every row naming the code sets its game key; a press also counts as a tap.
  private static void setKey(int code, boolean down) {
    if (rows == null) return;
    for (int i = 0; i < rows.length; i++) {
      if (rows[i][0] == code) {
        // A negative table byte still lands in range: -20 & 127 = 108.
        int k = rows[i][1] & 127;
        held[k] = down;
        if (down) tapped[k] = true;
      }
    }
  }

  public static final boolean keyHeld(int k) {
    return held[k];
  }

  /** True once per press: reading it consumes the tap. */
  public static final boolean keyTapped(int k) {
    boolean t = tapped[k];
    tapped[k] = false;
    return t;
  }

  public static final void consumeKey(int k) {
    held[k] = false;
    tapped[k] = false;
  }

  /**
   * The fire key's tap, seen by every call until the next frame: GameView.tick asks twice and
   * drops the first answer outside the countdown.
   */
  public static final boolean fireTapped() {
    // tapFrame starts at -1, so nothing reads as tapped before the first frame.
    if (keyTapped(KEY_FIRE)) tapFrame = frameCount;
    return tapFrame == frameCount;
  }

  public static final boolean keyLeft() {
    return held[KEY_LEFT];
  }

  public static final boolean keyRight() {
    return held[KEY_RIGHT];
  }

  public static final boolean keyUp() {
    return held[KEY_UP];
  }

  public static final boolean keyDown() {
    return held[KEY_DOWN];
  }

  /** strength cannot be set in MIDP; duration is in 1/100 s and a negative one stops it. */
  public static final void setVibration(int strength, int duration) {
    if (midlet == null) return;
    // Display.vibrate(0) stops a running vibration, so turning the option off also ends one. A
    // duration of 25 gives 250 ms.
    Display.getDisplay(midlet).vibrate(vibration && duration > 0 ? duration * 10 : 0);
  }

  private static Image image(int id) {
    return id < 0 ? null : ResourceManager.getImage(id);
  }

  // Frames lie left to right, each as wide as the image is high (a narrower image is one frame).
  private static int frameWidth(Image img) {
    return Math.min(img.getWidth(), img.getHeight());
  }

  public static final int extentOf(int id) {
    Image img = image(id);
    // A 64 x 16 image has 4 frames; a missing image counts as one.
    return img == null ? 1 : img.getWidth() / frameWidth(img);
  }

  public static final int imageHeight(int id) {
    Image img = image(id);
    return img == null ? 0 : img.getHeight();
  }

  public static final int frameWidthOf(int id) {
    Image img = image(id);
    return img == null ? 0 : frameWidth(img);
  }

  /** Out-of-range frames are clamped: particle ages can ask for frame extentOf or one past it. */
  private static void drawFrame(Graphics g, int id, int n, int x, int y, int transform, int anchor) {
    Image img = image(id);
    if (img == null) return;
    int fw = frameWidth(img);
    // Negative frames draw frame 0.
    n = clampRange(n, 0, img.getWidth() / fw - 1);
    g.drawRegion(img, n * fw, 0, fw, img.getHeight(), transform, x, y, anchor);
  }

  /** A frame centred on x, y (particles, the dial glow). */
  public static final void drawSprite(Graphics g, int id, int x, int y, int n) {
    drawFrame(g, id, n, x, y, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
  }

  /** A frame by its top-left corner, mirrored when asked. */
  public static final void drawSpriteFrame(Graphics g, int id, int x, int y, boolean mirror, int n) {
    drawFrame(g, id, n, x, y, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
  }

  /** A frame by its top-left corner on the frame's Graphics (HUD digits, softkeys, dial face). */
  public static final void drawSymbol(int id, int x, int y, int n) {
    drawFrame(graphics, id, n, x, y, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
  }

  /** The whole image by its top-left corner (HUD pieces, float sprites). */
  public static final void drawImage(int id, int x, int y) {
    drawIconAt(id, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** The whole image with a Graphics anchor. */
  public static final void drawIconAt(int id, int x, int y, int anchor) {
    Image img = image(id);
    if (img != null) graphics.drawImage(img, x, y, anchor);
  }

  /** Skins are rows of table 158 whose column 0 is the image; state picks the frame. */
  public static final void drawSkin(int skin, int cx, int y, int state) {
    drawFrame(graphics, ResourceManager.getCell(158, skin, 0), state, cx, y, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.TOP);
  }

  public static final int getSkinWidth(int skin) {
    return frameWidthOf(ResourceManager.getCell(158, skin, 0));
  }

  public static final int getSkinHeight(int skin) {
    return imageHeight(ResourceManager.getCell(158, skin, 0));
  }

  /** Nothing is cached per skin, so resetting a row only sets its image. */
  public static final void resetSkin(short[] table, int offset, int value) {
    table[offset] = (short) value;
  }

  /** A convex polygon in 22.10 fixed point, as a fan of triangles on the frame's Graphics. */
  public static final void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int count, int color) {
    graphics.setColor(color);
    // The shift floors, so -1 lands on pixel -1.
    int x0 = xs[xOff] >> 10;
    int y0 = ys[yOff] >> 10;
    // Fewer than three points draw nothing.
    for (int i = 1; i < count - 1; i++) {
      graphics.fillTriangle(x0, y0, xs[xOff + i] >> 10, ys[yOff + i] >> 10, xs[xOff + i + 1] >> 10, ys[yOff + i + 1] >> 10);
    }
  }

  public static final void drawText(String text, int x, int y, int anchor) {
    BitmapFont.drawString(graphics, uiFont, -1, text, x, y, anchor);
  }

  public static final void drawBackdrop(Graphics g) {
    // Read once: the frame loop drops the backdrop (showScreen) while the canvas paints.
    FireEffect fire = backdrop;
    if (fire != null) {
      fire.step();
      fire.paint(g);
    }
  }

  /** The whole screen again: the HUD's minimap and the menus' kart preview narrow the clip. */
  public static final void resetClip() {
    graphics.setClip(0, 0, width, height);
  }

  public static final void saveClip(Graphics g) {
    // At most 16 levels fit in the arrays. Every save needs its restore on the same Graphics.
    int i = clipDepth << 2;
    clips[i] = g.getClipX();
    clips[i + 1] = g.getClipY();
    clips[i + 2] = g.getClipWidth();
    clips[i + 3] = g.getClipHeight();
    clipOwners[clipDepth++] = g;
  }

  public static final void restoreClip(Graphics g) {
    // Restoring with nothing saved throws.
    int i = --clipDepth << 2;
    clipOwners[clipDepth] = null;
    g.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
  }

  /**
   * Sets the clip to the saved clip (not the current one, so each glyph or tile starts again)
   * cut by the rectangle, and says whether anything is left.
   */
  public static final boolean isInClip(Graphics g, int x, int y, int w, int h) {
    // With nothing saved, the current clip is the base; i is then -4 but unread.
    int i = (clipDepth - 1) << 2;
    int cx = clipDepth > 0 ? clips[i] : g.getClipX();
    int cy = clipDepth > 0 ? clips[i + 1] : g.getClipY();
    int right = Math.min(x + w, cx + (clipDepth > 0 ? clips[i + 2] : g.getClipWidth()));
    int bottom = Math.min(y + h, cy + (clipDepth > 0 ? clips[i + 3] : g.getClipHeight()));
    x = Math.max(x, cx);
    y = Math.max(y, cy);
    // A saved clip of 0, 0, 240, 320 and a rectangle of 230, 10, 20, 20 leave 230, 10, 10, 20. An
    // empty result still sets a zero clip, so later draws show nothing.
    if (right <= x || bottom <= y) {
      g.setClip(x, y, 0, 0);
      return false;
    }
    g.setClip(x, y, right - x, bottom - y);
    return true;
  }

  /** The same with a left, top, right, bottom rectangle. */
  public static final boolean isInClip(Graphics g, int[] rect) {
    return isInClip(g, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
  }

  /** The same on the Graphics whose clip was saved last (TileScroller's screen pieces). */
  public static final boolean isVisible(int x, int y, int w, int h) {
    // Needs at least one saved clip.
    return isInClip(clipOwners[clipDepth - 1], x, y, w, h);
  }

  /** lo when the range is empty; hi is never returned. Long maths keeps wide ranges right. */
  public static final int randomRange(int lo, int hi) {
    if (hi <= lo) return lo;
    // >>> 1 makes the draw non-negative. The long difference allows hi - lo beyond the int range,
    // as from Integer.MIN_VALUE to Integer.MAX_VALUE.
    return lo + (int) ((random.nextLong() >>> 1) % ((long) hi - lo));
  }

  public static final int clampRange(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }

  public static final int bitCount(int v) {
    int n = 0;
    // Each step clears the lowest set bit: 12 becomes 8, then 0, giving 2. A negative v counts its
    // sign bit too.
    for (; v != 0; v &= v - 1) n++;
    return n;
  }

  /** log2 of a power of two (the shift that multiplies by it). */
  public static final int shiftOf(int v) {
    // 1024 gives 10. Other values give the floor of log2, and 0 or less gives 0.
    int s = 0;
    while ((v >>= 1) > 0) s++;
    return s;
  }

  /** Saturates instead of wrapping, so far-apart 22.10 positions still compare right. */
  public static final int lengthSq(int dx, int dy) {
    long s = (long) dx * dx + (long) dy * dy;
    // dx = 50000 alone gives 2.5e9, past Integer.MAX_VALUE.
    return s > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) s;
  }

  private static int isqrt(long v) {
    if (v <= 0) return 0;
    // The double estimate can be off for large values, so the loops correct it both ways.
    long r = (long) Math.sqrt((double) v);
    while (r * r > v) r--;
    while ((r + 1) * (r + 1) <= v) r++;
    return (int) r;
  }

  /** Square root in 10-bit fixed point: sqrt(1024) = 1024. */
  public static final int sqrt(int a) {
    // 4096 (4.0) gives 2048 (2.0).
    return isqrt((long) a << 10);
  }

  /**
   * Length of a fixed-point vector. The squared length drops its low 10 bits first, so vectors
   * shorter than 32 units give 0 (Kart.projectHeading then asks again with both shifted by 10).
   */
  public static final int hypot(int x, int y) {
    // (3072, 4096) gives 5120.
    return isqrt((((long) x * x + (long) y * y) >> 10) << 10);
  }

  /** Insertion sort of order by keys[order[i]], ascending and stable; keys stay as they are. */
  public static final void sortOrder(int[] keys, int[] order) {
    for (int i = 1; i < order.length; i++) {
      int o = order[i];
      int j = i - 1;
      // Strict > leaves equal keys in their order, which keeps the sort stable.
      for (; j >= 0 && keys[order[j]] > keys[o]; j--) order[j + 1] = order[j];
      order[j + 1] = o;
    }
  }

  /** Scales each channel by level percent (100 = as stored), keeping the alpha byte. */
  public static final int shadeColor(int color, int level) {
    // Levels above 100 brighten up to 255: 0x80 at 150 gives 0xc0.
    int r = Math.min(255, ((color >> 16) & 0xff) * level / 100);
    int g = Math.min(255, ((color >> 8) & 0xff) * level / 100);
    int b = Math.min(255, (color & 0xff) * level / 100);
    return (color & 0xff000000) | (r << 16) | (g << 8) | b;
  }

  /** The grip term of a pushed object's deceleration grows with the square of its age. */
  public static final int curve(int v) {
    // 2048 (2.0) gives 4096 (4.0).
    return (int) ((long) v * v >> 10);
  }

  /** Halves a pushed object's deceleration, so it slides about twice as far. */
  public static final int dampen(int v) {
    // The shift rounds toward minus infinity: -3 gives -2.
    return v >> 1;
  }

  public static final int hoursPart(int t) {
    // 3723000 splits into 1 h, 2 min and 3 s.
    return t / (3600 * TIME_UNITS);
  }

  public static final int minutesPart(int t) {
    return t / (60 * TIME_UNITS) % 60;
  }

  public static final int secondsPart(int t) {
    return t / TIME_UNITS % 60;
  }

  /** A counter of 1/20 s, kept non-negative so it can be used with %. */
  public static final int clockValue() {
    // The mask keeps the value non-negative when the cast wraps.
    return (int) ((System.currentTimeMillis() / 50) & 0x7fffffff);
  }

  /** The index of table 107 that the turning kart preview shows now. */
  public static final int previewAngle() {
    int n = ResourceManager.getArea(107);
    // An empty table gives 0 instead of dividing by zero.
    return n > 0 ? clockValue() % n : 0;
  }
}
