package unnamed;

import java.util.Vector;

public final class ObjectPool {
  private ObjectPool next;
  private static ObjectPool pool;
  public Vector items;
  public int tag = 0;
  public int position = 0;

  private void reset() {
    this.position = 0;
    this.tag = 0;
    if (this.items == null) {
      this.items = new Vector();
    } else {
      Vector vector = this.items;
      vector.removeAllElements();
    }
  }

  /**
   * Reuses a recycled instance when one is available, otherwise allocates one. Its items are
   * cleared and tag is set to the given value.
   */
  public static ObjectPool obtain(int value) {
    ObjectPool pooled = takeFromPool();
    pooled.reset();
    pooled.tag = value;
    return pooled;
  }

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
   * Pushes the entry onto a linked free list. The caller must stop using it afterwards, because
   * obtain clears it on reuse.
   */
  public static synchronized void recycle(ObjectPool entry) {
    entry.next = pool;
    pool = entry;
  }

  public final void addItem(LayoutItem item) {
    Vector vector = this.items;
    vector.addElement(item);
  }

  public final void removeItem(LayoutItem item) {
    Vector vector = this.items;
    vector.removeElement(item);
  }

  public final int size() {
    Vector vector = this.items;
    return vector.size();
  }

  public final Object get(int index) {
    Vector vector = this.items;
    return vector.elementAt(index);
  }
}
