package com.sunmi.externalprinterlibrary2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sunmi.externalprinterlibrary2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.13";
}
