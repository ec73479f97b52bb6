/*
 * Keeps the logged-in user's id, phone number and email in the persistent CacheModelDao record,
 * saving after each change. A TempUser is held in memory only, so it is lost when the process
 * ends.
 */
package cn.belvatix.android.thermometer.user.controller;

import cn.belvatix.android.thermometer.model.dao.CacheModelDao;
import cn.belvatix.android.thermometer.user.storage.TempUser;
import cn.belvatix.android.thermometer.user.storage.UserModel;

/**
 * 用户信息缓存Manager
 */
public class UserCacheManager {

    private static UserCacheManager instance = new UserCacheManager();
    /**
     * Set by createTempUser and nulled by clearTemp. getTempUser returns null before any creation
     * or after clearing.
     */
    private TempUser tempUser;

    private UserCacheManager() {
    }

    public static UserCacheManager getInstance() {
        return instance;
    }

    /**
     * Writes all three fields and then saves once.
     */
    public void saveUserModel(final UserModel userModel) {
        CacheModelDao.get().setUserId(userModel.getUserId());
        CacheModelDao.get().setPhoneNo(userModel.getPhoneNo());
        CacheModelDao.get().setEmail(userModel.getEmail());
        CacheModelDao.get().save();
    }

    public void savePhoneNo(long phoneNo) {
        CacheModelDao.get().setPhoneNo(phoneNo);
        CacheModelDao.get().save();
    }

    public void saveEmail(String email) {
        CacheModelDao.get().setEmail(email);
        CacheModelDao.get().save();
    }

    public void clearUserId() {
        // Only the id is reset to 0; the phone number and email stay in the record.
        CacheModelDao.get().setUserId(0);
        CacheModelDao.get().save();
    }

    public int getUserId() {
        return CacheModelDao.get().getUserId();
    }

    public long getPhoneNo() {
        return CacheModelDao.get().getPhoneNo();
    }

    public String getEmail() {
        return CacheModelDao.get().getEmail();
    }

    public void clearTemp() {
        tempUser = null;
    }

    public void createTempUser(final TempUser.TempUserType type, final String accessToken,
                               final String openId, final Object rawUser) {
        tempUser = new TempUser(type, accessToken, openId, rawUser);
    }

    public TempUser getTempUser() {
        return tempUser;
    }
}
