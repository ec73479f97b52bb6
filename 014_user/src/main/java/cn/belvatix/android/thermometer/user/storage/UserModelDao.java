/*
 * Runs static single-row lookups of the UserModel table by phone number, email or user id. Each
 * returns the first match, or null when none matches.
 */
package cn.belvatix.android.thermometer.user.storage;

import com.activeandroid.query.Select;

/**
 * User SQLite Storage View Object.
 *
 * It's recommended to use UserStorage instead.
 */
class UserModelDao {
    public static UserModel get(long phone){
        return new Select()
                .from(UserModel.class)
                .where("phoneNo = ?", phone)
                .executeSingle();
    }

    public static UserModel get(String email){
        return new Select()
                .from(UserModel.class)
                .where("email = ?", email)
                .executeSingle();
    }

    /**
     * UserStorage.getUserModel uses this lookup with the user id held by UserCacheManager.
     */
    static UserModel getById(int userId){
        return new Select()
                .from(UserModel.class)
                .where("userId = ?", userId)
                .executeSingle();
    }
}
