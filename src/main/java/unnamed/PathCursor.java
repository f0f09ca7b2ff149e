package unnamed;

public final class PathCursor {
 public AffineMatrix path;

  public PathCursor() {
    this.reset();
  }

 private void reset() {
    this.path = new AffineMatrix();
 }

  public final void setPath(final AffineMatrix m) {
    // The call to reset is overwritten at once, so the cursor keeps m itself.
    this.reset(); this.path = m;
  }

  /**
   * Every setter first swaps in a new matrix, so each cursor holds just one transform and does not
   * add to the previous one.
   */
  public final void moveTo(final int x, final int y) {
    this.reset(); this.path.setTranslation(x, y);   // set translation
  }

  public final void lineTo(final int sx, final int sy) {
    this.reset(); this.path.setScale(sx, sy);
  }

  public final void curveTo(final int aperture, final int offset, final int eccentricity) {
    this.reset(); this.path.setRotation(aperture, offset, eccentricity);
  }

  public final void setHorizontalOffset(final int sk) {
    this.reset(); this.path.setSkew(sk, 0);
  }

  public final void setVerticalOffset(final int sk) {
    this.reset(); this.path.setSkew(0, sk);
  }

  /**
   * Premultiplies each cursor's path in list order, so the last cursor's transform is applied
   * first. An empty list yields a new AffineMatrix.
   */
  static public AffineMatrix toPath(final StringList cursors) {
    AffineMatrix path = new AffineMatrix();

    final int count = cursors.count;
    for (int i=0; i<count; i++) {
      path.premultiply(((PathCursor)cursors.items[i]).path);
    }
    return path;
  }
}
