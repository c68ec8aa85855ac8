package aten.utils;

/**
 * BUTTON_FLAG sets bit 16, the lowest state bit, and leaves the ID half 0.
 */
public interface ButtonConstants {
  /**
   * Default action flags of an image button.
   */
  public static final int BUTTON_FLAG = 0x0001 << 16;
}
