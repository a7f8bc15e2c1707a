/*
 * Shows an AlertDialog with two single-choice items, preselecting the index passed as gender; -1
 * preselects nothing. Tapping index 0 calls onMaleChecked and any other index calls
 * onFemaleChecked, and the dialog closes after either.
 */
package com.ixdalio.rx.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Single-choice dialog for the user's gender: 0 male, 1 female. */
class SelectGenderView(
    private val activity: Activity,
    private val gender: Int,
    private val listener: OnGenderChangeListener
) {

    interface OnGenderChangeListener {
        fun onMaleChecked()
        fun onFemaleChecked()
    }

    fun show() {
        AlertDialog.Builder(activity)
            .setTitle("选择性别")
            .setSingleChoiceItems(arrayOf("男", "女"), gender) { dialog, which ->
                if (which == 0) listener.onMaleChecked() else listener.onFemaleChecked()
                dialog.dismiss()
            }
            .show()
    }
}
