/*
 * Shows one course's detail page and drives its embedded video player. getCourseInfo loads the
 * course, and updateView fills the header and builds a pager of description, chapter or package
 * fragments. rebuildVideoData flattens the chapters into `videos` and the free sections into
 * `freeVideos`. getVideo, getFreeVideo and getNextVideo pick an entry and move videoIndex or
 * freeIndex, and playWithRealUrl fetches the playable URL. Player callbacks update playProcess and
 * videoDuration, which drive server and local progress saves, 30-step play-status reports and face
 * checks. Leaving the page and buying the course both run through server round trips before
 * anything finishes.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ixdalio.face.BaiduFace
import com.ixdalio.loading.hideLoading
import com.ixdalio.loading.listPageLoading
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer.VideoPlayCallback
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.extensions.display
import com.ixdalio.rx.extensions.hideBar
import com.ixdalio.rx.extensions.showBar
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.fragment.TaoCourseDescFragment
import com.ixdalio.rx.fragment.TaoCoursePackageFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.network.Network.OnResponseBaseListener
import com.ixdalio.rx.network.Network.OnResponseModelListener
import com.ixdalio.rx.network.Network.OnResponseStringListener
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseInfoModel.ChapterModel
import com.ixdalio.rx.network.course.CourseInfoModel.CourseModel
import com.ixdalio.rx.network.course.CourseInfoModel.SectionModel
import com.ixdalio.rx.network.course.SectionInfoModel
import com.ixdalio.rx.network.order.AddCourseOrderModel.OrderModel
import com.ixdalio.rx.network.order.ApiOrder
import com.ixdalio.rx.network.order.OrderUrlModelWrapper
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.payment.ui.WaitingDialog
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.rongxueanalytics.utils.StringUtils
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.githang.statusbar.StatusBarCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_tao_course_info.*

import q.rorbin.badgeview.QBadgeView

/**
 * Receives section taps from the chapter fragment through OnListFragmentInteractionListener and
 * receives playback events through VideoPlayCallback. Most of the fields below are shared mutable
 * state that these callbacks and the click listeners read and write in turn.
 */
class TaoCourseInfoActivity : AppCompatActivity(), TaoCourseChapterFragment.OnListFragmentInteractionListener, VideoPlayCallback {

    /**
     * Read from the "course_id" extra in onCreate. It is the key for every course, progress,
     * comment and order request.
     */
    private lateinit var courseId: String
    /**
     * Holds the "from" extra URL-encoded as UTF-8, or an empty string when the extra is absent. It
     * is passed through to ApiCourse.info.
     */
    private lateinit var from: String
    /**
     * Mirrors the server's favorite flag. updateView seeds it, and the favorite callbacks flip it
     * only after the server call succeeds. onPrepareOptionsMenu reads it to choose the icon.
     */
    private var isFavor: Boolean = false
    /**
     * Stays null until the first successful getCourseInfo. refreshChapter replaces it later. Most
     * click handlers do nothing while it is null.
     */
    private var course: CourseModel? = null
    /**
     * Captured in onPrepareOptionsMenu so that switchScreen can hide every menu item in landscape
     * and show them again in portrait.
     */
    private var currentMenu: Menu? = null

    private lateinit var context: Context

    /**
     * Assigned only in updateView. Any code that reads pageAdapter.fragments must therefore run
     * after the first course load has succeeded.
     */
    private lateinit var pageAdapter: PageAdapter

    /**
     * Both lists are built lazily by rebuildVideoData. Setting videos to null makes the next
     * lookup rebuild both lists from the current course.
     */
    private var freeVideos: MutableList<Video>? = null
    private var videos: MutableList<Video>? = null

    /**
     * A value of -1 means nothing has been picked yet. getFreeVideo increments freeIndex before
     * reading, so -1 makes the next pick index 0. Replay sets videoIndex to -2 before calling
     * playVideo.
     */
    private var freeIndex = -1
    private var videoIndex = -1

    /**
     * Tracks which layout is applied. setPortraitView sets it to true and setLandscapeView sets it
     * to false. The back handlers read it to decide whether back should only leave full screen.
     */
    private var portrait = true

    /**
     * The last duration reported by onProgress. saveRecord multiplies it by 1000 before formatting
     * the length and divides by it to get a percentage.
     */
    private var videoDuration = 0

    /**
     * Any message clears the orientation lock. switchScreen posts what=0 with a 2000 ms delay, so
     * after a forced return to portrait the device can follow the sensor again.
     */
    private val screenHandler = Handler {
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        true
    }

    /**
     * startProgressTime is the position where the current playback started, and checkTime reports
     * progress minus this value. lastProgress is the position timingProgress last saved, which
     * stops repeated saves at the same second.
     */
    var startProgressTime = 0
    var lastProgress = 0
    /**
     * Empty when the "package_id" extra is absent. It is sent with every progress, record and
     * course-info call.
     */
    private var packageId: String = ""

    /**
     * Formats startTime for the server progress calls.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * Configured in onCreate with a grey background, top-end gravity and 9sp bold text.
     */
    lateinit var badgeView: QBadgeView
    /**
     * Set by playWithRealUrl before its request starts. checkTime and the face verification both
     * use this value rather than the entry at videoIndex.
     */
    private var currentSectionId = ""//保存当前上报学习进度有关的sectionId
    /**
     * The local database record for the current video. getVideo and getNextVideo load it through
     * getRecord, and saveRecord fills it and writes it back.
     */
    private var courseRecord: CourseRecord? = null

