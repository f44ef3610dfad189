package com.quavolix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.quavolix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 1000379;
  public static final String VERSION_NAME = "0.0.379";
  public static final boolean VERSION_PLAY = false;
  public static final String CANAL = "apk";
  public static final String QUAVOLIX_API_KEY = "YOUR_QUAVOLIX_API_KEY";
}
