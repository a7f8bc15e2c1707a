/*
 * Keeps the signed-in user's profile as a cached UserInfoModel backed by a string in
 * PreferenceUtils: setUser writes both, clearUser empties both, and getUser fills the cache on
 * first read by parsing the stored string with Gson. Every field getter goes through getUser and
 * turns null into an empty string or empty list, so callers never get null. getLoginName treats a
 * blank login name as logged out, and isLogin builds on it to show the login dialog.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.AccountList
import com.ixdalio.rx.network.user.UserModel.PlatformIdsModel
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.view.LoginPopMenuNew
import com.google.gson.Gson

object UserManager {
    private var userInfoModel: UserInfoModel? = null
    /**
     * Only read by getLoginName, which skips the ApiUser.info request while this is true;
     * setGetInfo is the only writer here.
     */
    private var isGetInfo = false
    fun isGetInfo():Boolean {
        return isGetInfo
    }
    fun setGetInfo(isGetInfo:Boolean) {
        this.isGetInfo = isGetInfo
    }
    fun clearUser(context: Context) {
        userInfoModel = null
        // Storing an empty string makes the next getUser after a cache miss return a fresh
        // UserInfoModel, so getLoginName then reports logged out.
        PreferenceUtils(context).saveUserInfo("")
    }

    fun setUser(context: Context, model: UserInfoModel) {
        userInfoModel = model
        PreferenceUtils(context).saveUserInfo(model.toString())
    }

    fun getUser(context: Context): UserInfoModel {
        if (userInfoModel == null) {
            val json = PreferenceUtils(context).userInfo
            // An empty stored value is not cached: each call returns a new empty UserInfoModel and
            // rereads preferences until setUser runs.
            if (TextUtils.isEmpty(json))
                return UserInfoModel()
            userInfoModel = Gson().fromJson(json, UserInfoModel::class.java)
        }
        return userInfoModel ?: UserInfoModel()
    }

    /**
     * 空字符串表示未登录
     */
    fun getLoginName(context: Context): String {
        val loginName = getUser(context).loginName
        // For a non-blank name with an unverified mobile, ApiUser.info is called with a
        // LoginNameListener before the name is returned; the name is returned either way.
        return if (loginName.isNullOrBlank()) "" else {
            if(!getMobileValid(context)) {
                if(!isGetInfo()) {
                    ApiUser.info(loginName, LoginNameListener(context))
                }
            }
            loginName
        }
    }

    fun getUserId(context: Context): String {
        return getUser(context).id ?: ""
    }

    fun getNickName(context: Context): String {
        return getUser(context).nickName ?: ""
    }

    fun getRealName(context: Context): String {
        return getUser(context).realName ?: ""
    }

    fun getWorkUnit(context: Context): String {
        return getUser(context).workUnit ?: ""
    }

    fun getRegisterNumber(context: Context): String {
        return getUser(context).registerNumber ?: ""
    }

    fun getUserTypeId(context: Context): String {
        return getUser(context).userTypeId ?: ""
    }

    fun getSex(context: Context): String {
        return getUser(context).sex ?: ""
    }

    fun getAvatarUrl(context: Context): String {
        return getUser(context).avatarUrl ?: ""
    }

    fun getIdPhotoUrl(context: Context): String {
        return getUser(context).idPhotoUrl ?: ""
    }

    fun getSignature(context: Context): String {
        return getUser(context).signature ?: ""
    }

    fun getMobile(context: Context): String {
        return getUser(context).mobile ?: ""
    }

    fun isInternal(context: Context): Boolean {
        return getUser(context).isInternal
    }

    fun getMobileValid(context: Context): Boolean {
        return getUser(context).isMobileValid
    }

    fun getAccountList(context: Context): List<AccountList> {
        return getUser(context).accountList ?: listOf()
    }

    fun getActivePlatform(context: Context): String {
        return getUser(context).activePlatform ?: ""
    }

    fun getPlatform(context: Context): List<PlatformIdsModel> {
        return getUser(context).platform ?: listOf()
    }

    fun isLogin(context: Context): Boolean {
        return if (getLoginName(context).isNotEmpty()) true else {
            val loginPopMenuNew = LoginPopMenuNew.newInstance()
            // Precondition: when no one is logged in, context must be an AppCompatActivity,
            // otherwise this cast throws.
            val fm:FragmentManager = (context as AppCompatActivity).supportFragmentManager
            loginPopMenuNew.show(fm,"dialog")
            false
        }
    }

    fun checkNeedReLogin(context: Context) {
        val utils = PreferenceUtils(context)
        //用户信息记录版本过旧时清除登录信息
        if (utils.getUserInfoRecordVersion() < 1) {
            clearUser(context)
            utils.saveUserInfoRecordVersion(1)
        }
    }
}
