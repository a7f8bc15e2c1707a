/*
 * Checks the app-update flow in UpdateUtils and the package helpers in PkgTool. show builds a
 * LatestVersion and a Token from JSON and calls showUpdate with a listener that appends "has …" or
 * "cancel" to log, so tests can assert the exact callback order. The current build is 1, so builds
 * 0 and 1 mean no update and build 2 or 3 shows a dialog. In these tests, min_build 2 makes that
 * dialog forced. Dialogs are read through ShadowDialog; back sends only a back-key down event.
 */
package com.ixdalio.rx.session

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.ixdalio.qx.R
import com.ixdalio.rx.Backend
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.activity.ProcotolActivity
import com.ixdalio.rx.activity.RegisterActivity
import com.ixdalio.rx.network.app.LatestVersion
import com.ixdalio.rx.network.app.Token
import com.ixdalio.rx.utils.DirUtils
import com.ixdalio.rx.utils.PkgTool
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UpdateUtils
import com.ixdalio.rx.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * JUnit creates a new instance for each test method, so log starts empty in every test.
     */
    private val log = mutableListOf<String>()
    private val listener = object : UpdateUtils.CheckUpdateListener {
        override fun hasUpdate(hasUpdate: Boolean) { log += "has $hasUpdate" }
        override fun cancelUpdate() { log += "cancel" }
    }

    /**
     * Each call builds and starts a fresh activity to host the dialogs.
     */
    private fun activity(): Activity = Robolectric.buildActivity(ProcotolActivity::class.java).setup().get()

    /**
     * desc and url go into the JSON unescaped. The version name is "1." plus the build, so build 2
     * gives "1.2", which the dialog shows as V1.2.
     */
    private fun show(ctx: Activity, build: Int, minBuild: Int, desc: String = "修复问题", url: String = "", token: String = "t") {
        val v = Gson().fromJson("""{"desc":"$desc","build":$build,"min_build":$minBuild,"version":"1.$build","download_url":"$url"}""", LatestVersion::class.java)
        UpdateUtils.getInstance().showUpdate(ctx, true, listener, 1, v, Gson().fromJson("""{"id":"$token"}""", Token::class.java))
    }

    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    private fun back(d: Dialog) = d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun updateDownloadsApkAndInstalls() {
        val url = Backend.use().baseUrl() + "/files/update.apk"
        val ctx = activity()
        assertEquals(mapOf("versionCode" to "1", "curVersionName" to "1.0"), UpdateUtils.getCurrentVersion(ctx))
        // Build 2 with min_build 0 gives an optional update dialog.
        show(ctx, 2, 0, url = url)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("最新版本：V1.2", text(dialog, R.id.update_dialog_vn_tv))
        assertEquals("更新内容：\n修复问题", text(dialog, R.id.update_dialog_vi_tv))
        // Accepting closes the info dialog and opens a separate progress dialog, taken as the
        // latest dialog.
        dialog.findViewById<View>(R.id.update_button).performClick()
        val down = ShadowDialog.getLatestDialog()
        assertFalse(dialog.isShowing)
        val install = down.findViewById<View>(R.id.update_dialog_install_btn)
        // The install button appears once the download completes; the saved ixdalio.apk must match
        // the served bytes and the progress text reads size/size.
        waitUntil { install.visibility == View.VISIBLE }
        val bytes = URL(url).readBytes()
        assertArrayEquals(bytes, File(DirUtils.appFileDir, "ixdalio.apk").readBytes())
        assertEquals("${bytes.size}/${bytes.size}", text(down, R.id.update_dialog_pb_tv))
        // Exactly one notification must exist, carrying the download-finished text.
        val note = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ctx.getString(R.string.downapk_finished_notify), shadowOf(note).contentText)
        install.performClick()
        var started: Intent? = null
        // Drains the started activities, keeping the last one, which must be the package-archive
        // view intent from the app's file provider.
        while (true) started = shadowOf(ctx).nextStartedActivity ?: break
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("com.ixdalio.app.zyjnts.ning.fileprovider", started.data!!.authority)
        // Accepting logs only "has true"; cancelUpdate is not called.
        assertEquals(listOf("has true"), log)
        down.dismiss()
        val next = activity()
        // Build 3 with min_build 2 is forced and points at a missing file. A failed download
        // closes the new progress dialog, finishes the host activity and toasts a failure.
        show(next, 3, 2, url = "$url.missing")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.update_button).performClick()
        val failed = ShadowDialog.getLatestDialog()
        assertNotSame(down, failed)
        waitUntil { next.isFinishing }
        assertFalse(failed.isShowing)
        assertEquals("新版本下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateBranches() {
        val ctx = activity()
        // Build 0 with the unsupported desc toasts "already latest" and still applies the token
        // t-a to RxApplication.
        show(ctx, 0, 0, desc = "un-supported ver_type", token = "t-a")
        assertEquals("已经是最新版本.", ShadowToast.getTextOfLatestToast())
        assertEquals("t-a", RxApplication.getTokenId())
        // Clearing the toasts makes the next assertion see only the toast from build 1.
        ShadowToast.reset()
        // Build 1 equals the current build: same toast, the token is saved to preferences and no
        // dialog is shown.
        show(ctx, 1, 0, token = "t-b")
        assertEquals("已经是最新版本.", ShadowToast.getTextOfLatestToast())
        assertEquals("t-b", PreferenceUtils(ctx).token.id)
        assertNull(ShadowDialog.getLatestDialog())
        show(ctx, 2, 0, token = "t-c")
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("t-c", RxApplication.getTokenId())
        assertTrue(dialog.findViewById<View>(R.id.update_next_button).isEnabled)
        // Back and the next button each call cancelUpdate, so log ends with two "cancel" entries
        // after the two "has false" and the one "has true".
        back(dialog)
        dialog.findViewById<View>(R.id.update_next_button).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("has false", "has false", "has true", "cancel", "cancel"), log)
        // The forced dialog leaves the token at t-c, disables the next button and shows the
        // forced-update note. Back on it finishes the activity.
        show(ctx, 3, 2, token = "t-d")
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("t-c", RxApplication.getTokenId())
        assertFalse(dialog.findViewById<View>(R.id.update_next_button).isEnabled)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.update_dialog_forced_update_info_tv).visibility)
        back(dialog)
        assertTrue(ctx.isFinishing)
    }

    @Test
    fun pkgToolMetaValueAndForeground() {
        val app = RuntimeEnvironment.getApplication()
        // Without running tasks the app is not foreground, and without metadata a key reads as
        // null.
        assertFalse(PkgTool.isRunningForeground(app))
        assertNull(PkgTool.getMetaValue(app, "CHANNEL"))
        // Injects metadata into the shadow package info. The int 42 reads back as the string "42".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("CHANNEL", "ning"); putInt("APP_ID", 42) }
        assertEquals("ning", PkgTool.getMetaValue(app, "CHANNEL"))
        assertEquals("42", PkgTool.getMetaValue(app, "APP_ID"))
        // Sets a single running task with the given top activity. Only a top activity in the app's
        // own package counts as foreground.
        fun top(pkg: String, cls: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, cls) }))
        top(app.packageName, RegisterActivity::class.java.name)
        assertTrue(PkgTool.isRunningForeground(app))
        top("com.android.launcher3", "com.android.launcher3.Launcher")
        assertFalse(PkgTool.isRunningForeground(app))
    }
}
