package com.my.offers.sdk;

final public class BuildConfig {
    public static final String APPLICATION_ID = "com.my.offers.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "android";

    public static final String SDK_VERSION = "103";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    public static final boolean DEBUG = false;
    // The offers.base.url system property points the SDK at another server, such as a local stand-in.
    public static final String BASE_URL = System.getProperty("offers.base.url", "https://api.example");

}
