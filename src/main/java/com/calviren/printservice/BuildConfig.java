package com.calviren.printservice;

/**
 * Auto-generated file. Do not modify!
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "google.calviren.printservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CalviRenGoogle";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "V2.3.3";
}
