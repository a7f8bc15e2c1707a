/*
 * Drives phone-number sign-up: the user enters a mobile number, solves an image code, requests an
 * SMS code, fills in password, nickname and user type, then submits. Field checks run in the click
 * handlers, and each request goes through ApiUser or ApiApp callbacks that hide the progress bar
 * and show the server message on failure. The countdown runnable, `time` and the SMS failure
 * handlers share the resend button state. After signup succeeds, the network layer's default
 * arguments are bound to the new user id and the real-name auth screen opens. onResume finishes
 * registration if the face-authorization flag is set.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.ixdalio.qx.R
import com.ixdalio.rx.GlobalCache
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel.VCode
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.network.user.UserType
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.VerificationUtil
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {

    // Set by requestRegister on success and read in onResume. If it is still null there, the
    // face-authorization branch only clears the flag and nothing else happens.
    var userInfoModel: UserInfoModel? = null

    private var userTypesAdapter: ArrayAdapter<String>? = null


    // Seconds left on the SMS resend countdown. It is shared by the runnable and by
    // requestSnsCode's failure handlers, which both put it back to 60.
    internal var time = 60
    // Built with the Looper of the thread that creates the activity, so the posted runnable runs
    // on that thread.
    internal var handler = Handler()
    // Each run that finds time > 0 decrements it, shows the new value and reschedules itself one
    // second later. Starting from 60, the button shows 59 down to 0 over 60 runs. The 61st run,
    // about a minute after the first, sees 0, re-enables the button and resets time to 60.
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            if (time > 0) {
                time--
                runOnUiThread {
                    get_sns_code.isEnabled = false
                    get_sns_code.text = time.toString() + "秒"
                }
                handler.postDelayed(this, 1000)
            } else {
                runOnUiThread {
                    get_sns_code.text = "获取验证码"
                    get_sns_code.isEnabled = true
                }
                time = 60
            }
        }
    }

    // Id of the chosen user type. It stays empty until a real type is selected, and submit refuses
    // to proceed while it is empty.
    private var userTypeId = ""
    // Spinner labels. Index 0 is the hint added on success, so index i > 0 maps to
    // originUserTypes[i - 1].
    private val userTypes = arrayListOf<String>()
    private val originUserTypes = arrayListOf<UserType>()

    // On success the hint is added first, then one name per returned type, in server order. On
    // failure or error only a toast is shown, and the spinner stays empty.
    private fun requestUserTypes() {
        ApiUser.getUserTypes(object : Network.OnResponseListListener<UserType> {
            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@RegisterActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@RegisterActivity, message)
            }

            override fun onSuccess(list: List<UserType>?) {
                userTypes.add(getString(R.string.select_user_type))
                list?.let {
                    originUserTypes.addAll(it)
                    it.forEach { userTypes.add(it.name) }
                }
                // Safe call: if the adapter has not been created yet, no refresh is sent. initData
                // avoids this by building the spinner before the request.
                userTypesAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun initUserTypeSpinner() {
        // The adapter wraps the userTypes list itself, so later additions appear after
        // notifyDataSetChanged.
        userTypesAdapter = ArrayAdapter<String>(this, R.layout.user_type_view, userTypes)
        registerUserTypeSpinner.adapter = userTypesAdapter
        registerUserTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

            // The label at `position` is compared by name against originUserTypes to find the id.
            // It is not read directly from originUserTypes[position - 1].
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val userTypeName = userTypes[position]
                // The first entry is the "select user type" hint
                val type = if (position - 1 >= 0) originUserTypes[position - 1] else null
                // The registration number field is only shown for user type 8096
                registerNumber.visibility = if (type?.id == "8096") View.VISIBLE else View.GONE
                if (type != null) {
                    // The type is matched by name, so if two types share a name the last one's id
                    // wins. Selecting the hint clears userTypeId.
                    originUserTypes.forEachIndexed { _, userType ->
                        if (userType.name == userTypeName) {
                            userTypeId = userType.id
                        }

                    }
                } else {
                    userTypeId = ""
                }
            }
        }
    }

    override fun initData() {

        // Title view is nullable, so on a layout without it the title is skipped.
        commonTitleTv?.text = "注册"

        // The agreement checkbox starts checked. Submit is only sent while it stays checked.
        checkbox.isChecked = true
        progressbar.visibility = View.GONE
        // Each edit first hides the image-code row. It is shown again, and a fresh image code is
        // fetched, whenever the whole text is a valid mobile number. So every change that leaves a
        // valid number triggers a new request.
        phone_num.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                image_code_layout.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (Tool.isMobileNumber(s.toString())) {
                    image_code_layout.visibility = View.VISIBLE
                    requestImageCode(phone_num.text.toString().trim { it <= ' ' }, RxApplication.getTokenId())
                    image_code.requestFocus()
                } else {
                    image_code_layout.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // The spinner and its adapter must exist before requestUserTypes, so its success callback
        // can refresh the list.
        initUserTypeSpinner()
        setupClick()
        requestUserTypes()

    }

    // If the face-authorization flag is set, it is cleared first so the branch runs once. A stored
    // userInfoModel is then saved as the current user and the screen closes. Otherwise the default
    // request args are rebuilt from whatever user id UserManager holds.
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("注册页")
        RXAnalyties.onResume(this@RegisterActivity,"注册页")
        if (FaceAuthorizeActivity.is_authorized()) {
            FaceAuthorizeActivity.set_authorized(false)
            userInfoModel?.apply {
                ToastUtils.showToast(context, "注册成功")
                UserManager.setUser(context, this)
                finish()
            }
        } else {
            // The lambda reads the user id at the moment it is invoked, not when it is registered
            // here.
            Network.networkConfig.setDefaultArgs {
                val userId = UserManager.getUserId(this@RegisterActivity)
                hashMapOf("user_id" to userId, "userId" to userId,"webPlatformId" to GlobalCache.instance.platformId.toString())
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("注册页")
        RXAnalyties.onPuase(this@RegisterActivity,"注册页")
    }

    // Cancels any pending countdown tick so it does not touch views after destruction.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
    }

    override fun initSubView() {
    }

    override fun initTitleBar() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    private fun setupClick() {
        // Checks run in order and only the first failure is reported, with focus moved to that
        // field. For example, a valid number with an empty image code stops at the image-code
        // check, even if the password is also blank. Work unit and registration number are sent
        // without checks.
        register.setOnClickListener { v ->
            RXAnalyties.onEvent(this@RegisterActivity,v,"REGISTER")
            // trim { it <= ' ' } strips leading and trailing characters whose code is at or below
            // a space, including control characters.
            val loginName = phone_num.text.toString().trim { it <= ' ' }
            val mSnsCode = sns_code.text.toString().trim { it <= ' ' }
            // These locals shadow the synthetic views of the same names, so the password view is
            // reached below as this.password.
            val password = password.text.toString().trim { it <= ' ' }
            val name = nick_name.text.toString().trim { it <= ' ' }
            val identityCode = image_code.text.toString().trim { it <= ' ' }
            val workUnit = workUnit.text.toString().trim { it <= ' ' }
            val registerNumber = registerNumber.text.toString().trim { it <= ' ' }
            when {
                loginName.isBlank() -> {
                    phone_num.error = getString(R.string.forgot_username_null_tip)
                    phone_num.requestFocus()
                }
                !Tool.isMobileNumber(loginName) -> {
                    phone_num.error = getString(R.string.user_change_right_mobile)
                    phone_num.requestFocus()
                }
                identityCode.isBlank() -> {
                    image_code.error = "输入右侧计算结果"
                    image_code.requestFocus()
                }
                password.isBlank() -> {
                    this.password.error = getString(R.string.forgot_password_null_tip)
                    this.password.requestFocus()
                }
                VerificationUtil.instance.isNotPasswordChecked(password) -> {
                    this.password.error = getString(R.string.please_set_a_password_with_more_than_six_letters_and_six_digits)
                    this.password.requestFocus()
                }
                mSnsCode.isBlank() -> {
                    sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                    sns_code.requestFocus()
                }
                name.isBlank() -> {
                    nick_name.error = getString(R.string.forgot_nick_name_null_tip)
                    nick_name.requestFocus()
                }
                // An error is reported when Tool.isStringlegal returns true.
                Tool.isStringlegal(name) -> {
                    nick_name.error = getString(R.string.forgot_username_ilegel_tip)
                    nick_name.requestFocus()
                }
                // Counts UTF-16 chars: an 11-character nickname is rejected, a 10-character one
                // passes.
                name.length > 10 -> {
                    nick_name.error = getString(R.string.login_nickname_less_than_10)
                    nick_name.requestFocus()
                }
                userTypeId.isEmpty() -> {
                    ToastUtils.showToast(this,getString(R.string.select_user_type))
                }
                else -> {
                    hideSoftInput()
                    // The keyboard is hidden before the agreement check, so it also closes when
                    // the toast about the unchecked box appears.
                    if (checkbox.isChecked) {
                        requestRegister(loginName, password, mSnsCode, name, workUnit, userTypeId, registerNumber)
                    } else {
                        ToastUtils.showToast(context, "请阅读注册协议")
                    }
                }
            }
        }
        // Needs a valid mobile number and a non-empty image code. The countdown is then started
        // straight away, without waiting for the SMS response. A failure callback stops it again.
        get_sns_code.setOnClickListener { v ->
            val loginName = phone_num.text.toString().trim { it <= ' ' }
            if (loginName.isBlank()) {
                phone_num.error = getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
                return@setOnClickListener
            } else if (!Tool.isMobileNumber(loginName)) {
                phone_num.error = getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            val identityCode = image_code.text.toString().trim { it <= ' ' }
            if (identityCode.isBlank()) {
                image_code.error = getString(R.string.identityCode)
                image_code.requestFocus()
            } else {
                requestSnsCode(loginName, identityCode)
                handler.post(runnable)
                sns_code.requestFocus()
            }
        }
        // Fetches a new image code for the current number, with no check on the number.
        refresh_image_code.setOnClickListener { v -> requestImageCode(phone_num.text.toString().trim { it <= ' ' }, RxApplication.getTokenId()) }
        procotol_text1.setOnClickListener { v ->
            val intent = Intent(context, ProcotolActivity::class.java)
            // Tells ProcotolActivity which agreement to show. The value is passed through as is.
            intent.putExtra("ProtocolType", 9991)
            context.startActivity(intent)
        }
    }

    // Uses the focused view's window token. With nothing focused, the keyboard is left as it is.
    override fun hideSoftInput() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    // Finishing removes registration from the back stack, so Back from real-name auth does not
    // return here.
    private fun goToRealNameAuth() {
        startActivity(Intent(this,
                RealNameAuthActivity::class.java))
        finish()
    }

    companion object {
        private const val TAG = "RegisterActivity"
        /**
         * Sent as the purpose argument with both the SMS-code and image-code requests.
         */
        private const val TYPE = "register"
    }

    private fun requestRegister(loginName: String, password: String, mSnsCode: String, name: String, workUnit: String,userTypeId:String,registerNumber:String) {
        progressbar.visibility = View.VISIBLE
        // Blocks repeat taps while the request is in flight. Every callback path turns it back on.
        register.isClickable = false
        ApiUser.signUp(loginName, name, password, mSnsCode, workUnit,userTypeId,registerNumber, object : Network.OnResponseModelListener<UserInfoModel> {
            override fun onSuccess(model: UserInfoModel?) {
                progressbar.visibility = View.GONE
                register.isClickable = true
                userInfoModel = model
                // A null model or id becomes an empty string, which is then used as the default
                // user_id and userId.
                val userId = userInfoModel?.id ?: ""
                Network.networkConfig
                        .setDefaultArgs {
                            hashMapOf("user_id" to userId, "userId" to userId, "webPlatformId" to GlobalCache.instance.platformId.toString())
                        }
                // Stores the platform id that was just placed in the default args.
                PreferenceUtils(this@RegisterActivity).savePlatformId(GlobalCache.instance.platformId)
                goToRealNameAuth()
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                progressbar.visibility = View.GONE
                register.isClickable = true
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                progressbar.visibility = View.GONE
                register.isClickable = true
                ToastUtils.showToast(context, message)
            }
        })
    }

    private fun requestSnsCode(loginName: String, identityCode: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.smsCode(loginName, identityCode, TYPE, object : Network.OnResponseStringListener {
            override fun onSuccess(string: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(context, "获取验证成功" + if (string.isEmpty()) "" else string)
                // After a successful SMS send, a new image code is fetched, so another SMS request
                // needs the new image answer.
                requestImageCode(phone_num.text.toString().trim { it <= ' ' }, RxApplication.getTokenId())
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                progressbar.visibility = View.GONE
                // Stops the countdown and restores the button and the 60-second start, so the user
                // can retry at once.
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                progressbar.visibility = View.GONE
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(context, message)
            }

        })
    }


    // The token is not sent with the request. It is only used to strip its occurrences from the
    // returned code.
    fun requestImageCode(loginName: String, token: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.imageCode(loginName, TYPE, object : Network.OnResponseModelListener<VCode> {
            override fun onSuccess(model: VCode?) {
                progressbar.visibility = View.GONE
                model?.apply {
                    // Every occurrence of the token is removed from the returned string, and the
                    // remainder is Base64-decoded and drawn as a bitmap. A null model leaves the
                    // current image unchanged.
                    val buffer = Base64.decode(code.replace(token, ""), Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
                    image.setImageBitmap(bitmap)
                }
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(context, message)
            }

        })
    }
}