    /**
     * The player is sized in portrait before any data arrives. getCourseInfo then starts the load,
     * and its success builds the pager and attaches the player callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_course_info)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.course_info_back)
        }
        context = this

        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        setPortraitView()

        // While the page is in full screen, the toolbar's up arrow only returns to portrait.
        // Otherwise it goes through onBackPressed and its save-before-leaving rule.
        toolbar.setNavigationOnClickListener {
            if (!portrait || requestedOrientation == SCREEN_ORIENTATION_LANDSCAPE) {
                switchScreen(SCREEN_ORIENTATION_PORTRAIT)
            } else {
                onBackPressed()
            }
        }
        listPageLoading(root)
        // The extra must be present, because assigning a null extra to this non-null lateinit
        // property throws.
        courseId = intent.getStringExtra("course_id")
        packageId = intent.getStringExtra("package_id") ?: ""

        try {
            from = if (intent.hasExtra("from")) URLEncoder.encode(intent.getStringExtra("from"), "utf-8") else ""
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Touch seeking and speed change are turned off before any URL is set. firstPlay() runs
        // with its default argument so that the player is ready before getCourseInfo returns.
        video_view.enableTouchBackForward(false)
        video_view.enablePlaySpeed(false)
        video_view.firstPlay()
        getCourseInfo()

        // The back key inside the comment box clears focus only when nothing is typed. Losing
        // focus triggers the focus listener below, which restores the bottom bar.
        comment_text.setBackListener {
            if (comment_text.text.isNullOrBlank()) {
                comment_text.clearFocus()
            }
        }
        // On blur the input and send button are hidden. The buy button comes back only if the
        // course is not bought, and the comment entry bar is shown again.
        comment_text.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                comment_text.visibility = View.GONE
                comment_btn.visibility = View.INVISIBLE
                buy_button.visibility = if (course?.isBuy() == true) View.GONE else View.VISIBLE
                comment_tool_layout.visibility = View.VISIBLE
            }
        }
        // A touch anywhere on the root discards the draft, drops focus and hides the keyboard.
        // Returning false lets the touch continue to the views underneath.
        root.setOnTouchListener { v, event ->
            comment_text.clearFocus()
            comment_text.setText("")
            hideSoftInput()
            false
        }


        badgeView = QBadgeView(context)
        badgeView.apply {
            setBadgeBackgroundColor(ContextCompat.getColor(context, R.color.color_B4B4B4))
            setBadgeGravity(Gravity.END or Gravity.TOP) //显示在右上角
            setBadgeTextSize(9f, true)//设置文字大小并设置是否加粗
        }


        // Swaps the bottom bar into typing mode. The buy button becomes INVISIBLE rather than
        // GONE, so it keeps its space while the input is shown.
        comment_tool_layout.setOnClickListener {
            comment_text.visibility = View.VISIBLE
            comment_btn.visibility = View.VISIBLE

            comment_text.requestFocus()
            showSoftInput()

            buy_button.visibility = View.INVISIBLE

            comment_tool_layout.visibility = View.GONE
        }

        // A blank draft only shows an inline error. When the user is not logged in, the handler
        // returns without posting. Otherwise the comment is sent with the login and nick names,
        // and the keyboard is hidden.
        comment_btn.setOnClickListener { view: View ->
            RXAnalyties.onEvent(this, view, "ADD_COMMENT")
            val s = comment_text.text.toString()
            if (s.isBlank()) {
                comment_text.error = "评论内容不能为空"
                return@setOnClickListener
            }
            if (!UserManager.isLogin(context)) {
                return@setOnClickListener
            }
            commitComment(courseId, s, UserManager.getLoginName(context),UserManager.getNickName(context))
            hideSoftInput()
        }

        // isShowBuy picks between the two enrollment paths. When it is true, addGoods creates a
        // paid order. When it is false, addFreeGoods enrolls the user directly.
        buy_button.setOnClickListener { view: View ->
            RXAnalyties.onEvent(context as Activity, view, "ADD_ORDER")
            if (!UserManager.isLogin(context)) {
                return@setOnClickListener
            }
            course?.apply {
                if (isShowBuy) {
                    addGoods()
                } else {
                    addFreeGoods()
                }
            }
        }

        // For package courses the tap does nothing when there is no preview or the course is
        // bought. Otherwise a bought course plays its first unstudied section through
        // playVideo(id), and an unbought one plays the next free video.
        cover_layout.setOnClickListener {
            course?.apply {
                if ("package" == type) {
                    if (preview.isNullOrEmpty() || isBuy) {
                        return@setOnClickListener
                    }
                }
                if (isBuy) {
                    playVideo(id)
                } else {
                    playFreeVideo()
                }
            }
        }

        // For unbought courses, resetting freeIndex to -1 restarts the free list at index 0. For
        // bought courses, getVideo receives -2 and either moves to the first unstudied section or
        // falls back to index 0 when every section is studied.
        replay_btn.setOnClickListener {
            course?.apply {
                if (!isBuy) {
                    freeIndex = -1
                    playFreeVideo()
                } else {
                    videoIndex = -2
                    playVideo(id)
                }
            }
        }
    }

    /**
     * On success the order id is stored and then handed to OrderPayHandler, which fetches the
     * payment URL on the main looper and opens WebActivity.
     */
    private fun addGoods() {
        ApiOrder.addCourseOrder(UserManager.getLoginName(this), courseId,
                object : OnResponseModelListener<OrderModel> {
                    override fun onSuccess(model: OrderModel?) {
                        if (model == null) {
                            WaitingDialog.hideWaiting()
                            showTip(getString(R.string.payment_label_create_order_error))
                            return
                        }

                        // orderId must be assigned before the message is posted, because
                        // requestOrderPayUrl reads the field and not the model.
                        orderId = model.orderId
                        orderPayHandler.sendEmptyMessage(orderPayMsg)

                    }

                    override fun onFailure(status: Int, message: String) {
                        Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()

                    }

                    override fun onError(message: String) {
                        Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()

                    }
                })
    }


    /**
     * Success reloads the course, so isBuy, the buy button and the pager reflect the new
     * enrollment.
     */
    private fun addFreeGoods() {
        ApiCourse.addFreeGoods(UserManager.getLoginName(context),
                UserManager.getUserId(context),
                courseId,
                object :  OnResponseStringListener {
                    override fun onSuccess(text: String) {
                        ToastUtils.showToast(context, text)
                        getCourseInfo()
                    }

                    override fun onFailure(status: Int, message: String) {
                        ToastUtils.showToast(context, "$status $message")
                    }

                    override fun onError(message: String) {
                        ToastUtils.showToast(context, message)
                    }
                })
    }


    /**
     * Marks the start of a study session. onResume sets it when null, and playVideo and
     * playNextVideo reset it. It is cleared after a successful saveProgress. The server calls fall
     * back to the current time when it is null.
     */
    private var startTime: Date? = null

    /**
     * Set only by onPlayFinish. It lets the next successful or failed saveProgress continue the
     * end-of-section flow.
     */
    private var onSaveProgressListener: OnSaveProgressListener? = null

    /**
     * Needs videoIndex to point inside videos whenever videos is built. An entry with a blank
     * sectionId is reported under its chapterId.
     */
    private fun saveProgress(position: Int) {
        videos?.let {
            it[videoIndex].apply {
                val sid = if (sectionId.isBlank()) chapterId else sectionId
                ApiCourse.saveProgress(
                        UserManager.getLoginName(context),
                        this@TaoCourseInfoActivity.courseId, sid, packageId, position, dateFormat.format(startTime
                        ?: Date()),
                        object : OnResponseBaseListener {
                            override fun onSuccess() {
                                Log.d("saveProgress", "onSuccess")
                                onSaveProgressListener?.onSaveSuccess()
                                startTime = null
                            }

                            override fun onFailure(status: Int, message: String) {
                                Log.d("saveProgress", "onFailure $status $message")
                                onSaveProgressListener?.onSaveFail(message)
                            }

                            override fun onError(message: String) {
                                Log.d("saveProgress", "onError $message")
                                onSaveProgressListener?.onSaveFail(message)
                            }
                        })

            }
        }
    }

    /**
     * Uncovers the player by hiding both the cover image and the tip overlay.
     */
    private fun hideOverlayout() {
        cover_layout.visibility = View.GONE
        tip_layout.visibility = View.GONE
    }

    /**
     * While the course still offers purchase, the course is fetched again. updateView then
     * rebuilds the pager and resets both indexes.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("淘课详情") //统计页面, 用于手动统计页面
        RXAnalyties.onResume(this, "淘课详情")//富信自定义统计，方法名称请以页面功能命名
        video_view.onResume()
        course?.apply {
            if (isShowBuy) {
                getCourseInfo()
            }
        }
        // Keeps an unfinished session's start time across pause and resume. Only a successful save
        // clears it.
        if (startTime == null) {
            startTime = Date()
        }
    }


    /**
     * The record is skipped while next_pb is visible. The orientation is forced back to portrait
     * before the player pauses, and that also posts the delayed orientation unlock.
     */
    override fun onPause() {
        if (next_pb.visibility != View.VISIBLE) {
            saveRecord(videoDuration, playProcess)
        }
        super.onPause()
        MobclickAgent.onPageEnd("淘课详情") //统计页面, 用于手动统计页面
        RXAnalyties.onPuase(this, "淘课详情")//富信自定义统计，方法名称请以页面功能命名
        switchScreen(SCREEN_ORIENTATION_PORTRAIT)
        video_view.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        video_view.onDestroy()
    }

