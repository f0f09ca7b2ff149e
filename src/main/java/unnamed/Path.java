/*
 * Stores a vector path as parallel arrays holding x, y and a command byte per entry: 1 for moveTo,
 * 2 for lineTo, 3 for each of the two quadTo points, 4 for each of the three cubicTo points and 5
 * for close. Entries are appended through addCommand, which grows the arrays in steps of 16, and
 * trimToSize can shrink them afterwards. Static factories build closed rectangles and rounded
 * rectangles from these commands.
 */
package unnamed;

public final class Path {
  public int[] xs;
  public int[] ys;
  public byte[] commands;
  public int count;

  public Path(int capacity) {
    this.xs = new int[capacity];
    this.ys = new int[capacity];
    this.commands = new byte[capacity];
    this.count = 0;
  }

  /**
   * Shrinks the arrays to exactly count entries when more than 16 slots are spare; an empty path
   * is left alone.
   */
  public final void trimToSize() {
    if (this.commands.length - this.count > 16 && this.count != 0) {
      this.resize(this.count);
    }
  }

  /**
   * Moves the first count entries into new arrays of the given capacity.
   */
  private void resize(int capacity) {
    int[] newXs = new int[capacity];
    int[] newYs = new int[capacity];
    byte[] newCommands = new byte[capacity];
    System.arraycopy(this.xs, 0, newXs, 0, this.count);
    System.arraycopy(this.ys, 0, newYs, 0, this.count);
    System.arraycopy(this.commands, 0, newCommands, 0, this.count);
    this.xs = newXs;
    this.ys = newYs;
    this.commands = newCommands;
  }

  public final void lineTo(int x, int y) {
    this.addCommand(x, y, (byte) 2);
  }

  public final void moveTo(int x, int y) {
    this.addCommand(x, y, (byte) 1);
  }

  /**
   * Adds a close at (0, 0) unless the last command already is one, so repeated calls leave a
   * single close.
   */
  public final void close() {
    if (this.count <= 0 || this.commands[this.count - 1] != 5) {
      this.addCommand(0, 0, (byte) 5);
    }
  }

  public final void quadTo(int x1, int y1, int x2, int y2) {
    this.addCommand(x1, y1, (byte) 3);
    this.addCommand(x2, y2, (byte) 3);
  }

  public final void cubicTo(int x1, int y1, int x2, int y2, int x3, int y3) {
    this.addCommand(x1, y1, (byte) 4);
    this.addCommand(x2, y2, (byte) 4);
    this.addCommand(x3, y3, (byte) 4);
  }

  /**
   * Bounds cover every point entry, Bezier control points included, and skip close entries; an
   * empty path yields min MAX_VALUE and max MIN_VALUE.
   */
  public final Bounds getBounds() {
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;

    for (int i = 0; i < this.count; i++) {
      switch (this.commands[i]) {
        case 1:
        case 2:
        case 3:
        case 4:
          if (this.xs[i] < minX) {
            minX = this.xs[i];
          }
          if (this.xs[i] > maxX) {
            maxX = this.xs[i];
          }
          if (this.ys[i] < minY) {
            minY = this.ys[i];
          }
          if (this.ys[i] > maxY) {
            maxY = this.ys[i];
          }
      }
    }

    return new Bounds(minX, minY, maxX, maxY);
  }

  private void addCommand(int x, int y, byte command) {
    // The arrays grow by 16 when at most one free slot remains (none after trimToSize), so one
    // slot always stays unused after each add.
    if (this.count >= this.commands.length - 1) {
      this.resize(this.commands.length + 16);
    }

    this.xs[this.count] = x;
    this.ys[this.count] = y;
    this.commands[this.count] = command;
    this.count++;
  }

  /**
   * Returns the point of the most recent moveTo, or a new (0, 0) point when the path has none.
   */
  public final Point getLastMovePoint() {
    Point lastMovePoint = new Point();

    for (int i = this.count - 1; i >= 0; i--) {
      byte command;
      if ((command = this.commands[i]) == 1) {
        lastMovePoint.x = this.xs[i];
        lastMovePoint.y = this.ys[i];
        break;
      }
    }

    return lastMovePoint;
  }

  /**
   * Capacity 6 holds the five entries without a resize, since addCommand only grows once count
   * reaches capacity - 1.
   */
  public static Path createRect(int x1, int y1, int x2, int y2) {
    Path data;
    (data = new Path(6)).moveTo(x1, y1);
    data.lineTo(x2, y1);
    data.lineTo(x2, y2);
    data.lineTo(x1, y2);
    data.close();
    return data;
  }

  /**
   * Arcs of half the width and height make the short sides fully round.
   */
  public static Path createPill(int x, int y, int width, int height) {
    return createRoundedRect(x, y, width, height, width / 2, height / 2);
  }

  /**
   * Corner arcs are limited through FixedMath.min to half the width and height, and when either is
   * zero the path is a plain rectangle. The rounded path runs along the top, right, bottom and
   * left edges in that order, one cubicTo per corner. Capacity 18 fits its 17 entries (1 move, 12
   * cubic, 3 line, 1 close) without a resize.
   */
  private static Path createRoundedRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    Path data = new Path(18);
    int halfArcWidth = FixedMath.min(width / 2, arcWidth);
    int halfArcHeight = FixedMath.min(height / 2, arcHeight);
    int right = x + width;
    int bottom = y + height;
    if (halfArcWidth != 0 && halfArcHeight != 0) {
      // offsets of the Bezier control points that approximate each rounded corner
      int arcWidthOffset = FixedMath.fixedMul(29341, halfArcWidth);
      int arcHeightOffset = FixedMath.fixedMul(29341, halfArcHeight);
      data.moveTo(right - halfArcWidth, y);
      data.cubicTo(right - arcWidthOffset, y, right, y + arcHeightOffset, right, y + halfArcHeight);
      data.lineTo(right, bottom - halfArcHeight);
      data.cubicTo(right, bottom - arcHeightOffset, right - arcWidthOffset, bottom, right - halfArcWidth, bottom);
      data.lineTo(x + halfArcWidth, bottom);
      data.cubicTo(x + arcWidthOffset, bottom, x, bottom - arcHeightOffset, x, bottom - halfArcHeight);
      data.lineTo(x, y + halfArcHeight);
      data.cubicTo(x, y + arcHeightOffset, x + arcWidthOffset, y, x + halfArcWidth, y);
    } else {
      data.moveTo(x, y);
      data.lineTo(right, y);
      data.lineTo(right, bottom);
      data.lineTo(x, bottom);
    }

    data.close();
    return data;
  }
}
