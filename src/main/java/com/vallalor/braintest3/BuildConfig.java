package com.vallalor.braintest3;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.vallalor.braintest3";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "1.52.01";
}
