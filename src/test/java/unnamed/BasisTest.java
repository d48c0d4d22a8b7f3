package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class BasisTest {
  // cos and sin of 30 degrees in units of 1024.
  private static final int C30 = 887;
  private static final int S30 = 512;

  private static void assertVec(int x, int y, int z, Vec3 v, int tolerance) {
    String at = "(" + v.x + ", " + v.y + ", " + v.z + ")";
    assertTrue(at, Math.abs(v.x - x) <= tolerance);
    assertTrue(at, Math.abs(v.y - y) <= tolerance);
    assertTrue(at, Math.abs(v.z - z) <= tolerance);
  }

  private static long dot(Vec3 a, Vec3 b) {
    // Products are summed as long and shifted back to units of 1024, so two parallel unit vectors
    // dot to about 1024.
    return ((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z) >> 10;
  }

  /** A frame turned about no world axis: skewed axes made orthonormal. */
  private static Basis tilted() {
    Basis b = new Basis();
    b.forward.set(300, -400, 900);
    b.up.set(100, 1000, 300);
    // right starts as junk: orthonormalize has to rebuild it from up and forward.
    b.right.set(7, 7, 7);
    b.orthonormalize();
    return b;
  }

  @Test
  public void rotateAndTransformUndoEachOther() {
    Basis b = tilted();
    Vec3 v = new Vec3(5000, -7000, 3000);
    b.rotate(v);
    b.transform(v);
    // Each pass rounds in units of 1024, so the round trip gets a tolerance and not an exact
    // match.
    assertVec(5000, -7000, 3000, v, 40);
    b.transform(v);
    b.rotate(v);
    assertVec(5000, -7000, 3000, v, 60);
    // rotate takes local axes to the frame's axes: it is local to world.
    v.copyFrom(Vec3.UNIT_Z);
    b.rotate(v);
    assertVec(b.forward.x, b.forward.y, b.forward.z, v, 1);
  }

  @Test
  public void projectRotatesAndTranslatesEveryVertexAtStride() {
    Basis b = new Basis();
    // cos 0 and sin 1024: a quarter turn.
    b.setRotation(0, 1024);
    b.setTranslation(new Vec3(10, 20, 30));
    int[] src = {-1, 1000, 2000, 3000, -1, -4000, 5000, 6000};
    int[] dst = new int[10];
    // Both arrays hold vertices 4 ints apart, src from offset 1 and dst from offset 2. The ints
    // between them stay untouched. For example, (1000, 2000, 3000) turns to (-2000, 1000, 3000)
    // and then moves by (10, 20, 30).
    b.project(src, 1, dst, 2, 2, 4);
    // A quarter turn about z sends (x, y, z) to (-y, x, z).
    int[] expected = {0, 0, -1990, 1020, 3030, 0, -4990, -3980, 6030, 0};
    for (int i = 0; i < dst.length; ++i) {
      assertEquals("dst[" + i + "]", expected[i], dst[i]);
    }
  }

  @Test
  public void orthonormalizeLeavesUnitPerpendicularAxes() {
    Basis b = tilted();
    Vec3[] axes = {b.right, b.up, b.forward};
    for (int i = 0; i < 3; ++i) {
      assertEquals(1024, axes[i].lengthSquared(), 12);
      assertEquals(0, dot(axes[i], axes[(i + 1) % 3]), 6);
    }
    // forward keeps its direction; right, up, forward stay right-handed.
    assertVec(298, -398, 895, b.forward, 4);
    Vec3 n = new Vec3();
    n.cross(b.up, b.forward);
    assertTrue(dot(n, b.right) > 1000);
  }

  @Test
  public void multiplyByComposesTwoRotations() {
    Basis a = tilted();
    Basis b = new Basis();
    b.setRotation(C30, S30);
    Vec3 v = new Vec3(3000, 1000, -2000);
    Vec3 w = new Vec3(v);
    b.rotate(w);
    a.rotate(w);
    a.multiplyBy(b);
    a.rotate(v);
    assertVec(w.x, w.y, w.z, v, 30);
    // A frame may be multiplied by itself: two 30-degree turns make 60.
    b.multiplyBy(b);
    // 60 degrees in units of 1024 is cos 512 and sin 887.
    assertVec(512, 887, 0, b.right, 3);
  }

  @Test
  public void setRotationAndRotateByTurnAboutForward() {
    Basis b = new Basis();
    b.setRotation(C30, S30);
    assertVec(C30, S30, 0, b.right, 0);
    assertVec(-S30, C30, 0, b.up, 0);
    assertVec(0, 0, 1024, b.forward, 0);
    // rotateBy turns a frame about its own forward axis.
    Basis t = tilted();
    Basis before = new Basis();
    before.copyFrom(t);
    t.rotateBy(C30, S30);
    assertVec(before.forward.x, before.forward.y, before.forward.z, t.forward, 0);
    Vec3 expected = new Vec3(C30, S30, 0);
    before.rotate(expected);
    assertVec(expected.x, expected.y, expected.z, t.right, 2);
  }

  @Test
  public void rotateXTurnsByTheTableAngleAboutWorldX() throws Exception {
    int width = 16;
    int[] sine = new int[width];
    for (int i = 0; i < width; ++i) {
      sine[i] = (int) Math.round(1024 * Math.sin(2 * Math.PI * i / width));
    }
    installTable(104, sine);
    // Like GameView's dial: cos at the angle, sin a quarter of the table later, masked.
    int c = sine[1];
    int s = sine[5];
    Basis b = new Basis();
    b.rotateX(1 + 3 * width);
    Vec3 v = new Vec3(Vec3.UNIT_Y);
    b.rotate(v);
    assertVec(0, c, s, v, 0);
    // About world x: forward goes to (0, -sin, cos) whatever the turn about z before.
    b.setRotation(C30, S30);
    b.rotateX(1);
    assertVec(0, -s, c, b.forward, 0);
  }

  /** Puts an int table in ResourceManager's cache, as a loaded type-4 entry would be. */
  private static void installTable(int id, int[] data) throws Exception {
    // field installs the fallback only while the field is null; arrays that already exist are
    // kept.
    byte[] flags = (byte[]) field("flags", new byte[id + 1]);
    short[] widths = (short[]) field("widths", new short[id + 1]);
    short[] heights = (short[]) field("heights", new short[id + 1]);
    Object[] cache = (Object[]) field("cache", new Object[id + 1]);
    // Type 4 with width holding the int count and height 1, as a one-row table.
    flags[id] = 4;
    widths[id] = (short) data.length;
    heights[id] = 1;
    cache[id] = data;
  }

  private static Object field(String name, Object fallback) throws Exception {
    Field f = ResourceManager.class.getDeclaredField(name);
    f.setAccessible(true);
    if (f.get(null) == null) {
      f.set(null, fallback);
    }
    return f.get(null);
  }
}
