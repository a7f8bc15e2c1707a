/*
 * Fixes the order of screen setup. onCreate sets the layout from getLayoutId, looks up the
 * optional title text and close button, then calls initTitleBar, initSubView and initData in that
 * order. Screens can show or hide the shared loading overlay on their layout root and hide the
 * soft keyboard.
 */
package com.ixdalio.rx.base

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.loading.listPageLoading
import com.ixdalio.qx.R
import com.ixdalio.loading.hideLoading as hideOverlay

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Null when the layout has no view with this id, so subclasses reach it through safe calls.
     */
    var commonTitleTv: TextView? = null
    var closeIb: ImageButton? = null
    val context: Context
        get() = this

    protected abstract fun getLayoutId(): Int
    protected abstract fun initTitleBar()
    protected abstract fun initSubView()
    protected abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        commonTitleTv = findViewById(R.id.commonTitleTv)
        closeIb = findViewById(R.id.close_ib)
        initTitleBar()
        initSubView()
        initData()
    }

    fun showLoading() {
        contentRoot()?.let { listPageLoading(it) }
    }

    fun hideLoading() {
        contentRoot()?.let { hideOverlay(it) }
    }

    open fun hideSoftInput() {
        // Without a focused view there is no window token to hide the keyboard from.
        val view = currentFocus ?: return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The first child of the content frame is the root of the layout set in onCreate; null when
     * the frame has no child.
     */
    private fun contentRoot() = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
}
