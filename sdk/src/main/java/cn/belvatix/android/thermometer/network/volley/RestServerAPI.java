/*
 * HOST is a mutable global base URL that starts on the release server. Each enter method swaps it
 * for every later read.
 */
package cn.belvatix.android.thermometer.network.volley;

public class RestServerAPI {
    private static final String releaseHost = "https://api.vendor.example/v1";
    private static final String debugHost = "https://api-staging.vendor.example/v1";
    private static final String grayScaleHost = "https://api2.vendor.example/v1";

    public static String HOST = releaseHost;

    public static void enterDebug() {
        HOST = debugHost;
    }

    public static void enterGrayScale() {
        HOST = grayScaleHost;
    }

    public static void enterNormal() {
        HOST = releaseHost;
    }

}
