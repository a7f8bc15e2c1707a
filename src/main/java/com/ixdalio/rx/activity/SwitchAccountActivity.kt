package com.ixdalio.rx.activity

/** Switching accounts screen. */
class SwitchAccountActivity : PlainPageActivity() {
    override fun pageTitle() = "切换账号"
}
