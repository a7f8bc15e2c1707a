package com.ixdalio.rx.view

/** The screen that ResetPassController works for (ResetPassActivity). */
interface ResetPassView
