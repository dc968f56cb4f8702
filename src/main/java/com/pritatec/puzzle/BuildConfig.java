package com.pritatec.puzzle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cbest.nlppl.mi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mi";
  public static final int VERSION_CODE = 10207;
  public static final String VERSION_NAME = "1.2.7";
}
