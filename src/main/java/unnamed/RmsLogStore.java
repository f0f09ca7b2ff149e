package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RmsLogStore extends LogSink {
	private RecordStore store;

	public RmsLogStore() {
		try {
			// The store is opened with authmode 1 and writable.
			store = RecordStore.openRecordStore("$Log", true, 1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void append(final ResourceKey entry) throws Exception {
		if (store == null) {
			return;
		}

		byte[] data = entry.toBytes();
		store.addRecord(data, 0, data.length);

		try {
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			// After each append the oldest records are deleted until fewer than 100 remain.
			while (enumeration != null && enumeration.hasNextElement()) {
				// delete records until fewer than 100 remain
				if (store.getNumRecords() < 100) {
					break;
				}
				int ndx = enumeration.nextRecordId();
				store.deleteRecord(ndx);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the store is missing or reading fails.
	 */
	public final ResourceKey[] readEntries() {
		try {
			StringList output = new StringList();
			final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration != null && enumeration.hasNextElement()) {
				output.add(ResourceKey.fromBytes(store.getRecord(enumeration.nextRecordId())));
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
}
