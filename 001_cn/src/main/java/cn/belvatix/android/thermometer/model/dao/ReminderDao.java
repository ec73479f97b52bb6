/*
 * Wraps ActiveAndroid queries over Reminder and ReminderTime rows. Reminders are found by row id,
 * by member and frequency type, or listed per member in ascending id order. Reminder times belong
 * to a reminder through its reminderId column and can be listed or deleted together by that id.
 */
package cn.belvatix.android.thermometer.model.dao;

import cn.belvatix.android.thermometer.model.Reminder;
import cn.belvatix.android.thermometer.model.ReminderTime;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class ReminderDao {

    public static Reminder get(long id){
        return new Select().from(Reminder.class).where("Id = ?", id).executeSingle();
    }

    public static Reminder get(int memberId, int frequencyType ){
        // Gives null when nothing matches; if several rows share the member and frequency type,
        // only one is returned.
        return new Select().from(Reminder.class).where("memberId = ? and frequencyType = ?", memberId, frequencyType).executeSingle();
    }

    public static ReminderTime getTime(long id){
        return new Select().from(ReminderTime.class).where("Id = ?", id).executeSingle();
    }

    public static List<Reminder> getAll(int memberId){
        return new Select().from(Reminder.class).where("memberId = ?", memberId).orderBy("Id ASC").execute();
    }

    public static List<ReminderTime> getAllTime(long remindId){
        // Sorted by descending id, the reverse of the ordering used in getAll.
        return new Select().from(ReminderTime.class).where("reminderId = ?", remindId).orderBy("Id DESC").execute();
    }

    public static void deleteAllTime(long remindId){
        new Delete().from(ReminderTime.class).where("reminderId = ?", remindId).execute();
    }
}
