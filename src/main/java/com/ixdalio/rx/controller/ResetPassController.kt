package com.ixdalio.rx.controller

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.view.ResetPassView

/** Sends the new password for a phone number on behalf of its ResetPassView. */
class ResetPassController(private val view: ResetPassView) {

    fun resetPassword(newPass: String, phone: String, listener: Network.OnResponseBaseListener) {
        ApiUser.resetPassword(newPass, phone, listener)
    }
}
