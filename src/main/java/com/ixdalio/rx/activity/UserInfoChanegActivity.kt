/*
 * Edits one profile field, chosen by the integer "changeType" extra: 9995 is the nickname, 9992
 * the signature, 9996 the work unit and 9997 the register number. initData reads the current value
 * from UserManager and puts it in the single EditText, or shows a field-specific hint when the
 * value is blank, then sets the page title. On click, onChangeClick rejects blank or overlong text
 * and then calls the matching ApiUser update. All updates share one listener, which stores the
 * returned user and closes the page, or else shows the server message. Page start and end are
 * reported to both analytics tools.
 */
package com.ixdalio.rx.activity

import android.util.Log
import android.widget.Button
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.umeng.analytics.MobclickAgent

class UserInfoChanegActivity : BaseActivity() {

    /**
     * Holds one of the four codes; it is 0 when the extra is absent, which falls to the else
     * branches in both initData and onChangeClick.
     */
    private var changeType = 0
    private var backBtnString: String = ""
    private var initEditString: String = ""
    /**
     * Only set for the first three codes, and only when the stored value is blank.
     */
    private var hintString: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_user_setting_change
    }

    override fun initTitleBar() {
    }

    override fun initSubView() {

    }

    protected override fun initData() {
        changeType = intent.getIntExtra("changeType", 0)
        when (changeType) {
            // 昵称
            9995 -> {
                backBtnString = getString(R.string.user_change_nickname)
                initEditString = UserManager.getNickName(context)
                if (initEditString.isBlank()) {
                    hintString = getString(R.string.login_nickname_null_tip)
                }
            }
            // 签名
            9992 -> {
                backBtnString = getString(R.string.user_change_sign)
                initEditString = UserManager.getSignature(context)
                if (initEditString.isBlank()) {
                    hintString = getString(R.string.descript_hint)
                }
            }
            // 工作单位
            9996 -> {
                backBtnString = getString(R.string.user_change_work_unit)
                initEditString = UserManager.getWorkUnit(context)
                if (initEditString.isBlank()) {
                    hintString = getString(R.string.please_enter_the_work_unit)
                }
            }
            // 注册编号
            9997 -> {
                backBtnString = getString(R.string.modify_the_register_number)
                // There is no hint here: when UserManager returns null, the prompt string itself
                // becomes initEditString and is therefore placed in the field as editable text.
                initEditString = UserManager.getRegisterNumber(context) ?:getString(R.string.please_enter_the_register_number)
            }
            else -> {
                backBtnString = getString(R.string.user_change_selfinfo)
            }
        }

        // A non-blank value is shown after passing through Tool.getStringButNum; otherwise the
        // field stays empty and hintString is used as its hint.
        if (!initEditString.isBlank()) {
            findViewById<EditText>(R.id.user_change_et).setText(Tool.getStringButNum(initEditString))
        } else {
            findViewById<EditText>(R.id.user_change_et).hint = hintString
        }

        // Moves the cursor to the end. The shown text comes from Tool.getStringButNum, so its
        // length may differ from initEditString; an out-of-range position makes setSelection
        // throw, and the catch only logs it.
        if (initEditString.isNotEmpty()) {
            try {
                findViewById<EditText>(R.id.user_change_et).setSelection(initEditString.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        commonTitleTv?.text = backBtnString
        findViewById<Button>(R.id.user_change_btn).setOnClickListener { onChangeClick() }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("更改个人信息页")
        RXAnalyties.onResume(this, "更改个人信息页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("更改个人信息页")
        RXAnalyties.onPuase(this, "更改个人信息页")
    }

    private fun onChangeClick() {
        val changeInfomation = findViewById<EditText>(R.id.user_change_et).text.toString()

        // The blank check runs before the network check, so input made only of whitespace is
        // refused even when offline.
        if (changeInfomation.isBlank()) {
            ToastUtils.showToast(context, "更改信息不能为空")
            findViewById<EditText>(R.id.user_change_et).requestFocus()
            return
        }

        if (NetUtil.isNetworkAvalibleService(context)) {
            when (changeType) {
                9995 -> {
                    // Each field has its own length limit: 10 characters for the nickname, 28 for
                    // the signature and 30 for the work unit. For example, an 11-character
                    // nickname gets a toast and refocuses the field without sending a request.
                    if (changeInfomation.length > 10) {
                        ToastUtils.showToast(context, R.string.login_nickname_less_than_10)
                        findViewById<EditText>(R.id.user_change_et).requestFocus()
                    } else {
                        showLoading()
                        ApiUser.updateNickName(UserManager.getLoginName(context), changeInfomation, userInfoModelOnResponseModelListener)
                    }
                }
                9992 -> {
                    if (changeInfomation.length > 28) {
                        ToastUtils.showToast(context, R.string.login_sign_less_than_28)
                        findViewById<EditText>(R.id.user_change_et).requestFocus()
                    } else {
                        showLoading()
                        ApiUser.updateSignature(UserManager.getLoginName(context), changeInfomation, userInfoModelOnResponseModelListener)
                    }
                }
                9996 -> {
                    if (changeInfomation.length > 30) {
                        ToastUtils.showToast(context, R.string.work_unit_name_too_long)
                        findViewById<EditText>(R.id.user_change_et).requestFocus()
                    } else {
                        showLoading()
                        ApiUser.updateWorkUnit(UserManager.getLoginName(context), changeInfomation, userInfoModelOnResponseModelListener)
                    }
                }
                9997 -> {
                    // No length limit is applied to the register number before it is sent.
                    ApiUser.updateRegisterNumber(UserManager.getLoginName(context), changeInfomation, userInfoModelOnResponseModelListener)
                }
                else -> {
                    // An unknown type sends nothing; it only resets backBtnString, which is not
                    // shown again after initData.
                    backBtnString = getString(R.string.user_change_selfinfo)
                }
            }
        } else {
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }

    /**
     * One instance is shared by all four update calls. A null model on success still finishes the
     * page without changing the stored user.
     */
    private val userInfoModelOnResponseModelListener = object : Network.OnResponseModelListener<UserInfoModel> {
        override fun onSuccess(model: UserInfoModel?) {
            hideLoading()
            if (model!=null) {
                UserManager.setUser(context, model)
            }
            finish()
        }

        // Failure and error both keep the page open with the message, so the user can edit the
        // text and retry.
        override fun onFailure(status: Int, message: String) {
            Log.d(TAG, "onFailure: $status $message")
            hideLoading()
            ToastUtils.showToast(context, message)
        }

        override fun onError(message: String) {
            Log.d(TAG, "onError: $message")
            hideLoading()
            ToastUtils.showToast(context, message)
        }
    }

    companion object {

        private val TAG = "UserInfoChanegActivity"
    }

}
