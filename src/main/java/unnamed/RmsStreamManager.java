/*
 * Maps string keys to named record stores through an index store of Bookmark records. init must
 * run before the other methods; without it, lookups fail and only log. Opening for output makes a
 * fresh, empty store for the key, opening for input finds an existing one, and releasing deletes
 * both the index record and the data store.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RmsStreamManager {
	public static RecordStore indexStore = null;

	public static void init() {
		try {
			indexStore = RecordStore.openRecordStore("$RmsStreamIndex", true);
		} catch (Exception e) {
			Logger.logMessage("RmsStreamManager.init", e);
		}
	}

	public static void dispose() {
		if (indexStore != null) {
			try {
				indexStore.closeRecordStore();
			} catch (Exception e) {
				Logger.logMessage("RmsStreamManager.dispose", e);
			}
		}
	}

	public static RecordStoreInputStream openRmsInputStream(final String key) {
		RecordStore store = null;
		try {
			Bookmark idx = findIndex(key);
			// An unknown key yields null rather than an empty stream.
			if (idx == null) {
				return null;
			}

			store = RecordStore.openRecordStore(idx.label(), false);
		} catch (Exception e) {
			Logger.logMessage("RmsInputStream.openRmsInputStream.2", e);
		}
		if (store == null) {
			return null;
		}
		return new RecordStoreInputStream(store);
	}

	public static void releaseRmsStream(final String key) {
		System.out.println("releaseRmsStream (" + key + ")");
		try {
			Bookmark idx = findIndex(key);
			if (idx != null) {
				final String label = idx.label();
				indexStore.deleteRecord(idx.index);
				RecordStore.deleteRecordStore(label);
			}
		} catch (Exception e) {
			Logger.logMessage("RmsInputStream.releaseRmsInputStream.2", e);
		}
	}

	public static RmsOutputStream openRmsOutputStream(final String key) {
		RecordStore store = null;
		try {
			Bookmark idx = findIndex(key);
			// An existing key keeps its index record, but its data store is deleted so the new
			// output starts empty.
			if (idx != null) {
				RecordStore.deleteRecordStore(idx.label());
			} else {
				// get next recordId
				final int nextRecordId = indexStore.getNextRecordID();

				idx = new Bookmark(key, nextRecordId);

				byte[] data = idx.toBytes();
				indexStore.addRecord(data, 0, data.length);
			}

			store = RecordStore.openRecordStore(idx.label(), true);
		} catch (Exception e) {
			Logger.logMessage("RmsOutputStream.openRmsOutputStream.2", e);
		}
		if (store == null) {
			return null;
		}
		return new RmsOutputStream(store);
	}

	private static Bookmark findIndex(final String key) {
		try {
			if (indexStore.getNumRecords() <= 0) {
				return null;
			}

			final RecordEnumeration enumeration = indexStore
					.enumerateRecords(new RecordKeyFilter(key, 104), null, false);

			Bookmark result = null;
			// Only a unique match counts; no matches or several matches both return null.
			if (enumeration.numRecords() == 1) {
				int foundIndexId = enumeration.nextRecordId();
				result = Bookmark.fromBytes(indexStore.getRecord(foundIndexId));
			}
			return result;
		} catch (Exception e) {
			Logger.logMessage("RmsStreamManager.getIndex", e);
		}
		return null;
	}
}
