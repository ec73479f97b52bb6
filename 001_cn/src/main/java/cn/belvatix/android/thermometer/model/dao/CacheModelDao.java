package cn.belvatix.android.thermometer.model.dao;

import cn.belvatix.android.thermometer.model.CacheModel;

import com.activeandroid.query.Select;

public class CacheModelDao {

    private static CacheModel cacheModel;

    /**
     * Lazily loads the single CacheModel row, creating and saving one if the table is empty, so
     * callers never get null.
     */
    public static CacheModel get() {
        if (cacheModel == null) {
            synchronized (CacheModel.class) {
                // Second null check inside the lock stops two threads each inserting a row.
                if (cacheModel == null) {
                    cacheModel = new Select().from(CacheModel.class).executeSingle();
                    if (cacheModel == null){
                        cacheModel = new CacheModel();
                        cacheModel.save();
                    }
                }
            }
        }
        return cacheModel;
    }
}
