package tv.overcast.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobile.overcast.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobile";
  public static final int VERSION_CODE = 26103022;
  public static final String VERSION_NAME = "1.3.0";
  public static final long WEB_VERSION = 2610302257L;
  public static final String OTA_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5PRu8tnUgnLgfrfe7srMVDWsKyGtg/OQD9YqXydReI8m+4r9eFE36NjKI+T4dNnYv1i0aliW2JNeWNbcLAXKOA==";
  public static final boolean TV = false;
}
