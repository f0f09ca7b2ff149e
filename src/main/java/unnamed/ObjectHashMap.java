/*
 * A hash map with separate chaining that rejects null keys and values, so a null result from get
 * or remove always means the key is absent. Indexes come from the key's hashCode with the sign bit
 * cleared, masked when the bucket count is a power of two and taken modulo it otherwise. put grows
 * the table once the fill percentage passes the load factor. Entries are relinked into the new
 * table rather than copied.
 */
package unnamed;

public final class ObjectHashMap {
	/**
	 * The load factor as a whole percentage, compared with size * 100 / buckets.length.
	 */
	private final int threshold;

	public HashEntry[] buckets;

	/**
	 * Fixed at construction; resize keeps the bucket count a power of two only when it already was
	 * one, so the index rule stays valid.
	 */
	private final boolean powerOfTwo;

	public int size;

	public ObjectHashMap() {
		this(16, 75);
	}

	private ObjectHashMap(final int initialCapacity, final int loadfactor) {
		// Default arguments give 16 * 100 / 75 = 21 buckets; 21 is not a power of two, so modulo
		// indexing is used.
		int capacity = (((initialCapacity) * 100) / loadfactor);

		int twoFactor = 1;
		while (capacity > twoFactor) {
			twoFactor = twoFactor << 1;
		}

		powerOfTwo = (twoFactor == capacity);

		buckets = new HashEntry[capacity];

		threshold = loadfactor;
	}

	public final Object put(final Object key, final Object value) {
		if (key == null || value == null) {
			throw new IllegalArgumentException("HashMap cannot accept null key [" + key + "] or value [" + value + "].");
		} else if ((size * 100) / buckets.length > threshold) {
			resize();
		}

		final int hashCode = key.hashCode();
		final int index = powerOfTwo ? (hashCode & 0x7FFFFFFF) & (buckets.length - 1)
				: (hashCode & 0x7FFFFFFF) % buckets.length;

		HashEntry currentEntry = null;
		HashEntry preEntry = null;

		if ((currentEntry = buckets[index]) == null) {
			// New entry for bucket
			buckets[index] = new HashEntry(hashCode, key, value);
			++size;
			return null;
		} else {
			// Walks the chain to update an existing key or, if none matches, to find the tail for
			// appending.
			while (true) {
				if (currentEntry.key.equals(key)) {
					// Found this key -> update value
					Object oldValue = currentEntry.value;
					currentEntry.value = value;
					return oldValue;
				}

				preEntry = currentEntry;
				if ((currentEntry = currentEntry.next) == null) {
					break;
				}
			}

			preEntry.next = new HashEntry(hashCode, key, value);
			++size;
			return null;
		}
	}

	public final Object get(final Object key) {
		if (key == null) {
			throw new IllegalArgumentException();
		}

		final int index = powerOfTwo ? ((key.hashCode() & 0x7FFFFFFF) & (buckets.length - 1))
				: ((key.hashCode() & 0x7FFFFFFF) % buckets.length);

		HashEntry currentEntry = null;
		if ((currentEntry = buckets[index]) == null) {
			// Previously there was no such bucket
			return null;
		} else {
			while (true) {
				if (currentEntry.key.equals(key)) {
					return currentEntry.value;
				}

				if ((currentEntry = currentEntry.next) == null) {
					break;
				}
			}
			return null;
		}
	}

	public final Object remove(final Object key) {
		if (key == null) {
			throw new IllegalArgumentException();
		}

		final int index = powerOfTwo ? ((key.hashCode() & 0x7FFFFFFF) & (buckets.length - 1))
				: ((key.hashCode() & 0x7FFFFFFF) % buckets.length);

		HashEntry currentEntry = null;
		if ((currentEntry = buckets[index]) == null) {
			// Previously there was no such bucket
			return null;
		} else {
			HashEntry preEntry = null;
			while (true) {
				if (currentEntry.key.equals(key)) {
					// Removing the head of a chain repoints the bucket itself; otherwise the
					// previous entry is relinked past the match.
					if (preEntry == null) {
						buckets[index] = currentEntry.next;
					} else {
						preEntry.next = currentEntry.next;
					}
					--size;
					return currentEntry.value;
				}

				preEntry = currentEntry;
				if ((currentEntry = currentEntry.next) == null) {
					break;
				}
			}
			return null;
		}
	}

