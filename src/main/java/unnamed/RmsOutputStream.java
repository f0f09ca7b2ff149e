/*
 * Writes a byte stream into a record store as a sequence of records of at most 4096 bytes each.
 * Each write fills the current record up to that size and then starts a new one; for example,
 * writing 5000 bytes into a fresh stream gives records of 4096 and 904 bytes, and a later 100-byte
 * write grows the second record to 1004. Store errors are logged and rethrown as IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsOutputStream extends OutputStream {
	private static final int BUFFER_SIZE = 4096;

	public RecordStore store;

	public int recordId = -1;

	public byte[] buffer = new byte[BUFFER_SIZE];

	/**
	 * Scratch array reused by the single-byte write.
	 */
	public byte[] oneByte = new byte[1];

	public RmsOutputStream(final RecordStore rs) {
		this.store = rs;
		recordId = -1;
	}

	public final void write(final int value) throws IOException {
		oneByte[0] = (byte) value;
		write(oneByte);
	}

	public final void close() {
		// Closing the stream closes the record store itself.
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException rsnoe) {
			Logger.logError(rsnoe);
		} catch (RecordStoreException e) {
			Logger.logError(e);
		}
	}

	public final void write(final byte[] b, int ofs, int len) throws IOException {
		try {
			while (len > 0) {
				int size = 0;
				// A new record is needed at the first write and whenever the current record is
				// full.
				if (recordId == -1 || store.getRecordSize(recordId) == BUFFER_SIZE) {
					// The next record id is read before adding, so recordId names the record that
					// addRecord creates.
					recordId = store.getNextRecordID();
					size = Math.min(BUFFER_SIZE, len);
					store.addRecord(b, ofs, size);
				} else {
					// The current record is read into buffer, extended, and written back, because
					// records can only be replaced whole.
					store.getRecord(recordId, buffer, 0);
					int recordSize = store.getRecordSize(recordId);
					size = Math.min(BUFFER_SIZE - recordSize, len);
					System.arraycopy(b, ofs, buffer, recordSize, size);
					store.setRecord(recordId, buffer, 0, recordSize + size);
				}

				ofs += size;
				len -= size;
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			Logger.logError(rsnoe);
			throw new IOException(rsnoe.toString());
		} catch (RecordStoreFullException rsfe) {
			Logger.logError(rsfe);
			throw new IOException(rsfe.toString());
		} catch (RecordStoreException e) {
			Logger.logError(e);
			throw new IOException(e.toString());
		}
	}

	public final void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}
}
