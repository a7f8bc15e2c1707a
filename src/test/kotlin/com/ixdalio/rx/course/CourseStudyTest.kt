/*
 * Robolectric tests of studying on the course screen: trial viewing, section order, resume points,
 * progress reports, face checks, saving on back, and the full-screen and picture-in-picture
 * layouts. setUp gives clip lengths to the shadow player. The tests then tap the cover or
 * catalogue entries, advance play time by idling the main looper through play, and answer dialogs.
 * started waits for a new player on a given clip and checks its start second. save posts progress
 * to the server, record writes or reads the local CourseRecord, and statuses reads each section's
 * status and time from the course info API. Some tests call onProgress and onNetDisconnect
 * directly instead of waiting for playback.
 */
package com.ixdalio.rx.course

import android.content.res.Configuration
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.ixdalio.face.BaiduFace
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseInfoModel.CourseModel
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.await
import com.ixdalio.rx.base
import com.ixdalio.rx.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseStudyTest {
    /**
     * Lengths in seconds for the preview and for each section clip; since clips resets player,
     * setUp must run before the screen creates its player.
     */
    private fun setUp() = clips("preview_c100" to 10, "clip_s1011" to 120, "clip_s1012" to 300, "clip_s1021" to 240,
            "clip_s2011" to 90, "clip_s2012" to 150)
    /**
     * The player the last started call accepted, so the next call waits for a different instance.
     */
    private var seen: MediaPlayer? = null
    private fun started(clip: String, at: Int = 0) {
        // Needs a player created after the previous call, playing the given clip and in the
        // STARTED state; a replay of the same clip only counts once a new player exists.
        waitUntil { player !== seen && playing(clip) && shadowOf(player).state == STARTED }
        seen = player
        // Start position in whole seconds; 0 unless a resume point is expected.
        assertEquals(at, seconds())
    }
    private fun TaoCourseInfoActivity.tip() = v<TextView>(R.id.tip_text).text.toString()
    /**
     * Clicks the first child of the third child of video_view, the control the tests use to resume
     * after a dialog; this depends on the child order inside that view.
     */
    private fun TaoCourseInfoActivity.resumePlay() = ((v<ViewGroup>(R.id.video_view).getChildAt(2) as ViewGroup).getChildAt(0)).performClick()
    /**
     * Posts a section position to the server for the logged-in user, with an empty package id and
     * a fixed timestamp.
     */
    private fun save(courseId: String, section: String, at: Int) =
            await<Unit> { ApiCourse.saveProgress(UserManager.getLoginName(app), courseId, section, "", at, "2024-01-01 08:00:00", base(it, Unit)) }
    private fun record(section: String, at: Float? = null, progress: String = "100%") = RxDbHelp.getHelper(app).run {
        // Characters 1 to 3 of the section id name the chapter: s1012 gives ch101.
        val chapter = "ch" + section.substring(1, 4)
        // With a position given, a record is saved first; either way the record is then read back
        // and must exist.
        if (at != null) save(CourseRecord().apply { courseId = "c100"; packageId = ""; chapterId = chapter; sectionId = section; playPosition = at; playProgress = progress; create_time = "2024-01-01 08:00:00" })
        getCourseRecordByCourseIdChapterIdSectionId("c100", chapter, section, "")!!
    }
    /**
     * One status@seconds entry per section, chapter by chapter, with the time truncated to whole
     * seconds.
     */
    private fun statuses(courseId: String) = await<CourseModel> { ApiCourse.info(UserManager.getLoginName(app), courseId, "", "", it) }!!
            .chapters.flatMap { c -> c.sections.map { "${it.studyStatus}@${it.studyTime.toInt()}" } }

    @Test
    fun trialPlaysPreviewThenFreeSectionsThenAsksToBuy() {
        UserManager.clearUser(app)
        setUp()
        val a = open("c100").get()
        a.v<ViewPager>(R.id.pager).currentItem = 1
        // Logged out, tapping a catalogue section only brings up a dialog.
        a.click("1.2 开发环境")
        assertEquals("课程暂时无法加入，请联系管理员", message())
        answer()
        a.v<View>(R.id.cover_layout).performClick()
        started("preview_c100")
        // The preview lasts 10 seconds, so after 11 a dialog is open; answering it moves on to the
        // first section.
        play(11)
        answer()
        started("clip_s1011")
        // After that 120-second section ends, the answer leaves a tip asking the user to buy, and
        // replay starts the preview again.
        play(121)
        answer()
        assertEquals("购买后可观看完整视频", a.tip())
        a.v<View>(R.id.replay_btn).performClick()
        started("preview_c100")
        val b = open("c200").get()
        b.v<View>(R.id.cover_layout).performClick()
        // c200 has no preview clip, so the cover shows a tip instead of playing.
        assertEquals("暂无可试看视频,您可以购买课程后学习", b.tip())
        // Adds the package preview and resets player, so started waits on the player of the next
        // screen.
        clips("preview_p300" to 10)
        val p = open("p300").get()
        p.v<View>(R.id.cover_layout).performClick()
        started("preview_p300")
        play(3)
        p.onBackPressed()
        // Going back during a trial finishes the screen at once.
        assertTrue(p.isFinishing)
    }

    @Test
    fun studiesBoughtCourseToTheEnd() {
        val user = newUser()
        setUp()
        // Enrols the user in the free course directly, without the buy button.
        await<Unit> { ApiCourse.addFreeGoods(user.loginName, user.id, "c200", base(it, Unit)) }
        val a = open("c200").get()
        a.v<View>(R.id.cover_layout).performClick()
        started("clip_s2011")
        play(45)
        // The next face check passes, so answering the open dialog lets play go on after
        // resumePlay.
        BaiduFace.setNextVerdict(true)
        answer()
        a.resumePlay()
        play(46)
        // Playing past the end of the 90-second clip saves progress and offers the next section.
        waitUntil { message() == "进度提交成功，是否播放下一章节?" }
        answer()
        started("clip_s2012")
        play(151)
        waitUntil { a.tip() == "意犹未尽,再看一遍!" && a.v<View>(R.id.replay_btn).isShown }
        // After the last section both sections report finished.
        assertEquals(listOf("已学完", "已学完"), statuses("c200").map { it.substringBefore('@') })
        a.v<View>(R.id.replay_btn).performClick()
        started("clip_s2011")
    }

    @Test
    fun sectionsPlayInOrderAndResumeAtFurtherPosition() {
        newUser()
        buy("c100")
        setUp()
        val a = open("c100").get()
        // Once bought, the course opens on the catalogue page.
        assertEquals(1, a.v<ViewPager>(R.id.pager).currentItem)
        a.click("1.2 开发环境")
        // The second section is refused with a toast while the first is unfinished.
        assertEquals("请按顺序学习", ShadowToast.getTextOfLatestToast())
        save("c100", "s1011", 118)
        save("c100", "s1012", 100)
        record("s1012", 150f, "52%")
        val b = open("c100").get()
        b.click("1.1 课程介绍")
        // Section 1.1 starts from 0 even though the server holds 118 of its 120 seconds.
        started("clip_s1011", 0)
        b.click("1.2 开发环境")
        // Server position 100 against local position 150: playback resumes at the further one,
        // 150.
        started("clip_s1012", 150)
        record("s1012", 50f, "52%")
        open("c100").get().click("1.2 开发环境")
        // With the local position lowered to 50, the server's 100 is now the further one and wins.
        started("clip_s1012", 100)
        record("s1011", 0f)
        val c = open("c100").get()
        c.click("1.1 课程介绍")
        started("clip_s1011", 0)
        // After a network loss the cover still starts the next section, 2.1, from 0.
        c.onNetDisconnect()
        c.v<View>(R.id.cover_layout).performClick()
        started("clip_s1021", 0)
        c.onProgress(240, 180)
        // The reported position 180 is written into the local record of that section.
        assertEquals("77%@180.0", record("s1021").let { "${it.playProgress}@${it.playPosition}" })
    }

    @Test
    fun progressKeepsLocalRecordsReportsPlayTimeAndObeysRefusal() {
        newUser()
        buy("c100")
        setUp()
        save("c100", "s1011", 118)
        // The server holds 118 for 1.1 while the local record is at 0 with 100%.
        record("s1011", 0f)
        val a = open("c100").get()
        a.click("1.1 课程介绍")
        started("clip_s1011")
        a.onProgress(120, 60)
        a.click("1.2 开发环境")
        // Switching sections leaves 1.1 at 100% with the reported position 60.
        assertEquals("100%@60.0", record("s1011").let { "${it.playProgress}@${it.playPosition}" })
        started("clip_s1012")
        a.onProgress(300, 180)
        assertEquals("62%@180.0", record("s1012").let { "${it.playProgress}@${it.playPosition}" })
        server.setPlayRefused(true)
        try {
            // While the server refuses play, the next report pauses the player and shows a dialog
            // whose answer finishes the screen.
            a.onProgress(300, 210)
            waitUntil { message() == "您已在其他端口登录，请退出学习！" }
        } finally {
            // Resets the refusal even when the wait fails, so later tests see normal play.
            server.setPlayRefused(false)
        }
        assertFalse(player!!.isPlaying)
        answer()
        assertTrue(a.isFinishing)
    }

    @Test
    fun faceCheckPausesAndAsksAgainUntilVerified() {
        newUser()
        buy("c100")
        setUp()
        val a = open("c100").get()
        a.v<View>(R.id.cover_layout).performClick()
        started("clip_s1011")
        play(30)
        // After 30 seconds of play a face-recognition dialog appears and the player is paused.
        assertEquals(a.getString(R.string.in_accordance_with_the_requirements_of_the_authorities_trainees_are_required_to_pass_face_recognition_technology), message())
        assertFalse(player!!.isPlaying)
        answer()
        // The first answer yields a failure message; the next one passes once setNextVerdict(true)
        // is set, and no dialog is left.
        assertEquals("验证失败，请重新进行人脸验证", message())
        BaiduFace.setNextVerdict(true)
        answer()
        assertEquals(null, dialog)
        a.resumePlay()
        play(5)
        // Play resumes at 30, so five more seconds give 35 with no new dialog.
        assertEquals(35, seconds())
        assertEquals(null, dialog)
    }

    @Test
    fun backSavesProgressFirstAndOffersRetry() {
        val user = newUser()
        buy("c100")
        setUp()
        val a = open("c100").get()
        a.v<View>(R.id.cover_layout).performClick()
        started("clip_s1011")
        play(20)
        // Swaps in a copy of the user whose login name is replaced in its JSON text, so the
        // progress save on back reports that the user does not exist.
        UserManager.setUser(app, Gson().fromJson(user.toString().replace(user.loginName, "10000000000"), UserInfoModel::class.java))
        a.onBackPressed()
        waitUntil { message() == "进度提交失败，用户不存在" }
        // The failed save keeps the screen open until the dialog is answered.
        assertFalse(a.isFinishing)
        UserManager.setUser(app, user)
        // With the real user restored, answering retries the save; it succeeds and the screen
        // finishes, leaving the first section at 20 seconds.
        answer()
        waitUntil { a.isFinishing }
        assertEquals("已学习@20", statuses("c100")[0])
        UserManager.clearUser(app)
        val b = open("c100").get()
        b.v<View>(R.id.cover_layout).performClick()
        started("preview_c100")
        play(11)
        answer()
        started("clip_s1011")
        play(12)
        b.onBackPressed()
        // Logged out, back during a trial finishes the screen with no save step.
        assertTrue(b.isFinishing)
    }

    @Test
    fun fullScreenAndPictureInPictureSwitchLayouts() {
        val a = open("c100").get()
        a.click("全屏")
        // Full screen hides the container; back leaves full screen without finishing the activity.
        assertEquals(View.GONE, a.v<View>(R.id.container).visibility)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.VISIBLE, a.v<View>(R.id.container).visibility)
        assertFalse(a.isFinishing)
        a.click("画中画")
        // Entering picture-in-picture hides the container, and leaving it shows the container
        // again.
        a.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(View.GONE, a.v<View>(R.id.container).visibility)
        a.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(View.VISIBLE, a.v<View>(R.id.container).visibility)
    }
}
