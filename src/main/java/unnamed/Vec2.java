package unnamed;

public final class Vec2 {
  public int x;
  public int y;

  public Vec2() {
    this.y = 0;
    this.x = 0;
  }

  public Vec2(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public Vec2(Vec2 other) {
    this.x = other.x;
    this.y = other.y;
  }

  /**
   * The result is in the same fixed-point units as the coordinates.
   */
  public final int distanceTo(Vec2 other) {
    return FixedMath.fixedHypot(other.x - this.x, other.y - this.y);
  }
}
