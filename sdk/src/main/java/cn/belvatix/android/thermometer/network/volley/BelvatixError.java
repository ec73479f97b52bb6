package cn.belvatix.android.thermometer.network.volley;

/**
 * 服务器返回的错误体，例如 {"errorCode": 10009}；errorCode 对应 ErrorCode 中的提示信息。
 */
public class BelvatixError {
    /** 错误码 */
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
