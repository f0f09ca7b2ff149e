package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * RecordKeyFilter selects records by passing each candidate, with key and index, to
 * Bookmark.matches.
 */
public final class RecordKeyFilter implements RecordFilter {
    private String key;
    private int index;

    public RecordKeyFilter(String key, int index) {
      this.key = key;
      this.index = index;
    }

    public final boolean matches(byte[] candidate) {
      try {
        return Bookmark.matches(candidate, this.key, this.index);
      } catch (IOException e) { e.printStackTrace(); return false; }
    }
  }
