package net.pelletro.app.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.pelletro.app.main";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 230020200;
  public static final String VERSION_NAME = "2.2.0";
}
