package com.sunmi.externalprinterlibrary2.style;

/**
 * Alignment, the value of ESC a
 */
public enum AlignStyle {
  LEFT(0),
  CENTER(1),
  RIGHT(2);

  private final int value;

  AlignStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
