package io.cloudx.adapter.meta;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.meta";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_VERSION_NAME = "2.0.1";
  public static final String AUDIENCE_SDK_VERSION_NAME = "6.20.0";
}
