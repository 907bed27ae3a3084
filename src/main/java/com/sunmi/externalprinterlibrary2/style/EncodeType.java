package com.sunmi.externalprinterlibrary2.style;

/**
 * Encoding type
 *
 * Config include{@link #ASCII}{@link #GB18030}{@link #UTF_8}{@link #BIG5}{@link #SHIFT_JIS}{@link #JIS_0208}{@link #KSC_5601}
 */
public enum EncodeType {
  /**
   * The encoding is ASCII
   */
  ASCII("US-ASCII"),

  /**
   * The encoding is GB18030
   */
  GB18030("gb18030"),

  /**
   * The encoding is BIG5
   */
  BIG5("big5"),

  /**
   * The encoding is SHIFT_JIS
   */
  SHIFT_JIS("SHIFT_JIS"),

  /**
   * The encoding is JIS_0208
   */
  JIS_0208("EUC-JP"),

  /**
   * The encoding is KSC_5601
   */
  KSC_5601("KSC5601"),

  /**
   * The encoding is UTF8
   */
  UTF_8("UTF-8");

  /**
   * Holds the charset name string, which can differ from the constant name: JIS_0208 gives EUC-JP
   * and KSC_5601 gives KSC5601.
   */
  private String type;

  EncodeType(String encode) {
    type = encode;
  }

  public String getType() {
    return type;
  }
}
