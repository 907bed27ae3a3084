package com.sunmi.externalprinterlibrary2.style;

/**
 * Cutter mode
 */
public enum CutterMode {
  /**
   * 0: with cutter, feeds to the cutter distance + 5mm and cuts fully
   */
  FULL_CUT_WITH_CUTTER(0),

  /**
   * 1: without cutter, cuts fully
   */
  CUT_WITHOUT_CUTTER(1),

  /**
   * 2: without cutter, feeds to the cutter distance + 5mm and cuts fully
   */
  FULL_CUT_WITHOUT_CUTTER(2);

  private final int value;

  CutterMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
