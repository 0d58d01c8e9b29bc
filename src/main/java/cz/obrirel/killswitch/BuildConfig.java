package cz.obrirel.killswitch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "cz.obrirel.killswitch";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 10001;
    public static final String VERSION_NAME = "1.0.1";
    public static final String HOSTNAME = System.getProperty("lide.killswitch.url", "https://app-ks.example");
    public static final String TEST_HOSTNAME = "https://app-ks-test.example";
}
