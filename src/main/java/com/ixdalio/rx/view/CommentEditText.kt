/*
 * Overrides onKeyPreIme so that a callback set through setBackListener runs when Back is released
 * while the field has the keyboard. The base result is returned unchanged.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/** EditText that reports Back pressed while it holds the keyboard; the key still goes on. */
class CommentEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var backListener: (() -> Unit)? = null

    fun setBackListener(listener: () -> Unit) {
        backListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_UP triggers the callback, so one press calls it once rather than on both
        // down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            backListener?.invoke()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
