/*
 * Phone number and password are set once by the constructor; no getters are declared.
 */
package cn.belvatix.be.model;

public class LoginRequest {
    private long phoneNo;
    private String password;

    public LoginRequest(long phoneNo, String password) {
        this.phoneNo = phoneNo;
        this.password = password;
    }
}
