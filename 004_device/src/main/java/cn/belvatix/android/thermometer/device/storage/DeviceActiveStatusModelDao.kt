/*
 * Room access to per-user device activity records: rows are inserted, rows still waiting for
 * upload (upload = 0) are read oldest first, a row is looked up by an exact activeTime, and all of
 * a user's rows are deleted.
 */
package cn.belvatix.android.thermometer.device.storage

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

@Dao
interface DeviceActiveStatusModelDao{
    @Insert
    fun insert(model: DeviceActiveStatusModel)

    /**
     * Returns every pending row for the user, oldest activeTime first; getFirst below returns only
     * the head of this same ordering.
     */
    @Query("select * from deviceactivestatusmodel where userId = :userId and upload = 0 order by activeTime asc")
    fun getList(userId: Int): List<DeviceActiveStatusModel>?

    @Query("select * from deviceactivestatusmodel where userId = :userId and upload = 0 order by activeTime asc limit 1")
    fun getFirst(userId: Int): DeviceActiveStatusModel?

    @Query("select * from deviceactivestatusmodel where userId = :userId and activeTime = :timestamp order by activeTime asc limit 1")
    fun getToday(userId: Int, timestamp: Int): DeviceActiveStatusModel?

    @Query("DELETE FROM DeviceActiveStatusModel WHERE userId= :userId")
    fun deleteAll(userId: Int)
}
