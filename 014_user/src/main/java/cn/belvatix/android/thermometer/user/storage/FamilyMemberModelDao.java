/*
 * Runs static ActiveAndroid queries on the FamilyMemberModel table to fetch one row by familyId,
 * list the rows of a userId, or delete every row.
 */
package cn.belvatix.android.thermometer.user.storage;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Family Member SQLite Storage View Object.
 */
class FamilyMemberModelDao
{
    /**
     * executeSingle gives the first matching row, or null when none matches.
     */
    static FamilyMemberModel get(int familyId) {
        return new Select()
                .from(FamilyMemberModel.class)
                .where("familyId = ?", familyId)
                .executeSingle();
    }

    static List<FamilyMemberModel> getAll(int userId) {
        return new Select()
                .from(FamilyMemberModel.class)
                .where("userId = ?", userId)
                .execute();
    }

    /**
     * Removes rows of all users, not just the current one; UserStorage calls it on logout.
     */
    static void deleteAll(){
        new Delete().from(FamilyMemberModel.class).execute();
    }
}
