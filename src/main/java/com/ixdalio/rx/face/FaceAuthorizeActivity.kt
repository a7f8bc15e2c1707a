package com.ixdalio.rx.face

import com.ixdalio.rx.activity.PlainPageActivity

/** Face verification screen; the flag tells a returning caller that authorization happened. */
class FaceAuthorizeActivity : PlainPageActivity() {

    override fun pageTitle() = "人脸认证"

    companion object {
        private var authorized = false

        @JvmStatic
        fun is_authorized(): Boolean = authorized

        @JvmStatic
        fun set_authorized(authorized: Boolean) {
            this.authorized = authorized
        }
    }
}
