package unnamed;

/**
 * Fixed-point rotation frame (1024 stands for 1.0) with a translation. The axes are the columns
 * of the rotation: right is where local x goes, up local y and forward local z.
 */
public final class Basis {
  public final Vec3 right = new Vec3();
  public final Vec3 up = new Vec3();
  public final Vec3 forward = new Vec3();
  private final Vec3 translation = new Vec3();
  /**
   * Shared scratch frame, not safe for nested or concurrent use.
   */
  public static final Basis shared = new Basis();
  // Copies of the other frame's axes for multiplyBy, which may be given this frame itself.
  private static final Vec3 TMP_R = new Vec3();
  private static final Vec3 TMP_U = new Vec3();
  private static final Vec3 TMP_F = new Vec3();

  public Basis() {
    this.reset();
  }

  public final void reset() {
    this.right.copyFrom(Vec3.UNIT_X);
    this.up.copyFrom(Vec3.UNIT_Y);
    this.forward.copyFrom(Vec3.UNIT_Z);
    this.translation.set(0, 0, 0);
  }

  public final void copyFrom(Basis other) {
    this.right.copyFrom(other.right);
    this.up.copyFrom(other.up);
    this.forward.copyFrom(other.forward);
    this.translation.copyFrom(other.translation);
  }

  /**
   * Copies v, so the caller may go on changing its vector. Only project uses the translation.
   */
  public final void setTranslation(Vec3 v) {
    this.translation.copyFrom(v);
  }

  /**
   * Local to world: right * x + up * y + forward * z. The translation is not added, since the
   * callers turn directions and offsets. Long products keep 1024-scaled axes from overflowing.
   */
  public final void rotate(Vec3 v) {
    long x = v.x;
    long y = v.y;
    long z = v.z;
    v.x = (int) ((this.right.x * x + this.up.x * y + this.forward.x * z) >> 10);
    v.y = (int) ((this.right.y * x + this.up.y * y + this.forward.y * z) >> 10);
    v.z = (int) ((this.right.z * x + this.up.z * y + this.forward.z * z) >> 10);
  }

  /**
   * World to local: the dot products with the axes, which undoes rotate only while the frame is
   * orthonormal.
   */
  public final void transform(Vec3 v) {
    long x = v.x;
    long y = v.y;
    long z = v.z;
    v.x = (int) ((this.right.x * x + this.right.y * y + this.right.z * z) >> 10);
    v.y = (int) ((this.up.x * x + this.up.y * y + this.up.z * z) >> 10);
    v.z = (int) ((this.forward.x * x + this.forward.y * y + this.forward.z * z) >> 10);
  }

  /**
   * Rotates count vertices of three ints each, stride ints apart, and adds the translation. Each
   * vertex is read before it is written, so src and dst may be the same array.
   */
  public final void project(int[] src, int srcOff, int[] dst, int dstOff, int count, int stride) {
    Vec3 r = this.right;
    Vec3 u = this.up;
    Vec3 f = this.forward;
    Vec3 t = this.translation;
    for (int i = 0; i < count; ++i) {
      long x = src[srcOff];
      long y = src[srcOff + 1];
      long z = src[srcOff + 2];
      // The translation is added after the shift, in the vertices' own units.
      dst[dstOff] = (int) ((r.x * x + u.x * y + f.x * z) >> 10) + t.x;
      dst[dstOff + 1] = (int) ((r.y * x + u.y * y + f.y * z) >> 10) + t.y;
      dst[dstOff + 2] = (int) ((r.z * x + u.z * y + f.z * z) >> 10) + t.z;
      srcOff += stride;
      dstOff += stride;
    }
  }

  /**
   * Sets a turn about the forward (z) axis: local x goes to (cos, sin, 0), local y to (-sin, cos,
   * 0). The translation is kept.
   */
  public final void setRotation(int cos, int sin) {
    // cos = 0, sin = 1024 is a quarter turn: local x goes to (0, 1024, 0).
    this.right.set(cos, sin, 0);
    this.up.set(-sin, cos, 0);
    this.forward.copyFrom(Vec3.UNIT_Z);
  }

  /**
   * Turns the frame about its own forward axis, the way setRotation turns the identity, so a kart
   * on a slope steers about its own vertical.
   */
  public final void rotateBy(int cos, int sin) {
    Vec3 r = this.right;
    Vec3 u = this.up;
    long c = cos;
    long s = sin;
    int rx = (int) ((c * r.x + s * u.x) >> 10);
    int ry = (int) ((c * r.y + s * u.y) >> 10);
    int rz = (int) ((c * r.z + s * u.z) >> 10);
    // The new up needs the old right, so right is written last.
    u.set((int) ((c * u.x - s * r.x) >> 10), (int) ((c * u.y - s * r.y) >> 10),
        (int) ((c * u.z - s * r.z) >> 10));
    r.set(rx, ry, rz);
  }

  /**
   * Turns every axis about the world x axis, y toward z, so a frame already turned about z tilts as
   * a whole. The angle indexes sine table 104 the way GameView's dial reads it: cos at the angle,
   * sin a quarter of the table later, both masked by its width, which must be a power of two.
   */
  public final void rotateX(int angle) {
    int mask = ResourceManager.getWidth(104) - 1;
    long c = ResourceManager.getCellAt(104, angle & mask);
    // With a table 256 wide the mask is 255 and sin reads angle + 64. A negative angle wraps: -1 &
    // 255 = 255.
    long s = ResourceManager.getCellAt(104, angle + (mask + 1 >> 2) & mask);
    Basis.turnX(this.right, c, s);
    Basis.turnX(this.up, c, s);
    Basis.turnX(this.forward, c, s);
  }

  private static void turnX(Vec3 v, long c, long s) {
    long y = v.y;
    // Both old components are read before either is written.
    long z = v.z;
    v.y = (int) ((c * y - s * z) >> 10);
    v.z = (int) ((s * y + c * z) >> 10);
  }

  /**
   * this = this * other: other's axes taken from local to world by this frame, so other's turn
   * applies first, in this frame's local space. The translation is kept.
   */
  public final void multiplyBy(Basis other) {
    Vec3 r = Basis.TMP_R;
    Vec3 u = Basis.TMP_U;
    Vec3 f = Basis.TMP_F;
    r.copyFrom(other.right);
    u.copyFrom(other.up);
    f.copyFrom(other.forward);
    this.rotate(r);
    this.rotate(u);
    this.rotate(f);
    // Written only after all three are turned, since rotate reads this frame's axes.
    this.right.copyFrom(r);
    this.up.copyFrom(u);
    this.forward.copyFrom(f);
  }

  /**
   * Keeps forward's direction, makes up perpendicular to it and right = up x forward, all of unit
   * length. A zero forward, or an up parallel to it, divides by zero in normalize.
   */
  public final void orthonormalize() {
    Vec3 f = this.forward;
    Vec3 u = this.up;
    f.normalize();
    // Up loses its part along forward: f = (0, 0, 1024), u = (0, 1024, 512) gives d = 512 and u =
    // (0, 1024, 0).
    long d = ((long) u.x * f.x + (long) u.y * f.y + (long) u.z * f.z) >> 10;
    u.x -= (int) (d * f.x >> 10);
    u.y -= (int) (d * f.y >> 10);
    u.z -= (int) (d * f.z >> 10);
    u.normalize();
    this.right.cross(u, f);
    this.right.normalize();
  }
}
