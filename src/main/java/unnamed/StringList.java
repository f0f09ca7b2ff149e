/*
 * Backs lists across the program with an array that doubles when full. Removal shifts later items
 * left and nulls the freed slot.
 */
package unnamed;

/**
 * Growable list of objects; the first count slots of items are in use.
 */
public final class StringList {
    public Object[] items;
    public int count;

    public StringList() {
        this(10);
    }

    public StringList(int capacity) {
        // A capacity of zero or less becomes 1, so the doubling in add never stays at zero.
        items = new Object[capacity > 0 ? capacity : 1];
    }

    public final void add(Object item) {
        if (count == items.length) {
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = item;
    }

    public final Object get(int index) {
        return items[index];
    }

    public final void remove(int index) {
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
    }

    public final void remove(Object item) {
        for (int i = 0; i < count; i++) {
            // Only the first item equal to the argument is removed; if none matches, nothing
            // changes.
            if (items[i].equals(item)) {
                remove(i);
                return;
            }
        }
    }

    public final void clear() {
        while (count > 0) {
            items[--count] = null;
        }
    }

    public final Object[] toArray(Object[] target) {
        System.arraycopy(items, 0, target, 0, count);
        return target;
    }
}
