package com.ixdalio.rx.activity

/** The positions (seconds) of a section at which playing stops for a face check, and the one being checked. */
class FaceVerifyPositionInfo(val positionList: List<Int>?) {
    var currentCheckingPosition: Int = 0
}
