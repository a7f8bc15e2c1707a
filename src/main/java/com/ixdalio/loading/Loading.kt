/*
 * Lays a dimmed overlay with a centered spinner over a view, and removes it again. listPageLoading
 * and hideLoading each find their host through hostOf, so both must be given the same view. The
 * overlay is found again by its tag. listPageLoading adds no second overlay while one is found in
 * the host.
 */
package com.ixdalio.loading

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView

private const val LOADING_TAG = "com.ixdalio.loading.overlay"

/** The view itself when a full-size child can lie over its content, else its parent. */
private fun hostOf(view: View): ViewGroup? =
    if (view is ViewGroup && view !is LinearLayout && view !is ScrollView && view !is NestedScrollView &&
        view !is HorizontalScrollView && view !is AdapterView<*>) view
    else view.parent as? ViewGroup

/** Lays a translucent layer with a ProgressBar over the view until hideLoading(view). */
fun listPageLoading(view: View) {
    val host = hostOf(view) ?: return
    // A repeated call while an overlay is present does nothing, so one hideLoading call removes
    // it.
    if (host.findViewWithTag<View>(LOADING_TAG) != null) return
    val overlay = FrameLayout(view.context).apply {
        tag = LOADING_TAG
        setBackgroundColor(Color.parseColor("#33000000"))
        // Clickable so that taps land on the overlay and not on the views beneath it.
        isClickable = true
        // A high elevation draws it above children that have their own elevation, and with no
        // outline provider it casts no shadow.
        elevation = 100f
        outlineProvider = null
        addView(ProgressBar(context), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    // hostOf avoids linear and scrolling containers, because there this child would be placed
    // after the content instead of over it.
    host.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

fun hideLoading(view: View) {
    val host = hostOf(view) ?: return
    // Does nothing when no overlay is found.
    host.findViewWithTag<View>(LOADING_TAG)?.let { host.removeView(it) }
}
