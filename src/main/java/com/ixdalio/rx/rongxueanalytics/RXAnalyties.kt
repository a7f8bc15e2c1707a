package com.ixdalio.rx.rongxueanalytics

import android.app.Activity
import android.util.Log
import android.view.View

/** The app's own analytics: page durations and events, kept in memory and logged. */
object RXAnalyties {
    private const val TAG = "RXAnalyties"

    /** kind is "page" or "event"; time is the page start or the event time (ms); duration is 0 for events. */
    data class Record(val kind: String, val name: String, val activity: String, val time: Long, val duration: Long)

    private val startTimes = HashMap<String, Long>()
    private val recordList = ArrayList<Record>()

    val records: List<Record>
        @Synchronized get() = recordList.toList()

    @Synchronized
    fun onResume(activity: Activity, page: String = activity.javaClass.simpleName) {
        startTimes[page] = System.currentTimeMillis()
        Log.d(TAG, "page start $page (${activity.javaClass.name})")
    }

    @Synchronized
    fun onPuase(activity: Activity, page: String = activity.javaClass.simpleName) {
        val now = System.currentTimeMillis()
        val start = startTimes.remove(page) ?: now
        recordList.add(Record("page", page, activity.javaClass.name, start, now - start))
        Log.d(TAG, "page end $page (${activity.javaClass.name}) ${now - start}ms")
    }

    fun onEvent(activity: Activity, event: String) = onEvent(activity, null, event)

    @Synchronized
    fun onEvent(activity: Activity, view: View?, event: String) {
        recordList.add(Record("event", event, activity.javaClass.name, System.currentTimeMillis(), 0))
        Log.d(TAG, "event $event (${activity.javaClass.name}) view=${view?.id}")
    }
}
