package com.zalnetra.control.app.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalnetra.control.app.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "3.2.0";
    public static final int VERSION_CODE = 1412;
}
