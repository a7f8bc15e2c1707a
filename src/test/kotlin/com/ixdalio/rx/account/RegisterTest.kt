/*
 * Robolectric tests for the register screen and the tags screen, run against the shared test
 * backend. The file also holds the small Activity extensions v, type, tap and toast that
 * PasswordTest uses. Tests drive real views by typing, clicking and idling the main looper, then
 * read the latest toast or a field's error. Server state is checked by signing in, or by reading
 * my_info straight from the backend over HTTP.
 */
package com.ixdalio.rx.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonParser
import com.ixdalio.qx.R
import com.ixdalio.rx.Backend
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.activity.ProcotolActivity
import com.ixdalio.rx.activity.RealNameAuthActivity
import com.ixdalio.rx.activity.RegisterActivity
import com.ixdalio.rx.activity.TagsActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

internal fun <T : View> Activity.v(id: Int): T = findViewById(id)
internal fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
internal fun Activity.tap(id: Int) {
    v<View>(id).performClick()
    // Idling the main looper after the click runs work posted by the handler, so the checks that
    // follow see its effects.
    shadowOf(Looper.getMainLooper()).idle()
}
internal fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    // Created per test instance, which also points Network at the backend before any activity is
    // built.
    private val server = Backend.use()

    private fun open(): RegisterActivity {
        UserManager.clearUser(RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // The spinner fills only after the user-type request answers, so the test waits for a
        // non-zero count before using it.
        waitUntil { a.v<Spinner>(R.id.registerUserTypeSpinner).count > 0 }
        return a
    }

    private fun RegisterActivity.pick(position: Int) {
        v<Spinner>(R.id.registerUserTypeSpinner).setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Reads data.tags from the backend's my_info JSON directly, bypassing the app, and gives null
    // when the field is absent.
    private fun tags(mobile: String) = JsonParser.parseString(URL("${server.baseUrl()}/user/my_info?login_name=$mobile")
        .readText()).asJsonObject["data"].asJsonObject["tags"]?.asString

    private fun openTags(mobile: String): TagsActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), TagsActivity::class.java).putExtra("login_name", mobile)
        return Robolectric.buildActivity(TagsActivity::class.java, i).setup().get()
    }

    private fun TagsActivity.pickTag(grid: Int, vararg cells: Int) = cells.forEach {
        // Cells are tapped by child index, so a repeated index taps the same tag twice.
        v<GridView>(grid).getChildAt(it).performClick()
    }

    private fun TagsActivity.confirm() {
        tap(R.id.confirm)
        waitUntil { isFinishing }
    }

    @Test
    fun registerFromTypesAndCodesToRealNameAuth() {
        val a = open()
        val spinner = a.v<Spinner>(R.id.registerUserTypeSpinner)
        assertEquals(listOf(a.getString(R.string.select_user_type), "专业技术人员", "执业药师", "企业职工"),
            (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        a.pick(2)
        assertEquals(View.VISIBLE, a.v<View>(R.id.registerNumber).visibility)
        a.pick(3)
        assertEquals(View.GONE, a.v<View>(R.id.registerNumber).visibility)
        a.tap(R.id.procotol_text1)
        val protocol = shadowOf(a).nextStartedActivity
        assertEquals(ProcotolActivity::class.java.name, protocol.component?.className)
        assertEquals(9991, protocol.getIntExtra("ProtocolType", 0))

        val mobile = "13770010001"
        a.tap(R.id.get_sns_code)
        // Asking for a code with the phone empty sets an error on the phone field.
        assertEquals(a.getString(R.string.forgot_username_null_tip), a.v<EditText>(R.id.phone_num).error?.toString())
        a.type(R.id.phone_num, mobile)
        val image = a.v<ImageView>(R.id.image)
        // Typing a mobile number leads to an image code being loaded and its layout shown; the
        // bitmap is expected to be 32 pixels high.
        waitUntil { image.drawable != null }
        assertEquals(View.VISIBLE, a.v<View>(R.id.image_code_layout).visibility)
        assertEquals(32, (image.drawable as BitmapDrawable).bitmap.height)
        val first = image.drawable
        a.tap(R.id.refresh_image_code)
        waitUntil { image.drawable !== first }
        val getCode = a.v<TextView>(R.id.get_sns_code)
        a.tap(R.id.get_sns_code)
        assertEquals(a.getString(R.string.identityCode), a.v<EditText>(R.id.image_code).error?.toString())
        a.type(R.id.image_code, "99")
        a.tap(R.id.get_sns_code)
        // A wrong answer is refused with a toast, and after two seconds of looper time the button
        // shows its label again and is enabled.
        waitUntil { toast() == "图形验证码错误" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("获取验证码", getCode.text.toString())
        assertTrue(getCode.isEnabled)
        // imageCodeAnswer gives the answer the backend expects, so this request succeeds and the
        // backend records the SMS code.
        a.type(R.id.image_code, server.imageCodeAnswer()!!)
        a.tap(R.id.get_sns_code)
        waitUntil { toast() == "获取验证成功" }
        val sms = server.lastSmsCode(mobile)
        assertNotNull(sms)
        // The countdown starts at 59 seconds with the button disabled; after 61 seconds of looper
        // time the label is back.
        assertEquals("59秒", getCode.text.toString())
        assertFalse(getCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", getCode.text.toString())

        a.type(R.id.password, "Reg12345")
        a.type(R.id.nick_name, "新学员")
        a.pick(2)
        a.type(R.id.registerNumber, "R0001")
        a.type(R.id.sns_code, "x")
        a.tap(R.id.register)
        // A wrong SMS code is refused by the server, and register stays clickable for another try.
        waitUntil { toast()?.contains("短信验证码错误") == true }
        assertTrue(a.v<View>(R.id.register).isClickable)
        // The platform id is set to 2 for the successful register and restored to 60 in finally,
        // even if an assertion here fails.
        GlobalCache.instance.platformId = 2
        try {
            a.type(R.id.sns_code, sms!!)
            a.tap(R.id.register)
            waitUntil { a.isFinishing }
            assertEquals(RealNameAuthActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
            assertEquals(2, PreferenceUtils(a).platformId)
        } finally {
            GlobalCache.instance.platformId = 60
        }
        val user = signIn(mobile, "Reg12345")!!
        assertEquals(user.id, a.userInfoModel!!.id)
        assertEquals(listOf("2", "8096", "R0001"), listOf(user.activePlatform, user.userTypeId, user.registerNumber))
        // Reads the private provider field of Network.networkConfig by reflection to check that
        // the default arguments now carry the new user's id as user_id.
        val provider = Network.NetworkConfig::class.java.getDeclaredField("provider").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        assertEquals(user.id, (provider.get(Network.networkConfig) as () -> Map<String, String>)()["user_id"])
        // Resets the default arguments to an empty map so this user's id does not reach later
        // tests.
        Network.networkConfig.setDefaultArgs { emptyMap() }
    }

    /** Each check of the register button in the code's order; only the last passes to the agreement. */
    @Test
    fun registerChecksInOrder() {
        val a = open()
        // Each tap of register is expected to stop at the first failing check and put that field's
        // error and focus on it.
        fun check(field: Int, message: String) {
            a.tap(R.id.register)
            assertEquals(message, a.v<EditText>(field).error?.toString())
            assertTrue(a.v<EditText>(field).hasFocus())
        }
        check(R.id.phone_num, a.getString(R.string.forgot_username_null_tip))
        // A 10-digit number that does not start with 1 fails the mobile check.
        a.type(R.id.phone_num, "2377001000")
        check(R.id.phone_num, a.getString(R.string.user_change_right_mobile))
        a.type(R.id.phone_num, "13770010002")
        check(R.id.image_code, "输入右侧计算结果")
        a.type(R.id.image_code, "5")
        check(R.id.password, a.getString(R.string.forgot_password_null_tip))
        a.type(R.id.password, "abc12345")
        check(R.id.password, a.getString(R.string.please_set_a_password_with_more_than_six_letters_and_six_digits))
        a.type(R.id.password, "Abc12345")
        check(R.id.sns_code, a.getString(R.string.forgot_sns_code_null_tip))
        a.type(R.id.sns_code, "123456")
        check(R.id.nick_name, a.getString(R.string.forgot_nick_name_null_tip))
        // The "!" fails the nickname character check; eleven letters then fail the length check,
        // and ten pass.
        a.type(R.id.nick_name, "学员!")
        check(R.id.nick_name, a.getString(R.string.forgot_username_ilegel_tip))
        a.type(R.id.nick_name, "abcdefghijk")
        check(R.id.nick_name, a.getString(R.string.login_nickname_less_than_10))
        a.type(R.id.nick_name, "abcdefghij")
        a.tap(R.id.register)
        // With no user type chosen, the message comes as a toast rather than as a field error.
        assertEquals(a.getString(R.string.select_user_type), toast())
        a.pick(1)
        // The unchecked agreement box is the last check, and register stays clickable after it.
        a.v<CheckBox>(R.id.checkbox).isChecked = false
        a.tap(R.id.register)
        assertEquals("请阅读注册协议", toast())
        assertTrue(a.v<View>(R.id.register).isClickable)
    }

    @Test
    fun tagsScreenSendsPickedTagsStoresUserAndCloses() {
        val mobile = "13770010003"
        newUser(mobile, "Tag12345")
        // The user is cleared locally, so the later getUser check shows that the tags screen
        // stored the user itself.
        UserManager.clearUser(RuntimeEnvironment.getApplication())
        val a = openTags(mobile)
        a.pickTag(R.id.professions, 0)
        a.pickTag(R.id.interests, 0)
        a.confirm()
        assertEquals("教育,投资", tags(mobile))
        assertEquals(mobile, UserManager.getUser(a).loginName)

        val b = openTags(mobile)
        val cm = b.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing the active network makes confirm stop at the offline toast, and the screen
        // stays open.
        shadowOf(cm).setActiveNetworkInfo(null)
        b.pickTag(R.id.professions, 1)
        b.tap(R.id.confirm)
        assertEquals(b.getString(R.string.net_unavailable), toast())
        assertFalse(b.isFinishing)
        b.tap(R.id.close_ib)
        assertTrue(b.isFinishing)
        // Closing through close_ib sent nothing, so the stored tags are unchanged.
        assertEquals("教育,投资", tags(mobile))
    }

    /** Professions come before interests, each in pick order; a second tap drops a tag; only the last comma goes. */
    @Test
    fun tagsJoinProfessionsThenInterests() {
        val mobile = "13770010004"
        newUser(mobile, "Tag12345")
        val a = openTags(mobile)
        a.pickTag(R.id.interests, 2)
        // Profession 2 is tapped twice and dropped, leaving 3 then 0; interests 2 then 1 follow,
        // which gives four tags.
        a.pickTag(R.id.professions, 3, 0, 2, 2)
        a.pickTag(R.id.interests, 1)
        a.confirm()
        assertEquals("律师,教育,育儿,保险", tags(mobile))
        // A second confirm replaces the stored tags rather than adding to them.
        openTags(mobile).apply { pickTag(R.id.professions, 4) }.confirm()
        assertEquals("维修", tags(mobile))
    }
}
