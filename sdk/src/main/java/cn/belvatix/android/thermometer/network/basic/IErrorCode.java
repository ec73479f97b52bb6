package cn.belvatix.android.thermometer.network.basic;

/**
 * 响应码对应
 */
public interface IErrorCode {

    /**
     * 根据响应码获取对应描述
     *
     * @param code 响应码
     * @return 响应字符串
     */
    String getMessage(int code);
}
