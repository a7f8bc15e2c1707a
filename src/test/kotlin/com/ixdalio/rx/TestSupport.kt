package com.ixdalio.rx

import android.os.Looper
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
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

/** Runs one of the app's calls and waits for its answer; a refusal fails the test. */
fun <T> await(call: (Network.OnResponseModelListener<T>) -> Unit): T? {
    var done = false
    var value: T? = null
    call(object : Network.OnResponseModelListener<T> {
        override fun onSuccess(model: T?) = run { value = model; done = true }
        override fun onFailure(status: Int, message: String) = throw AssertionError("$status $message")
        override fun onError(message: String) = throw AssertionError(message)
    })
    waitUntil { done }
    return value
}

interface Plain : Network.OnResponseBaseListener, Network.OnResponseStringListener

/** The base and string listener forms of [await]'s listener. */
fun <T> base(l: Network.OnResponseModelListener<T>, v: T): Plain = object : Plain {
    override fun onSuccess() = l.onSuccess(v)
    override fun onSuccess(string: String) = l.onSuccess(v)
    override fun onFailure(status: Int, message: String) = l.onFailure(status, message)
    override fun onError(message: String) = l.onError(message)
}

/** Registers [mobile] through the app's own calls (image code, SMS code, sign_up) and returns the new user. */
fun registerUser(mobile: String, nickName: String, password: String = "Abc1234", workUnit: String = "", type: String = "8001", regNo: String = ""): UserInfoModel {
    val server = Backend.use()
    await<ImageCodeModel.VCode> { ApiApp.imageCode(mobile, "register", it) }
    await<Unit> { ApiApp.smsCode(mobile, server.imageCodeAnswer(), "register", base(it, Unit)) }
    return await<UserInfoModel> { ApiUser.signUp(mobile, nickName, password, server.lastSmsCode(mobile), workUnit, type, regNo, it) }!!
}
