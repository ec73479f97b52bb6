/*
 * Static queries over the TemperatureModel table, built with ActiveAndroid's Select and Delete and
 * scoped mostly by family member and timestamp. Range lookups widen the stored-timestamp window by
 * one day on each side, drop rows carrying the deleted status bit, and pass the final narrowing by
 * calibrated time to Utils. Upload bookkeeping reads rows whose isUpload is false and counts their
 * distinct dates; deleteAll removes only rows already uploaded. The custom methods pass
 * caller-written SQL clauses through unchanged.
 */
package cn.belvatix.android.thermometer.temperature.storage;

import android.database.Cursor;

import cn.belvatix.android.thermometer.temperature.Constants;
import cn.belvatix.android.thermometer.temperature.Utils;
import cn.belvatix.be.model.Temperature;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.basic.util.TimeUtil;
import com.orhanobut.logger.Logger;

import java.util.List;

class TemperatureModelDao {
    static TemperatureModel getTodayLastTemperatureModel(int familyMemberId) {
        int curDateStart = TimeUtil.getTimestamp(TimeUtil.getDateBeginTimeInMillis(System.currentTimeMillis()));
        // Last second of the day, 86399 seconds after the start that TimeUtil computes from the
        // current clock.
        int curDateEnd = curDateStart + 24 * 3600 - 1;
        //查询范围前后各扩大一天，再按校准时间筛选
        int newStartTime = curDateStart - Constants.SECOND_PER_DAY;
        int newEndTime = curDateEnd + Constants.SECOND_PER_DAY;

        // Ordered newest first, and rows with the deleted bit are excluded in SQL.
        List<TemperatureModel> models = new Select().from(TemperatureModel.class)
                .where("timestamp >= ? and timestamp < ? and familyMemberId = ? and (status & ?)= 0 ", newStartTime, newEndTime, familyMemberId, Temperature.Flag.TEMPERATURE_FLAG_DELETED.getValue())
                .orderBy("timestamp DESC")
                .execute();

        List<TemperatureModel> allList = Utils.getFromListByTime(curDateStart, curDateEnd, models);
        // Takes the first element of the narrowed list, or null when nothing falls within today.
        if (allList != null && allList.size() != 0) {
            return allList.get(0);
        } else {
            return null;
        }
    }

    static List<TemperatureModel> findNormal(int startDate, int endDate, int familyMemberId) {
        // endDate arrives as an exclusive bound and becomes the last included second. Example:
        // start S with end S+86400 yields the inclusive range S to S+86399.
        endDate = endDate - 1;
        //查询范围前后各扩大一天，再按校准时间筛选
        int newStartTime = startDate - Constants.SECOND_PER_DAY;
        int newEndTime = endDate + Constants.SECOND_PER_DAY;

        List<TemperatureModel> models = new Select().from(TemperatureModel.class)
                .where("timestamp >= ? and timestamp < ? and familyMemberId = ? and (status & ?)= 0 ", newStartTime, newEndTime, familyMemberId, Temperature.Flag.TEMPERATURE_FLAG_DELETED.getValue())
                .orderBy("timestamp ASC")
                .execute();

        // The result is narrowed to the requested calibrated range, then reordered by
        // Utils.sortList.
        return Utils.sortList(Utils.getFromListByTime(startDate, endDate, models), false);
    }

    static TemperatureModel get(int familyMemberId, int timestamp) {
        // Matches the stored timestamp exactly, not the calibrated one, and ignores the deleted
        // bit. A null result is passed to calibrateTime as it is.
        TemperatureModel temperatureModel = new Select().from(TemperatureModel.class)
                .where("familyMemberId = ? and timestamp = ?", familyMemberId, timestamp)
                .executeSingle();

        return Utils.calibrateTime(temperatureModel);
    }

    static TemperatureModel getByCalTime(int familyMemberId, int timestamp) {
        //查询范围前后各扩大一天，再按校准时间筛选
        int newStartTime = timestamp - Constants.SECOND_PER_DAY;
        int newEndTime = timestamp + Constants.SECOND_PER_DAY;

        List<TemperatureModel> models = new Select().from(TemperatureModel.class)
                .where("familyMemberId = ? and timestamp >= ? and timestamp < ?", familyMemberId, newStartTime, newEndTime)
                .execute();

        return Utils.getSingleFromListByTime(timestamp, models);
    }

