/*
 * Hosts one WebView page opened from an intent URL, styles its toolbar from that URL's query, and
 * routes each link: payment and other app schemes go to outside apps, a "target" query parameter
 * opens native screens, and plain http/https loads in place. A JavaScript bridge named "android"
 * lets the page read the login name, open certification, close the screen and open a share board.
 * Every bridge call, and forwarding the login name on "_blank" links, is gated by pageTrusted.
 * pageTrusted compares the host kept in pageHost at each page start with the host of the launch
 * URL. A file input hands its callback to uploadMessageAboveL, which onActivityResult answers
 * under request code 10010.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.githang.statusbar.StatusBarCompat
import com.google.gson.JsonParser
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_web.*
import java.util.Locale

class WebActivity : AppCompatActivity() {
    /**
     * Set to this activity in onCreate and used as the Context for intents, the bridge's login
     * lookup and share images.
     */
    var context: Context? = null
    /**
     * Pending callback of the page's file input, stored by onShowFileChooser and answered then
     * cleared in onActivityResult.
     */
    var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    // Host of the page being shown; the bridge and "_blank" links (which carry the login name) serve only
    // pages of the host this screen was opened on.
    @Volatile
    private var pageHost: String? = null


    /**
     * The layout must be set first because the synthetic views tool_bar, web and toolbar_title
     * resolve against it; initToolsBar runs before initData because initData may hide or recolor
     * that toolbar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        context = this
        this.initToolsBar()
        this.initData()
    }

    /**
     * Steps back through the WebView's history first and only leaves the screen when none is left;
     * the toolbar arrow also routes here.
     */
    override fun onBackPressed() {
        if (web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Hides the action bar's own title, since toolbar_title, filled from the page title in
     * onPageFinished, shows it instead.
     */
    private fun initToolsBar() {
        setSupportActionBar(tool_bar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
        tool_bar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Sets up the WebView, installs both clients and the bridge, loads the launch URL, then styles
     * the toolbar from that URL's query; the styling reads only the URL string, not the loaded
     * page.
     */
    fun initData() {
        web.settings.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            // Cached copies are used even when stale, and the network only when nothing is cached;
            // onDestroy clears the disk cache.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            domStorageEnabled = true
            databaseEnabled = true
            var cacheDirPath: String = filesDir.absolutePath
            println("cacheDirPath=" + cacheDirPath)
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSupportZoom(false)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            // Fixed at 100 so the system font size setting does not scale page text.
            textZoom = 100

            // Honors the page's viewport meta tag and zooms out so the content fits the width.
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        // Scripts reach this as window.android; its methods run on a WebView background thread,
        // which is why pageHost is volatile and UI work is posted with runOnUiThread.
        web.addJavascriptInterface(JavaScript(), "android")

        web.webViewClient = (object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Recorded at every page start, redirects included, so pageTrusted judges the page
                // now showing.
                pageHost = Uri.parse(url).host
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The page's title; title_bar_mode may have hidden this view.
                toolbar_title.text = view.title
            }

            override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler, error: SslError
            ) {
                // Any certificate error aborts the load instead of proceeding.
                handler.cancel()
            }

            // Every branch returns true, so the WebView never follows a link by itself: either an
            // app is started or goToTarget decides, reloading plain http/https through
            // view.loadUrl.
            override fun shouldOverrideUrlLoading(
                view: WebView, url: String
            ): Boolean {
                // Matched anywhere in the URL and checked before the schemes, so it opens
                // CertificationActivity directly, without the id-photo check goToCertification
                // applies to the bridge call.
                if (url.contains("certPreview")) {
                    startActivity(
                        Intent(context, CertificationActivity::class.java)
                            .putExtra(URL, url)
                    )
                    return true
                }
                // Payment-app scheme links are handed to the system; if no app takes them,
                // startActivity throws and a toast is shown instead.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@WebActivity, "请安装支付宝后重试", Toast.LENGTH_SHORT
                        ).show()
                    }
                    return true
                } else if (url.startsWith("weixin:")) {//weixin://wap/pay
                    try {
                        var intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@WebActivity, "请安装微信后重试", Toast.LENGTH_SHORT
                        ).show()
                    }
                    return true
                } else if (url.startsWith("https://wx.tenpay.com")) {
                    val extraHeaders = HashMap<String, String>()
                    extraHeaders["Referer"] = "https://yaoyao.cebbank.com"

                    view.loadUrl(url, extraHeaders)
                    return true
                } else if (url.startsWith("upwrp://")) {
                    try {
                        var intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@WebActivity, "请安装云闪付后重试", Toast.LENGTH_SHORT
                        ).show()
                    }
                    return true
                } else {
                    goToTarget(view, url)
                    return true
                }
            }

            override fun onReceivedError(
                view: WebView, errorCode: Int, description: String, failingUrl: String
            ) {
                // Only printed; whatever the code, every error reaching this overload ends by
                // replacing the page with the bundled error.html asset.
                if (errorCode == 404) {
                    print("404")
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
                view.loadUrl("file:///android_asset/error.html")
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Left to the platform default; the bundled error page comes only from the
                // overload above and from onReceivedHttpError.
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Matches only when the failed request is the document in the view, so a failing
                // image or script does not replace the whole page.
                if (request.url.toString() == view.url) {
                    view.loadUrl("file:///android_asset/error.html")
                }
            }
        })

        web.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Kept until onActivityResult answers it; returning true below tells the
                    // WebView the chooser is handled here.
                    uploadMessageAboveL = filePathCallback
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    if (fileChooserParams != null) {
                        //设置选择文件的MIME类型: one type as it is, several or none as */* with the list as an extra
                        val types = fileChooserParams.acceptTypes.orEmpty().filter { it.isNotBlank() }
                        intent.type = types.singleOrNull() ?: "*/*"
                        if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
                    } else {
                        intent.type = null
                    }
                    // Request code 10010 must match the check in onActivityResult.
                    startActivityForResult(intent, 10010)
                }
                return true
            }

        })

        val url: String? = intent.getStringExtra(URL)
        web.loadUrl(url)
        // Seeded right away from the launch URL rather than waiting for onPageStarted.
        pageHost = url?.let { Uri.parse(it).host }
        try {
            // With no URL extra, url!! throws and the outer catch silently skips all toolbar
            // styling, leaving the default bar.
            val uri = Uri.parse(url!!)
            try {
                val theme: String? = uri.getQueryParameter("theme")
                if (!TextUtils.isEmpty(theme)) {
                    // A theme without "#" gets one, e.g. theme=ff0000 becomes "#ff0000"; a value
                    // Color.parseColor rejects throws and is only printed, and a light color is
                    // ignored unless isColorDark passes it.
                    var colorStr = if (!theme!!.startsWith("#")) "#$theme" else theme
                    var color = Color.parseColor(colorStr)
                    if (isColorDark(color)) {
                        StatusBarCompat.setStatusBarColor(this@WebActivity, color)
                        tool_bar.setBackgroundColor(color)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Maps "/#/" to "/" so a query after a hash route becomes a real query:
            // "a/#/p?title_bar_mode=none" turns into "a/p?title_bar_mode=none"; before that, the
            // query sat in the fragment and getQueryParameter returned null.
            var mode = uri.toString().replace("/#/", "/")
            mode = (Uri.parse(mode).getQueryParameter("title_bar_mode") ?: "").toLowerCase(Locale.CHINA)
            // The toolbar keeps its place but shows no background or title, and the WebView keeps
            // its layout constraints.
            if (mode == "transparent") {
                tool_bar.setBackgroundColor(Color.TRANSPARENT)
                toolbar_title.visibility = View.GONE
            } else if (mode == "none") {
                tool_bar.visibility = View.GONE
            } else {
                // Any other mode, including none given: the WebView's top is moved from the
                // parent's top to below the toolbar, so the bar no longer overlaps the page.
                var layoutParams = (web.layoutParams as ConstraintLayout.LayoutParams)
                layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                layoutParams.topToBottom = com.ixdalio.app.zyjnts.ning.R.id.tool_bar
                web.layoutParams = layoutParams
                toolbar_title.visibility = View.VISIBLE
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Has only a positive button, which dismisses the dialog and opens UserInfoSettingActivity.
     */
    private fun showUploadIdPhotoDialog() {
        AlertDialog.Builder(this).setTitle(R.string.warm_tips).setMessage(R.string.upload_id_photo_hint)
            .setPositiveButton(R.string.go_to_upload) { di: DialogInterface, i: Int ->
                di.dismiss()
                startActivity(Intent(this, UserInfoSettingActivity::class.java))
            }.show()
    }

    /**
     * Opens the certificate screen only when an id photo URL is stored; an empty one shows the
     * dialog instead and the url is dropped.
     */
    private fun goToCertification(type: String, url: String) {
        if (UserManager.getIdPhotoUrl(this).isEmpty()) {
            showUploadIdPhotoDialog()
        } else {
            startActivity(
                Intent(context, CertificationActivity::class.java).putExtra(URL, url)
            )
        }
    }

    /**
     * Routes a link by its "target" query parameter, compared ignoring case; with no matching
     * target only http and https URLs load in the view, and other schemes are dropped.
     */
    private fun goToTarget(view: WebView, url: String) {
        var url2 = url
        var uri = Uri.parse(url2)
        if (uri.scheme == null) {
            url2 = "http://$url2"
            uri = Uri.parse(url2)
        }
        val target: String? = uri.getQueryParameter("target")
        if ("topic_list".equals(target, true)) {
            val intent = Intent(this.context, TopicListActivity::class.java)
            intent.putExtra("url", uri.toString())
            startActivity(intent)
        } else if ("topic_info".equals(target, true)) {
            val intent = Intent(this.context, TopicInfoActivity::class.java)
            intent.putExtra("url", uri.toString())
            startActivity(intent)
        } else if ("course_info".equals(target, true)) {
            val intent = Intent(this.context, TaoCourseInfoActivity::class.java)
            intent.putExtra("course_id", uri.getQueryParameter("course_id"))
            startActivity(intent)
        } else if ("course_categories".equals(target, true)) {
            val intent = Intent()
            intent.setClass(this, CourseListActivity::class.java)
            intent.putExtra("CategoryId", uri.getQueryParameter("category_id"))
            intent.putExtra("CategoryName", uri.getQueryParameter("category_title"))
            startActivity(intent)
        } else if ("_blank".equals(target, true) && pageTrusted()) {
            url2 = uri.buildUpon().appendQueryParameter("login_name", context?.let { UserManager.getLoginName(it) }).build().toString()
            startActivity(Intent(this.context, WebActivity::class.java).putExtra("Url", url2))
        } else if ("qqgroup".equals(target, true)) {
            try {
                // A missing androidkey makes !! throw, which the catch turns into the toast, as
                // does having no app for the built URI.
                url2 = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + uri.getQueryParameter("androidkey")!!
                val intent = Intent()
                intent.data = Uri.parse(url2)
                startActivity(intent) // 此Uri为群的资料页
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showToast(context, "无法打开")
            }

        } else if ("http".equals(uri.scheme!!, true) || "https".equals(uri.scheme!!, true)) {
            view.loadUrl(url2)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        web.onWindowFocusChanged(hasFocus)
    }

    override fun onResume() {
        super.onResume()
        // Each resume call is paired with the matching call in onPause for the WebView and both
        // analytics trackers.
        web.onResume()
        MobclickAgent.onResume(this)
        RXAnalyties.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        RXAnalyties.onPuase(this)
        web.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clearCache(true) also removes disk files and must come before destroy, after which the
        // WebView cannot be used.
        web.clearCache(true)
        web.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch answers the stored callback once and clears it; a cancel replies null, and a
        // pick passes only the single data.data URI.
        if (requestCode == 10010) {
            if (resultCode != Activity.RESULT_OK) {
                uploadMessageAboveL?.onReceiveValue(null)
                uploadMessageAboveL = null
            }

            if (resultCode == Activity.RESULT_OK) {
                val result: Uri? = data?.data
                uploadMessageAboveL?.onReceiveValue(if (result == null) null else arrayOf(result))
                uploadMessageAboveL = null
            }
        }
    }

    companion object {
        const val URL = "Url"

        fun isColorDark(color: Int): Boolean {
            // Inverted luma: red (255,0,0) gives 1 - 76.2/255 ≈ 0.70, dark; gray (200,200,200)
            // gives 1 - 200/255 ≈ 0.22, not dark; the 0.3 cut means luma at most about 178.5.
            val grayLv = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            return grayLv >= 0.3
        }
    }

    /**
     * Compares the current page's host with the launch URL's host as exact strings, so after a
     * redirect to another host every bridge call and "_blank" forward refuses.
     */
    private fun pageTrusted() = pageHost == intent.getStringExtra(URL)?.let { Uri.parse(it).host }

    /**
     * Methods exposed to page scripts; each one checks pageTrusted first and does nothing, or
     * returns null, when it fails.
     */
    inner class JavaScript {

        @JavascriptInterface
        fun checkLogin(): String? {
            // Gives the login name only to a page on the launch host while a user is logged in;
            // scripts see null otherwise.
            return if (pageTrusted() && UserManager.isLogin(this@WebActivity)) {
                context?.let { UserManager.getLoginName(it) }
            } else {
                null
            }
        }

        @JavascriptInterface
        fun goTo(type: String, url: String) {
            // Only the "certPreview" type is acted on, posted to the UI thread because
            // goToCertification shows a dialog or starts an activity.
            if (type == "certPreview" && pageTrusted()) {
                runOnUiThread { goToCertification(type, url) }
            }
        }

        @JavascriptInterface
        fun close() {
            if (pageTrusted()) this@WebActivity.finish()
        }

        @JavascriptInterface
        fun callShare(json: String) {
            // Expects JSON with a "platforms" array of names for SHARE_MEDIA.convertToEmun plus
            // optional title, text, url and image; blank fields fall back to built-in defaults.
            if (!pageTrusted()) return
            runOnUiThread {
                Log.i("===========", json)
                val map = JsonParser().parse(json).asJsonObject
                val platformNames = map.get("platforms").asJsonArray
                val platforms = arrayOfNulls<SHARE_MEDIA>(platformNames.size())
                for (i in 0 until platformNames.size()) {
                    platforms[i] = SHARE_MEDIA.convertToEmun(platformNames.get(i).asString)
                }
                val title = map.get("title")?.asString
                val text = map.get("text")?.asString
                val url = map.get("url")?.asString
                val imagePath = map.get("image")?.asString
                // An empty image uses the bundled launcher drawable; anything else is passed on as
                // a path or URL.
                val image: UMImage = if (TextUtils.isEmpty(imagePath)) {
                    UMImage(context, R.drawable.ic_launcher_share)//资源文件
                } else {
                    UMImage(context, imagePath)//网络图片
                }
                val shareText = if (TextUtils.isEmpty(text)) "工作用电脑,学习用手机" else text
                val shareTitle = if (TextUtils.isEmpty(title)) "职业技能" else title
                val shareUrl = if (TextUtils.isEmpty(url)) "http://share.example" else url

                RXAnalyties.onEvent(this@WebActivity,"SHARE")
                // Works in two steps: this ShareAction shows a board limited to the given
                // platforms, and a tap builds a web link card and shares it to the chosen media
                // with a second ShareAction.
                ShareAction(this@WebActivity).setDisplayList(*platforms)
                    .setShareboardclickCallback { platform, media ->
                        val sharedPage = UMWeb(shareUrl)
                        sharedPage.setDescription(shareText)
                        sharedPage.setTitle(shareTitle)
                        sharedPage.setThumb(image)

                        ShareAction(this@WebActivity).setPlatform(media)
                            .withMedia(sharedPage)
                            .setCallback(object : UMShareListener {
                                override fun onStart(media: SHARE_MEDIA?) {
                                }

                                override fun onResult(media: SHARE_MEDIA?) {
                                }

                                override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
                                }

                                override fun onCancel(media: SHARE_MEDIA?) {
                                }
                            }).share()
                    }.open()
            }
        }
    }
}
