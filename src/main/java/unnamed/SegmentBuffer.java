/*
 * Keeps all segments' points in shared x and y arrays with a start and length table per segment.
 * addSegment appends a segment; appendValue, setLastSegmentValue and insertIntoLastSegment edit
 * only the last one, while removeSegment compacts both the values and the table. The value and
 * segment arrays grow on demand, and reset returns them to their default sizes after large growth.
 */
package unnamed;

/**
 * Concatenated segments of points: segment i covers indexes segmentStart[i] up to
 * segmentStart[i]+segmentLength[i] in xs and ys.
 */
public final class SegmentBuffer {
  public int[] xs = new int[1024];
  public int[] ys = new int[1024];
  public int size;
  public int segmentCount;
  public int[] segmentStart = new int[128];
  public int[] segmentLength = new int[128];

  public SegmentBuffer() {
    this.size = 0;
    this.segmentCount = 0;
  }

  public final void reset() {
    // The value arrays are reallocated only when more than 64 slots above 1024 have been added.
    if (this.xs.length - 1024 > 64) {
      this.xs = new int[1024];
      this.ys = new int[1024];
    }

    // This compares xs.length rather than segmentStart.length, so segment arrays are
    // reset only when the value array has grown.
    if (this.xs.length - 128 > 16) {
      this.segmentStart = new int[128];
      this.segmentLength = new int[128];
    }

    this.size = 0;
    this.segmentCount = 0;
  }

  /**
   * A segment counts as closed when it has at least two points and its last point equals its
   * first.
   */
  public final boolean isSegmentClosed(int segmentIndex) {
    return this.segmentLength[segmentIndex] > 1 && this.xs[this.segmentStart[segmentIndex] + this.segmentLength[segmentIndex] - 1] == this.xs[this.segmentStart[segmentIndex]] && this.ys[this.segmentStart[segmentIndex] + this.segmentLength[segmentIndex] - 1] == this.ys[this.segmentStart[segmentIndex]];
  }

  public final void addSegment(int[] newXs, int[] newYs, int length) {
    this.addSegment(newXs, newYs, length, length);
  }

  /**
   * valueCount may exceed length to reserve slots after the segment: size advances by valueCount
   * but only length points are copied, and insertIntoLastSegment can later fill the reserve.
   */
  public final void addSegment(int[] newXs, int[] newYs, int length, int valueCount) {
    int index = this.segmentCount;
    this.ensureSegmentCapacity(1);
    this.segmentStart[index] = this.size;
    this.segmentLength[index] = length;
    ++this.segmentCount;
    this.ensureValueCapacity(valueCount);
    this.size += valueCount;
    System.arraycopy(newXs, 0, this.xs, this.segmentStart[index], this.segmentLength[index]);
    System.arraycopy(newYs, 0, this.ys, this.segmentStart[index], this.segmentLength[index]);
  }

  /**
   * Out-of-range indexes are ignored. Later values shift left by the removed length and the
   * following segments' starts drop by it, so the table keeps matching the arrays.
   */
  public final void removeSegment(int segmentIndex) {
    if (segmentIndex >= 0 && segmentIndex <= this.segmentCount - 1) {
      int start = this.segmentStart[segmentIndex];
      int length = this.segmentLength[segmentIndex];
      int tail;
      if ((tail = this.size - start - length) > 0) {
        System.arraycopy(this.xs, start + length, this.xs, start, tail);
        System.arraycopy(this.ys, start + length, this.ys, start, tail);
      }

      this.size -= length;

      for (int i = segmentIndex + 1; i < this.segmentCount; ++i) {
        this.segmentStart[i] -= length;
      }

      int following;
      if ((following = this.segmentCount - segmentIndex - 1) > 0) {
        System.arraycopy(this.segmentStart, segmentIndex + 1, this.segmentStart, segmentIndex, following);
        System.arraycopy(this.segmentLength, segmentIndex + 1, this.segmentLength, segmentIndex, following);
      }

      --this.segmentCount;
    }
  }

  /**
   * Writes at index size and lengthens the last segment, so at least one segment must exist.
   */
  public final void appendValue(int newX, int newY) {
    this.ensureValueCapacity(1);
    this.xs[this.size] = newX;
    this.ys[this.size] = newY;
    ++this.size;
    ++this.segmentLength[this.segmentCount - 1];
  }

  /**
   * valueIndex is relative to the last segment's start.
   */
  public final void setLastSegmentValue(int valueIndex, int newX, int newY) {
    valueIndex += this.segmentStart[this.segmentCount - 1];
    this.xs[valueIndex] = newX;
    this.ys[valueIndex] = newY;
  }

  /**
   * Inserts count points after position afterIndex of the last segment, clamped to its last point.
   * E.g. length 5, afterIndex 1 and count 2 move the 3 trailing points right by 2, write the new
   * ones at offsets 2 and 3, and leave length 7.
   */
  public final void insertIntoLastSegment(int afterIndex, int[] additionalXs, int[] additionalYs, int count) {
    int segmentIndex = this.segmentCount - 1;
    int n;
    if (afterIndex >= (n = this.segmentLength[segmentIndex]) - 1) {
      afterIndex = n - 1;
    }

    int tail = n - afterIndex - 1;
    // Slots reserved by addSegment are used first; size and the arrays grow only past them.
    this.ensureValueCapacity(this.segmentStart[segmentIndex] + n + count - this.size);
    afterIndex += this.segmentStart[segmentIndex];
    System.arraycopy(this.xs, afterIndex + 1, this.xs, afterIndex + 1 + count, tail);
    System.arraycopy(this.ys, afterIndex + 1, this.ys, afterIndex + 1 + count, tail);

    for (int i = 0; i < count; ++i) {
      this.xs[afterIndex + 1 + i] = additionalXs[i];
      this.ys[afterIndex + 1 + i] = additionalYs[i];
    }

    this.segmentLength[segmentIndex] += count;
    this.size = FixedMath.max(this.size, this.segmentStart[segmentIndex] + this.segmentLength[segmentIndex]);
  }

  /**
   * Grows by at least 64 slots, copying only the first size values.
   */
  private void ensureValueCapacity(int additionalSize) {
    if (this.size + additionalSize > this.xs.length) {
      int resizeAmount = FixedMath.max(additionalSize, 64);
      int[] newXs = new int[this.size + resizeAmount];
      System.arraycopy(this.xs, 0, newXs, 0, this.size);
      this.xs = newXs;
      int[] newYs = new int[this.size + resizeAmount];
      System.arraycopy(this.ys, 0, newYs, 0, this.size);
      this.ys = newYs;
    }

  }

  /**
   * Grows the segment table by at least 16 entries.
   */
  private void ensureSegmentCapacity(int additionalSize) {
    if (this.segmentCount + additionalSize > this.segmentStart.length) {
      int resizeAmount = FixedMath.max(additionalSize, 16);
      int[] newSegmentStart = new int[this.segmentCount + resizeAmount];
      System.arraycopy(this.segmentStart, 0, newSegmentStart, 0, this.segmentCount);
      this.segmentStart = newSegmentStart;
      int[] newSegmentLength = new int[this.segmentCount + resizeAmount];
      System.arraycopy(this.segmentLength, 0, newSegmentLength, 0, this.segmentCount);
      this.segmentLength = newSegmentLength;
    }

  }
}
