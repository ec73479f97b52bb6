/*
 * Keeps the signed-in user's local record, authorization data and family member rows in step with
 * server responses. Password login, third-party login and account creation each build a UserModel
 * and pass it to loginSuc. loginSuc stores the credentials through AuthorizationManager, caches
 * the model in UserCacheManager, then merges it into the local database. The current user is
 * loaded lazily from the id cached in UserCacheManager and held in a field that logout resets,
 * along with member rows and cached ids. Family members are converted between the server
 * FamilyMember and the local FamilyMemberModel, and the chosen member is remembered only by its
 * id.
 */
package cn.belvatix.android.thermometer.user.storage;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.user.controller.UserCacheManager;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.FamilyMember;
import cn.belvatix.be.model.Gender;
import cn.belvatix.be.model.LoginRequest;
import cn.belvatix.be.model.ServiceAccessToken;
import cn.belvatix.be.model.User;

import com.activeandroid.ActiveAndroid;
import com.basic.util.GsonUtil;
import com.basic.util.TimeUtil;

import java.util.List;
import java.util.TimeZone;

public class UserStorage {

    /**
     * Holds the current user once loaded or assigned; it is null until getUserModel or
     * updateLocalUserModelByServer fills it, and logout sets it back to null.
     */
    private UserModel userModel;

    public UserModel getUserModel() {
        if (userModel == null) {
            int lastUserId = UserCacheManager.getInstance().getUserId();
            // Only a positive cached id triggers a database lookup; with no id the method returns
            // null and tries again on the next call.
            if (lastUserId > 0) {
                userModel = UserModelDao.getById(lastUserId);
            }
        }
        return userModel;
    }

    public int getUserId() {
        return UserCacheManager.getInstance().getUserId();
    }

    public int getFamilyMemberId() {
        return UserCacheManager.getInstance().getFamilyMemberId();
    }

    /**
     * 选择要使用的familyMember
     */
    public void chooseFamilyMember(FamilyMemberModel familyMemberModel) {
        // Only the member id is stored; choosedFamilyMember looks the row up again from that id
        // each time.
        UserCacheManager.getInstance().setFamilyMemberId(familyMemberModel.getFamilyId());
    }

    /**
     * 获取当前使用的FamilyMember
     */
    public FamilyMemberModel choosedFamilyMember() {
        // Scans the current user's members for the stored id and returns null when none matches,
        // for example after logout has deleted every member row.
        for (FamilyMemberModel item : getFamilyMemberList()) {
            if (item.getFamilyId() == getFamilyMemberId()) {
                return item;
            }
        }
        return null;
    }


    /**
     * 保存userModel中已有的accessToken
     */
    public void compatibleAuth(Context context, UserModel userModel) {
        // Runs only when the model carries a token, and also passes the model's user id and
        // password so saveAuthorization stores them as well.
        if (!TextUtils.isEmpty(userModel.getAccessToken())) {
            saveAuthorization(context, new ServiceAccessToken(userModel.getAccessToken(), userModel.getAccessTokenExpire()), userModel.getUserId(), userModel.getPassword());
        }
    }


    /**
     * 登陆成功
     *
     * @param um
     */
    private void loginSuc(Context context, ServiceAccessToken serviceAccessToken, String password, UserModel um) {
        // Authorization is written first, then the model is cached and merged into the database.
        saveAuthorization(context, serviceAccessToken, um.getUserId(), password);
        UserCacheManager.getInstance().saveUserModel(um);
        updateLocalUserModelByServer(um);

    }

    /**
     * 保存认证信息
     *
     * @param context
     * @param userId
     * @param password
     */
    public void saveAuthorization(Context context, ServiceAccessToken serviceAccessToken, int userId, String password) {
        // Each value is written only when it is present, so a caller passes 0, null or an empty
        // string to leave a stored value as it is.
        if (userId > 0) {
            AuthorizationManager.getInstance(context).setUserId(context, userId);

        }
        if (serviceAccessToken != null) {
            AuthorizationManager.getInstance(context).setServiceAccessToken(context, serviceAccessToken);
        }
        if (!TextUtils.isEmpty(password)) {
            AuthorizationManager.getInstance(context).setEncrypt(context, password);
        }
    }

