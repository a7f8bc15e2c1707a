/*
 * A DialogFragment with name and password fields that calls ApiUser.signIn. On a non-null user it
 * saves the user through UserManager, shows a success toast and dismisses itself. The login button
 * is disabled while a request is in flight and re-enabled in every callback. Failure text goes
 * into the inline error view, and also into a toast while the fragment is still attached.
 */
package com.ixdalio.rx.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

/**
 * Login dialog: signs in with login name and password and stores the user. A failed login keeps
 * the dialog open and shows the server's message.
 */
class LoginPopMenuNew : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): LoginPopMenuNew {
            return LoginPopMenuNew()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is created, for the no-title style
        // and light Material dialog theme to apply.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_login_pop, container, false)
        val nameEt = view.findViewById<EditText>(R.id.login_name_et)
        val passEt = view.findViewById<EditText>(R.id.login_password_et)
        val errorTv = view.findViewById<TextView>(R.id.login_error_tv)
        val loginBtn = view.findViewById<Button>(R.id.login_btn)
        loginBtn.setOnClickListener {
            // Only the name is trimmed; the password is sent exactly as typed, spaces included.
            val name = nameEt.text.toString().trim()
            val pass = passEt.text.toString()
            when {
                // The checks run in order, so an empty name is flagged first and nothing is sent
                // until both fields are filled.
                name.isEmpty() -> nameEt.error = "请输入用户名"
                pass.isEmpty() -> passEt.error = "请输入密码"
                else -> {
                    errorTv.visibility = View.GONE
                    // Disabling the button keeps repeated taps from starting overlapping sign-in
                    // requests.
                    loginBtn.isEnabled = false
                    ApiUser.signIn("", name, pass, object : Network.OnResponseModelListener<UserInfoModel> {
                        override fun onSuccess(model: UserInfoModel?) {
                            loginBtn.isEnabled = true
                            if (model == null) {
                                showError("登录失败")
                                return
                            }
                            // If the fragment has been detached, context is null, and the user is
                            // neither saved nor the dialog dismissed.
                            val ctx = context ?: return
                            UserManager.setUser(ctx, model)
                            ToastUtils.showToast(ctx, "登录成功")
                            // dismissAllowingStateLoss avoids the exception dismiss throws when
                            // the answer arrives after the host has saved its state.
                            dismissAllowingStateLoss()
                        }

                        override fun onFailure(status: Int, message: String) {
                            loginBtn.isEnabled = true
                            showError(message)
                        }

                        override fun onError(message: String) {
                            loginBtn.isEnabled = true
                            showError(message)
                        }

                        private fun showError(message: String) {
                            errorTv.text = message
                            errorTv.visibility = View.VISIBLE
                            context?.let { ToastUtils.showToast(it, message) }
                        }
                    })
                }
            }
        }
        return view
    }
}
