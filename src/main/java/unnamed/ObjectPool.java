/*
 * Keeps a free list of instances, each holding a Vector of layout items plus y and height. Callers
 * obtain one, fill it, and recycle it instead of allocating a new one.
 */
package unnamed;

import java.util.Vector;

public final class ObjectPool {
  /**
   * Link to the next free instance; it is used only while the instance sits in the pool.
   */
  private ObjectPool next;
  private static ObjectPool pool;
  public Vector items;
  public int y = 0;
  public int height = 0;

  private void reset() {
    this.height = 0;
    this.y = 0;
    if (this.items == null) {
      this.items = new Vector();
    } else {
      this.items.removeAllElements();
    }
  }

  /**
   * Reuses a recycled instance when one is available, otherwise allocates one. Its items are
   * cleared and y is set to the given value.
   */
  public static ObjectPool obtain(int y) {
    ObjectPool pooled = takeFromPool();
    pooled.reset();
    pooled.y = y;
    return pooled;
  }

  /**
   * Pops the head of the free list, or creates a new instance when the list is empty. Being
   * synchronized with recycle, two threads cannot take the same entry.
   */
  private static synchronized ObjectPool takeFromPool() {
    ObjectPool next;
    if (pool != null) {
      ObjectPool current = pool;
      pool = current.next;
      next = current;
    } else {
      next = new ObjectPool();
    }
    return next;
  }

  /**
   * Pushes the entry onto the free list; the next obtain hands it out again with its items
   * cleared.
   */
  public static synchronized void recycle(ObjectPool entry) {
    entry.next = pool;
    pool = entry;
  }

  public final void addItem(LayoutItem item) {
    this.items.addElement(item);
  }

  public final void removeItem(LayoutItem item) {
    this.items.removeElement(item);
  }

  public final int size() {
    return this.items.size();
  }

  public final Object get(int index) {
    return this.items.elementAt(index);
  }
}
