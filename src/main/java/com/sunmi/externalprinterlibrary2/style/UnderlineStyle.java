package com.sunmi.externalprinterlibrary2.style;

/**
 * Underline mode, the value of ESC -
 */
public enum UnderlineStyle {
  OFF(0),
  ON_THIN(1),
  ON_THICK(2);

  private final int value;

  UnderlineStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
