package za.co.minevel.cas;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "za.co.minevel.cas";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.0";
}