    /**
     * Built from the timeList of the last successful section-info response. It stays null until a
     * section has played through playWithRealUrl.
     */
    private var faceVerifyPositionInfo: FaceVerifyPositionInfo? = null

    /**
     * Only the request code 10000 and result code 176 pair pauses the player and reloads the
     * course. Every other result is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode, data=$data")
        if (requestCode == 10000 && resultCode == 176) {
            video_view.onPause()
            getCourseInfo()
        }

    }

    /**
     * The position at which checkTime last reported play status. The next report waits until
     * progress is at least 30 past it.
     */
    var lastTime = 0

    /**
     * The last position reported by onProgress. saveRecord, saveProgressWhenBack and the
     * face-check retry all read it.
     */
    private var playProcess = 0

    /**
     * 点击返回时课程进度提交
     */
    fun saveProgressWhenBack() {
        // Sends playProcess with the current videoIndex and shows a spinner. The activity finishes
        // only on success. Both failure paths show a non-cancelable dialog whose only button
        // retries, so the user stays here until a save goes through.
        videos?.let {
            it[videoIndex].apply {
                val sid = if (sectionId.isBlank()) chapterId else sectionId
                progressbar_login.visibility = View.VISIBLE
                ApiCourse.saveProgress(
                        UserManager.getLoginName(context),
                        this@TaoCourseInfoActivity.courseId, sid, packageId, playProcess.toDouble(), dateFormat.format(startTime
                        ?: Date()),
                        object : OnResponseBaseListener {
                            override fun onSuccess() {
                                Log.d("saveProgress---", "onSuccess")
                                progressbar_login.visibility = View.GONE
                                finish()

                            }

                            override fun onFailure(status: Int, message: String) {
                                Log.d("saveProgress---", "onFailure $status $message")
                                progressbar_login.visibility = View.GONE
                                AlertDialog.Builder(this@TaoCourseInfoActivity)
                                        .setTitle("提示")
                                        .setMessage("进度提交失败，" + message)
                                        .setCancelable(false)
                                        .setPositiveButton("重新提交") { dialog, which ->
                                            saveProgressWhenBack()
                                        }.show()

                            }

                            override fun onError(message: String) {
                                Log.d("saveProgress---", "onError $message")
                                progressbar_login.visibility = View.GONE
                                AlertDialog.Builder(this@TaoCourseInfoActivity)
                                        .setTitle("提示")
                                        .setMessage("进度提交失败，" + message)
                                        .setCancelable(false)
                                        .setPositiveButton("重新提交") { dialog, which ->
                                            saveProgressWhenBack()
                                        }.show()

                            }
                        })

            }
        }
    }


    /**
     * A bought course's section that is not "已学完" must have its progress saved before the activity closes.
     * saveProgressWhenBack finishes the activity only after the save succeeds.
     */
    override fun onBackPressed() {
        // RxApplication.isBack is cleared on every path, before the decision is made.
        RxApplication.isBack = false
        // The activity leaves at once when no list is built, nothing has been picked (-1), or the
        // course is not bought.
        if (videos == null || videoIndex == -1 || course?.isBuy != true) {
            super.onBackPressed()
        } else {
            // The status is compared to the exact text. Any other value, including "已学习", causes a
            // save before leaving.
            val section = videos!![videoIndex].rawSection
            if (section?.studyStatus != "已学完") {
                saveProgressWhenBack()
            } else {
                super.onBackPressed()
            }
        }
    }


    /**
     * Unlike onBackPressed, this path does not check isBuy. Returning true consumes the key, so
     * onBackPressed does not also run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (!portrait || requestedOrientation == SCREEN_ORIENTATION_LANDSCAPE) {
                switchScreen(SCREEN_ORIENTATION_PORTRAIT)
                return true
            }

            if (videos == null || videoIndex == -1) {
                return super.onKeyDown(keyCode, event)
            } else {
                val section = videos!![videoIndex].rawSection
                if (section?.studyStatus != "已学完") {
                    saveProgressWhenBack()
                    return true
                } else {
                    return super.onKeyDown(keyCode, event)
                }

            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Landscape hides the system bars and every menu item. Portrait restores them and restarts the
     * 2-second timer; removeMessages first makes repeated calls reset the delay instead of adding
     * more messages.
     */
    private fun switchScreen(orientation: Int) {

        requestedOrientation = orientation
        if (orientation == SCREEN_ORIENTATION_LANDSCAPE) {
            hideBar(window)
            setLandscapeView()
            currentMenu?.let {
                for (i in 0 until it.size()) {
                    it.getItem(i).isVisible = false
                }
            }
        } else {
            currentMenu?.let {
                for (i in 0 until it.size()) {
                    it.getItem(i).isVisible = true
                }
            }

            showBar(window)
            setPortraitView()
            screenHandler.removeMessages(0)
            screenHandler.sendEmptyMessageDelayed(0, 2000)
        }

    }

    /**
     * The video area keeps a 16:9 ratio of the screen width, using integer math: a width of 1080
     * gives 1080*9/16 = 607. The bottom bar stays hidden while the expired banner is showing. The
     * scroll flags let the app bar collapse the video as the content scrolls.
     */
    private fun setPortraitView() {
        portrait = true
        container.visibility = View.VISIBLE
        bootom_layout.visibility = View.VISIBLE
        if (expiried_ll.visibility == View.VISIBLE) {
            bootom_layout.visibility = View.GONE
        }
        var layoutParams = video_layout.layoutParams as AppBarLayout.LayoutParams
        layoutParams.width = display(this).widthPixels
        layoutParams.height = layoutParams.width * 9 / 16
        Log.i("====", "${layoutParams.height} ${layoutParams.width}")
        layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        video_layout.layoutParams = layoutParams

    }

    /**
     * The video is stretched to the full display. Without SCROLL_FLAG_SCROLL the app bar child
     * cannot scroll away, so the video stays in place.
     */
    private fun setLandscapeView() {
        portrait = false
        container.visibility = View.GONE
        bootom_layout.visibility = View.GONE
        var layoutParams = video_layout.layoutParams as AppBarLayout.LayoutParams
        layoutParams.width = display(this).widthPixels
        layoutParams.height = display(this).heightPixels
        layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        video_layout.layoutParams = layoutParams
    }

    /**
     * The layout follows rotations made by the system after the orientation lock is cleared. The
     * same helpers switchScreen uses are reused, but the menu items are not touched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i("==========", "${newConfig.orientation}")
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                showBar(window)
                setPortraitView()
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                hideBar(window)
                setLandscapeView()
            }
        }

        super.onConfigurationChanged(newConfig)
    }

    /**
     * For an unbought course, a free section plays and any other section shows the cannot-join
     * dialog. For a bought course, the current video's progress is saved first and then the tapped
     * section starts. A finished section restarts at 0, and any other section resumes at its
     * studyTime.
     */
    override fun onListFragmentInteraction(chapter: ChapterModel, section: SectionModel) {
        course?.apply {
            if (!isBuy) {
                if (section.isFreePlay) {
                    playFreeVideo(chapter.id, section.id)
                    app_bar.setExpanded(true)
                } else {
                    showCannotAddDialog()
                }
            } else {
                //增加存点功能
                saveRecord(videoDuration, playProcess)

                    // The first-play state is set here, so playVideo is called with
                    // checkFirstPlayStatus = false to avoid setting it twice.
                    video_view.firstPlay(section.studyStatus != "已学完")
                    val studyTime: Double = if (section.studyStatus == "已学完") {
                        0.0
                    } else {
                        section.studyTime
                    }

                    playVideo(id, chapter.id, section.id, section.video
                            ?: "", studyTime, checkFirstPlayStatus = false)
                    app_bar.setExpanded(true)
            }
        }
    }

