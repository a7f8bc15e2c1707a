package com.ixdalio.rx

import android.os.Looper
import com.ixdalio.rx.network.Network
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

/** One backend stand-in for the whole test run; every request of the app goes to it. */
object Backend {
    val server: StubBackend by lazy { StubBackend().also { it.start() } }

    fun use(): StubBackend {
        Network.host = server.baseUrl()
        return server
    }
}

/** Runs the main looper until [done] holds: network answers reach the app there. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
