package ru.mibevia.parom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.mibevia.parom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.0.9";
  public static final boolean CMT_DEV = false;
  public static final boolean GA_ENABLED = true;
  public static final boolean FABRIC_ENABLED = true;
  public static final boolean UPDATE_DEV = false;
}
