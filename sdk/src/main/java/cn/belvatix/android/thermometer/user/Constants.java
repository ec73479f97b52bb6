package cn.belvatix.android.thermometer.user;

/**
 * 用户模块常量
 */
public class Constants {

    /**
     * 七牛域名
     */
    public static final String QINIU_DOMAIN = "http://avatar.cdn.example";

}
