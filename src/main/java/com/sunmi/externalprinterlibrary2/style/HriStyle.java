package com.sunmi.externalprinterlibrary2.style;

/**
 * Position of the barcode HRI characters, the value of GS H
 */
public enum HriStyle {
  HIDE(0),
  ABOVE(1),
  BELOW(2),
  BOTH(3);

  private final int value;

  HriStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
