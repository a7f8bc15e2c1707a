/*
 * Keeps app settings in one private SharedPreferences file: flags, counters, a user-info string
 * and two serialized objects. Every instance opens the same named file in its constructor, so
 * separate instances read and write the same state. Writes go through apply, which updates memory
 * at once and writes to disk in the background. Token and RxInfo are stored by Java serialization,
 * with the bytes mapped to characters as ISO-8859-1 and then URL-encoded. Reading reverses those
 * steps and yields null on any failure.
 */
package com.ixdalio.rx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdalio.rx.entity.RxInfo;
import com.ixdalio.rx.network.app.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 保存SharedPrefrence帮助类
 */
public class PreferenceUtils {
    private static final String SHARED_PREFERENCE_NAME = "ixdalio_preferences";
    /**
     * Opened in the constructor; every accessor goes through it.
     */
    private SharedPreferences mPreferences;
    private static final String KEY_TABUSERUSERINFO = "TabUserUserInfo";

    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_RX_INFO = "RX_INFO";

    private static final String KEY_PROTOCOL_DIALOG = "protocol_dialog";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_CAN_3G_DOWNLOAD = "can3ge_download";
    private static final String KEY_USER_INFO_RECORD_VERSION = "KEY_USER_INFO_RECORD_VERSION";


    private static final String PLATFORM_ID = "platform_id";

    private static final String keyPlayStatus="PLAY_STATUS";
    private static final String keyPlayProgress="PLAY_PROGRESS";//播放状态
    private static final String keyEnterBackgroundTimes="ENTER_BACKGROUND_TIMES";
    private static final String keyEnterBackgroundSecond="ENTER_BACKGROUND_SECOND";//保存前后台切换

    private static final String LOGIN_VERIFY_FACE = "loginVerifyFace";//首次登录 是否验证 人脸
    private static final String FIRST_LOGIN = "firstLogin";//是否首次登录
    private static final String ENABLE_REGISTER = "enableRegister";//是否允许注册
    private static final String ENABLE_AUTO_PLAY_NEXT = "enableAutoPlayNext";//是否允许自动播放下一节
    private static final String LEARN_IN_ORDER = "learnInOrder";//是否按顺序学习
    private static final String ENABLE_VERIFY_FACE = "enableVerifyFace";//是否允许刷脸
    private static final String ENABLE_USER_TYPE = "enableUserType";//判断人员身份权限

    public boolean getProtocol() {
        return mPreferences.getBoolean(KEY_PROTOCOL_DIALOG, false);
    }

    public void saveProtocol(boolean isShow) {
        mPreferences.edit().putBoolean(KEY_PROTOCOL_DIALOG, isShow).apply();
    }

    public int getLastVersion() {
        return mPreferences.getInt(KEY_LAST_VERSION, 0);
    }

    public void saveLastVersion(int lastVersion) {
        mPreferences.edit().putInt(KEY_LAST_VERSION, lastVersion).apply();
    }

    /**
     * 60 when no platform id has been saved.
     */
    public int getPlatformId() {
        return mPreferences.getInt(PLATFORM_ID, 60);
    }

    public void savePlatformId(int platformId) {
        mPreferences.edit().putInt(PLATFORM_ID, platformId).apply();
    }

    /**
     * Defaults to true until false is saved, as do the first-login flag and both face-verification
     * flags.
     */
    public boolean isEnableRegister() {
        return mPreferences.getBoolean(ENABLE_REGISTER, true);
    }

    public void setEnableRegister(boolean isEnableRegister) {
        mPreferences.edit().putBoolean(ENABLE_REGISTER, isEnableRegister).apply();
    }

    public boolean isFirstLogin() {
        return mPreferences.getBoolean(FIRST_LOGIN, true);
    }

    public void setFirstLogin(boolean isFirstLogin) {
        mPreferences.edit().putBoolean(FIRST_LOGIN, isFirstLogin).apply();
    }

    public boolean isEnableLoginVerifyFace() {
        return mPreferences.getBoolean(LOGIN_VERIFY_FACE, true);
    }

