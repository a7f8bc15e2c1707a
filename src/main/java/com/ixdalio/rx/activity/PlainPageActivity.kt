/*
 * Base for screens that show only a title and one piece of content. Subclasses supply the title
 * and either a URL or a text, and initData, which BaseActivity calls last in onCreate, fills the
 * shared layout.
 */
package com.ixdalio.rx.activity

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

/** A screen with a title and either a web page (when pageUrl() gives one) or a text. */
abstract class PlainPageActivity : BaseActivity() {

    abstract fun pageTitle(): String

    open fun pageUrl(): String? = null

    open fun pageText(): String = ""

    override fun getLayoutId(): Int = R.layout.activity_plain_page

    override fun initTitleBar() {}

    override fun initSubView() {}

    override fun initData() {
        commonTitleTv?.text = pageTitle()
        val web = findViewById<WebView>(R.id.page_web)
        val text = findViewById<TextView>(R.id.page_text)
        val url = pageUrl()
        // A null or empty URL falls back to text, which stays empty unless pageText is overridden.
        if (url.isNullOrEmpty()) {
            web.visibility = View.GONE
            text.text = pageText()
        } else {
            text.visibility = View.GONE
            // JavaScript is on for loaded pages; a plain WebViewClient keeps link navigation
            // inside this WebView.
            web.settings.javaScriptEnabled = true
            web.webViewClient = WebViewClient()
            web.loadUrl(url)
        }
    }
}