    /**
     * Progress below 1 is ignored. The `return` inside `apply` leaves saveRecord itself when the
     * course is not bought. Unfinished sections are also uploaded through saveProgress. Then the
     * local record is filled from the entry at videoIndex and saved.
     */
    private fun saveRecord(videoDuration: Int, playProcess: Int) {
        if (playProcess < 1) {
            return
        }
        course?.apply courseModel@{
            if (!isBuy) {
                return
            }

            videos?.let {
                val section = it[videoIndex].rawSection
                if (section?.studyStatus != "已学完") {
                    saveProgress(playProcess)
                }

            }

            // A record is created only when none was loaded. Otherwise the record from getRecord
            // is updated in place and saved again.
            if (courseRecord == null) {
                courseRecord = CourseRecord()
            }
            videos?.takeIf { l ->
                l.size > 0
            }?.let { l ->
                var video: Video = l[videoIndex]
                courseRecord?.apply {
                    courseId = this@courseModel.id
                    courseName = this@courseModel.name
                    courseLogo = this@courseModel.imageUrl
                    packageId = this@TaoCourseInfoActivity.packageId
                    chapterId = video.chapterId
                    sectionId = video.sectionId
                    courseLength = TimeUtils.getShortTimeStr(videoDuration.toLong().times(1000))
                    playPosition = playProcess.toFloat()

                    // The percent is rounded from (progress + 5) / duration. For 40 of 200:
                    // 45/200*100 = 22.5, which rounds to 22 because rint rounds half to even. For
                    // 95 of 100 the result is 100, so it is capped and the resume position is
                    // reset to 0. A duration of 0 gives infinity, which becomes Int.MAX_VALUE and
                    // is then capped to 100.
                    var p: Int = Math.rint(((playProcess.toFloat() + 5) / videoDuration.toFloat() * 100).toDouble()).toInt()
                    if (p >= 100) {
                        playPosition = 0F
                        p = 100
                    }
                    if (p < 0) {
                        p = 0
                    }
                    // Once "100%" is stored, the record keeps that value even if the newly
                    // computed percent is lower.
                    if ("100%" == playProgress) {
                        playProgress = "100%"
                    } else {
                        playProgress = p.toString() + "%"
                    }


                    create_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                    RxDbHelp.getHelper(context).save(this)

                }
            }
        }
    }

    /**
     * The result type decides the action. A Video plays from position 0; each Int code shows its
     * own tip. Only the all-played case shows the replay button, and it hides the cover instead of
     * showing it.
     */
    private fun playFreeVideo(chapterId: String = "", sectionId: String = "") {
        val video = getFreeVideo(chapterId, sectionId)
        if (video is Video) {
            hideOverlayout()
            course?.apply {
                if (!isBuy && !video.isFreePlay) {
                    showCannotAddDialog()
                    return
                }
            }
            // The chapter fragment sits at page 1 only for ordinary courses, so the type check
            // skips the highlight for other layouts.
            if (pageAdapter.fragments.size > 1) {
                if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                    (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                }
            }

            // Free videos always start at 0, so the play-status counters are reset to match.
            startProgressTime = 0
            lastTime = 0
            val map = HashMap<String, String>()
            // The player request carries a Referer header. The same header is built in
            // playWithRealUrl.
            map["Referer"] = "https://video-referer.example/"
            video_view.playCourseVideo(video.url, 0, video.rawSection?.name, map)
        } else if (video == FREE_VIDEO_URL_NULL) {
            showTip("视频异常,无法播放")
        } else if (video == NO_PREVIEW_AND_FREE_VIDEO) {
            showTip("暂无可试看视频,您可以购买课程后学习")
        } else if (video == FREE_VIDEO_ALL_PLAYED) {
            cover_layout.visibility = View.GONE
            tip_layout.visibility = View.VISIBLE
            tip_text.text = "购买后可观看完整视频"
            replay_btn.visibility = View.VISIBLE
            next_pb.visibility = View.GONE
        }
    }

    /**
     * The "加入学习" button creates a paid order unless isShowBuy is false. A null course also counts
     * as not false. When the user is not logged in, the dialog only closes.
     */
    private fun unBuyPlayTips() {
        AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("将课程加入学习后观看视频")
                .setPositiveButton("加入学习") { dialog, _ ->
                    if (UserManager.isLogin(context)) {
                        if (course?.isShowBuy != false) {
                            Payment.courseOrder(this@TaoCourseInfoActivity, UserManager.getLoginName(context), courseId)
                        } else  {
                            addFreeGoods()
                        }

                    }

                    dialog.dismiss()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()

                }.show()
    }

    /**
     * Puts the cover and a message over the player and hides next_pb. The replay button appears
     * only when showReplay is true.
     */
    private fun showTip(text: String, showReplay: Boolean = false) {
        tip_layout.visibility = View.VISIBLE
        tip_text.text = text
        replay_btn.visibility = if (showReplay) View.VISIBLE else View.GONE
        next_pb.visibility = View.GONE
        cover_layout.visibility = View.VISIBLE
    }

