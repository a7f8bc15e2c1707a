package com.ixdalio.rx.activity

/** Shows the certificate page given in the "Url" extra. */
class CertificationActivity : PlainPageActivity() {
    override fun pageTitle() = "证书"
    override fun pageUrl(): String? = intent.getStringExtra("Url")
}
