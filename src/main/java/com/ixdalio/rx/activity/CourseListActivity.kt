package com.ixdalio.rx.activity

/** The courses of one category: extras "CategoryId" and "CategoryName" (the title). */
class CourseListActivity : PlainPageActivity() {
    override fun pageTitle() = intent.getStringExtra("CategoryName") ?: "课程列表"
}
