/*
 * Read-only holder of a user id and a family member id; no setters.
 */
package cn.belvatix.be.model;

public class CreateUserResult {
    private int userId;
    private int familyMemberId;

    public int getUserId() {
        return userId;
    }

    public int getFamilyMemberId() {
        return familyMemberId;
    }
}
