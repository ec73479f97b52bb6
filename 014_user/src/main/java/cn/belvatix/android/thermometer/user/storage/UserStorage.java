/*
 * Keeps the logged-in user's UserModel in a field, loading it lazily from the database by the user
 * id in UserCacheManager. The login, third-party login and account creation paths build a
 * UserModel, register credentials with AuthorizationManager where needed, and pass the model to
 * loginSuc. That step writes it to the cache and then inserts or updates the database row. Logout
 * clears family members, auth data, the cached id and the field. The family member methods copy
 * backend FamilyMember objects into FamilyMemberModel rows.
 */
package cn.belvatix.android.thermometer.user.storage;

import android.content.Context;
import android.text.TextUtils;

import cn.belvatix.android.thermometer.network.basic.AuthorizationManager;
import cn.belvatix.android.thermometer.network.basic.Response;
import cn.belvatix.android.thermometer.user.controller.UserCacheManager;
import cn.belvatix.be.model.CreateUserResult;
import cn.belvatix.be.model.FamilyMember;
import cn.belvatix.be.model.LoginRequest;
import cn.belvatix.be.model.ServiceAccessToken;
import cn.belvatix.be.model.User;

import com.activeandroid.ActiveAndroid;
import com.basic.util.GsonUtil;
import com.basic.util.TimeUtil;

import java.util.List;
import java.util.TimeZone;

/**
 * Local storage of the logged-in user and the user's family members.
 */
public class UserStorage{
    private UserModel userModel;

    public UserModel getUserModel() {
        // While the cached id is 0 or below, or no row exists, this returns null and retries the
        // lookup on the next call.
        if(userModel == null){
            int userId = UserCacheManager.getInstance().getUserId();
            if(userId > 0) {
                userModel = UserModelDao.getById(userId);
            }
        }
        return userModel;
    }

    public int getUserId(){
        return UserCacheManager.getInstance().getUserId();
    }

    // Moves auth data kept in the user model into AuthorizationManager.
    public void compatibleAuth(Context context, UserModel userModel){
        // Without a stored access token nothing is moved.
        if (!TextUtils.isEmpty(userModel.getAccessToken())) {
            AuthorizationManager.getInstance(context).setData(
                    context,
                    new ServiceAccessToken(userModel.getAccessToken(), userModel.getAccessTokenExpire()),
                    userModel.getUserId(), userModel.getPassword());
        }
    }

    private void loginSuc(UserModel userModel){
        // The cache save runs before the database write below.
        UserCacheManager.getInstance().saveUserModel(userModel);
        updateLocalUserModelByServer(userModel);
    }

    public void updateLocalUserModelByServer(UserModel um){
        // With no current model, um is inserted and kept as the current model; otherwise the
        // existing model is updated from um and um is not kept.
        if(getUserModel() == null){
            um.save();
            userModel = um;
        } else {
            userModel.update(um);
        }
    }

    public void logout(Context context){
        // This deletes family member rows of all users.
        deleteAllFamilyMembers();
        AuthorizationManager.getInstance(context).clear(context);
        UserCacheManager.getInstance().clearUserId();
        UserCacheManager.getInstance().clearTemp();
        // Clearing the field makes the next getUserModel reload using the cleared cache id.
        userModel = null;
    }

    public void login(Context context, LoginRequest loginRequest, User body, Response response){
        UserModel newUser = GsonUtil.getGson().fromJson(response.getBody(), UserModel.class);
        // The user id and password come from the request and body, overriding whatever the parsed
        // response held.
        newUser.setUserId(body.getId());
        newUser.setPassword(loginRequest.getPassword());

        // Only the user id and password are registered here, and the token is passed as null.
        AuthorizationManager.getInstance(context).setData(
                context,
                null,
                newUser.getUserId(),
                newUser.getPassword());

        loginSuc(newUser);
        UserCacheManager.getInstance().clearTemp();
    }

