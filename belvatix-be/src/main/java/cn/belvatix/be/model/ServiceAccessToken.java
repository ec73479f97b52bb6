/*
 * Holds a token string that can be read but is never set here.
 */
package cn.belvatix.be.model;

public class ServiceAccessToken {
    private String token;

    public String getToken() {
        return token;
    }
}
