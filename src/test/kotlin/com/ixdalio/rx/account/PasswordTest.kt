/*
 * Tests password change, password reset and the password rule against the shared test backend,
 * using the Activity helpers defined in RegisterTest.kt. Users are created through registerUser.
 * signIn here turns any refusal into null, so tests can check that a new password works and the
 * old one no longer does.
 */
package com.ixdalio.rx.account

import android.content.Intent
import android.widget.EditText
import com.google.gson.Gson
import com.ixdalio.qx.R
import com.ixdalio.rx.Backend
import com.ixdalio.rx.activity.ChangePasswordActivity
import com.ixdalio.rx.activity.ResetPassActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.VerificationUtil
import com.ixdalio.rx.registerUser
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Registers [mobile] with [password]. */
internal fun newUser(mobile: String, password: String) = registerUser(mobile, "t", password)

/** The user ApiUser.signIn returns, or null when it is refused. */
internal fun signIn(mobile: String, password: String): UserInfoModel? {
    var done = false
    var user: UserInfoModel? = null
    // Unlike await, a refusal does not fail the test: onFailure and onError only end the wait, so
    // the result stays null.
    ApiUser.signIn(mobile, mobile, password, object : Network.OnResponseModelListener<UserInfoModel> {
        override fun onSuccess(model: UserInfoModel?) { user = model; done = true }
        override fun onFailure(status: Int, message: String) { done = true }
        override fun onError(message: String) { done = true }
    })
    waitUntil { done }
    return user
}

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    /**
     * Each test instance points Network at the shared test backend before any call.
     */
    init { Backend.use() }

    private fun reset(phone: String): ResetPassActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), ResetPassActivity::class.java).putExtra("PHONE", phone)
        return Robolectric.buildActivity(ResetPassActivity::class.java, i).setup().get()
    }

    /** Each check in order (message and focus), then a refused and an accepted change. */
    @Test
    fun changePasswordChecksThenChanges() {
        val mobile = "13770020001"
        newUser(mobile, "Old12345")
        val ctx = RuntimeEnvironment.getApplication()
        UserManager.clearUser(ctx)
        // Replaces the stored user with one parsed from JSON that sets only loginName and
        // isMobileValid for this mobile.
        UserManager.setUser(ctx, Gson().fromJson("{\"loginName\":\"$mobile\",\"isMobileValid\":true}", UserInfoModel::class.java))
        val a = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        fun save(old: String, new: String, sure: String) {
            a.type(R.id.oldpassword_edit, old)
            a.type(R.id.newpassword_edit, new)
            a.type(R.id.setpassword_surepassword_edit, sure)
            a.tap(R.id.setpassword_save_btn)
        }
        fun check(message: Int, field: Int) {
            assertEquals(a.getString(message), toast())
            assertTrue(a.v<EditText>(field).hasFocus())
        }
        // Each save fails one check in turn: empty old password, then empty new password, then a
        // new password with no upper-case letter, then a confirmation that differs. Each check
        // expects its own toast and focus on the named field.
        save("", "New12345", "New12345")
        check(R.string.old_pwd_null_tips, R.id.oldpassword_edit)
        save("Old12345", "", "")
        check(R.string.new_pwd_null_tips, R.id.newpassword_edit)
        save("Old12345", "new12345", "new12345")
        check(R.string.please_set_a_password_with_more_than_six_letters_and_six_digits, R.id.newpassword_edit)
        save("Old12345", "New12345", "New1234")
        check(R.string.sure_pwd_null_tips, R.id.setpassword_surepassword_edit)
        // A wrong old password passes the local checks and is refused by the server, so the screen
        // stays open.
        save("Bad12345", "New12345", "New12345")
        waitUntil { toast()?.contains("原密码错误") == true }
        assertFalse(a.isFinishing)
        save("Old12345", "New12345", "New12345")
        waitUntil { a.isFinishing }
        assertEquals(a.getString(R.string.save_pwd_success), toast())
        // After the change, the new password signs in as the same user UserManager holds, and the
        // old one is refused.
        val user = signIn(mobile, "New12345")!!
        assertEquals(user.id, UserManager.getUser(ctx).id)
        assertNull(signIn(mobile, "Old12345"))
    }

    @Test
    fun resetPasswordChecksRuleThenResets() {
        val mobile = "13770020002"
        newUser(mobile, "Old12345")
        val a = reset(mobile)
        // Untrimmed, " Abc123 " would be 8 characters and pass the rule, so its rejection shows
        // the screen trims first; the later sign-in with "New12345" shows the trimmed value is
        // what gets saved.
        a.type(R.id.resetPassNew, " Abc123 ")
        a.tap(R.id.resetPassNewConfirmButton)
        assertEquals(a.getString(R.string.please_set_a_password_with_more_than_six_letters_and_six_digits), toast())
        // The refused attempt changed nothing, so the old password still signs in.
        assertTrue(signIn(mobile, "Old12345") != null)
        assertFalse(a.isFinishing)
        a.type(R.id.resetPassNew, " New12345 ")
        a.tap(R.id.resetPassNewConfirmButton)
        waitUntil { a.isFinishing }
        assertEquals(a.getString(R.string.modify_success), toast())
        assertTrue(signIn(mobile, "New12345") != null)
        assertNull(signIn(mobile, "Old12345"))

        // A reset for a number never registered here is refused by the server and the screen stays
        // open.
        val b = reset("13770029999")
        b.type(R.id.resetPassNew, "New12345")
        b.tap(R.id.resetPassNewConfirmButton)
        waitUntil { toast() == b.getString(R.string.modify_failed) }
        assertFalse(b.isFinishing)
    }

    /** 7 to 16 characters with a lower-case letter, an upper-case letter and a digit; any other character counts. */
    @Test
    fun passwordRuleEdges() {
        val rule = VerificationUtil.getInstance()
        // Accepted cases: the 7- and 16-character bounds, spaces and punctuation as filler, and a
        // digit first.
        listOf("Abc1234", "Abcdefghijklmn12", "Ab 1\n!?", "1aB1234").forEach {
            assertTrue(it, rule.isPasswordChecked(it))
            assertFalse(it, VerificationUtil.instance.isNotPasswordChecked(it))
        }
        // Rejected cases: 6 and 17 characters, each missing one of the three required kinds, and
        // empty.
        listOf("Abc123", "Abcdefghijklmn123", "abc12345", "ABC12345", "Abcdefgh", "").forEach {
            assertFalse(it, rule.isPasswordChecked(it))
            assertTrue(it, VerificationUtil.instance.isNotPasswordChecked(it))
        }
    }
}
