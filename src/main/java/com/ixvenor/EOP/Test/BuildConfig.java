package com.ixvenor.EOP.Test;

public final class BuildConfig {
  /** Whether the build type is debug or not. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  /** The application ID. */
  public static final String APPLICATION_ID = "com.chongbang.EOP";
  /** The build type. */
  public static final String BUILD_TYPE = "release";
  /** The flavor name. */
  public static final String FLAVOR = "chongbang";
  /** The application version code. */
  public static final int VERSION_CODE = 141;
  /** The application version name. */
  public static final String VERSION_NAME = "1.4.1";
  public static final boolean LOG_DEBUG = false;
}