    /**
     * Builds the lists only when either one is null. Only refreshChapter clears videos in this
     * class, so until then a course reload keeps the old entries. The preview, if any, is the
     * first free entry, with empty chapter and section ids and no rawSection.
     */
    private fun rebuildVideoData() {
        if (freeVideos == null || videos == null) {
            freeVideos = mutableListOf()
            videos = mutableListOf()

            course?.apply {

                //添加课程介绍预览视频
                if (preview?.isNotBlank() == true) {
                    freeVideos?.add(Video(id, "", "", preview, 0f, true))
                }

                // Entries keep the chapter order and then the section order. videoIndex indexes
                // into this flattened list, and the order rule in getVideo relies on that order.
                chapters?.forEach { chapter ->
                    run {

                        chapter.sections.forEach { section ->
                            val video = Video(id ?: "", chapter.id ?: "", section.id ?: "", section.video ?: "", section.studyTime.toFloat(), section.isFreePlay, section)
                            if (section.isFreePlay) {
                                freeVideos?.add(video)
                            }
                            videos?.add(video)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a Video or one of the Int codes in the companion object. With two free entries and
     * freeIndex at -1, three calls give index 0, index 1, and then FREE_VIDEO_ALL_PLAYED.
     * freeIndex stays at 2 after that, so later calls keep returning the all-played code until
     * replay resets it.
     */
    private fun getFreeVideo(chapterId: String = "", sectionId: String = ""): Any {
        rebuildVideoData()
        freeVideos?.let {
            if (it.size == 0) {
                return NO_PREVIEW_AND_FREE_VIDEO
            }
            if (chapterId.isNullOrBlank() || sectionId.isNullOrBlank()) {
                freeIndex += 1

                if (freeIndex >= it.size) {
                    return FREE_VIDEO_ALL_PLAYED
                }

                var nextVideo = it[freeIndex]
                return if (nextVideo.url.isEmpty()) {
                    FREE_VIDEO_URL_NULL
                } else {
                    nextVideo
                }

            } else {
                // The `return` inside this inline lambda leaves getFreeVideo. When no entry
                // matches, the loop ends and the no-video code below is returned.
                it.forEachIndexed { index, video ->
                    if (video.chapterId == chapterId && video.sectionId == sectionId) {
                        freeIndex = index
                        return if (video.url.isEmpty()) {
                            FREE_VIDEO_URL_NULL
                        } else {
                            video
                        }
                    }
                }
            }
        }
        return NO_PREVIEW_AND_FREE_VIDEO
    }

    /**
     * 判断是否可以播放视频
     * */
    private fun playVideo(courseId: String, chapterId: String = "", sectionId: String = "", url: String = "", position: Double = 0.0, checkFirstPlayStatus: Boolean = true) {
        // Only a course known to be unbought is refused. With a null course the lookup still runs.
        if (course?.isBuy == false) {
            showCannotAddDialog()
            return
        }
        // getVideo returns a String for a tip, -1 when earlier sections are not yet studied, or
        // the Video to play.
        val video = getVideo(courseId, chapterId, sectionId, url, position)

        if (video is String) {
            showTip(video)
        } else if (video is Int) {
            ToastUtils.showToast(context, "请按顺序学习")
        } else if (video is Video) {
            hideOverlayout()
            if (pageAdapter.fragments.size > 1) {
                if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                    (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                }
            }
            // Finished sections restart at 0. Entries built by getVideo have no rawSection, so
            // they count as unfinished and start at their merged position.
            if (checkFirstPlayStatus) {
                video_view.firstPlay(video.rawSection?.studyStatus != "已学完")
            }
            val studyTime: Int = if (video.rawSection?.studyStatus == "已学完") {
                0
            } else {
                video.position.toInt()
            }


            playWithRealUrl(courseId, video.sectionId, studyTime)
            startTime = Date()
        }
    }


    /**
     *
     * 播放下一个视频
     */
    private fun playNextVideo() {
        // At the end of the list, the returned text is shown with a replay button. Otherwise the
        // next entry's real URL is fetched, starting at 0 if it is finished and at its merged
        // position if not.
        val nextVideo = getNextVideo()
        if (nextVideo is String) {
            cover_layout.visibility = View.GONE
            tip_layout.visibility = View.VISIBLE
            tip_text.text = nextVideo
            replay_btn.visibility = View.VISIBLE
            next_pb.visibility = View.GONE
        } else if (nextVideo is Video) {
            hideOverlayout()
            if (pageAdapter.fragments.size > 1) {
                if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                    (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(nextVideo.chapterId, nextVideo.sectionId)
                }
            }
            video_view.firstPlay(nextVideo.rawSection?.studyStatus != "已学完")
            val studyTime: Int = if (nextVideo.rawSection?.studyStatus == "已学完") {
                0
            } else {
                nextVideo.position.toInt()
            }

            playWithRealUrl(courseId, nextVideo.sectionId, studyTime)
            startTime = Date()

            cover_layout.visibility = View.GONE
        }
    }

    /**
     * 判断是否可以播放视频
     * */
    private fun getVideo(courseId: String, chapterId: String, sectionId: String, url: String, position: Double): Any {
        // Picks a section by id when both ids are given, or else the first unstudied one. It also
        // moves videoIndex, playProcess and courseRecord to match the pick.
        rebuildVideoData()
        videos!!.let {
            if (it.size <= 0) {
                return "课程即将更新"
            }

            var video: Video? = null
            if (!(chapterId.isNullOrBlank() || sectionId.isNullOrBlank())) {
                //                再次刷新数据
                courseRecord = getRecord(courseId, chapterId, sectionId)
                var isStudied = true
                var selectedIndex = 0
                if (videoIndex != -1) {
                    // `return@forEachIndexed` only ends the current lambda call, so the scan
                    // continues to the end. If nothing matches, selectedIndex stays 0.
                    videos!!.forEachIndexed { index, item ->
                        if (item.chapterId == chapterId && item.sectionId == sectionId) {
                            selectedIndex = index
                            return@forEachIndexed
                        }
                    }


                    // Both branches apply the same rule: every entry before the selected one must
                    // be "已学习" or "已学完". With statuses finished, studied, other, and the target at
                    // index 3, index 2 fails and -1 is returned. Selecting index 0 always passes.
                    for ((index, item) in videos!!.withIndex()) {
                        if (index < selectedIndex && item.rawSection?.studyStatus != "已学习" && item.rawSection?.studyStatus != "已学完") {
                            isStudied = false
                            break
                        }
                        isStudied = true
                    }

                } else {
                    videos!!.forEachIndexed { index, item ->
                        if (item.chapterId == chapterId && item.sectionId == sectionId) {
                            selectedIndex = index
                            return@forEachIndexed
                        }
                    }

                    for ((index, item) in videos!!.subList(0, selectedIndex).withIndex()) {
                        if (index <= selectedIndex && item.rawSection?.studyStatus != "已学习" && item.rawSection?.studyStatus != "已学完") {
                            isStudied = false
                            break
                        }
                        isStudied = true

                    }
                }



                if (!isStudied) {
                    return -1
                }

                // videoIndex moves to the matched entry. If nothing matches, it keeps its old
                // value.
                videos!!.forEachIndexed { index, item ->
                    if (item.chapterId == chapterId && item.sectionId == sectionId) {
                        videoIndex = index
                        return@forEachIndexed
                    }
                }


                // The resume point is the later of the local record and the caller's position. A
                // record at 120 and a position of 90 give 120. playProcess is seeded only when a
                // record exists.
                if (courseRecord == null) {
                    video = Video(courseId, chapterId, sectionId, url, position.toFloat())
                } else {
                    playProcess = courseRecord!!.playPosition.toInt()

                    video = Video(courseId, chapterId, sectionId, url, Math.max(courseRecord!!.playPosition, position.toFloat()))
                }
            } else {
                //显示第一个没有学过的视频
                for ((index, item) in videos!!.withIndex()) {
                    // Skips both studied statuses. With statuses finished, other, studied, the
                    // pick is index 1, and playProcess starts from that entry's studyTime.
                    if (item.rawSection?.studyStatus == "已学习") {
                        continue
                    }
                    if (item.rawSection?.studyStatus == "已学完") {
                        continue
                    }
                    video = item
                    videoIndex = index
                    playProcess = item.position.toInt()
                    break

                }


                // The fallback to index 0 applies when every section is studied. The record loaded
                // afterwards does not change the chosen entry's position.
                if (videoIndex == -2 || video == null) {
                    videoIndex = 0
                    video = videos!![videoIndex]
                }
                courseRecord = getRecord(courseId, video!!.chapterId, video!!.sectionId)
            }
            return video!!
        }
    }


    /**
     * Returns the replay text when videoIndex is already at the last entry. Otherwise it advances,
     * highlights the entry and returns it. The entry in the list is changed in place.
     */
    private fun getNextVideo(): Any {
        rebuildVideoData()
        if (videoIndex >= videos!!.size - 1) {
            return "意犹未尽,再看一遍!"
        }
        videoIndex++
        val video = videos!![videoIndex]
        if (pageAdapter.fragments.size > 1) {
            if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
            }
        }
        //更新数据
        courseRecord = getRecord(courseId, video.chapterId, video.sectionId)

        courseRecord?.let {
            // Keeps the later resume point. A studyTime of 30 and a record at 75 give 75.
            video.position = Math.max(it.playPosition, video.position)
        }
        return video
    }

    /**
     * A blank course id gives null. Without both chapter and section ids, the record is looked up
     * by course and package only.
     */
    private fun getRecord(courseId: String, chapterId: String = "", sectionId: String = ""): CourseRecord? {
        if (courseId.isNullOrBlank()) {
            return null
        }
        if (chapterId.isNullOrBlank() || sectionId.isNullOrBlank()) {
            return RxDbHelp.getHelper(context).getRecordById(courseId, packageId)
        } else {
            return RxDbHelp.getHelper(context).getCourseRecordByCourseIdChapterIdSectionId(courseId, chapterId, sectionId, packageId)
        }

    }


    private fun showCannotAddDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("课程暂时无法加入，请联系管理员")
                .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }.show()

    }

    /**
     * The concurrent-viewing message is replaced with a fixed text. The dialog cannot be
     * cancelled, and its only button closes the activity.
     */
    private fun showErrorDialog(errorMessage: String) {

        var message = errorMessage
        if (message.contains("不允许同时观看")) {
            message = "您已在其他端口登录，请退出学习！"
        }

        val builder = AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("知道了") { dialog, which ->
                    finish()
                }
        builder.show()
    }


    /**
     * 获取到视频的播放链接后，开始播放
     * */
    private fun playWithRealUrl(courseId: String, sectionId: String, position: Int) {
        // currentSectionId is set before the request, so play-status reports and face checks use
        // this section even if the request fails.
        currentSectionId = sectionId
        ApiCourse.sectionInfo(courseId, sectionId, object : OnResponseModelListener<SectionInfoModel> {
            override fun onSuccess(model: SectionInfoModel?) {
                if (model == null) {
                    showTip("视频异常,无法播放")
                } else {
                    // The face-check positions are replaced with this section's list on every
                    // successful response.
                    faceVerifyPositionInfo = FaceVerifyPositionInfo(model.timeList.toMutableList())
                    var url = model.videoUrl
                    if (url.isNullOrBlank()) {
                        showTip("视频异常,无法播放")
                    } else {
                        // Both counters start at the resume point. From position 300, the first
                        // report comes at 330 with a play time of 30.
                        startProgressTime = position
                        lastTime = position
                        var map = HashMap<String, String>()
                        map["Referer"] = "https://video-referer.example/"

                        // The title is read from the entry at videoIndex, so videoIndex must
                        // already point at the section that was requested.
                        video_view.playCourseVideo(url, position, videos?.get(videoIndex)?.rawSection?.name, map)
                    }
                }
            }

            override fun onFailure(status: Int, message: String) {
                // Concurrent-login failures block the page with showErrorDialog. Other failures
                // only show a toast with the status appended.
                if (message.contains("不允许同时观看") || message.contains("您已在其他端口登录")) {
                    showErrorDialog(message)
                } else {
                    Toast.makeText(this@TaoCourseInfoActivity, "$message($status)", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$message")
            }

        })
    }

    /**
     * The send button is disabled while the request runs and re-enabled on every outcome, so one
     * tap sends at most one comment. On success the page-0 description fragment reloads its
     * comments.
     */
    private fun commitComment(courseId: String, comment_string: String, login_name: String, nick_name: String) {
        comment_btn.isClickable = false
        ApiComment.add(login_name, nick_name, courseId, "course", comment_string, object : OnResponseBaseListener {
            override fun onSuccess() {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, "评论成功")
                comment_text.clearFocus()
                comment_text.setText("")

                (pageAdapter.fragments[0] as TaoCourseDescFragment).refreshComments()
            }

            override fun onFailure(status: Int, message: String) {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, message)
            }

        })
    }

    /**
     * With no focused view, `currentFocus!!` throws, the exception is caught, and nothing happens.
     */
    private fun hideSoftInput() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        } catch (e: Exception) {
        }

    }


    /**
     * Toggles the keyboard rather than showing it for a specific view.
     */
    private fun showSoftInput() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
        }

    }

    /**
     * The course is assigned before updateView runs, because updateView and the adapter it builds
     * read the field.
     */
    private fun getCourseInfo() {

        ApiCourse.info(UserManager.getLoginName(this), courseId, packageId, from, object : OnResponseModelListener<CourseModel> {
            override fun onSuccess(model: CourseModel?) {
                course = model
                updateView()
                hideLoading(root)

            }

            override fun onFailure(status: Int, message: String) {
                hideLoading(root)
                // Status 2 keeps the page open: it hides the play icon and bottom bar and shows
                // expired_ll, and tapping it opens the category page and closes this one. Any
                // other failure or error shows a toast and closes the page.
                if (status == 2) {
                    play_iv.visibility = View.GONE
                    expiried_ll.visibility = View.VISIBLE
                    bootom_layout.visibility = View.GONE
                    expiried_ll.setOnClickListener {
                        startActivity(Intent(context, CourseCategoryActivity::class.java))
                        finish()
                    }
                } else {
                    ToastUtils.showToast(context, message)
                    finish()
                }
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
                hideLoading(root)
                finish()
            }
        })
    }

    /**
     * Runs on every load. It resets both indexes, rebuilds the pager with a new adapter, and
     * reattaches the player callback.
     */
    private fun updateView() {
        course?.let { course ->
            BaseImage.showImage(cover, course.imageUrl, R.drawable.default_null) { bitmap ->
                bitmap?.apply {
                    // The status bar takes the color of the pixel at (1, 1) of the loaded cover
                    // image.
                    val pixel: Int = getPixel(1, 1)
                    StatusBarCompat.setStatusBarColor(context as Activity, pixel)
                }
            }
            cover_layout.visibility = View.VISIBLE
            freeIndex = -1
            videoIndex = -1

            isFavor = course.isFavor

            invalidateOptionsMenu()

            buy_button.visibility = if (course.isBuy) View.GONE else View.VISIBLE
            var index = 0
            // Bought courses open on page 1, the chapter or package tab. For the single-page
            // course type, ViewPager clamps the item to the last page.
            if (course.isBuy) {
                index = 1
            }

            pageAdapter = PageAdapter(supportFragmentManager)

            pager.adapter = pageAdapter
            pager.currentItem = index

            tab_layout.setupWithViewPager(pager)
            tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {

                }


                override fun onTabUnselected(tab: TabLayout.Tab) {

                }

                // Reselecting the first tab recolors its custom view's name text and shows its
                // description text.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    if (tab.position == 0) {
                        tab.customView?.apply {
                            findViewById<TextView>(R.id.nameTV)?.setTextColor(this@TaoCourseInfoActivity.getColor(R.color.font_color_blue))
                            findViewById<TextView>(R.id.desTV)?.visibility = View.VISIBLE
                        }


                    }
                }
            })

            // The single-page course type hides the tabs. Package courses hide the play icon when
            // they have a preview or are bought, lock to portrait and show the toolbar title.
            if ("s_c_c" == course.type) {
                tab_layout.visibility = View.GONE
            } else {
                tab_layout.visibility = View.VISIBLE

                if ("package" == course.type) {
                    if (!course.preview.isNullOrEmpty() || course.isBuy) {
                        play_iv.visibility = View.GONE
                    }
                    requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
                    toolbar_title.visibility = View.VISIBLE
                }
            }
            setPortraitView()
            video_view.setVideoPlayCallback(this@TaoCourseInfoActivity)
        }
    }

    /**
     * Called again after every invalidateOptionsMenu, so the favorite icon follows isFavor. The
     * menu is also kept so switchScreen can hide its items.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        currentMenu = menu
        if (isFavor) {
            menu?.findItem(R.id.favar)?.setIcon(R.drawable.favared_icon)
        } else {
            menu?.findItem(R.id.favar)?.setIcon(R.drawable.favar_icon)
        }
        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * Nothing happens before the course loads. Favoriting needs login, and isFavor flips only
     * after the server confirms the change.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (course == null) {
            return super.onOptionsItemSelected(item)
        }
        item?.apply {
            if (itemId == R.id.favar) {
                if (!UserManager.isLogin(context)) {
                    return super.onOptionsItemSelected(item)
                }
            }

            when (itemId) {
                R.id.favar -> {
                    if (isFavor) {
                        ApiApp.removeFavor(UserManager.getLoginName(context), course!!.id, "course", object : OnResponseBaseListener {
                            override fun onSuccess() {
                                ToastUtils.showToast(context, "取消收藏")
                                isFavor = false
                                invalidateOptionsMenu()
                            }

                            override fun onFailure(status: Int, message: String) {
                                ToastUtils.showToast(context, message)
                            }

                            override fun onError(message: String) {
                                ToastUtils.showToast(context, message)
                            }
                        })
                    } else {
                        RXAnalyties.onEvent(context as Activity, this.actionView, "FAVOR")
                        ApiApp.addFavor(UserManager.getLoginName(context), course!!.id, "course", object : OnResponseBaseListener {
                            override fun onSuccess() {
                                ToastUtils.showToast(context, "收藏成功")
                                isFavor = true
                                invalidateOptionsMenu()
                            }

                            override fun onFailure(status: Int, message: String) {
                                ToastUtils.showToast(context, message)
                            }

                            override fun onError(message: String) {
                                ToastUtils.showToast(context, message)
                            }
                        })
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both player failures are shown in the tip overlay without the replay button.
     */
    override fun onFileNotFound() {
        showTip("大概是视频在火星吧,请联系客服询问一下.")
    }

    override fun onNetDisconnect() {
        showTip("呀!网络好像有问题,播放不了,要不稍后试试?")
    }


    /**
     * When a bought course's section is not yet "已学完" or "已学习", the listener must be set before the saveRecord
     * call at the end of this method. That call runs saveProgress, and its success callback
     * reaches refreshChapter through this listener. The listener clears itself on success so later
     * periodic saves don't trigger a refresh.
     */
    override fun onPlayFinish() {
        // The listener is only set here. The saveRecord call at the end is what sends the save. A
        // finished or unbought section skips the save wait and goes straight to the next-section
        // choice.
        val course = this.course ?: return
        videos?.let {
            if (course.isBuy && it[videoIndex].rawSection?.studyStatus != "已学完" && it[videoIndex].rawSection?.studyStatus != "已学习") {
                progressbar_login.visibility = View.VISIBLE
                onSaveProgressListener = object : OnSaveProgressListener {
                    override fun onSaveSuccess() {
                        onSaveProgressListener = null

                        refreshChapter()
                    }

                    override fun onSaveFail(message: String) {
                        progressbar_login.visibility = View.GONE
                        AlertDialog.Builder(this@TaoCourseInfoActivity)
                                .setTitle("提示")
                                .setMessage("进度提交失败，请重新提交！")
                                .setCancelable(false)
                                .setPositiveButton("确定") { dialog, which ->
                                    progressbar_login.visibility = View.VISIBLE
                                    // A retry sends playProcess again with the listener still set,
                                    // so a later success still continues into refreshChapter.
                                    saveProgress(playProcess)
                                }.show()
                    }
                }
            } else {
                // At the last entry, playNextVideo shows the replay tip. Otherwise the user is
                // asked before the next section starts, either paid or free depending on isBuy.
                if (videoIndex >= videos!!.size - 1) {
                    playNextVideo()
                } else {
                    AlertDialog.Builder(this@TaoCourseInfoActivity).setTitle("提示")
                            .setMessage("进度提交成功，是否播放下一章节?")
                            .setCancelable(false)
                            .setPositiveButton("是") { _, _ ->
                                if (course.isBuy) {
                                    playNextVideo()
                                } else {
                                    playFreeVideo()
                                }
                            }
                            .setNegativeButton("否") { _, _ -> }.show()

                }
            }
        }

        // Runs for every finish. For unbought courses it returns at once, and for finished
        // sections it only writes the local record.
        saveRecord(videoDuration, playProcess)

    }

    /**
     * Fetches the course again so the studied statuses are current. It pushes the course to the
     * chapter list and clears videos, so the next pick is rebuilt from the new statuses.
     */
    fun refreshChapter() {
        ApiCourse.info(UserManager.getLoginName(this), courseId, packageId, from, object : OnResponseModelListener<CourseModel> {
            override fun onSuccess(model: CourseModel?) {
                progressbar_login.visibility = View.GONE
                course = model
                course?.let { refreshed ->
                    chapterListener(refreshed)
                    // The last-index check uses the old list before it is cleared. playNextVideo
                    // then rebuilds the list and returns the replay text.
                    if (videoIndex >= videos!!.size - 1) {
                        videos = null
                        playNextVideo()
                    } else {
                        videos = null
                        AlertDialog.Builder(this@TaoCourseInfoActivity).setTitle("提示")
                                .setMessage("进度提交成功，是否播放下一章节?")
                                .setCancelable(false)
                                .setPositiveButton("是") { _, _ ->
                                    if (refreshed.isBuy) {
                                        playNextVideo()
                                    } else {
                                        playFreeVideo()
                                    }
                                }
                                .setNegativeButton("否") { _, _ -> }.show()
                    }
                }
            }

            override fun onFailure(status: Int, message: String) {
                progressbar_login.visibility = View.GONE
            }

            override fun onError(message: String) {
                progressbar_login.visibility = View.GONE
            }
        })
    }


    /**
     * Does nothing unless page 1 is a chapter fragment, so single-page and package courses skip
     * the update.
     */
    private fun chapterListener(course: CourseModel) {
        (pageAdapter.fragments.getOrNull(1) as? TaoCourseChapterFragment)?.updateCourse(course)
    }

    //全屏或者半屏播放
    override fun onSwitchPageType() {
        // The player's full-screen button always switches to landscape. Returning to portrait goes
        // through the back key or the up arrow.
        switchScreen(SCREEN_ORIENTATION_LANDSCAPE)
    }

    //开始播放
    override fun onPlayBegin() {
        // Clearing the lock when playback starts lets the device rotate freely.
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onBack() {

    }

    /**
     * True from the moment a face-check dialog opens until a verification succeeds. While it is
     * true, onProgress starts no new checks.
     */
    private var checkingFace = false

    /**
     * A face check starts only when progress exactly equals a listed position. Play-status reports
     * skip finished sections, and a negative videoIndex is moved to 0 once the list is built.
     * Every call ends in timingProgress.
     */
    override fun onProgress(duration: Int, progress: Int) {
        playProcess = progress
        videoDuration = duration
        if (checkingFace.not()) {
            checkingFace(progress)

        }
        videos?.let {
            if (videoIndex < 0) {
                videoIndex = 0
            }
            if (it.getOrNull(videoIndex)?.rawSection?.studyStatus != "已学完") {
                checkTime(progress)
            }
        }

        timingProgress()
    }

    /**
     * Saves at multiples of 180 that differ from the last save. Progress 0 is skipped because
     * lastProgress starts at 0. Repeated callbacks at 180 save once, and 360 saves again.
     */
    private fun timingProgress() {
        if (playProcess % 180 == 0) {
            if (lastProgress != playProcess) {
                lastProgress = playProcess

                saveRecord(videoDuration, playProcess)
            }
        }
    }

    /**
     * Reports play time only for bought courses, and only every 30 or more. From a start of 300,
     * reports at 330 and 360 send 30 and 60.
     */
    private fun checkTime(progress: Int) {
        //对学习时间做要求
        course?.let {
            if (it.isBuy) {
                if (progress - lastTime >= 30) {
                    lastTime = progress
                    val playTime = (progress - startProgressTime).toString()
                    ApiCourse.submitPlayStatus(currentSectionId, packageId, playTime, object : OnResponseBaseListener {
                        override fun onSuccess() {

                        }

                        override fun onFailure(status: Int, message: String) {
                            Log.i("onFailure--", status.toString())
                            // Only single-digit status codes pause the player and show the
                            // blocking dialog. Longer codes are only logged, and errors are
                            // ignored.
                            if (status.toString().length == 1) {
                                video_view.pausePlay(true)
                                showErrorDialog(message)
                            }
                        }

                        override fun onError(message: String) {

                        }

                    })
                }
            }
        }
    }


    /**
     * The matched position is kept in currentCheckingPosition so a failed verification can reopen
     * the dialog for the same point with the retry text. The dialog cannot be cancelled, and only
     * a successful verification clears checkingFace.
     */
    private fun checkingFace(progress: Int, relaunch: Boolean = false) {
        faceVerifyPositionInfo?.apply {
            val checkingPosition: Int? = this.positionList?.firstOrNull {
                it == progress
            }
            if (checkingPosition == null) return

            currentCheckingPosition = checkingPosition

            checkingFace = true
            video_view.pausePlay(true)
            AlertDialog.Builder(this@TaoCourseInfoActivity)
                    .setTitle("提示")
                    .setMessage(if (relaunch) "验证失败，请重新进行人脸验证" else getString(R.string.in_accordance_with_the_requirements_of_the_authorities_trainees_are_required_to_pass_face_recognition_technology))
                    .setCancelable(false)
                    .setPositiveButton(if (relaunch) "重新验证" else "开始验证") { dialog, which ->
                        course?.apply {
                            progressbar_login.visibility = View.VISIBLE
                            FaceKit.courseVideoPlayingVerify(this@TaoCourseInfoActivity, this@TaoCourseInfoActivity.courseId, currentSectionId, checkingPosition, this@TaoCourseInfoActivity.packageId, studyId
                                    ?: "") { verified: Boolean ->
                                progressbar_login.visibility = View.GONE
                                if (verified) {
                                    checkingFace = false
                                } else {
                                    faceVerifyPositionInfo?.let { info -> checkingFace(info.currentCheckingPosition, true) }
                                }
                            }
                        }
                    }.show()
        }
    }


    /**
     * Permission results are also passed to the face library after the normal handling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        BaiduFace.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Pages come from the course in init, so the adapter must only be built once course is
     * non-null, as updateView does. The single-page type gets a description page. Package courses
     * add a package page, and all other courses add a chapter page at index 1.
     */
    inner class PageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        lateinit var fragments: Array<Fragment>
        private lateinit var titles: Array<String>

        init {
            course?.let { course ->
                val type = course.type
                if ("s_c_c" == type) {
                    titles = arrayOf("简介")
                    fragments = arrayOf(TaoCourseDescFragment.newInstance(course))

                } else if ("package" == type) {

                    titles = arrayOf("简介", "课程")
                    fragments = arrayOf(TaoCourseDescFragment.newInstance(course), TaoCoursePackageFragment.newInstance(course, courseId))

                } else {
                    titles = arrayOf("简介", "目录")
                    fragments = arrayOf(TaoCourseDescFragment.newInstance(course), TaoCourseChapterFragment.newInstance(course))

                }
            }


        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            // The count comes from titles, which always has the same length as fragments.
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }

    /**
     * position is the start offset for playback. Entries built by rebuildVideoData start at the
     * section's studyTime and carry the SectionModel. The preview entry and entries built in
     * getVideo have no rawSection.
     */
    data class Video(var courseId: String,
                     var chapterId: String,

                     var sectionId: String,
                     var url: String,
                     var position: Float = 0f,
                     var isFreePlay: Boolean = false,
                     var rawSection: SectionModel? = null
    )


    /**
     * Written by addGoods before the message is posted, and read by requestOrderPayUrl.
     */
    private var orderId = ""

    private val orderPayHandler = OrderPayHandler(this)

    /**
     * Handles only messages whose what is orderPayMsg. Running on the main looper lets
     * requestOrderPayUrl start from the UI thread.
     */
    private class OrderPayHandler(val activity: TaoCourseInfoActivity) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.apply {
                when (what) {
                    orderPayMsg -> {
                        activity.requestOrderPayUrl()
                    }
                }
            }
        }
    }

    /**
     * The payment page opens only when the response has a non-empty URL, and the navigation is
     * posted to the UI thread. Failures show a toast.
     */
    private fun requestOrderPayUrl() {
        ApiOrder.requestPayUrl("ceb", orderId,
                object : OnResponseModelListener<OrderUrlModelWrapper> {
                    override fun onFailure(status: Int, message: String) {
                        Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(message: String) {
                        Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onSuccess(model: OrderUrlModelWrapper?) {
                        this@TaoCourseInfoActivity.runOnUiThread {
                            if (model != null && !StringUtils.isEmpty(model.orderUrlModel.orderUrl)) {
                                goToOrderPayPage(model.orderUrlModel.orderUrl)
                            }
                        }
                        Log.d(this@TaoCourseInfoActivity::class.simpleName, "$model")
                    }
                })
    }

    /**
     * Passes the payment address to WebActivity in the "Url" extra.
     */
    private fun goToOrderPayPage(url: String) {
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("Url", url)
        startActivity(intent)
    }


    //画中画
    override fun onSwitchPip() {
        // Picture-in-picture is requested only on Android O and newer. On older versions the call
        // does nothing.
        super.onSwitchPip()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    /**
     * Inside picture-in-picture the landscape layout fills the small window. Leaving
     * picture-in-picture restores the portrait layout.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            setLandscapeView()
        } else {
            setPortraitView()
        }

    }

    /**
     * The three video codes are the Int results of getFreeVideo and are separate from the -1 that
     * getVideo returns. orderPayMsg is the message code OrderPayHandler responds to.
     */
    companion object {
        private const val TAG = "TaoCourseInfoActivity"
        private const val NO_PREVIEW_AND_FREE_VIDEO = 0
        private const val FREE_VIDEO_ALL_PLAYED = 1
        private const val FREE_VIDEO_URL_NULL = 2
        private const val orderPayMsg = 3
    }

}
