/*
 * Drives WebActivity through Robolectric's WebView shadow. open starts it with a "Url" extra, go
 * hands a URL to the installed WebViewClient and asserts it was intercepted, and next pops the
 * next started Intent. Tests cover page load and the error fallback, toolbar theming from query
 * parameters, routing of links to native screens or external apps, the "android" JavaScript
 * interface, and the file chooser. login stores a user with the given idPhotoUrl, and the @Before
 * clears any user, so each test starts logged out.
 */
package com.ixdalio.rx.web

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.ixdalio.qx.R
import com.ixdalio.rx.Backend
import com.ixdalio.rx.activity.*
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.LoginPopMenuNew
import com.umeng.socialize.ShareAction
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val base = Backend.use().baseUrl()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clean() = UserManager.clearUser(app)

    private fun open(url: String) = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("Url", url)).setup().get()
    private val Activity.web get() = findViewById<WebView>(R.id.web)
    /**
     * Every URL passed here must be intercepted, including those the client then loads into the
     * same WebView.
     */
    private fun Activity.go(url: String) = assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    private fun login(idPhoto: String) = UserManager.setUser(app, Gson().fromJson(
        """{"loginName":"13800000000","isMobileValid":true,"idPhotoUrl":"$idPhoto"}""", UserInfoModel::class.java))

    @Test
    fun pageLoadsAndFollowsLink() {
        val page = "$base/pay_page?order_id=o1"
        val a = open(page)
        assertEquals(page, shadowOf(a.web).lastLoadedUrl)
        // Finishing a page copies the WebView title into the toolbar title.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, page)
        assertEquals(a.web.title, a.findViewById<TextView>(R.id.toolbar_title).text.toString())
        a.go("$base/files/next.html")
        assertEquals("$base/files/next.html", shadowOf(a.web).lastLoadedUrl)
        // A load error replaces the page with the bundled asset error.html.
        shadowOf(a.web).webViewClient.onReceivedError(a.web, -2, "down", "$base/x")
        assertEquals("file:///android_asset/error.html", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun themeAndTitleBarModes() {
        // theme is a hex colour without '#'. It sets the toolbar background and the status bar,
        // and the WebView is constrained below the toolbar.
        var a = open("$base/p?theme=1E3A5F")
        val bar = a.findViewById<View>(R.id.tool_bar)
        assertEquals(Color.parseColor("#1E3A5F"), (bar.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#1E3A5F"), a.window.statusBarColor)
        assertEquals(R.id.tool_bar, (a.web.layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        // Transparent mode clears the toolbar colour and hides its title; the status bar does not
        // take the white theme.
        a = open("$base/p?theme=FFFFFF&title_bar_mode=transparent")
        assertEquals(Color.TRANSPARENT, (a.findViewById<View>(R.id.tool_bar).background as ColorDrawable).color)
        assertEquals(View.GONE, a.findViewById<View>(R.id.toolbar_title).visibility)
        assertNotEquals(Color.WHITE, a.window.statusBarColor)
        // title_bar_mode is also read from the part after '#'. "none" hides the toolbar, and the
        // WebView is no longer placed below it.
        a = open("$base/#/p?title_bar_mode=none")
        assertEquals(View.GONE, a.findViewById<View>(R.id.tool_bar).visibility)
        assertNotEquals(R.id.tool_bar, (a.web.layoutParams as ConstraintLayout.LayoutParams).topToBottom)
    }

    @Test
    fun linkRouting() {
        // Logged in with an empty id photo. certPreview then opens CertificationActivity with the
        // same Url.
        login("")
        val a = open("$base/p")
        a.go("$base/certPreview?id=1")
        assertEquals("$base/certPreview?id=1", a.next().also { assertEquals(CertificationActivity::class.java.name, it.component?.className) }.getStringExtra("Url"))
        // Each payment scheme is handed to an ACTION_VIEW intent with the link as data. The same
        // keys later check the toast shown when no app can open them.
        val apps = mapOf("alipays://pay?a=1" to "请安装支付宝后重试", "weixin://wap/pay?a=1" to "请安装微信后重试", "upwrp://pay?a=1" to "请安装云闪付后重试")
        for (u in apps.keys) {
            a.go(u)
            assertEquals(Intent.ACTION_VIEW to u, a.next().let { it.action to it.dataString })
        }
        // This host is loaded in place rather than opened outside, with a Referer header added.
        a.go("https://wx.tenpay.com/pay?a=1")
        assertEquals("https://wx.tenpay.com/pay?a=1", shadowOf(a.web).lastLoadedUrl)
        assertEquals("https://yaoyao.cebbank.com", shadowOf(a.web).lastAdditionalHttpHeaders["Referer"])
        // The target parameter picks the screen and its extras. course_categories maps its query
        // values to CategoryId and CategoryName, and _blank reopens WebActivity with the logged-in
        // login_name appended.
        val targets = listOf(
            "$base/t?target=topic_list" to (TopicListActivity::class.java to mapOf("url" to "$base/t?target=topic_list")),
            "$base/t?target=topic_info" to (TopicInfoActivity::class.java to mapOf("url" to "$base/t?target=topic_info")),
            "$base/t?target=course_info&course_id=c100" to (TaoCourseInfoActivity::class.java to mapOf("course_id" to "c100")),
            "$base/t?target=course_categories&category_id=k1&category_title=护理" to
                (CourseListActivity::class.java to mapOf("CategoryId" to "k1", "CategoryName" to "护理")),
            "$base/t?target=_blank" to (WebActivity::class.java to mapOf("Url" to "$base/t?target=_blank&login_name=13800000000")))
        for ((u, want) in targets) {
            a.go(u)
            val i = a.next()
            assertEquals(want.first.name, i.component?.className)
            for ((k, v) in want.second) assertEquals(v, i.getStringExtra(k))
        }
        // qqgroup builds an external URI that ends with the androidkey value.
        a.go("$base/t?target=qqgroup&androidkey=K9")
        assertTrue(a.next().dataString!!.let { it.startsWith("mqqopensdkapi://bizAgent/qm/qr?url=") && it.endsWith("K9") })
        a.go("www.example.com/a")
        assertEquals("http://www.example.com/a", shadowOf(a.web).lastLoadedUrl)
        // Unresolvable intents now fail to start, so each app link and qqgroup falls into its
        // toast branch.
        shadowOf(app).checkActivities(true)
        for ((u, toast) in apps + ("$base/t?target=qqgroup&androidkey=K9" to "无法打开")) {
            a.go(u)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun jsBridge() {
        val a = open("$base/p")
        val js = shadowOf(a.web).getJavascriptInterface("android") as WebActivity.JavaScript
        // When logged out, checkLogin returns null and posts the login dialog, which appears only
        // after the main looper runs.
        assertNull(js.checkLogin())
        shadowOf(a.mainLooper).idle()
        assertTrue((a as WebActivity).supportFragmentManager.findFragmentByTag("dialog") is LoginPopMenuNew)
        login("")
        assertEquals("13800000000", js.checkLogin())
        // goTo is called from a background thread, so its dialog shows only after the main looper
        // idles. With an empty id photo it asks for an upload, and the positive button opens
        // UserInfoSettingActivity.
        Thread { js.goTo("certPreview", "$base/cert") }.apply { start(); join() }
        shadowOf(a.mainLooper).idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.upload_id_photo_hint), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(a.mainLooper).idle()
        assertEquals(UserInfoSettingActivity::class.java.name, a.next().component?.className)
        // With an id photo URL set, goTo opens the certificate screen directly with the given Url.
        login("$base/files/id.png")
        js.goTo("certPreview", "$base/cert")
        assertEquals("$base/cert", a.next().getStringExtra("Url"))
        // The chooser lists the requested platforms in order. With no fields given, the share uses
        // the default url, title, text and launcher thumbnail.
        js.callShare("""{"platforms":["weixin","qq"]}""")
        assertArrayEquals(arrayOf<CharSequence>("微信", "QQ"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        var w = ShareAction.lastShared
        assertEquals(listOf("http://share.example", "职业技能", "工作用电脑,学习用手机", R.drawable.ic_launcher_share), listOf(w.url, w.title, w.description, w.thumb.resId))
        // Supplied title, text and url are shared as given, and image becomes a URL thumbnail.
        js.callShare("""{"platforms":["sina"],"title":"T","text":"D","url":"$base/s","image":"$base/i.png"}""")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        w = ShareAction.lastShared
        assertEquals(listOf("$base/s", "T", "D", "$base/i.png"), listOf(w.url, w.title, w.description, w.thumb.url))
        // After a page starts on a host other than base, checkLogin hides the login even though a
        // user is stored, and _blank loads in place with no new activity.
        shadowOf(a.web).webViewClient.onPageStarted(a.web, "https://www.example.com/x", null)
        assertNull(js.checkLogin())
        a.go("https://www.example.com/t?target=_blank")
        assertEquals("https://www.example.com/t?target=_blank" to null, shadowOf(a.web).lastLoadedUrl to a.next())
        // close is ignored while the current page is on a foreign host and finishes the activity
        // once a base page has started.
        js.close()
        assertFalse(a.isFinishing)
        shadowOf(a.web).webViewClient.onPageStarted(a.web, "$base/q", null)
        js.close()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fileChooserHandsBackPick() {
        val a = open("$base/p")
        // got starts as an empty array so that a null result can be told apart.
        var got: Array<Uri>? = arrayOf()
        val pick = Uri.parse("content://media/external/images/media/7")
        // RESULT_OK hands back the picked Uri; a cancel hands back null.
        for (ok in listOf(true, false)) {
            shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, ValueCallback { got = it }, null)
            val req = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, req.action)
            shadowOf(a).receiveResult(req, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(pick))
            assertArrayEquals(if (ok) arrayOf(pick) else null, got)
        }
        for ((types, want) in listOf(arrayOf("image/*", "video/*") to "*/*", arrayOf("") to "*/*", arrayOf("image/*") to "image/*")) {
            shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, ValueCallback { }, object : WebChromeClient.FileChooserParams() {
                override fun getAcceptTypes() = types
                override fun getMode() = MODE_OPEN
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = null
            })
            val req = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(want, req.type)
            assertArrayEquals(types.takeIf { it.size > 1 }, req.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        }
    }
}