    /**
     * 清楚人证相关信息
     *
     * @param context
     */
    public void clearAuthorization(Context context) {
        AuthorizationManager.getInstance(context).clear(context);
    }

    /**
     * 同步本地user为服务器数据
     */
    public void updateLocalUserModelByServer(UserModel um) {
        // Goes through getUserModel so that a row already stored for the cached id is loaded
        // first. If there is none, um is inserted and becomes the cached model; otherwise the
        // existing row is updated from um.
        if (getUserModel() == null) {
            um.save();
            userModel = um;
        } else {
            userModel.update(um);
        }
    }


    /**
     * 退出登陆
     */
    public void logout(Context context) {
        //删除所有成员
        deleteAllFamilyMembers();
        // Clears the stored credentials after the member rows are deleted.
        clearAuthorization(context);
        UserCacheManager.getInstance().clearUserId();
        UserCacheManager.getInstance().clearTemp();
        // Dropping the field makes the next getUserModel call reload from whatever id is cached
        // then.
        userModel = null;
    }

    /**
     * 登陆
     */
    public void login(Context context, LoginRequest loginRequest, User body, Response response) {
        // The whole response body is parsed into the model. The user id then comes from the typed
        // body and the password from the request, because these are set explicitly afterwards.
        UserModel um = GsonUtil.getGson().fromJson(response.getBody(), UserModel.class);
        um.setUserId(body.getId());
        um.setPassword(loginRequest.getPassword());
        // Passes a null token, so any token already saved stays in place.
        loginSuc(context, null, loginRequest.getPassword(), um);
        // Temporary cache data is cleared only after the user has been fully saved.
        UserCacheManager.getInstance().clearTemp();
    }

    /**
     * 第三方登陆
     */
    public void thirdPartyLogin(Context context, User body, Response response) {
        UserModel um = GsonUtil.getGson().fromJson(response.getBody(), UserModel.class);
        // The empty password passed to loginSuc next makes saveAuthorization skip storing a
        // password.
        um.setUserId(body.getId());
        //第三方登录无密码
        loginSuc(context, null, "", um);
    }

    /**
     * 创建用户
     */
    public void createUser(Context context, CreateUserResult body, User user) {
        //存储成员
        FamilyMemberModel familyMember = new FamilyMemberModel(body.getFamilyMemberId(), body.getUserId());
        // The member row is saved before the user. selfMemberId links the two through the same id.
        familyMember.save();
        //存用户
        UserModel item = new UserModel();
        item.setUserId(body.getUserId());
        item.setSelfMemberId(body.getFamilyMemberId());
        // The creation time is taken from the device clock, not from the server response.
        item.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        //设置注册时区
        item.setRegisterTimezone(TimeUtil.getTimeZoneIdFromGMT(TimeZone.getDefault()));
        // The role is set to receiver only when a receiver code is present; otherwise the model's
        // default role stays.
        if (!TextUtils.isEmpty(user.getReceiverCode())) {
            item.setReceiverCode(user.getReceiverCode());
            item.setRole(User.Role.RECEIVER.getValue());
        }
        item.setPhoneNo(user.getPhoneNo());
        item.setEmail(user.getEmail());
        item.setPassword(user.getPassword());
        item.setNickname(user.getNickname());
        loginSuc(context, null, user.getPassword(), item);
    }

    /**
     * 获取token
     */
    public void getServiceAccessToken(Context context, ServiceAccessToken body, Response response) {
        if (response.isSuccessful()) {
            // A user id of 0 and an empty password make saveAuthorization store only the new
            // token.
            saveAuthorization(context, body, 0, "");
        }
    }


