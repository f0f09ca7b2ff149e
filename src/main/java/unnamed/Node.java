/*
 * Singly linked node holding a key together with count and depth values.
 */
package unnamed;

public final class Node {
  public Node next;
  public int key;
  public int count;
  public int depth;
}
