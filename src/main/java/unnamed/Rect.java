/*
 * Plain mutable rectangle; reset zeroes position and size together.
 */
package unnamed;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public final void reset() {
        x = y = width = height = 0;
    }
}
