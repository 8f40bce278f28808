package com.zaltatia.newca;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltatia.newca";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "23.08.25";
  public static final int VERSION_CODE = 20;
}
