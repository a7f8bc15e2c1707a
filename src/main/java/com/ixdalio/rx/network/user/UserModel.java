/*
 * User answer: BaseModel status plus the profile, kept in data and read through getUserInfo. The
 * profile holds scalar fields plus lists of linked accounts and platforms, and toString renders it
 * as JSON.
 */
package com.ixdalio.rx.network.user;

import com.google.gson.Gson;
import com.ixdalio.rx.network.BaseModel;

import java.util.List;

public class UserModel extends BaseModel
{
    /**
     * The JSON key stays data because Gson binds by field name; only the getter is renamed.
     */
    private UserInfoModel data;

    public UserInfoModel getUserInfo()
    {
        return data;
    }

    public static class UserInfoModel
    {
        private String id;
        private String loginName;
        private String nickName;
        private String realName;
        private String workUnit;
        private String registerNumber;
        private String userTypeId;
        private String sex;
        private String avatarUrl;
        private String idPhotoUrl;
        private String signature;
        private String mobile;
        private boolean isInternal;
        private boolean isMobileValid;
        /**
         * There is no initializer here, so accountList and platform stay null when their keys are
         * missing.
         */
        private List<AccountList> accountList;
        private String activePlatform;
        private List<PlatformIdsModel> platform;

        public String getId() { return id; }
        public String getLoginName() { return loginName; }
        public String getNickName() { return nickName; }
        public String getRealName() { return realName; }
        public String getWorkUnit() { return workUnit; }
        public String getRegisterNumber() { return registerNumber; }
        public String getUserTypeId() { return userTypeId; }
        public String getSex() { return sex; }
        public String getAvatarUrl() { return avatarUrl; }
        public String getIdPhotoUrl() { return idPhotoUrl; }
        public String getSignature() { return signature; }
        public String getMobile() { return mobile; }
        public boolean isInternal() { return isInternal; }
        public boolean isMobileValid() { return isMobileValid; }
        public List<AccountList> getAccountList() { return accountList; }
        public String getActivePlatform() { return activePlatform; }
        public List<PlatformIdsModel> getPlatform() { return platform; }

        /**
         * JSON that Gson reads back (UserManager stores it).
         */
        @Override
        public String toString()
        {
            // A fresh Gson with default settings omits null fields, so a profile without a mobile
            // yields JSON with no mobile key, and reading it back still gives null. String
            // concatenation or logging of the profile also produces this JSON.
            return new Gson().toJson(this);
        }
    }

    /**
     * One linked account: its login name and the platform it belongs to, given by id and name.
     */
    public static class AccountList
    {
        private String id;
        private String loginName;
        private String platformId;
        private String platformName;

        public String getId() { return id; }
        public String getLoginName() { return loginName; }
        public String getPlatformId() { return platformId; }
        public String getPlatformName() { return platformName; }
    }

    /**
     * Also the element type of PlatformIdModel's list.
     */
    public static class PlatformIdsModel
    {
        private String id;
        private String name;

        public String getId() { return id; }
        public String getName() { return name; }
    }
}
