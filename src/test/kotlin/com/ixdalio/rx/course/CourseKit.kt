/*
 * Shared Robolectric helpers for the course tests. They log a freshly registered user in, buy a
 * course through the order API and the test backend, and give clip lengths to the shadow media
 * player. They also open the course screen once its loading overlay is gone, and find or click
 * views by their shown text. The top-level player is shared state: clips resets it and installs
 * the create listener that records each new MediaPlayer, which playing and seconds then read, so
 * clips must run before a screen creates its player. The dialog helpers read the latest
 * AlertDialog that is still showing and answer it with its positive button.
 */
package com.ixdalio.rx.course

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixdalio.rx.Backend
import com.ixdalio.rx.await
import com.ixdalio.rx.registerUser
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.network.order.AddCourseOrderModel.OrderModel
import com.ixdalio.rx.network.order.ApiOrder
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * One backend shared by every helper here: url builds clip addresses from its base URL, and buy
 * marks orders paid on it.
 */
val server = Backend.use()
val app get() = RuntimeEnvironment.getApplication()

/** Registers a fresh user and logs the app in as it. */
fun newUser(): UserInfoModel {
    // The login name is 137 followed by a random eight-digit number, for example 13712345678, so
    // most runs get an unused account.
    val user = registerUser("137" + (10000000..99999999).random(), "学员")
    UserManager.clearUser(app)
    UserManager.setUser(app, user)
    return user
}

/** The logged-in user buys a paid course (order, then the stand-in marks it paid). */
fun buy(courseId: String) {
    // The !! fails the test at once when no order comes back; the returned order id is the one the
    // server then marks paid.
    val order = await<OrderModel> { ApiOrder.addCourseOrder(UserManager.getLoginName(app), courseId, it) }!!
    server.markPaid(order.orderId)
}

var player: MediaPlayer? = null

/** Gives Robolectric's media player every clip of the seed, lengths in seconds, and keeps the latest player. */
fun clips(vararg lengths: Pair<String, Int>) {
    // Each clip is keyed by the same URL that url builds, so the screen's player finds its length;
    // seconds become milliseconds (120 gives 120000), with no preparation delay.
    for ((name, s) in lengths) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url(name))), ShadowMediaPlayer.MediaInfo(s * 1000, 0))
    // Resetting first means player only ever holds a MediaPlayer created after this call, and then
    // always the last one created.
    player = null
    ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
}

fun url(clip: String) = server.baseUrl() + "/files/" + clip + ".mp4"
/**
 * False while no player exists; otherwise the player's data source is compared with the clip's
 * URL, built the same way as in clips.
 */
fun playing(clip: String) = player?.let { shadowOf(it).dataSource } == DataSource.toDataSource(app, Uri.parse(url(clip)))
/**
 * Whole seconds, truncated: 35999 ms reads as 35; this throws when no player has been created.
 */
fun seconds() = player!!.currentPosition / 1000

fun open(courseId: String): ActivityController<TaoCourseInfoActivity> {
    val intent = Intent(app, TaoCourseInfoActivity::class.java).putExtra("course_id", courseId)
    val c = Robolectric.buildActivity(TaoCourseInfoActivity::class.java, intent).setup()
    // Returns only after no view carries the overlay tag, so callers see the course after its
    // first load.
    waitUntil { c.get().window.decorView.findViewWithTag<View>("com.ixdalio.loading.overlay") == null }
    return c
}

/** Lets the player run for the given seconds of play. */
fun play(s: Int) = repeat(s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

/**
 * Depth-first search for the first shown TextView whose text passes p; a TextView that fails p
 * ends its branch with null.
 */
fun View.find(p: (String) -> Boolean): View? = when {
    this is TextView && p(text.toString()) && isShown -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(p) }
    else -> null
}

fun View.text(t: String) = find { it == t }

/**
 * Clicks the view itself when it is clickable, else its direct parent, such as a row holding a
 * plain label; fails when no shown view has exactly this text.
 */
fun TaoCourseInfoActivity.click(t: String) = window.decorView.text(t)!!.let { (if (it.isClickable) it else it.parent as View).performClick() }
fun <T : View> TaoCourseInfoActivity.v(id: Int) = findViewById<T>(id)

/**
 * Null when the latest dialog is not an AlertDialog or has been dismissed, so a closed dialog
 * reads as none.
 */
val dialog: AlertDialog? get() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
fun message() = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()
fun answer() {
    dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling the main looper runs the work the click posted before the test goes on.
    shadowOf(Looper.getMainLooper()).idle()
}
