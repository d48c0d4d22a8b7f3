/*
 * Fixed-point three-component vector in which 1024 stands for 1.0, as the unit constants and the
 * >> 10 after each product show. Every operation changes the vector in place. Products are widened
 * to long before shifting, so intermediate squares do not overflow int. TMP_A to TMP_D are shared,
 * mutable static instances, so a caller must not keep relying on one across code that also uses
 * it.
 */
package unnamed;

public final class Vec3 {
  public int x;
  public int y;
  public int z;
  public static final Vec3 UNIT_X = new Vec3(1024, 0, 0);
  public static final Vec3 UNIT_Y = new Vec3(0, 1024, 0);
  public static final Vec3 UNIT_Z = new Vec3(0, 0, 1024);
  public static final Vec3 TMP_A = new Vec3();
  public static final Vec3 TMP_B = new Vec3();
  public static final Vec3 TMP_C = new Vec3();
  public static final Vec3 TMP_D = new Vec3();

  public Vec3() {
  }

  public final String toString() {
    return null;
  }

  public Vec3(Vec3 other) {
    this.copyFrom(other);
  }

  public Vec3(int x, int y, int z) {
    this.set(x, y, z);
  }

  public final void set(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void copyFrom(Vec3 other) {
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
  }

  /**
   * All inputs are read into locals before writing, so this may be a or b. UNIT_X cross UNIT_Y
   * gives (0, 0, 1024).
   */
  public final void cross(Vec3 a, Vec3 b) {
    long ax = a.x;
    long ay = a.y;
    long az = a.z;
    long bx = b.x;
    long by = b.y;
    long bz = b.z;
    this.x = (int) ((ay * bz - az * by) >> 10);
    this.y = (int) ((az * bx - ax * bz) >> 10);
    this.z = (int) ((ax * by - ay * bx) >> 10);
  }

  public final void normalize() {
    long xx = this.x;
    long yy = this.y;
    long zz = this.z;
    // Sum of squares shifted by 10 is the squared length in units of 1024; a zero vector divides
    // by zero unless Engine.sqrt returns nonzero.
    int magnitude = Engine.sqrt((int) ((xx * xx + yy * yy + zz * zz) >> 10));
    this.x = (this.x << 10) / magnitude;
    this.y = (this.y << 10) / magnitude;
    this.z = (this.z << 10) / magnitude;
  }

  public final void add(int dx, int dy, int dz) {
    this.x += dx;
    this.y += dy;
    this.z += dz;
  }

  /**
   * The factor uses the 1024 scale: scale(512) halves each component.
   */
  public final void scale(int scale) {
    this.x *= scale;
    this.x >>= 10;
    this.y *= scale;
    this.y >>= 10;
    this.z *= scale;
    this.z >>= 10;
  }

  public final int lengthSquared() {
    long xx = this.x;
    long yy = this.y;
    long zz = this.z;
    // For (2048, 0, 0), 2048² >> 10 = 4096, which is 4.0.
    return (int) ((xx * xx + yy * yy + zz * zz) >> 10);
  }

  public final int distanceSquared(Vec3 other) {
    // The differences are widened before squaring.
    long dx = other.x - this.x;
    long dy = other.y - this.y;
    long dz = other.z - this.z;
    return (int) ((dx * dx + dy * dy + dz * dz) >> 10);
  }

  /**
   * Tests each axis separately, a box rather than a sphere: (limit, limit, limit) passes.
   */
  public final boolean isWithin(int limit) {
    int ax = this.x < 0 ? -this.x : this.x;
    int ay = this.y < 0 ? -this.y : this.y;
    int az = this.z < 0 ? -this.z : this.z;
    if (ax > limit) return false;
    if (ay > limit) return false;
    if (az > limit) return false;
    return true;
  }
}
