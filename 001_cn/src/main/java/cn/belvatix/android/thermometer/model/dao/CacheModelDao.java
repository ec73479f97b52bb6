/*
 * Keeps one lazily loaded CacheModel for the process, read from the first stored row or created
 * and saved when the table is empty.
 */
package cn.belvatix.android.thermometer.model.dao;

import cn.belvatix.android.thermometer.model.CacheModel;

import com.activeandroid.query.Select;

public class CacheModelDao {

    private static volatile CacheModel cacheModel;

    public static CacheModel get() {
        if (cacheModel == null) {
            // The second null test under the lock stops two racing threads from both querying and
            // saving a new row.
            synchronized (CacheModel.class) {
                if (cacheModel == null) {
                    // Published only once loaded or saved, so no thread sees an unsaved row.
                    CacheModel model = new Select().from(CacheModel.class).executeSingle();
                    if (model == null){
                        model = new CacheModel();
                        model.save();
                    }
                    cacheModel = model;
                }
            }
        }
        return cacheModel;
    }
}
