package de.telranix.app;

public final class BuildConfig {
    /** Whether the build type is debuggable */
    public static final boolean DEBUG = false;
    
    /** Version code of the application */
    public static final int VERSION_CODE = 4;
    
    /** Version name of the application */
    public static final String VERSION_NAME = "1.0.3";
    
    /** Build type */
    public static final String BUILD_TYPE = "release";
    
    /** Application ID */
    public static final String APPLICATION_ID = "de.telranix.app";
}
