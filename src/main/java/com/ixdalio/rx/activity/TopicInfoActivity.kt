package com.ixdalio.rx.activity

/** Shows the topic page given in the "url" extra. */
class TopicInfoActivity : PlainPageActivity() {
    override fun pageTitle() = "话题详情"
    override fun pageUrl(): String? = intent.getStringExtra("url")
}
