/*
 * Turns a UserDetailInfo from the server into local state held in three places: the user model
 * through UserCacheManager and UserBusinessManager, the doctor through DoctorStorage, and the app
 * info through UserAppInfoStorage. saveUserDetailInfo writes every part, while update merges only
 * the parts that are present. clearUserDeatilInfo drops the doctor and the cached user id.
 * judgeInfoIsFull reads the stored user and doctor back to check that the profile is complete.
 */
package cn.belvatix.android.thermometer.user.controller;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.user.storage.DoctorStorage;
import cn.belvatix.android.thermometer.user.storage.UserAppInfoStorage;
import cn.belvatix.android.thermometer.user.storage.UserModel;
import cn.belvatix.be.model.Doctor;
import cn.belvatix.be.model.UserAppInfo;
import cn.belvatix.be.model.UserDetailInfo;

import com.basic.util.GsonUtil;
import com.google.gson.Gson;

public class UserDetailManager {

    private static UserDetailInfo userDetailInfo = new UserDetailInfo();
    /**
     * Shared Gson from GsonUtil, used here only to copy one model type into another through JSON.
     */
    private static Gson gson = GsonUtil.getGson();

    /**
     * 保存全部用户信息
     *
     * @param detailInfo
     */
    public static void saveUserDetailInfo(Context context, UserDetailInfo detailInfo) {

        // The user is copied into a UserModel by writing it to JSON and parsing it back, so fields
        // move across by name. detailInfo and its user must be non-null, since both are
        // dereferenced.
        UserModel userModel = gson.fromJson(gson.toJson(detailInfo.getUser()), UserModel.class);

        // The JSON copy matches fields by name, so the user's id is put into userId by hand.
        userModel.setUserId(detailInfo.getUser().getId());


        UserCacheManager.getInstance().saveUserModel(userModel);

        DoctorStorage.saveDoctor(context, detailInfo.getDoctor());

        //有用户才会保存用户的设备号信息
        if (detailInfo.getUserAppInfo() != null && detailInfo.getUserAppInfo().getUserId() > 0) {

            // If the app info is missing or its userId is 0 or less, the app info stored earlier
            // stays as it was.
            UserAppInfoStorage.saveUserAppInfo(context, detailInfo.getUserAppInfo());

        }


    }

    /**
     * 更新UserDetailInfo
     *
     * @param userDetailInfo
     */
    public static void update(Context context, UserDetailInfo userDetailInfo) {

        //user 信息
        if (userDetailInfo.getUser() != null) {

            String userJson = gson.toJson(userDetailInfo.getUser());

            UserModel userModel = gson.fromJson(userJson, UserModel.class);

            if (userModel != null) {

                userModel.setUserId(userDetailInfo.getUser().getId());

                // This merges into the live UserModel held by UserBusinessManager.
                // saveUserDetailInfo instead stores a whole new model through UserCacheManager.
                UserBusinessManager.getInstance().getUserModel().update(userModel);
            }

        }

        //医生信息
        if (userDetailInfo.getDoctor() != null) {
            // updateDoctor copies only non-empty, non-zero fields, so a partial Doctor from the
            // server leaves the other stored values alone.
            DoctorStorage.updateDoctor(context, userDetailInfo.getDoctor());
        }
        //appInfo 信息
        if (userDetailInfo.getUserAppInfo() != null) {

            UserAppInfoStorage.updateUserAppInfo(context, userDetailInfo.getUserAppInfo());

        }

    }


    /**
     * 清除账号信息
     */
    public static void clearUserDeatilInfo(Context context) {

        DoctorStorage.clearDoctor(context);

        // Only the doctor record and the cached user id are cleared here; the stored UserAppInfo
        // is not touched.
        UserCacheManager.getInstance().clearUserId();

    }

    /**
     * 获取服务器端Doctor
     *
     * @param context
     * @return
     */
    public static Doctor getDoctor(Context context) {
        return DoctorStorage.getDoctor(context);
    }

    public static UserModel getUserModel() {
        return UserBusinessManager.getInstance().getUserModel();
    }

    public static UserAppInfo getUserAppInfo(Context context) {
        return UserAppInfoStorage.getUserAppInfo(context);
    }

    /**
     * 判断个人信息是否填完整
     *
     * @param context
     * @return true 是完整的，false为不完整；
     */
    public static boolean judgeInfoIsFull(Context context) {

        // getDoctor substitutes a blank Doctor when none is stored, so an unsaved doctor still
        // reaches the field checks below and fails them there.
        if (DoctorStorage.getDoctor(context) != null) {
            Doctor doctor = DoctorStorage.getDoctor(context);
            UserModel user = UserBusinessManager.getInstance().getUserModel();

            // All five values must be non-empty. For example, a doctor with an organization and a
            // department but no title makes this false.
            if (!TextUtils.isEmpty(user.getAvatarAddress())
                    && !TextUtils.isEmpty(user.getNickname())
                    && !TextUtils.isEmpty(doctor.getOrganization())
                    && !TextUtils.isEmpty(doctor.getDepartment())
                    && !TextUtils.isEmpty(doctor.getTitle())) {

                return true;
            }


        }
        return false;
    }


}
