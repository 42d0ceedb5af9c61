package com.dalbetor.mobile;

/** Build constants for the ShapeShift VPN app. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalbetor.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "1.46";
}
