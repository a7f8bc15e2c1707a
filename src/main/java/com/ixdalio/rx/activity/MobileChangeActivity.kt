package com.ixdalio.rx.activity

/** Changing the mobile number screen. */
class MobileChangeActivity : PlainPageActivity() {
    override fun pageTitle() = "修改手机号"
}
