package com.jalnonex.jalnonex746237;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnonex.jalnonex746237";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 402030;
  public static final String VERSION_NAME = "4.2.3";
}
