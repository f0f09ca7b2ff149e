/*
 * Holds a mutable integer x/y pair; distanceTo passes the coordinate differences to
 * FixedMath.fixedHypot.
 */
package unnamed;

public final class Point {
  public int x;
  public int y;

  public Point() {
    this.y = 0;
    this.x = 0;
  }

  public Point(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public Point(Point other) {
    this.x = other.x;
    this.y = other.y;
  }

  public final int distanceTo(Point other) {
    return FixedMath.fixedHypot(other.x - this.x, other.y - this.y);
  }
}
