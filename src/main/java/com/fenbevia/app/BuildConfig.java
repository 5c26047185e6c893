package com.fenbevia.app;

public final class BuildConfig {
  public static final String FLAVOR = "cast";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.fenbevia.app.cast";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-cast";
  public static final String CAST_APP_ID = "YOUR_CAST_APP_ID";
  public static final String CAST_NAMESPACE = "urn:x-cast:com.fenbevia.host";
  public static final String HOST_URL = "https://quiz-host.example";
}
