/*
 * Picks the registration agreement text or an empty generic agreement page from the ProtocolType
 * extra.
 */
package com.ixdalio.rx.activity

/** Shows an agreement; extra "ProtocolType" 9991 is the registration agreement. */
class ProcotolActivity : PlainPageActivity() {

    /**
     * A missing extra reads as 0, so only 9991 gives the registration title and text.
     */
    private fun isRegister() = intent.getIntExtra("ProtocolType", 0) == 9991

    override fun pageTitle() = if (isRegister()) "注册协议" else "协议"

    override fun pageText() = if (isRegister())
        "欢迎注册本平台。注册即表示您同意：\n" +
            "1. 提供真实、准确的个人信息，并妥善保管账号和密码；\n" +
            "2. 仅将账号用于本人学习，不转让、不出借；\n" +
            "3. 遵守法律法规，不发布违法或侵权内容；\n" +
            "4. 平台依法保护您的个人信息，未经同意不向第三方提供。"
    else ""
}
