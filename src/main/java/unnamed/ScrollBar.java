/*
 * Plain holder of a scroll bar's position, size, value and range.
 */
package unnamed;

public final class ScrollBar {
    public int x;
    public int y;
    public int width;
    public int height;
    public int value;
    public int thumbSize;
    public int min;
    public int max;
}
