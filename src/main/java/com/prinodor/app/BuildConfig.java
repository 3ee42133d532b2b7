package com.prinodor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.koma.stream";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "phone";
    public static final boolean DEBUG = false;
    public static final boolean IS_TV = false;
    public static final int VERSION_CODE = 10900;
    public static final String VERSION_NAME = "1.9.0";
    public static final String OPENSUBTITLES_API_KEY = "";
}
