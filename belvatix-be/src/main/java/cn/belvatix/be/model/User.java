/*
 * Account record whose fields are mostly write-only: only id, phone number and self member id can
 * be read back, and every setter stores its value unchecked.
 */
package cn.belvatix.be.model;

public class User {
    private int id;
    /**
     * A long because an 11-digit number such as 13800000000 exceeds int's maximum of 2147483647.
     */
    private long phoneNo;
    private String password;
    private String nickname;
    private int verifyCode;
    private int createTime;
    /**
     * A zone id string, unlike Temperature's int code; TimeZone.fromString maps an id to its
     * constant, giving UTC for an unknown id.
     */
    private String registerTimezone;
    private int selfMemberId;

    public int getId() {
        return id;
    }

    public long getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(long phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setVerifyCode(int verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public void setRegisterTimezone(String registerTimezone) {
        this.registerTimezone = registerTimezone;
    }

    public int getSelfMemberId() {
        return selfMemberId;
    }
}
