package ru.jaltador.films;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "ru.jaltador.films";
  public static final String VERSION_NAME = "2.4.71";
  public static final int VERSION_CODE = 88;
}
