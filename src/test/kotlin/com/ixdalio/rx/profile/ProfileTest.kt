/*
 * Robolectric tests of the profile settings screen and its single-field editor, run against the
 * test backend with the stored user cleared before each test. register creates and stores a user
 * with a given type and registration number, and profile builds the settings screen, which shows
 * the stored user's fields. Each edit row starts the editor with a change type. The editor checks
 * the input and sends it, and a resumed profile shows the saved values. Other tests cover the
 * gender dialog, picking an avatar or ID photo through activity results, the storage permission
 * request, and a content URI from a provider.
 */
package com.ixdalio.rx.profile

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.ixdalio.qx.R
import com.ixdalio.rx.Backend
import com.ixdalio.rx.activity.MobileChangeActivity
import com.ixdalio.rx.activity.SwitchAccountActivity
import com.ixdalio.rx.activity.UserInfoChanegActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.await
import com.ixdalio.rx.registerUser
import com.ixdalio.rx.waitUntil
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val server = Backend.use()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clean() = UserManager.clearUser(app)

    private fun register(type: String = "8001", regNo: String = "") =
        registerUser("135" + Random.nextInt(10000000, 99999999), "新人", workUnit = "单位A", type = type, regNo = regNo).also { UserManager.setUser(app, it) }

    private fun profile() = Robolectric.buildActivity(UserInfoSettingActivity::class.java).setup()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Width of the avatar bitmap, or null while the view holds no bitmap drawable.
     */
    private fun Activity.avatarWidth() = (findViewById<ImageView>(R.id.user_header_image).drawable as? BitmapDrawable)?.bitmap?.width
    /**
     * Label ids in the order of the expected texts below; the last one is the ID-photo status.
     */
    private val labels = listOf(R.id.nickname_label, R.id.username_label, R.id.userWorkUnit, R.id.sex_label, R.id.signtitle_label, R.id.mobile_label, R.id.sub_id_photo_status)

    @Test
    fun profileShowsStoredUser() {
        val none = profile().get()
        // With no stored user the screen shows a toast, and the avatar view still has a
        // background.
        assertEquals(app.getString(R.string.userinfo_is_null_lable), ShadowToast.getTextOfLatestToast())
        assertNotNull(none.findViewById<ImageView>(R.id.user_header_image).background)
        // Signs in to an existing server account and stores it.
        UserManager.setUser(app, await<UserInfoModel> { ApiUser.signIn("", "teacher01", "Teach123", it) }!!)
        var a = profile().get()
        // Waits until the account's avatar has been loaded and decoded, 160 pixels wide.
        waitUntil { a.avatarWidth() == 160 }
        assertEquals(listOf("李老师", "teacher01", "培训中心", "女", "", "13900000000", "点击上传"), labels.map { a.text(it) })
        // This account has no registration-number row and does show the account-switch row.
        assertTrue(!a.shown(R.id.userRegisterNumberLayout) && a.shown(R.id.sub_service_account))
        val u = register("8096", "R100")
        a = profile().get()
        // For a new user the username and mobile labels both show the mobile; the photo status is
        // left out.
        assertEquals(listOf("新人", u.mobile, "单位A", "", "", u.mobile), labels.dropLast(1).map { a.text(it) })
        // The row for type 8096 with a registration number is shown with that number.
        assertTrue(a.shown(R.id.userRegisterNumberLayout) && a.text(R.id.userRegisterNumber) == "R100")
        // A user built locally from JSON, with a photo URL and an empty account list, hides the
        // account-switch row and shows the photo as uploaded.
        UserManager.setUser(app, Gson().fromJson("""{"loginName":"x1","isMobileValid":true,"idPhotoUrl":"u","accountList":[]}""", UserInfoModel::class.java))
        a = profile().get()
        assertTrue(!a.shown(R.id.sub_service_account) && a.text(R.id.sub_id_photo_status) == "已上传")
    }

    /**
     * One editable row: the view to tap, the change type the editor must get, its current text,
     * the maximum length (0 means no length check), the too-long message and the label that shows
     * the value.
     */
    private data class Row(val row: Int, val type: Int, val now: String, val limit: Int, val tooLong: Int, val label: Int) {
        /**
         * A valid new value: exactly limit copies of 好, or R200 for the row without a limit.
         */
        val value get() = if (limit == 0) "R200" else "好".repeat(limit)
    }

    @Test
    fun rowsOpenEditorsThatCheckSendAndStore() {
        register("8096", "R100")
        val p: ActivityController<UserInfoSettingActivity> = profile()
        val rows = listOf(Row(R.id.sub_service_nickname, 9995, "新人", 10, R.string.login_nickname_less_than_10, R.id.nickname_label),
            Row(R.id.sub_service_signtitle, 9992, "", 28, R.string.login_sign_less_than_28, R.id.signtitle_label),
            Row(R.id.userWorkUnitLayout, 9996, "单位A", 30, R.string.work_unit_name_too_long, R.id.userWorkUnit),
            Row(R.id.userRegisterNumberLayout, 9997, "R100", 0, 0, R.id.userRegisterNumber))
        for (r in rows) {
            p.get().findViewById<View>(r.row).performClick()
            val intent = shadowOf(p.get()).nextStartedActivity
            assertEquals(r.type, intent.getIntExtra("changeType", 0))
            // The intent the row started is used to build the editor, so the editor gets the row's
            // extras.
            val e = Robolectric.buildActivity(UserInfoChanegActivity::class.java, intent).setup().get()
            val et = e.findViewById<EditText>(R.id.user_change_et)
            assertEquals(r.now, et.text.toString())
            if (r.now == "") assertEquals(app.getString(R.string.descript_hint), et.hint)
            // Tried in order: one space, one character over the limit, then the valid value; rows
            // with limit 0 skip the over-limit input. For the nickname that is a space, 11 copies,
            // then 10 copies.
            for (input in listOf(" ", "好".repeat(r.limit + 1), r.value).filter { r.limit > 0 || !it.startsWith("好") }) {
                et.setText(input)
                e.findViewById<View>(R.id.user_change_btn).performClick()
                if (input == " ") assertEquals("更改信息不能为空", ShadowToast.getTextOfLatestToast())
                // The too-long toast is expected only when the input exceeds a positive limit,
                // such as 11 against 10; the valid value equals the limit and passes.
                if (r.limit in 1 until input.length) assertEquals(app.getString(r.tooLong), ShadowToast.getTextOfLatestToast())
            }
            // Only the valid value is sent, and that finishes the editor.
            waitUntil { e.isFinishing }
        }
        p.pause().resume()
        // Resuming reloads the labels, which now show each row's valid value.
        assertEquals(rows.map { it.value }, rows.map { p.get().text(it.label) })
        // With no active network the editor shows a toast instead of sending and stays open.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val e = Robolectric.buildActivity(UserInfoChanegActivity::class.java, Intent().putExtra("changeType", 9995)).setup().get()
        e.findViewById<EditText>(R.id.user_change_et).setText("新名")
        e.findViewById<View>(R.id.user_change_btn).performClick()
        assertEquals(app.getString(R.string.net_unavailable), ShadowToast.getTextOfLatestToast())
        assertFalse(e.isFinishing)
    }

    @Test
    fun genderDialogSendsSexAndOtherRowsOpenTheirScreens() {
        register()
        val a = profile().get()
        // Dialog item, expected label and stored sex code, for item 1 and then item 0.
        for ((item, label, code) in listOf(Triple(1, "女", "F"), Triple(0, "男", "M"))) {
            a.findViewById<View>(R.id.sub_service_sex).performClick()
            val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Clicks the list with the adapter's view for that position, as a tap on the item.
            lv.performItemClick(lv.adapter.getView(item, null, lv), item, item.toLong())
            assertEquals(label, a.text(R.id.sex_label))
            // The label changes at once, but the stored code is waited for.
            waitUntil { UserManager.getSex(app) == code }
        }
        a.findViewById<View>(R.id.sub_service_mobile).performClick()
        // The mobile row and the account row each start their own screen.
        assertEquals(MobileChangeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.findViewById<View>(R.id.sub_service_account).performClick()
        assertEquals(SwitchAccountActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    private fun picture() = File(app.cacheDir, "pick.png").apply {
        // Downloads the image with the app's HTTP client, blocking, writes it into the cache
        // directory and returns that file.
        writeBytes(Network.client.newCall(Request.Builder().url(server.baseUrl() + "/files/pick.png").build()).execute().body()!!.bytes())
    }

    @Test
    fun avatarPickIsUploadedAndShown() {
        register()
        val a = profile().get()
        a.findViewById<View>(R.id.sub_service_user).performClick()
        // The avatar row starts an ACTION_PICK for a result, and the test answers it with the
        // downloaded picture's file URI.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
        waitUntil { a.avatarWidth() == 160 }
        // The stored avatar URL points to an uploaded file on the backend.
        assertTrue(UserManager.getAvatarUrl(app).startsWith(server.baseUrl() + "/files/avatar_"))
    }

    @Test
    fun idPhotoPickAsksPermissionThenUploads() {
        register()
        val a = profile().get()
        val sa = shadowOf(a)
        // Opens the ID-photo menu, checks it has no take-picture button, taps select and returns
        // the pick intent if one was started, else null.
        fun select(): Intent? {
            a.findViewById<View>(R.id.sub_id_photo).performClick()
            // Idling lets the menu fragment show, and later lets the click's posted work run,
            // before started activities are read.
            shadowOf(a.mainLooper).idle()
            val menu = (a.supportFragmentManager.findFragmentByTag("UserInfoSettingActivity") as DialogFragment).requireView()
            assertEquals(View.GONE, menu.findViewById<View>(R.id.ppTakePictureButton).visibility)
            menu.findViewById<View>(R.id.ppSelectButton).performClick()
            shadowOf(a.mainLooper).idle()
            return sa.nextStartedActivityForResult?.intent
        }
        select()
        // The first select asks for read storage permission instead of starting a pick.
        val ask = sa.lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), ask.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Granting the permission and reporting the result starts the pick.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(a.mainLooper).idle()
        val pick = sa.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        sa.receiveResult(pick, Activity.RESULT_CANCELED, null)
        // A cancelled pick shows a toast.
        assertEquals("已取消", ShadowToast.getTextOfLatestToast())
        sa.receiveResult(select()!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        // A file URI to a file that was never written leads to no AlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        ShadowContentResolver.registerProviderInternal("picks", object : ContentProvider() { // a provider without the file path column
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("pick.png")) }
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // The pick points at the provider registered above, whose query returns only a display
        // name; this too leads to no AlertDialog.
        sa.receiveResult(select()!!, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picks/7")))
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        sa.receiveResult(select()!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
        // A real picture uploads, the status label changes, and the stored photo URL points to an
        // uploaded file on the backend.
        waitUntil { a.text(R.id.sub_id_photo_status) == "已上传" }
        assertTrue(UserManager.getIdPhotoUrl(app).startsWith(server.baseUrl() + "/files/up_"))
    }
}
