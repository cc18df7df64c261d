package app.talterel.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    // The server's origin; the system property talterel.apiOrigin points runs and tests elsewhere.
    public static final String API_ORIGIN = System.getProperty("talterel.apiOrigin", "https://203.0.113.10:8443");
    public static final String APPLICATION_ID = "app.talterel.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "0.14.1-preview";
}
