/*
 * Plays a video URL through MediaPlayer onto a SurfaceView, with a top bar and a control bar built
 * in code over it. playCourseVideo releases any previous player, checks the URL and the network,
 * then prepares asynchronously. The prepared listener seeks to the start position and calls
 * startPlay, which posts a once-a-second tick. The tick updates the time and seek bar, records the
 * furthest position and reports progress. Seeks from the seek bar or a horizontal swipe go through
 * seekTo, which clamps the target. The host forwards onPause, onResume and onDestroy.
 */
package com.ixdalio.mediakit.play.video.view

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

/**
 * The app's course video player: a SurfaceView played by Android's MediaPlayer, a top bar (back, title)
 * and a control bar (play/pause, seek bar, time, speed, picture-in-picture, full screen).
 * Tapping the video shows or hides the bars; a horizontal drag seeks when enableTouchBackForward(true).
 */
class SuperVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    interface VideoPlayCallback {
        fun onFileNotFound()
        fun onNetDisconnect()
        fun onPlayFinish()
        fun onSwitchPageType()
        fun onPlayBegin()
        fun onBack()

        /** Duration and position in seconds, once a second while playing. */
        fun onProgress(duration: Int, progress: Int)
        fun onSwitchPip() {}
    }

    private var callback: VideoPlayCallback? = null
    private var player: MediaPlayer? = null
    /**
     * Set only in the prepared listener and cleared by release; isPlaying, startPlay, seekTo and
     * showTime all check it before touching the player.
     */
    private var prepared = false
    /**
     * A player created before surfaceCreated gets no display in playCourseVideo; surfaceCreated
     * attaches it instead.
     */
    private var surfaceReady = false
    private var touchSeek = false
    private var firstStudy = false
    private var maxReached = 0 // ms, the furthest position reached in this section
    /**
     * Remembers across onPause and onResume whether the video was playing.
     */
    private var resumeOnStart = false
    /**
     * While the thumb is dragged, showTime leaves the seek bar alone so the tick doesn't pull the
     * thumb back.
     */
    private var dragging = false
    private var speedIndex = 0
    private var downX = 0f

    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while playing, so a pause, completion or release ends the chain.
     */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (!isPlaying()) return
            // Posted before the work, so the next tick is due a second from now.
            ticker.postDelayed(this, 1000)
            maxReached = maxOf(maxReached, p.currentPosition)
            showTime(p.currentPosition)
            // Both values are truncated to whole seconds, e.g. 95,800 ms reports 95.
            callback?.onProgress(p.duration / 1000, p.currentPosition / 1000)
        }
    }

    private val surface = SurfaceView(context)
    private val titleText = label("")
    private val playButton = ImageButton(context)
    private val seekBar = SeekBar(context)
    private val timeText = label("00:00/00:00")
    /**
     * Hidden until enablePlaySpeed(true).
     */
    private val speedButton = label("1.0X") { cycleSpeed() }
    private val topBar = LinearLayout(context)
    private val bottomBar = LinearLayout(context)

    init {
        setBackgroundColor(Color.BLACK)
        surface.holder.addCallback(this)
        addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))

        topBar.setBackgroundColor(0x66000000)
        topBar.addView(label("返回") { callback?.onBack() })
        topBar.addView(titleText)
        addView(topBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        playButton.setBackgroundColor(Color.TRANSPARENT)
        playButton.setImageResource(android.R.drawable.ic_media_play)
        // Toggles between pausing (with the bars shown) and starting.
        playButton.setOnClickListener { if (isPlaying()) pausePlay(true) else startPlay() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) showTime(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                dragging = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                dragging = false
                // The seek is applied only on release; during the drag only the time text follows
                // the thumb.
                seekTo(bar.progress)
            }
        })
        speedButton.visibility = View.GONE
        bottomBar.setBackgroundColor(0x66000000)
        bottomBar.gravity = Gravity.CENTER_VERTICAL
        bottomBar.addView(playButton)
        // Zero width with weight 1 gives the seek bar all the width the other controls leave.
        bottomBar.addView(seekBar, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bottomBar.addView(timeText)
        bottomBar.addView(speedButton)
        bottomBar.addView(label("画中画") { callback?.onSwitchPip() })
        bottomBar.addView(label("全屏") { callback?.onSwitchPageType() })
        addView(bottomBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }

    private fun label(text: String, click: (() -> Unit)? = null) = TextView(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setPadding(20, 20, 20, 20)
        if (click != null) setOnClickListener { click() }
    }

    fun setVideoPlayCallback(callback: VideoPlayCallback) {
        this.callback = callback
    }

    fun enableTouchBackForward(enable: Boolean) {
        touchSeek = enable
    }

    fun enablePlaySpeed(enable: Boolean) {
        speedButton.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /** true: the section is studied for the first time, so seeking past the furthest position reached is refused. */
    fun firstPlay(first: Boolean = true) {
        firstStudy = first
    }

    /** Plays url from positionSeconds; headers go with the media request. */
    fun playCourseVideo(url: String?, positionSeconds: Int, title: String?, headers: Map<String, String>) {
        // The title is set even when the URL is then rejected.
        titleText.text = title ?: ""
        // Releasing first stops the old player's ticks and frees it before a new one replaces it.
        release()
        if (url.isNullOrBlank()) {
            callback?.onFileNotFound()
            return
        }
        // Only URLs beginning with http need a connection; other URIs skip the check.
        if (url.startsWith("http") && !online()) {
            callback?.onNetDisconnect()
            return
        }
        // Seconds to milliseconds, e.g. 75 s becomes 75,000 ms. This is also the first
        // furthest-reached value, so a first study can seek back but not beyond 75,000 until
        // playback passes it.
        val start = positionSeconds * 1000
        maxReached = start
        // A new MediaPlayer plays at normal speed, so the index and label are reset to match.
        speedIndex = 0
        speedButton.text = "1.0X"
        val p = MediaPlayer()
        player = p
        p.setOnPreparedListener {
            prepared = true
            // The seek bar counts milliseconds, the same unit as showTime and seekTo.
            seekBar.max = p.duration
            p.seekTo(start)
            startPlay()
            callback?.onPlayBegin()
        }
        p.setOnCompletionListener {
            ticker.removeCallbacks(tick)
            playButton.setImageResource(android.R.drawable.ic_media_play)
            callback?.onPlayFinish()
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        p.setOnErrorListener { _, _, _ ->
            release()
            callback?.onFileNotFound()
            true
        }
        try {
            // Without a ready surface, surfaceCreated attaches the display later.
            if (surfaceReady) p.setDisplay(surface.holder)
            p.setDataSource(context, Uri.parse(url), headers)
            p.prepareAsync()
        } catch (e: Exception) { // IllegalArgumentException, IOException, IllegalStateException, SecurityException
            release()
            callback?.onFileNotFound()
        }
    }

    fun pausePlay(showControls: Boolean) {
        // Only a prepared, playing player is paused; the icon and ticks are reset either way.
        if (isPlaying()) player?.pause()
        ticker.removeCallbacks(tick)
        playButton.setImageResource(android.R.drawable.ic_media_play)
        if (showControls) showControls(true)
    }

    fun onResume() {
        if (resumeOnStart) startPlay()
        resumeOnStart = false
    }

    fun onPause() {
        // Read before pausing, so onResume restarts only a video that was playing.
        resumeOnStart = isPlaying()
        pausePlay(false)
    }

    fun onDestroy() {
        release()
    }

    /**
     * The prepared check comes first, so an unprepared player is never asked whether it plays.
     */
    private fun isPlaying() = prepared && player?.isPlaying == true

    private fun startPlay() {
        val p = player ?: return
        if (!prepared) return
        p.start()
        playButton.setImageResource(android.R.drawable.ic_media_pause)
        // Removing first keeps a single tick chain when startPlay runs repeatedly.
        ticker.removeCallbacks(tick)
        ticker.postDelayed(tick, 1000)
    }

    /**
     * Returns to the no-player state: no ticks, no MediaPlayer, the play icon and a zero time.
     */
    private fun release() {
        ticker.removeCallbacks(tick)
        prepared = false
        player?.release()
        player = null
        playButton.setImageResource(android.R.drawable.ic_media_play)
        showTime(0)
    }

    private fun seekTo(ms: Int) {
        val p = player ?: return
        if (!prepared) return
        // Clamped to the video. For example, 130,000 ms on a 120,000 ms video becomes 120,000; on
        // a first study with maxReached 60,000 it then drops to 60,000 with a toast.
        var target = maxOf(0, minOf(ms, p.duration))
        if (firstStudy && target > maxReached) {
            target = maxReached
            Toast.makeText(context, "首次学习不能快进", Toast.LENGTH_SHORT).show()
        }
        p.seekTo(target)
        showTime(target)
    }

    private fun cycleSpeed() {
        val p = player ?: return
        // Ignored unless playing.
        if (!isPlaying()) return
        // Wraps through the four SPEEDS: 1, 1.25, 1.5, 2, then back to 1.
        speedIndex = (speedIndex + 1) % SPEEDS.size
        p.playbackParams = p.playbackParams.setSpeed(SPEEDS[speedIndex])
        speedButton.text = "${SPEEDS[speedIndex]}X"
    }

    private fun showTime(position: Int) {
        // The duration shows as 0 until the player is prepared.
        val duration = if (prepared) player?.duration ?: 0 else 0
        if (!dragging) seekBar.progress = position
        timeText.text = "${clock(position)}/${clock(duration)}"
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms shows 62:05.
     */
    private fun clock(ms: Int) = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)

    private fun showControls(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        topBar.visibility = visibility
        bottomBar.visibility = visibility
    }

    @Suppress("DEPRECATION")
    private fun online(): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                // A swipe counts only when longer than an eighth of the width; a shorter move is a
                // tap and toggles the bars.
                if (touchSeek && width > 0 && abs(dx) > width / 8f) {
                    // The full width maps to 90 s. On a 1,080 px view, a 270 px right swipe adds
                    // 22,500 ms, and seekTo then clamps the result.
                    seekTo((player?.currentPosition ?: 0) + (dx / width * 90000).toInt())
                } else {
                    showControls(bottomBar.visibility != View.VISIBLE)
                }
            }
        }
        // Every event is consumed, so the ACTION_UP after each ACTION_DOWN arrives here.
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit // the surface fills the view

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // Detaching keeps the player from drawing into a destroyed surface.
        player?.setDisplay(null)
    }

    companion object {
        private val SPEEDS = floatArrayOf(1f, 1.25f, 1.5f, 2f)
    }
}
