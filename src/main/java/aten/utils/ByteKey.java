package aten.utils;

/**
 * A simple class that uses an array of bytes to compare (like integer) in lists
 * / trees.
 */

public class ByteKey implements Comparable {
  private byte[] bytes = null;

  /**
   * Keeps the array itself, not a copy. Changing its contents later changes equals and hashCode.
   */
  public ByteKey(byte[] key) {
    bytes = key;
  }

  /**
   * Two nulls are equal; a null and a non-null array are not.
   */
  public static boolean arraysEqual(byte[] left, byte[] right) {
    if (right == null) {
      if (left == null) {
        return true;
      } else {
        return false;
      }
    }
    if (left == null) {
      return false;
    }

    if (right.length != left.length) {
      return false;
    }

    for (int i = 0; i < right.length; i++) {
      if (right[i] != left[i]) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    // A null key hashes to 0, matching the rule that two null keys are equal.
    if (bytes == null) {
      return 0;
    }
    int i, sum = 0;

    for (i = 0; i < bytes.length; i++) {
      sum += ((bytes[i] & 0xff) << 24) + (sum & 0xff) + (sum >> 8);
    }
    return sum;
  }

  public boolean equals(Object o) {
    byte[] right = ((ByteKey) o).getBytes();
    return arraysEqual(bytes, right);
  }

  /**
   * Null sorts before any array, and a shorter array before a longer one. Same-length arrays
   * compare bytes as signed values, so 0x80 sorts before 0x00.
   */
  public int compareKeys(ByteKey k) {
    byte[] right = k.getBytes();
    if (right == null) {
      if (bytes == null) {
        return 0;
      } else {
        return 1;
      }
    }
    if (bytes == null) {
      return -1;
    }

    if (right.length != bytes.length) {
      return bytes.length < right.length ? -1 : 1;
    }

    int i;
    for (i = 0; i < right.length; i++) {
      if (right[i] > bytes[i]) {
        return -1;
      }
      if (right[i] < bytes[i]) {
        return 1;
      }
    }
    return 0;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public int compareTo(Object o) {
    return compareKeys((ByteKey) o);
  }
}
