package aten.utils;

/**
 * A block of 16 bytes. Contents are undefined here.
 * 
 */

public class Block {
  public byte[] bytes = null;
  public Object attachment = null;

  /**
   * Always allocates exactly 16 bytes; attachment is left for callers to set.
   */
  public Block() {
    bytes = new byte[16];
    attachment = null;
  }
}
