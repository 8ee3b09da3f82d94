package io.github.quavalio.strongholdprotocol;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.quavalio.strongholdprotocol";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.1.13";
    public static final int VERSION_CODE = 113;
}
