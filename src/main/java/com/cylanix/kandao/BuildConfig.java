package com.cylanix.kandao;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.cylanix.kandao";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 134;

  public static final String VERSION_NAME = "1.3.0";
}
