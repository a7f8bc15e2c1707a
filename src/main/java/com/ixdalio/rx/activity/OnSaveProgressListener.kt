package com.ixdalio.rx.activity

/** Told how a progress upload to the server ended. */
interface OnSaveProgressListener {
    fun onSaveSuccess()
    fun onSaveFail(message: String)
}
