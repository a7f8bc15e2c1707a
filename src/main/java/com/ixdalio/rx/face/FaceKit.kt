package com.ixdalio.rx.face

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ixdalio.face.BaiduFace

/** Face checks during study, through the face SDK. */
object FaceKit {

    /** Verifies the learner at position (seconds) of a section; callback(verified) runs on the main thread. */
    fun courseVideoPlayingVerify(activity: Activity, courseId: String, sectionId: String, position: Int,
                                 packageId: String, studyId: String, callback: (Boolean) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        BaiduFace.verify(activity, "$studyId/$courseId/$packageId/$sectionId@$position") { verified ->
            main.post { callback(verified) }
        }
    }
}