    public void thirdPartyLogin(Context context, User body, Response response){
        UserModel newUser = GsonUtil.getGson().fromJson(response.getBody(), UserModel.class);
        newUser.setUserId(body.getId());
        // The user id is stored with an empty string in place of a password.
        AuthorizationManager.getInstance(context).setUserIdAndEncrypt(context, newUser.getUserId(), "");
        loginSuc(newUser);
    }

    public void createUser(CreateUserResult body, User user){
        // The member id from the result becomes both a family member row and the user's
        // selfMemberId.
        FamilyMemberModel fmm = new FamilyMemberModel(body.getFamilyMemberId(), body.getUserId());
        fmm.save();

        UserModel um = new UserModel();
        um.setUserId(body.getUserId());
        um.setSelfMemberId(body.getFamilyMemberId());
        um.setCreateTime(TimeUtil.getTimestamp(System.currentTimeMillis()));
        um.setRegisterTimezone(TimeUtil.getTimeZoneIdFromGMT(TimeZone.getDefault()));

        // A non-empty receiver code also sets the role to RECEIVER; otherwise the role is left
        // unset.
        if(!TextUtils.isEmpty(user.getReceiverCode())){
            um.setReceiverCode(user.getReceiverCode());
            um.setRole(User.Role.RECEIVER.getValue());
        }

        um.setPhoneNo(user.getPhoneNo());
        um.setEmail(user.getEmail());
        um.setPassword(user.getPassword());
        um.setNickname(user.getNickname());
        loginSuc(um);
    }

    public void getServiceAccessToken(Context context, ServiceAccessToken body, Response response){
        // The token is stored only for a successful response.
        if(response.isSuccessful()){
            AuthorizationManager.getInstance(context).setServiceAccessToken(context, body);
        }
    }

    public void addFamilyMember(FamilyMember familyMember){
        FamilyMemberModel fmm = new FamilyMemberModel(familyMember.getId(), familyMember.getUserId());
        fmm.setBirthday(familyMember.getBirthday());
        fmm.setAvatarAddress(familyMember.getAvatarAddress());
        fmm.setDeviceNickname(familyMember.getDeviceNickname());
        fmm.setGender(familyMember.getGender().value());
        fmm.setHeight(familyMember.getHeight());
        fmm.setNickname(familyMember.getNickname());
        fmm.setStatus(familyMember.getStatus());
        fmm.setWeight(familyMember.getWeight());
        fmm.setWeightUnit(familyMember.getWeightUnit());
        fmm.save();
    }

    public void updateFamilyMember(FamilyMember familyMember){
        // This expects an existing row with this family id.
        FamilyMemberModel fmm = FamilyMemberModelDao.get(familyMember.getId());
        fmm.setBirthday(familyMember.getBirthday());
        fmm.setAvatarAddress(familyMember.getAvatarAddress());
        fmm.setDeviceNickname(familyMember.getDeviceNickname());
        fmm.setGender(familyMember.getGender().value());
        fmm.setHeight(familyMember.getHeight());
        fmm.setNickname(familyMember.getNickname());
        fmm.setStatus(familyMember.getStatus());
        fmm.setWeight(familyMember.getWeight());
        fmm.setWeightUnit(familyMember.getWeightUnit());
        fmm.save();
    }

    public void saveFamilyMemberList(List<FamilyMember> familyMemberList){
        // All inserts share one transaction; if any add throws, endTransaction runs without
        // success and none of the rows are kept.
        ActiveAndroid.beginTransaction();
        try{
            for(FamilyMember fm : familyMemberList){
                addFamilyMember(fm);
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public List<FamilyMemberModel>  getFamilyMemberList(){
        // Lists only the rows of the user id currently cached in UserCacheManager.
        return FamilyMemberModelDao.getAll(getUserId());
    }

    private void deleteAllFamilyMembers(){
        FamilyMemberModelDao.deleteAll();
    }
}
