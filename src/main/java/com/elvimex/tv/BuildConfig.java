package com.elvimex.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elvimex.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.14";
  public static final boolean MEMORY_DIAGNOSTICS = false;
  public static final String MACAW_BACKEND_URL = "https://api.tvbackend.example";
  public static final String BUILD_ID = "release-1.0.14-final";
}
