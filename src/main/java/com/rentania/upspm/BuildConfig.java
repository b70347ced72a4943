package com.rentania.upspm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.rentania.upspm";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "2026.09.09-0ed5694";
}
