package com.tornenia.dakeaccount;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.tornenia.dakeaccount";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "36424337353432";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "1.2.5";
}
