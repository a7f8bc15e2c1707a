package com.ixdalio.rx.activity

/** Shows the topic list page given in the "url" extra. */
class TopicListActivity : PlainPageActivity() {
    override fun pageTitle() = "话题"
    override fun pageUrl(): String? = intent.getStringExtra("url")
}
