package cz.obrirel.lide;

import cz.pelsatra.android.Environment;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.obrirel.lide";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 103021;
  public static final String VERSION_NAME = "1.3.2";
  public static final int LOG_LEVEL = 5;
  public static final Environment ENVIRONMENT = Environment.PRODUCTION;
  public static final String RPC_API_URL = System.getProperty("lide.rpc.url", "https://rpc.example:443/RPC2");
  public static final String FLURRY_KEY = "FLURRY_API_KEY";
  public static final boolean SEND_EXCEPTION_ENABLED = false;
}
