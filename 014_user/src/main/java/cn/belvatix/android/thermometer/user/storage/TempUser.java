/*
 * Holds a social login's type, access token, open id and platform profile, and copies the platform
 * id and nickname into a backend User bean. The constructor keeps the profile in the field for its
 * type, and getUser and getNickName read only that field. For Facebook and Twitter no profile is
 * stored, so getNickName returns null.
 */
package cn.belvatix.android.thermometer.user.storage;

import com.sina.weibo.sdk.openapi.models.User;

public class TempUser
{
    public static enum TempUserType{
        Facebook,
        Twitter,
        Weibo,
        Weixin,
        QQ
    };

    private TempUserType type;
    private String accessToken;
    private String openId;
    private WeixinUser wxUser;
    private User wbUser;
    private com.tencent.User qqUser;


    /**
     * @param user WeixinUser/WBUser/QQUser according to type.
     */
    public TempUser(TempUserType type, String accessToken, String openId, Object user){
        this.type = type;
        this.accessToken = accessToken;
        this.openId = openId;
        // The cast matches the declared type; a profile object of another class throws
        // ClassCastException here.
        switch (this.type){
        case Weibo:
            wbUser = (User)user;
            break;
        case Weixin:
            wxUser = (WeixinUser)user;
            break;
        case QQ:
            qqUser = (com.tencent.User)user;
            break;
        default:
            break;
        }
    }

    public void getUser(cn.belvatix.be.model.User userBean){
        switch (this.type){
        case Weibo:
            // Weibo takes the id from the profile and Weixin takes the profile's openid, while QQ
            // uses the openId given to the constructor.
            userBean.setWeiboId(wbUser.id);
            break;
        case Weixin:
            userBean.setWeixinId(wxUser.getOpenid());
            break;
        case QQ:
            userBean.setQqId(openId);
            break;
            default:
                break;
        }
        // The nickname is set for every type and is null for Facebook and Twitter.
        userBean.setNickname(getNickName());
    }

    public String getNickName(){
        switch (this.type){
            case Weibo:
                return wbUser.name;
            case Weixin:
                return wxUser.getNickname();
            case QQ:
                return qqUser.getNickname();
            default:
                return null;
        }
    }

    public TempUserType getType() {
        return type;
    }

    /**
     * Changing the type later changes which profile field getUser and getNickName read.
     */
    public void setType(TempUserType type) {
        this.type = type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
