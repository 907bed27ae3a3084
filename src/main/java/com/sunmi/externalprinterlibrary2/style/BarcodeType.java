package com.sunmi.externalprinterlibrary2.style;

/**
 * Barcode system, the value m of GS k (format with a length byte)
 */
public enum BarcodeType {
  UPC_A(65),
  UPC_E(66),
  EAN13(67),
  EAN8(68),
  CODE39(69),
  ITF(70),
  CODABAR(71),
  CODE93(72),
  CODE128(73);

  private final int value;

  BarcodeType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