	public final boolean containsKey(final Object key) {
		// Relies on values never being null.
		return (get(key) != null) ? true : false;
	}

	public final void clear() {
		for (int i = 0; i < buckets.length; ++i) {
			buckets[i] = null;
		}
		size = 0;
	}

	public final Object[] values() {
		// The array is sized from size, which put and remove keep equal to the number of linked
		// entries; order follows bucket index, then chain order.
		return copyValues(new Object[size]);
	}

	private Object[] copyValues(final Object[] outArray) {
		int idx = 0;

		for (int i = 0; i < buckets.length; ++i) {
			HashEntry hashEntry = buckets[i];
			while (hashEntry != null) {
				outArray[idx] = hashEntry.value;
				++idx;

				hashEntry = hashEntry.next;
			}
		}
		return outArray;
	}

	public final Object[] keys() {
		return copyKeys(new Object[size]);
	}

	private Object[] copyKeys(final Object[] outArray) {
		int idx = 0;

		for (int i = 0; i < buckets.length; ++i) {
			HashEntry hashEntry = buckets[i];
			while (hashEntry != null) {
				outArray[idx] = hashEntry.key;
				++idx;

				hashEntry = hashEntry.next;
			}
		}
		return outArray;
	}

	public final String toString() {
		int estimatedSize = (this.size * 23);
		StringBuffer sBuf = new StringBuffer(estimatedSize);
		sBuf.append(super.toString()).append("{\n");
		Object[] elements = values();
		for (int i = 0; i < elements.length; ++i) {
			sBuf.append(elements[i]);
			sBuf.append('\n');
		}
		sBuf.append('}');
		return sBuf.toString();
	}

	private void resize() {
		int newLength = 0;
		if (powerOfTwo) {
			newLength = buckets.length << 1;
		} else {
			// Tables of odd length grow to 2n - 1, so 21 becomes 41.
			newLength = (buckets.length << 1) - 1;
		}
		HashEntry[] newTable = new HashEntry[newLength];

		for (int j = 0; j < buckets.length; ++j) {
			HashEntry currentEntry = buckets[j];
			while (currentEntry != null) {
				// The stored hash is reused, so keys' hashCode is not called again.
				final int index = powerOfTwo ? ((currentEntry.hash & 0x7FFFFFFF) & (newLength - 1))
						: ((currentEntry.hash & 0x7FFFFFFF) % newLength);
				HashEntry firstBucketEntry = null;
				// Entries are appended at the tail, keeping their relative order within each new
				// chain.
				if ((firstBucketEntry = newTable[index]) != null) {
					// Get last entry of first bucket entries contain value
					while (firstBucketEntry.next != null) {
						firstBucketEntry = firstBucketEntry.next;
					}
					firstBucketEntry.next = currentEntry;
				} else {
					// Add first entry of this bucket
					newTable[index] = currentEntry;
				}

				HashEntry temp = currentEntry;
				// next must be read before it is cleared, or the rest of the old chain would be
				// lost; clearing it keeps the moved entry from dragging its old successors into
				// the new chain.
				currentEntry = currentEntry.next;

				temp.next = null;
			}
		}
		this.buckets = newTable;
	}

	public static final class HashEntry {
		public final Object key;

		public final int hash;

		public Object value;

		public HashEntry next;

		public HashEntry(final int hash, final Object key, final Object value) {
			this.hash = hash;
			this.key = key;
			this.value = value;
		}
	}
}
