/*
 * Keeps the REST base URL in the public static HOST, which starts as the release host and is
 * switched among four fixed hosts by the enter methods.
 */
package cn.belvatix.android.thermometer.network;

public class RestServerAPI {

    private static final String releaseHost = "https://api.vendor.example/v1";
    private static final String debugHost = "https://api-staging.vendor.example/v1";

    private static final String grayScaleHost = "https://api2.vendor.example/v1"; // 用于灰度切换主机
    private static final String debugGrayScaleHost = "https://api2-staging.vendor.example/v1";

    // 用于切换服务器
    public static String HOST = releaseHost;

    /**
     * Each enter method simply overwrites the shared HOST, so the last call wins.
     */
    public static void enterDebug() { HOST = debugHost; }

    public static void enterGrayScale() { HOST = grayScaleHost; }

    public static void enterNormal() { HOST = releaseHost; }

    public static void enterDebugGrayHost() { HOST = debugGrayScaleHost; }

}