    public void setEnableLoginVerifyFace(boolean loginVerifyFace) {
        mPreferences.edit().putBoolean(LOGIN_VERIFY_FACE, loginVerifyFace).apply();
    }

    public int getUserInfoRecordVersion() {
        return mPreferences.getInt(KEY_USER_INFO_RECORD_VERSION, 0);
    }

    public void setEnableVerifyFace(boolean enableVerifyFace) {
        mPreferences.edit().putBoolean(ENABLE_VERIFY_FACE, enableVerifyFace).apply();
    }

    public boolean isEnableVerifyFace() {
        return mPreferences.getBoolean(ENABLE_VERIFY_FACE, true);
    }

    public void saveUserInfoRecordVersion(int recordVersion) {
        mPreferences.edit().putInt(KEY_USER_INFO_RECORD_VERSION, recordVersion).apply();
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user id.
     */
    public PreferenceUtils(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Package-private, like saveToken and getUserInfo, so only code in this package can reach
     * these entries.
     */
    void saveUserInfo(String userInfo) {
        mPreferences.edit().putString(KEY_TABUSERUSERINFO, userInfo).apply();
    }


    String getUserInfo() {
        // Empty string when nothing has been saved.
        return mPreferences.getString(KEY_TABUSERUSERINFO, "");
    }


    /**
     * When no token is stored, or the stored text can't be read back, deSerialization returns
     * null. Callers then get null, including after delToken.
     */
    public Token getToken() {
        String strToken = mPreferences.getString(KEY_TOKEN, "");
        return (Token) deSerialization(strToken);
    }

    void saveToken(Token token) {
        // If serialize fails it returns null, and putString with a null value removes the key
        // instead of storing text.
        mPreferences.edit().putString(KEY_TOKEN, serialize(token)).apply();
    }

    public void delToken() {
        mPreferences.edit().remove(KEY_TOKEN).apply();
    }


    public RxInfo getRxInfo() {
        String strRxInfo = mPreferences.getString(KEY_RX_INFO, "");
        return (RxInfo) deSerialization(strRxInfo);
    }

    public void setKeyRxInfo(RxInfo info) {
        mPreferences.edit().putString(KEY_RX_INFO, serialize(info)).apply();
    }


    public void saveCanUse3gDownload(boolean can3gDown) {
        mPreferences.edit().putBoolean(KEY_CAN_3G_DOWNLOAD, can3gDown).apply();
    }

    public boolean getCanUse3gDownload() {
        return mPreferences.getBoolean(KEY_CAN_3G_DOWNLOAD, false);
    }

    /**
     * ISO-8859-1 maps each byte 0–255 to exactly one character, so the bytes survive the trip
     * through a String, and URL encoding then makes the text plain ASCII. Example: byte 0xAC
     * becomes U+00AC, which is encoded as UTF-8 and escaped to "%C2%AC". Decoding gives U+00AC
     * back, and ISO-8859-1 turns it into 0xAC again.
     */
    private String serialize(Object object) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            String strT = byteArrayOutputStream.toString("ISO-8859-1");

            strT = URLEncoder.encode(strT, "UTF-8");

            objectOutputStream.close();
            byteArrayOutputStream.close();
            return strT;
        } catch (IOException e) {
        }
        // Any IOException while writing gives null.
        return null;
    }

    /**
     * Reverses serialize: URL-decode, then map ISO-8859-1 back to the original bytes, then read
     * one object.
     */
    private Object deSerialization(String str) {
        try {
            str = URLDecoder.decode(str, "UTF-8");

            // Must match the charset used in serialize, or bytes above 0x7F would not come back as
            // written.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(str.getBytes(StandardCharsets.ISO_8859_1));
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    byteArrayInputStream);
            Object obj = objectInputStream.readObject();
            objectInputStream.close();
            byteArrayInputStream.close();
            return obj;
        } catch (ClassNotFoundException | IOException e) {
        }
        return null;
    }
}
