/*
 * PathCursor holds a single affine transform for one path step. Each setter first calls reset to
 * start from a new AffineMatrix, so transforms never accumulate within one cursor. toMatrix
 * composes a list of cursors into one matrix.
 */
package unnamed;

public final class PathCursor {
 public AffineMatrix matrix;

  public PathCursor() {
    this.reset();
  }

 private void reset() {
    this.matrix = new AffineMatrix();
 }

  public final void setMatrix(final AffineMatrix m) {
    // The matrix made by reset is replaced at once, so the cursor then shares the caller's matrix
    // m.
    this.reset(); this.matrix = m;
  }

  public final void setTranslation(final int x, final int y) {
    this.reset(); this.matrix.setTranslation(x, y);
  }

  public final void setScale(final int sx, final int sy) {
    this.reset(); this.matrix.setScale(sx, sy);
  }

  public final void setRotation(final int degrees, final int ox, final int oy) {
    this.reset(); this.matrix.setRotation(degrees, ox, oy);
  }

  public final void setSkewX(final int degrees) {
    this.reset(); this.matrix.setSkew(degrees, 0);
  }

  public final void setSkewY(final int degrees) {
    this.reset(); this.matrix.setSkew(0, degrees);
  }

  /**
   * Premultiplies each cursor's matrix in list order, so the last cursor's transform is applied
   * first. An empty list yields a new AffineMatrix.
   */
  static public AffineMatrix toMatrix(final StringList cursors) {
    AffineMatrix matrix = new AffineMatrix();

    final int count = cursors.count;
    for (int i=0; i<count; i++) {
      matrix.premultiply(((PathCursor)cursors.items[i]).matrix);
    }
    return matrix;
  }
}
