package com.ixdalio.rx.activity

/** Real-name verification screen. */
class RealNameAuthActivity : PlainPageActivity() {
    override fun pageTitle() = "实名认证"
}
