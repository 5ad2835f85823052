package com.mirimex.geoflyer3dmaps;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mirimex.europe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "europe";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.2.1";
  // Fields from build type: release
  public static final Date buildTime = new Date(1527254491504l);
}