    /**
     * local FamilyMemberModel --> server FamilyMember
     */
    public FamilyMember generateFamilyMember(FamilyMemberModel familyMemberModel) {
        FamilyMember familyMember = new FamilyMember();
        familyMember.setId(familyMemberModel.getFamilyId());
        familyMember.setUserId(familyMemberModel.getUserId());
        // The stored gender int is narrowed to a byte for Gender.fromValue.
        familyMember.setGender(Gender.fromValue((byte) familyMemberModel.getGender()));
        familyMember.setStatus(familyMemberModel.getStatus());
        familyMember.setAvatarAddress(familyMemberModel.getAvatarAddress());
        familyMember.setBirthday(familyMemberModel.getBirthday());
        familyMember.setDeviceNickname(familyMemberModel.getDeviceNickname());
        familyMember.setHeight(familyMemberModel.getHeight());
        familyMember.setId(familyMemberModel.getFamilyId());
        familyMember.setNickname(familyMemberModel.getNickname());
        familyMember.setUserId(familyMemberModel.getUserId());
        familyMember.setWeight(familyMemberModel.getWeight());
        familyMember.setWeightUnit(familyMemberModel.getWeightUnit());
        return familyMember;
    }


    /**
     * server FamilyMember --> local FamilyMemberModel
     */
    public FamilyMemberModel generateFamilyMemberModel(FamilyMember familyMember) {
        FamilyMemberModel familyMemberModel = new FamilyMemberModel(familyMember.getId(), familyMember.getUserId());
        familyMemberModel.setBirthday(familyMember.getBirthday());
        familyMemberModel.setAvatarAddress(familyMember.getAvatarAddress());
        familyMemberModel.setDeviceNickname(familyMember.getDeviceNickname());
        // Converts the enum back to its numeric value for local storage.
        familyMemberModel.setGender(familyMember.getGender().getValue());
        familyMemberModel.setHeight(familyMember.getHeight());
        familyMemberModel.setNickname(familyMember.getNickname());
        familyMemberModel.setStatus(familyMember.getStatus());
        familyMemberModel.setWeight(familyMember.getWeight());
        familyMemberModel.setWeightUnit(familyMember.getWeightUnit());
        return familyMemberModel;
    }

    /**
     * 添加成员
     */
    public void addFamilyMember(FamilyMember familyMember) {
        generateFamilyMemberModel(familyMember).save();
    }

    /**
     * 更新成员
     */
    public void updateFamilyMember(FamilyMember familyMember) {
        // Loads the stored row by member id, overwrites each field with the server values, and
        // saves it in place.
        FamilyMemberModel saveModel = FamilyMemberModelDao.get(familyMember.getId());
        saveModel.setUserId(familyMember.getUserId());
        saveModel.setBirthday(familyMember.getBirthday());
        saveModel.setAvatarAddress(familyMember.getAvatarAddress());
        saveModel.setDeviceNickname(familyMember.getDeviceNickname());
        saveModel.setGender(familyMember.getGender().getValue());
        saveModel.setHeight(familyMember.getHeight());
        saveModel.setNickname(familyMember.getNickname());
        saveModel.setStatus(familyMember.getStatus());
        saveModel.setWeight(familyMember.getWeight());
        saveModel.setWeightUnit(familyMember.getWeightUnit());
        saveModel.save();
    }

    /**
     * 保存成员
     */
    public void saveFamilyMemberList(List<FamilyMember> familyMemberList) {
        // Wraps all inserts in one transaction. setTransactionSuccessful is reached only if every
        // insert succeeds, and endTransaction in finally commits only in that case.
        ActiveAndroid.beginTransaction();
        try {
            for (FamilyMember item : familyMemberList) {
                addFamilyMember(item);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * 成员列表
     */
    public List<FamilyMemberModel> getFamilyMemberList() {
        // Only members whose user id equals the cached user id are returned.
        return FamilyMemberModelDao.getAll(getUserId());
    }

    /**
     * 删除全部成员
     */
    private void deleteAllFamilyMembers() {
        // Removes every member row through the DAO, with no user id filter.
        FamilyMemberModelDao.deleteAll();
    }

}
