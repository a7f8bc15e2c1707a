/*
 * Handles the answer to a user-info request. On success it saves the returned user info when
 * present, then marks the info as fetched even if the model or its userInfo was null. Failures and
 * errors are only logged and leave the fetched flag untouched.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.util.Log
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.UserModel

/** Stores the user that ApiUser.info returns, and tells UserManager it has been fetched. */
class LoginNameListener(private val context: Context) : Network.OnResponseModelListener<UserModel> {

    override fun onSuccess(model: UserModel?) {
        model?.userInfo?.let { UserManager.setUser(context, it) }
        UserManager.setGetInfo(true)
    }

    override fun onFailure(status: Int, message: String) {
        Log.d("LoginNameListener", "info failed: $status $message")
    }

    override fun onError(message: String) {
        Log.d("LoginNameListener", "info error: $message")
    }
}
