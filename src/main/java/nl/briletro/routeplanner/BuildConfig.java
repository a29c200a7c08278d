package nl.briletro.routeplanner;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nl.briletro.routeplanner.server";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "server";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.3-server";
  public static final String SERVER_URL = "https://server.example";
}
