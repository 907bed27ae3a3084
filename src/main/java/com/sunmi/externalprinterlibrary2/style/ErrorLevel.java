package com.sunmi.externalprinterlibrary2.style;

/**
 * QR code error correction level, the value of GS ( k fn 69
 */
public enum ErrorLevel {
  L(48),
  M(49),
  Q(50),
  H(51);

  private final int value;

  ErrorLevel(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
