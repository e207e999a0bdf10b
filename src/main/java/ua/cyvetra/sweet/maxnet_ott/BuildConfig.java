package ua.cyvetra.sweet.maxnet_ott;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.cyvetra.sweet.maxnet_ott";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "maxnet";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.06";
}
