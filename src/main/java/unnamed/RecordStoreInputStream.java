/*
 * Reads a RecordStore as one continuous byte stream, treating record IDs 1 to n as consecutive
 * 4096-byte blocks, the last of which may be shorter. A read maps position to a record index and
 * offset, loads that record into buffer through loadRecord, which skips the reload when that
 * record is already there, and copies across record boundaries as needed. close closes the
 * underlying store.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreInputStream extends InputStream {
  public RecordStore recordStore;
  public int position;
  public int length;
  public int recordCount;
  public int lastRecordSize;
  public int loadedRecord;
  public byte[] buffer = new byte[4096];
  public byte[] singleByte = new byte[1];

  public RecordStoreInputStream(RecordStore recordStore) {
    this.recordStore = recordStore;
    this.position = 0;
    this.length = 0;
    this.lastRecordSize = 0;
    this.loadedRecord = -1;

    try {
      this.recordCount = recordStore.getNumRecords();
      // Length is 4096 for each record but the last, plus the last record's actual size; e.g. 3
      // records with a last of 100 bytes give 8192 + 100 = 8292.
      if (this.recordCount > 1) {
        this.length = 4096 * (this.recordCount - 1);
      }

      if (this.recordCount != 0) {
        this.lastRecordSize = recordStore.getRecordSize(this.recordCount);
        this.length += this.lastRecordSize;
      }
    } catch (Exception ex) {
      Logger.logMessage("RmsInputStream.RmsInputStream", ex);
    }
  }

  public final int read() {
    return this.read(this.singleByte, 0, 1) <= 0 ? -1 : this.singleByte[0] & 255;
  }

  public final int available() {
    return this.length - this.position;
  }

  public final void close() {
    try {
      this.recordStore.closeRecordStore();
    } catch (Exception ex) {
      Logger.logMessage("RmsInputStream.close", ex);
    }
  }

  public final boolean markSupported() {
    return false;
  }

  /**
   * recordIndex is 0-based while record IDs start at 1. loadedRecord is updated even when
   * getRecord fails, so a failed record is not fetched again on the next read.
   */
  private void loadRecord(int recordIndex) {
    if (this.loadedRecord != recordIndex) {
      try {
        this.recordStore.getRecord(recordIndex + 1, this.buffer, 0);
      } catch (Exception ex) {
        Logger.logMessage("RmsInputStream.loadRecord", ex);
      }

      this.loadedRecord = recordIndex;
    }
  }

  /**
   * Clamps len to what remains and returns the bytes copied, or -1 at the end; e.g. position 5000
   * starts in record index 1 at offset 904.
   */
  public final int read(byte[] b, int off, int len) {
    if (len <= 0) {
      return 0;
    } else {
      int available;
      if ((available = this.available()) <= 0) {
        return -1;
      } else {
        if (available < len) {
          len = available;
        }

        int start = this.position;
        int recordIndex = this.position / 4096;
        int offsetInRecord = this.position - recordIndex * 4096;
        int copied = 0;
        int recordSize = recordIndex < this.recordCount ? 4096 : this.lastRecordSize;
        this.loadRecord(recordIndex);

        int chunk;
        for (; len > 0; len -= chunk) {
          // An exhausted record advances to the next one before more is copied.
          if (recordSize - offsetInRecord == 0) {
            recordIndex++;
            recordSize = recordIndex < this.recordCount ? 4096 : this.lastRecordSize;
            offsetInRecord = 0;
            this.loadRecord(recordIndex);
          }

          chunk = Math.min(recordSize - offsetInRecord, len);
          System.arraycopy(this.buffer, offsetInRecord, b, off, chunk);
          offsetInRecord += chunk;
          this.position += chunk;
          off += chunk;
        }

        return this.position - start;
      }
    }
  }

  public final int read(byte[] b) throws IOException {
    return this.read(b, 0, b.length);
  }

  /**
   * There is no mark, so reset always returns to position 0.
   */
  public final synchronized void reset() throws IOException {
    this.position = 0;
  }

  public final long skip(long n) throws IOException {
    // An out-of-range skip throws and leaves position where it was; skipping to the end is allowed.
    int newPosition = (int) (this.position + n);
    if (newPosition >= 0 && newPosition <= this.length) {
      this.position = newPosition;
      return n;
    } else {
      throw new IOException();
    }
  }
}
