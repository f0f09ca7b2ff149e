/*
 * Persists log entries as serialized ResourceKey records in a record store and keeps only the
 * newest ones. Record ids are gathered and sorted ascending so that trimming deletes the oldest
 * records first and reading returns entries in the order they were added.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RmsLogStore extends LogSink {
	private RecordStore store;

	public RmsLogStore() {
		try {
			store = RecordStore.openRecordStore("$Log", true, 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void append(final ResourceKey entry) throws Exception {
		// If the store failed to open in the constructor, appends are silently dropped.
		if (store == null) {
			return;
		}

		byte[] data = entry.toBytes();
		store.addRecord(data, 0, data.length);

		try {
			final int[] ids = recordIds();
			// After adding, the oldest records are deleted until fewer than 100 remain.
			for (int i = 0; i < ids.length; i++) {
				if (store.getNumRecords() < 100) {
					break;
				}
				store.deleteRecord(ids[i]);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on any failure, which Logger.flush treats as nothing to load.
	 */
	public final ResourceKey[] readEntries() {
		try {
			StringList output = new StringList();
			final int[] ids = recordIds();
			for (int i = 0; i < ids.length; i++) {
				output.add(ResourceKey.fromBytes(store.getRecord(ids[i])));
			}
			final ResourceKey[] outArray = new ResourceKey[output.count];
			for (int i = 0; i < output.count; ++i) {
				outArray[i] = (ResourceKey) output.get(i);
			}
			return outArray;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Record ids oldest first: the platform's enumeration order is unspecified, so the ids are
	 * sorted.
	 */
	private int[] recordIds() throws Exception {
		final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
		int[] ids = new int[enumeration.numRecords()];
		for (int n = 0; n < ids.length; n++) {
			int id = enumeration.nextRecordId();
			int i = n;
			// Insertion sort: ids read as 7, 3, 5 end up as 3, 5, 7.
			while (i > 0 && ids[i - 1] > id) {
				ids[i] = ids[i - 1];
				i--;
			}
			ids[i] = id;
		}
		return ids;
	}
}
