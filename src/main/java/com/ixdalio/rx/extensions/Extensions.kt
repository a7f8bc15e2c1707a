/*
 * Window helpers: one fills a new DisplayMetrics from the default display; the others hide or show
 * the status bar by adding or clearing the full-screen window flag.
 */
package com.ixdalio.rx.extensions

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager

@Suppress("DEPRECATION")
fun display(activity: Activity): DisplayMetrics {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    return metrics
}

@Suppress("DEPRECATION")
fun hideBar(window: Window) {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

@Suppress("DEPRECATION")
fun showBar(window: Window) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
