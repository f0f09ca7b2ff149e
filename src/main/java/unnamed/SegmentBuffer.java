package unnamed;

/**
 * Concatenated segments of value pairs: segment i covers indexes segmentStart[i] up to
 * segmentStart[i]+segmentLength[i] in both value arrays.
 */
public final class SegmentBuffer {
  public int[] firstValues = new int[1024];
  public int[] secondValues = new int[1024];
  public int size;
  public int segmentCount;
  public int[] segmentStart = new int[128];
  public int[] segmentLength = new int[128];

  public SegmentBuffer() {
    this.size = 0;
    this.segmentCount = 0;
  }

  public final void reset() {
    // Only oversized arrays are reallocated; moderate growth is kept for reuse.
    if (this.firstValues.length - 1024 > 64) {
      this.firstValues = new int[1024];
      this.secondValues = new int[1024];
    }

    // This compares firstValues.length rather than segmentStart.length, so segment arrays are
    // reset only when the value array has grown.
    if (this.firstValues.length - 128 > 16) {
      this.segmentStart = new int[128];
      this.segmentLength = new int[128];
    }

    this.size = 0;
    this.segmentCount = 0;
  }

  /**
   * A segment is closed when it has more than one value and its last pair equals its first.
   */
  public final boolean isSegmentClosed(int segmentIndex) {
    return this.segmentLength[segmentIndex] > 1 && this.firstValues[this.segmentStart[segmentIndex] + this.segmentLength[segmentIndex] - 1] == this.firstValues[this.segmentStart[segmentIndex]] && this.secondValues[this.segmentStart[segmentIndex] + this.segmentLength[segmentIndex] - 1] == this.secondValues[this.segmentStart[segmentIndex]];
  }

  public final void addSegment(int[] newFirstValues, int[] newSecondValues, int length) {
    this.addSegment(newFirstValues, newSecondValues, length, length);
  }

  /**
   * valueCount slots are reserved but only length values are copied; the remaining slots keep
   * whatever was there.
   */
  public final void addSegment(int[] newFirstValues, int[] newSecondValues, int length, int valueCount) {
    int index = this.segmentCount;
    this.ensureSegmentCapacity(1);
    this.segmentStart[index] = this.size;
    this.segmentLength[index] = length;
    ++this.segmentCount;
    this.ensureValueCapacity(valueCount);
    this.size += valueCount;
    System.arraycopy(newFirstValues, 0, this.firstValues, this.segmentStart[index], this.segmentLength[index]);
    System.arraycopy(newSecondValues, 0, this.secondValues, this.segmentStart[index], this.segmentLength[index]);
  }

  public final void removeSegment(int segmentIndex) {
    if (segmentIndex >= 0 && segmentIndex <= this.segmentCount - 1) {
      int start = this.segmentStart[segmentIndex];
      int length = this.segmentLength[segmentIndex];
      int tail;
      // Later values shift down over the removed range, and the starts of later segments are moved
      // back by the same amount.
      if ((tail = this.size - start - length) > 0) {
        System.arraycopy(this.firstValues, start + length, this.firstValues, start, tail);
        System.arraycopy(this.secondValues, start + length, this.secondValues, start, tail);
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
   * The value always joins the last segment, so at least one segment must exist.
   */
  public final void appendValue(int newFirstValue, int newSecondValue) {
    this.ensureValueCapacity(1);
    this.firstValues[this.size] = newFirstValue;
    this.secondValues[this.size] = newSecondValue;
    ++this.size;
    ++this.segmentLength[this.segmentCount - 1];
  }

  public final void setLastSegmentValue(int valueIndex, int newFirstValue, int newSecondValue) {
    valueIndex += this.segmentStart[this.segmentCount - 1];
    this.firstValues[valueIndex] = newFirstValue;
    this.secondValues[valueIndex] = newSecondValue;
  }

  public final void insertIntoLastSegment(int afterIndex, int[] additionalFirstValues, int[] additionalSecondValues, int count) {
    int segmentIndex = this.segmentCount - 1;
    int n;
    // An index past the end becomes an append at the end of the segment.
    if (afterIndex >= (n = this.segmentLength[segmentIndex]) - 1) {
      afterIndex = n - 1;
    }

    int tail = n - afterIndex - 1;
    // Slots reserved by addSegment are used first; size and the arrays grow only past them.
    this.ensureValueCapacity(this.segmentStart[segmentIndex] + n + count - this.size);
    afterIndex += this.segmentStart[segmentIndex];
    System.arraycopy(this.firstValues, afterIndex + 1, this.firstValues, afterIndex + 1 + count, tail);
    System.arraycopy(this.secondValues, afterIndex + 1, this.secondValues, afterIndex + 1 + count, tail);

    for (int i = 0; i < count; ++i) {
      this.firstValues[afterIndex + 1 + i] = additionalFirstValues[i];
      this.secondValues[afterIndex + 1 + i] = additionalSecondValues[i];
    }

    this.segmentLength[segmentIndex] += count;
    this.size = FixedMath.max(this.size, this.segmentStart[segmentIndex] + this.segmentLength[segmentIndex]);
  }

  private void ensureValueCapacity(int additionalSize) {
    if (this.size + additionalSize > this.firstValues.length) {
      // Grows by at least 64, so many single appends do not reallocate each time.
      int resizeAmount = FixedMath.max(additionalSize, 64);
      int[] newFirstValues = new int[this.size + resizeAmount];
      System.arraycopy(this.firstValues, 0, newFirstValues, 0, this.size);
      this.firstValues = newFirstValues;
      int[] newSecondValues = new int[this.size + resizeAmount];
      System.arraycopy(this.secondValues, 0, newSecondValues, 0, this.size);
      this.secondValues = newSecondValues;
    }

  }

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
