/*
 * Lets a user set a new password for the phone number passed in by the caller. initData must run
 * first: it reads the number from the "PHONE" extra, starts tracking the new-password field and
 * wires the confirm button. Each edit stores the trimmed text in newPass. A confirm click checks
 * that text with VerificationUtil, and only then hands it with the phone to ResetPassController,
 * whose listener shows a toast and closes the screen on success.
 */
package com.ixdalio.rx.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.controller.ResetPassController
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.VerificationUtil
import com.ixdalio.rx.view.ResetPassView

class ResetPassActivity : BaseActivity(), ResetPassView, View.OnClickListener {

    override fun getLayoutId() = R.layout.activity_reset_pass
    override fun initTitleBar() {}
    override fun initSubView() {}

    /**
     * Set in initPhone, so it must not be read before initData has run; reading an unset lateinit
     * property throws.
     */
    private lateinit var phone: String
    private val controller = ResetPassController(this)
    /**
     * Starts empty, so a click before any typing validates an empty password.
     */
    private var newPass = ""

    override fun initData() {
        commonTitleTv?.text = getText(R.string.reset_password)
        initPhone()
        initNewPasswordWatcher()
        findViewById<AppCompatButton>(R.id.resetPassNewConfirmButton).setOnClickListener(this)
    }

    private fun initPhone() {
        phone = intent.getStringExtra("PHONE")
    }

    private fun initNewPasswordWatcher() {
        findViewById<EditText>(R.id.resetPassNew).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Trimming here keeps leading and trailing spaces out of both the validity check
                // and the request.
                newPass = s.toString().trim()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun resetPassword() {
        controller.resetPassword(newPass, phone, object : Network.OnResponseBaseListener{
            override fun onSuccess() {
                Toast.makeText(this@ResetPassActivity, R.string.modify_success, Toast.LENGTH_SHORT).show()
                finish()
            }

            // Failure and error show the same toast and keep the screen open, so the user can edit
            // the password and try again.
            override fun onFailure(status: Int, message: String) {
                Toast.makeText(this@ResetPassActivity, R.string.modify_failed, Toast.LENGTH_SHORT).show()
            }

            override fun onError(message: String) {
                Toast.makeText(this@ResetPassActivity, R.string.modify_failed, Toast.LENGTH_SHORT).show()
            }

        })

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.ixdalio.app.zyjnts.ning.R.id.resetPassNewConfirmButton -> {
                val util = VerificationUtil.getInstance()
                val isPasswordValid = util.isPasswordChecked(newPass)
                // Invalid input only shows a toast; no request is sent.
                if (isPasswordValid) {
                    resetPassword()
                } else {
                    Toast.makeText(this@ResetPassActivity, R.string.please_set_a_password_with_more_than_six_letters_and_six_digits, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
