package com.dev.voice.recorder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bglance.voice.recorder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final boolean PRINT_LOG = false;
  public static final boolean TRACK = true;
  public static final boolean SHOW_AD = true;
}
