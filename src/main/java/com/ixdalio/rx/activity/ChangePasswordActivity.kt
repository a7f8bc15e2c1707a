/*
 * Lets the user change their password from a screen with three text fields. The save button checks
 * them in a fixed order and stops at the first failure, which shows a toast and focuses the field
 * at fault. Only when every check passes is the change sent to the server. The network callback
 * hides the loading indicator in every branch: on success it stores the returned user and closes
 * the screen, and otherwise it shows the message it was given. Page start and end go to two
 * analytics services from onResume and onPause under the same page name.
 */
package com.ixdalio.rx.activity

import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.VerificationUtil
import com.umeng.analytics.MobclickAgent

class ChangePasswordActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.changepassword

    override fun initTitleBar() {}

    override fun initData() {
        commonTitleTv?.text = "修改密码"
        // The fields are read when the button is tapped, so each tap checks the current text.
        findViewById<Button>(R.id.setpassword_save_btn).setOnClickListener {
            val oldPwd = findViewById<EditText>(R.id.oldpassword_edit).editableText.toString()
            val newPwd = findViewById<EditText>(R.id.newpassword_edit).editableText.toString()
            val surePwd = findViewById<EditText>(R.id.setpassword_surepassword_edit).editableText.toString()
            if (TextUtils.isEmpty(oldPwd)) {
                Toast.makeText(context, R.string.old_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.oldpassword_edit).requestFocus()
            } else if (TextUtils.isEmpty(newPwd)) {
                Toast.makeText(context, R.string.new_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.newpassword_edit).requestFocus()
            } else if (VerificationUtil.instance.isNotPasswordChecked(newPwd)) {
                Toast.makeText(context, getText(R.string.please_set_a_password_with_more_than_six_letters_and_six_digits), Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.newpassword_edit).requestFocus()
            } else if (newPwd != surePwd) {
                Toast.makeText(context, R.string.sure_pwd_null_tips, Toast.LENGTH_SHORT).show()
                findViewById<EditText>(R.id.setpassword_surepassword_edit).requestFocus()
            } else {
                changePasswordByNet(oldPwd, newPwd)
            }
        }
    }

    override fun initSubView() {

    }

    override fun onResume() {
        super.onResume()
        // This page name must match the one passed in onPause so that each service can pair the
        // page's start and end.
        MobclickAgent.onPageStart("修改密码页面")
        RXAnalyties.onResume(this,"修改密码页面")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("修改密码页面")
        RXAnalyties.onPuase(this,"修改密码页面")
    }

    private fun changePasswordByNet(oldPW: String, newPW: String) {
        // Every callback below hides this indicator, so any new callback branch must hide it too.
        showLoading()
        // The account comes from the login name stored by UserManager, not from the form.
        ApiUser.updatePassword(UserManager.getLoginName(this), oldPW, newPW,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    override fun onSuccess(model: UserModel.UserInfoModel?) {
                        hideLoading()
                        // A non-null model is expected on success, and it replaces the stored user
                        // before finish closes the screen.
                        UserManager.setUser(context, model!!)
                        // The toast uses applicationContext so it can still show after the
                        // activity finishes.
                        Toast.makeText(applicationContext, getString(R.string.save_pwd_success), Toast.LENGTH_SHORT).show()
                        finish()
                    }

                    override fun onFailure(status: Int, message: String) {
                        // The status is only logged, and the user sees just the message.
                        Log.d(TAG, "onFailure: $status $message")
                        hideLoading()
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(message: String) {
                        // This callback carries no status, and its message is shown unchanged.
                        Log.d(TAG, "onError: $message")
                        hideLoading()
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    companion object {
        private const val TAG = "ChangePasswordActivity"
    }
}