    /**
     * This includes deleted rows.
     */
    static int count(int familyMemberId, int timestamp) {
        return new Select().from(TemperatureModel.class)
                .where("familyMemberId = ? and timestamp = ?", familyMemberId, timestamp)
                .count();
    }

    static void deleteAll() {
        // Only rows already uploaded are removed; rows still pending survive so they can be sent
        // later.
        new Delete().from(TemperatureModel.class).where("isUpload = ?", true).execute();
    }

    static TemperatureModel getNeedUploadData() {
        // Returns the newest pending row, or null when every row is uploaded. Timestamps are not
        // calibrated here.
        return new Select()
                .from(TemperatureModel.class)
                .where("isUpload = ?", false)
                .orderBy("timestamp DESC")
                .executeSingle();
    }

    static List<TemperatureModel> findNeedUploadData() {
        return new Select()
                .from(TemperatureModel.class)
                .where("isUpload = ?", false)
                .orderBy("timestamp DESC")
                .execute();
    }

    static List<TemperatureModel> findAllData(int userId) {
        // Keyed by userId rather than family member, and it returns deleted rows and raw
        // timestamps.
        return new Select()
                .from(TemperatureModel.class)
                .where("userId = ?", userId)
                .orderBy("timestamp DESC")
                .execute();
    }

    static TemperatureModel getLast(int familyMemberId) {
        int now = TimeUtil.getTimestamp(System.currentTimeMillis());
        TemperatureModel model;
        // A familyMemberId of 0 or less searches every member. Readings up to one day after now
        // are accepted, and deleted rows are not excluded.
        if (familyMemberId > 0) {
            model = new Select().from(TemperatureModel.class)
                    .where("familyMemberId = ? and timestamp <= ?", familyMemberId, now + Constants.SECOND_PER_DAY)
                    .orderBy("timestamp DESC")
                    .executeSingle();
        } else {
            model = new Select().from(TemperatureModel.class)
                    .where("timestamp <= ?", now + Constants.SECOND_PER_DAY)
                    .orderBy("timestamp DESC")
                    .executeSingle();
        }

        return Utils.calibrateTime(model);
    }

    /**
     * 获取指定家人未上传数据的天数
     */
    static int getUnUploadedDays(int familyMemberId) {
        int count = 0;

        // date(..., 'unixepoch') groups rows by the UTC calendar date of the stored timestamp.
        // isUpload is bound as the string 0 because SQLite stores booleans as integers.
        Cursor mCur = ActiveAndroid.getDatabase().rawQuery(
                "select count(distinct(date(timestamp, 'unixepoch'))) from BasalBodyTemperatureModel where familyMemberId = ? and isUpload = ? ",
                new String[]{familyMemberId + "", "0"});

        // The aggregate query yields one row, so the loop reads that single count before the
        // cursor is closed.
        mCur.moveToFirst();
        while (!mCur.isAfterLast()) {
            count = mCur.getInt(0);
            mCur.moveToNext();
        }
        mCur.close();

        Logger.i(count + " temperatures failed to upload");
        return count;
    }

    /**
     * 自定义查询
     */
    public static List<TemperatureModel> getCustomList(String where, String orderBy) {
        // where and orderBy are inserted as whole SQL fragments with no bound arguments. They must
        // use column names, for example status for flag and insertTime for createTime.
        return new Select()
                .from(TemperatureModel.class)
                .where(where)
                .orderBy(orderBy)
                .execute();
    }

    /**
     * limit caps the number of rows after ordering.
     */
    public static List<TemperatureModel> getCustomList(String where, String orderBy, int limit) {
        return new Select()
                .from(TemperatureModel.class)
                .where(where)
                .limit(limit)
                .orderBy(orderBy)
                .execute();
    }

    /**
     * Returns the first matching row in orderBy order, or null when no row matches.
     */
    public static TemperatureModel getCustom(String where, String orderBy) {
        return new Select()
                .from(TemperatureModel.class)
                .where(where)
                .orderBy(orderBy)
                .executeSingle();
    }

    /**
     * 自定义删除
     */
    public static void deleteCustom(String where) {
        // Unlike deleteAll, this removes matching rows whether or not they have been uploaded.
        new Delete().from(TemperatureModel.class).where(where).execute();
    }
}
