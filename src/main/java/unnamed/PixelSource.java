/*
 * PixelSource reads pixels from either an Image or a plain pixels array.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PixelSource {
  public int width; public int height;
  public int[] pixels;
  private int cachedRow;
  private Image image;
  private int[] rowCache;

  /**
   * Negative coordinates always become 0. Past the end, clamping picks the last index, otherwise
   * they wrap: width 10, x=23 gives 3.
   */
  public final int getPixel(int x, int y, boolean clamping) {
    if (x < 0) x = 0;
    if (y < 0) y = 0;

    //check y range
    if (y >= this.height) y = clamping ? this.height-1 : y % this.height;

    //check x range
    if (x >= this.width) x = clamping ? this.width-1 : x % this.width;

    if (this.image != null) {
      // A new row is copied only when y changes, so reads along one row reuse rowCache.
      if (y != this.cachedRow) {
        this.image.getRGB(this.rowCache, 0, this.width, 0, y, this.width, 1);
        this.cachedRow = y;
      }
      return this.rowCache[x];
    }   else
        return this.pixels[this.width*y + x];
  }
}
