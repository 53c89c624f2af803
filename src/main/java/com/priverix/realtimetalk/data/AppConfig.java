package com.priverix.realtimetalk.data;

/**
 * Build switches and shared constants.
 */
public class AppConfig {
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final AppConfig instance = new AppConfig();

    /**
     * Gates the Log.i calls in UserProfileFragment; it is not final, so it can change at runtime.
     */
    public static boolean debugEnabled = false;
    /** When true, UserTokenStore answers with fixed test credentials. */
    public static final boolean loggingEnabled = false;
    /** When true, each analytics event is also shown as a toast. */
    public static boolean testServer = false;
    /** Default for missing values; callers compare with == to tell a missing value. */
    public static final String emptyValue = "";
    /**
     * The charset StringDecoder.encode uses for a value's bytes.
     */
    public static final String charset = "UTF-8";
    public static final String tempFileSuffix = ".jpg";

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }
}
