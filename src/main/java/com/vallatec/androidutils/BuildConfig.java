package com.vallatec.androidutils;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.vallatec.androidutils";
  public static final String BUILD_TYPE = "debug";
}
