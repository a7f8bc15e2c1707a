package com.ixdalio.rx.activity

/** Course categories screen. */
class CourseCategoryActivity : PlainPageActivity() {
    override fun pageTitle() = "课程分类"
}
