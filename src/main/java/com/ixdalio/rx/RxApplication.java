/*
 * Holds the login token in a static field for the whole app. At startup it initializes DirUtils,
 * loads the token from preferences, then lets UserManager check whether a new login is needed.
 */
package com.ixdalio.rx;

import android.app.Application;

import com.ixdalio.rx.network.app.Token;
import com.ixdalio.rx.utils.DirUtils;
import com.ixdalio.rx.utils.PreferenceUtils;
import com.ixdalio.rx.utils.UserManager;

import java.util.Objects;

public class RxApplication extends Application {
    /**
     * Static so getTokenId and setToken work without an Application reference; getTokenId treats
     * null as no token.
     */
    private static Token token;
    public static boolean isBack = false;

    /** The current token's id, "" without a token. */
    public static String getTokenId() {
        return token == null ? "" : Objects.toString(token.getId(), "");
    }

    public static void setToken(Token newToken) {
        token = newToken;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DirUtils.init(this);
        token = new PreferenceUtils(this).getToken();
        UserManager.INSTANCE.checkNeedReLogin(this);
    }
}
