package fi.obreza.koiratutka.kayttaja;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.obreza.koiratutka";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.3.3";
  public static final String GPS_URL = "${gps.url}";
  public static final String WEB_URL = "${web.url}";
}
