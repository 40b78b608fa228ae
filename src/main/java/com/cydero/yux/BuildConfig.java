package com.cydero.yux;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydero.yux";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.37.1";
  public static final int VERSION_CODE = 22479;
}
