package com.ixdalio.rx.payment.ui

import android.app.ProgressDialog
import android.content.Context

/** The one "please wait" dialog shown while an order is being placed. */
@Suppress("DEPRECATION")
object WaitingDialog {

    private var dialog: ProgressDialog? = null

    fun showWaiting(context: Context) {
        hideWaiting()
        dialog = ProgressDialog.show(context, null, "请稍候…", true, false)
    }

    fun hideWaiting() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
