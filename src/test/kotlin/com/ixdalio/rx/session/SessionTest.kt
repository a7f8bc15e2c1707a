/*
 * Exercises login and persisted session state through UserManager, UpdateUtils and RxApplication
 * under Robolectric. setUp obtains the backend and clears any stored user, and tearDown clears it
 * again, so each test starts logged out. user builds a UserInfoModel from JSON. forgetMemory
 * clears UserManager's static userInfoModel by reflection, so the next read must come from
 * storage, as after a restart. Tests mix a UI login flow with direct calls and check both
 * in-memory and persisted values.
 */
package com.ixdalio.rx.session

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.ixdalio.qx.R
import com.ixdalio.rx.Backend
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.entity.RxInfo
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.LatestVersion
import com.ixdalio.rx.network.app.Token
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UpdateUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.LoginPopMenuNew
import com.ixdalio.rx.waitUntil
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The returned handle is not needed here.
        Backend.use()
        UserManager.clearUser(ctx)
    }

    @After
    fun tearDown() = UserManager.clearUser(ctx)

    /**
     * Each user has one platform, with id "1" and name "p". valid sets isMobileValid, which the
     * unverified-mobile test depends on.
     */
    private fun user(login: String, id: String, valid: Boolean = true) =
        Gson().fromJson("""{"id":"$id","loginName":"$login","nickName":"n","isMobileValid":$valid,"platform":[{"id":"1","name":"p"}]}""", UserInfoModel::class.java)

    /**
     * Passing null as the instance works only because the field is static.
     */
    private fun forgetMemory() = UserManager::class.java.getDeclaredField("userInfoModel").run { isAccessible = true; set(null, null) }

    @Test
    fun loginThroughDialogFromCourseScreen() {
        val activity = Robolectric.buildActivity(TaoCourseInfoActivity::class.java,
            Intent(ctx, TaoCourseInfoActivity::class.java).putExtra("course_id", "c200")).setup().get()
        val buy = activity.findViewById<View>(R.id.buy_button)
        // The buy button is clicked only once it is visible.
        waitUntil { buy.visibility == View.VISIBLE }
        buy.performClick()
        // The login dialog is found by its fragment tag "dialog".
        waitUntil { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as LoginPopMenuNew
        val view = dialog.requireView()
        val error = view.findViewById<TextView>(R.id.login_error_tv)
        fun login(pass: String) {
            view.findViewById<EditText>(R.id.login_name_et).setText("13800000000")
            view.findViewById<EditText>(R.id.login_password_et).setText(pass)
            view.findViewById<View>(R.id.login_btn).performClick()
        }
        // A wrong password must show the error text, keep the dialog showing and leave no login
        // name stored.
        login("wrong")
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.toString(), error.text.contains("用户名或密码错误"))
        assertTrue(dialog.isAdded && dialog.dialog!!.isShowing)
        assertEquals("", UserManager.getLoginName(ctx))
        // The correct password dismisses the dialog, shows a success toast and stores the
        // backend's user id u1001.
        login("Abc1234")
        waitUntil { !dialog.isAdded }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("u1001", UserManager.getUserId(ctx))
        assertTrue(UserManager.isLogin(activity))
    }

    @Test
    fun userTokenAndInfoSurviveRestart() {
        UserManager.setUser(ctx, user("teacher01", "u1002"))
        // The unsupported-version reply means "no update", so showUpdate only takes the token
        // here. updateBranches shows that reply ends in the already-latest toast with the token
        // applied.
        val token = Gson().fromJson("""{"id":"tok-9","savetime":0}""", Token::class.java)
        val noUpdate = Gson().fromJson("""{"desc":"un-supported ver_type"}""", LatestVersion::class.java)
        UpdateUtils.getInstance().showUpdate(ctx, false, null, 1, noUpdate, token)
        // Stores an RxInfo so that rxInfo reads non-null after the restart.
        PreferenceUtils(ctx).setKeyRxInfo(RxInfo())
        // Dropping the cached user and the token and then re-running onCreate acts as a restart.
        // The asserts show that login name, platform and token come back from preferences.
        forgetMemory()
        RxApplication.setToken(null)
        (ctx as RxApplication).onCreate()
        assertEquals("teacher01", UserManager.getLoginName(ctx))
        assertEquals("p", UserManager.getPlatform(ctx)[0].name)
        assertEquals("tok-9", RxApplication.getTokenId())
        assertEquals("tok-9", PreferenceUtils(ctx).token.id)
        assertNotNull(PreferenceUtils(ctx).rxInfo)
    }

    @Test
    fun unverifiedMobileAsksMyInfoOnce() {
        var requests = 0
        // Counts calls to the default-args supplier; the test treats each call as one request.
        Network.networkConfig.setDefaultArgs { requests++; emptyMap() }
        try {
            // Clears the got-info flag, so that setting a user with an unverified mobile fetches
            // the user's info.
            UserManager.setGetInfo(false)
            UserManager.setUser(ctx, user("teacher01", "u1002", valid = false))
            // Idle means the OkHttp dispatcher has no running calls.
            val idle = { Network.client.dispatcher().runningCallsCount() == 0 }
            assertEquals("teacher01", UserManager.getLoginName(ctx))
            // Waits for both the flag and an idle client, so the fetched info (a verified mobile
            // and its number) is applied before the asserts.
            waitUntil { UserManager.isGetInfo() && idle() }
            assertTrue(UserManager.getMobileValid(ctx))
            assertEquals("13900000000", UserManager.getMobile(ctx))
            // Setting the same unverified user again must not fetch again, because the flag is
            // already set; requests stays at 1.
            UserManager.setUser(ctx, user("teacher01", "u1002", valid = false))
            assertEquals("teacher01", UserManager.getLoginName(ctx))
            assertTrue(idle())
            assertEquals(1, requests)
        } finally {
            // Restores the plain supplier so later tests are not counted.
            Network.networkConfig.setDefaultArgs { emptyMap() }
        }
    }

    @Test
    fun logoutAndReLoginCheck() {
        val prefs = PreferenceUtils(ctx)
        UserManager.setUser(ctx, user("teacher01", "u1002"))
        // With the current record version the check keeps the user, as the stored login name read
        // back after forgetMemory shows.
        UserManager.checkNeedReLogin(ctx)
        forgetMemory()
        assertEquals("teacher01", UserManager.getLoginName(ctx))
        // A stored version of 0 makes the check clear the persisted user and save version 1.
        prefs.saveUserInfoRecordVersion(0)
        UserManager.checkNeedReLogin(ctx)
        assertEquals(1, prefs.userInfoRecordVersion)
        forgetMemory()
        assertEquals("", UserManager.getLoginName(ctx))
        UserManager.setUser(ctx, user("teacher01", "u1002"))
        UserManager.clearUser(ctx)
        assertEquals("", UserManager.getUserId(ctx))
    }
}
