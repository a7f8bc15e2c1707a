/*
 * Robolectric tests of the course info screen against the test backend. Each test opens a course
 * by id through open and checks what the screen shows: pager tabs, buy button, expired notice,
 * favourite icon, comments and enrolment. Tests that need a login call newUser first, and most
 * others clear the stored user so the screen runs logged out. tabs reads the titles the pager's
 * adapter holds, and favIcon reads the resource id that the favourite menu icon was built from.
 */
package com.ixdalio.rx.course

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.CourseCategoryActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.LoginPopMenuNew
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseScreenTest {
    /**
     * Titles of every page the adapter holds, in page order.
     */
    private fun TaoCourseInfoActivity.tabs() = v<ViewPager>(R.id.pager).adapter!!.let { a -> (0 until a.count).map { a.getPageTitle(it) } }
    /**
     * The drawable resource id the icon was created from, which tells the marked icon from the
     * unmarked one.
     */
    private fun TaoCourseInfoActivity.favIcon() = shadowOf(v<Toolbar>(R.id.toolbar).menu.findItem(R.id.favar).icon).createdFromResId

    @Test
    fun opensCourseWithCoverTabsCatalogAndComments() {
        UserManager.clearUser(app)
        val a = open("c100").get()
        // Waits for two loads: the cover replacing its default drawable, and a comment line ending
        // in the given text.
        waitUntil { shadowOf(a.v<ImageView>(R.id.cover).drawable).createdFromResId != R.drawable.default_null && a.window.decorView.find { it.endsWith("\n讲得很清楚，推荐。") } != null }
        assertEquals(View.VISIBLE, a.v<View>(R.id.buy_button).visibility)
        assertEquals(listOf("简介", "目录"), a.tabs())
        assertEquals(0, a.v<ViewPager>(R.id.pager).currentItem)
        // Moving to the second page loads the catalogue, which must show its last section before
        // the chapter and section titles are checked.
        a.v<ViewPager>(R.id.pager).currentItem = 1
        waitUntil { a.window.decorView.text("2.2 流程控制") != null }
        for (t in listOf("第一章 入门", "1.1 课程介绍", "第二章 语法")) assertTrue(t, a.window.decorView.text(t) != null)
    }

    @Test
    fun tabsFollowCourseType() {
        UserManager.clearUser(app)
        val p = open("p300").get()
        assertEquals(listOf("简介", "课程"), p.tabs())
        p.v<ViewPager>(R.id.pager).currentItem = 1
        waitUntil { p.window.decorView.text("职业道德与法规") != null }
        // On a package course the second tab lists courses; tapping one starts the screen again
        // with both the course id and the package id.
        p.click("Java 编程基础")
        val next = shadowOf(p).nextStartedActivity
        // Both ids are compared as one pair, so a failure shows both.
        assertEquals("c100" to "p300", next.getStringExtra("course_id") to next.getStringExtra("package_id"))
        val s = open("s400").get()
        assertEquals(listOf("简介"), s.tabs())
        // A course with a single tab also hides the tab strip.
        assertEquals(View.GONE, s.v<View>(R.id.tab_layout).visibility)
    }

    @Test
    fun expiredCourseShowsNoticeOtherFailuresClose() {
        val a = open("c500").get()
        // For c500 the expired notice shows and the bottom bar is gone; tapping the notice starts
        // the category screen and finishes this one.
        assertTrue(a.v<View>(R.id.expiried_ll).isShown)
        assertEquals(View.GONE, a.v<View>(R.id.bootom_layout).visibility)
        a.v<View>(R.id.expiried_ll).performClick()
        assertEquals(CourseCategoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        val b = open("c404").get()
        // For c404 the screen finishes itself after its load fails and shows a toast, so the test
        // waits before checking the toast.
        waitUntil { b.isFinishing }
        assertEquals("课程不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouriteTogglesOrAsksToLogIn() {
        UserManager.clearUser(app)
        val a = open("c100").get()
        shadowOf(a).clickMenuItem(R.id.favar)
        // Logged out, the favourite item shows a login dialog fragment tagged dialog instead of
        // toggling.
        waitUntil { a.supportFragmentManager.findFragmentByTag("dialog") is LoginPopMenuNew }
        newUser()
        val b = open("c100").get()
        // A new user starts with the course unmarked.
        assertEquals(R.drawable.favar_icon, b.favIcon())
        shadowOf(b).clickMenuItem(R.id.favar)
        waitUntil { ShadowToast.getTextOfLatestToast() == "收藏成功" && b.favIcon() == R.drawable.favared_icon }
        // A freshly opened screen also shows the mark, so it lasts beyond the screen that set it.
        assertEquals(R.drawable.favared_icon, open("c100").get().favIcon())
        shadowOf(b).clickMenuItem(R.id.favar)
        // A second tap removes the mark, with its own toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "取消收藏" && b.favIcon() == R.drawable.favar_icon }
    }

    @Test
    fun blankCommentIsRefusedGoodOneIsListed() {
        newUser()
        val a = open("c100").get()
        val box = a.v<EditText>(R.id.comment_text)
        a.v<View>(R.id.comment_tool_layout).performClick()
        box.setText("  ")
        a.v<View>(R.id.comment_btn).performClick()
        // Spaces alone count as blank: the box gets an error message instead of sending.
        assertEquals("评论内容不能为空", box.error)
        box.setText("例子很实用")
        a.v<View>(R.id.comment_btn).performClick()
        // On success the box empties and the comment appears in a line that starts with the name
        // newUser registers and ends with the text.
        waitUntil { box.text.isEmpty() && a.window.decorView.find { it.startsWith("学员 ") && it.endsWith("\n例子很实用") } != null }
    }

    @Test
    fun paidCourseOpensPayPageAndStaysUnbought() {
        newUser()
        val c = open("c100")
        c.get().v<View>(R.id.buy_button).performClick()
        waitUntil { shadowOf(c.get()).peekNextStartedActivity() != null }
        val pay = shadowOf(c.get()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, pay.component!!.className)
        // The pay page is a web screen whose Url extra carries the order id, which starts with O.
        assertTrue(pay.getStringExtra("Url")!!.contains("/pay_page?order_id=O"))
        val tabs = c.get().v<ViewPager>(R.id.pager).adapter
        // Pausing and resuming reloads the course, seen as a new adapter instance; the buy button
        // still shows because the order was never paid.
        c.pause().resume()
        waitUntil { c.get().v<ViewPager>(R.id.pager).adapter !== tabs }
        assertEquals(View.VISIBLE, c.get().v<View>(R.id.buy_button).visibility)
    }

    @Test
    fun freeCourseIsEnrolledAndOpensOnCatalog() {
        newUser()
        val a = open("c200").get()
        assertEquals(0, a.v<ViewPager>(R.id.pager).currentItem)
        a.v<View>(R.id.buy_button).performClick()
        // Enrolling in a free course hides the buy button, shows a toast and moves the pager to
        // the catalogue page.
        waitUntil { a.v<View>(R.id.buy_button).visibility == View.GONE }
        assertEquals("加入学习成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, a.v<ViewPager>(R.id.pager).currentItem)
    }
}
