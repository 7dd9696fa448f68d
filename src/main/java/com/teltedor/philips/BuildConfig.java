package com.teltedor.philips;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.teltedor.philips";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11900;
    public static final String VERSION_NAME = "1.19";
}
