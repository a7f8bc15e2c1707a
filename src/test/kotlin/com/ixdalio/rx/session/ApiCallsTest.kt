/*
 * Drives the app's network API wrappers against the backend from Backend.use() and checks parsed
 * results and refusal messages. Every call gets a Res listener, which implements each callback
 * shape, records either a payload or an error string, and then sets done. ask blocks with
 * waitUntil until done is set. ok also asserts there was no error and casts the payload, list
 * reuses ok for list callbacks, and fail returns only the error text. Order inside each test
 * matters: the user is registered first, and writes come before the reads that check them.
 */
package com.ixdalio.rx.session

import com.ixdalio.rx.Backend
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.common.Comment
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseCategoryModel.ListModel
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.order.AddCourseOrderModel
import com.ixdalio.rx.network.order.AddPlanOrderModel
import com.ixdalio.rx.network.order.ApiOrder
import com.ixdalio.rx.network.order.OrderListModel
import com.ixdalio.rx.network.order.OrderUrlModelWrapper
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.PlatformIdModel
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.registerUser
import com.ixdalio.rx.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiCallsTest {
    /**
     * The handle is kept so that sms can read the image-code answer and the last SMS code, and so
     * that the order test can mark a plan order paid.
     */
    private val server = Backend.use()
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * One object satisfies the model, list, bodiless and string callback interfaces, so any API
     * call can take the same listener. Success stores the payload, with Unit for a bodiless
     * success. onFailure stores an error starting with "failure" and onError one starting with
     * "error", so a test can tell which path a refusal took.
     */
    class Res<T> : Network.OnResponseModelListener<T>, Network.OnResponseListListener<T>,
        Network.OnResponseBaseListener, Network.OnResponseStringListener {
        var done = false; var value: Any? = null; var error: String? = null
        // done is assigned after value and error, because waiters poll done and then read the
        // other two fields.
        private fun end(v: Any?, e: String? = null) { value = v; error = e; done = true }
        override fun onSuccess(model: T?) = end(model)
        override fun onSuccess(list: List<T>?) = end(list)
        override fun onSuccess() = end(Unit)
        override fun onSuccess(string: String) = end(string)
        override fun onFailure(status: Int, message: String) = end(null, "failure $status $message")
        override fun onError(message: String) = end(null, "error $message")
    }

    /**
     * Starts the call with a fresh Res and returns it once any callback has set done. A second
     * callback would overwrite value and error.
     */
    private fun <T> ask(call: (Res<T>) -> Unit) = Res<T>().also { call(it); waitUntil { it.done } }

    /**
     * The cast trusts the caller's T. For ok<Any> on a bodiless call the value is Unit. A recorded
     * error fails assertNull, which shows the error text.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ok(call: (Res<T>) -> Unit): T = ask(call).also { assertNull(it.error) }.value as T

    /**
     * List callbacks deliver List<T> through the same Res. This asks ok for List<T> and casts the
     * listener back to Res<T> so the API function sees its element type; erasure makes that cast
     * unchecked at runtime.
     */
    private fun <T> list(call: (Res<T>) -> Unit): List<T> = ok<List<T>> { r -> call(r as Res<T>) }

    /**
     * Returns null when the call succeeded, so comparing the result with an expected message then
     * fails.
     */
    private fun <T> fail(call: (Res<T>) -> Unit) = ask(call).error

    /**
     * The image code must be requested before smsCode, because smsCode is given the backend's
     * answer to that image code. The result is whatever code the backend issued last for that
     * mobile.
     */
    private fun sms(mobile: String, type: String): String {
        ok<ImageCodeModel.VCode> { ApiApp.imageCode(mobile, type, it) }
        ok<Any> { ApiApp.smsCode(mobile, server.imageCodeAnswer(), type, it) }
        return server.lastSmsCode(mobile)
    }

    /**
     * The returned user's id is passed as the user id in the later calls.
     */
    private fun newUser(mobile: String) = registerUser(mobile, "t2", type = "")

    @Test
    fun userCallsReachBackend() {
        val m = "13722220001"
        val me = newUser(m)
        assertEquals(listOf("1", "2"), ok<PlatformIdModel> { ApiUser.platformIds(it) }.list.map { it.id })
        assertEquals("2", ok<UserInfoModel> { ApiUser.updatePlatform("teacher01", "2", it) }.activePlatform)
        // Restores platform "1" after checking the switch to "2".
        ok<UserInfoModel> { ApiUser.updatePlatform("teacher01", "1", it) }
        assertEquals(me.id, ok<UserModel> { ApiUser.info(m, it) }.userInfo.id)
        // Creates free goods for c200, a favourite for c100 and one topic comment. The three "my"
        // list calls below must return exactly these, with c200 at "0%" progress.
        ok<String> { ApiCourse.addFreeGoods(m, me.id, "c200", it) }
        ok<Any> { ApiApp.addFavor(m, "c100", "course", it) }
        ok<Any> { ApiComment.add(m, "t2", "topic7", "topic", "好话题", it) }
        assertEquals(listOf("c200" to "0%"), list<CourseEntity> { ApiUser.myCourse(m, 1, it) }.map { it.id to it.studyProgress })
        assertEquals(listOf("c100"), list<CourseEntity> { ApiUser.myFavorCourses(m, 1, it) }.map { it.id })
        assertEquals(listOf("好话题"), list<Comment> { ApiUser.myTopicComments(m, 1, it) }.map { it.content })
        ok<Any> { ApiUser.clockIn(m, it) }
        // Each sms call issues a fresh "bind" code for the new number. Both calls still pass m as
        // the account key after the mobile has changed.
        assertEquals("13722220002", ok<UserInfoModel> { ApiUser.bindMobile(m, "13722220002", sms("13722220002", "bind"), it) }.mobile)
        assertEquals("13722220003", ok<UserInfoModel> { ApiUser.updateMobile(m, "13722220003", sms("13722220003", "bind"), it) }.mobile)
        assertEquals(listOf("公需科目", "专业科目"), list<ListModel> { ApiUser.titleList(it) }.map { it.name })
        ok<Any> { ApiUser.saveUserTitle(ctx, me.id, "t2", it) }
        // Before a selection is saved, the category list has k2 and k3. After k3 is saved, the
        // same call returns a single entry, so the listing depends on the saved choice.
        assertEquals(listOf("k2", "k3"), list<ListModel> { ApiUser.courseCategories(ctx, it) }.map { it.id })
        ok<Any> { ApiUser.saveUserCourseCategories(ctx, me.id, "k3", it) }
        assertEquals(listOf("医药卫生"), list<ListModel> { ApiUser.courseCategories(ctx, it) }.map { it.name })
        ok<Any> { ApiUser.verificationCode(sms(m, "reset"), m, "reset", it) }
    }

    @Test
    fun orderCallsReachBackend() {
        val m = "13722220011"
        newUser(m)
        // The new course order must appear with status 0 when listing with 0, and with 2 after it
        // is cancelled.
        val order = ok<AddCourseOrderModel.OrderModel> { ApiOrder.addCourseOrder(m, "c100", it) }.orderId
        assertEquals(listOf(order to 0), list<OrderListModel.ListModel> { ApiOrder.list(m, 0, 1, it) }.map { it.orderId to it.orderStatus })
        assertTrue(ok<OrderUrlModelWrapper> { ApiOrder.requestPayUrl("alipay", order, it) }.orderUrlModel.orderUrl.endsWith("/pay_page?order_id=$order"))
        assertTrue(ok<String> { ApiOrder.aliPayInfo(m, order, "1", it) }.contains("pay_type=alipay&status=未支付"))
        assertTrue(ok<String> { ApiOrder.weChatPayInfo(m, order, "1", it) }.contains("pay_type=weixin"))
        ok<Any> { ApiOrder.cancelOrder(m, order, "course", it) }
        assertEquals(listOf(order), list<OrderListModel.ListModel> { ApiOrder.list(m, 2, 1, it) }.map { it.orderId })
        val plan = ok<AddPlanOrderModel.OrderModel> { ApiOrder.addPlanOrder(m, "plan1", it) }.orderId
        val pick = ok<AddPlanOrderModel.OrderModel> { ApiOrder.addPlanCourseOrder(m, "1", "plan1", "c100", it) }.orderId
        assertNotEquals(plan, pick)
        // cardPay is keyed by the plan id and reaches onError while the plan order is unpaid. It
        // succeeds only after markPaid on that order.
        assertEquals("error 1 未支付", fail<Any> { ApiOrder.cardPay(m, "plan1", "8888", "1234", it) })
        server.markPaid(plan)
        ok<Any> { ApiOrder.cardPay(m, "plan1", "8888", "1234", it) }
    }

    @Test
    fun refusalsRouteAsEachCallDoes() {
        // The "error " or "failure " prefix pins which callback each wrapper routes a refusal to,
        // and does not just check that it failed.
        assertEquals("error 1 用户名或密码错误", fail<UserInfoModel> { ApiUser.signIn("", "teacher01", "bad", it) })
        assertEquals("error 1 用户不存在", fail<UserModel> { ApiUser.info("nobody", it) })
        assertEquals("error 1 无权访问该平台", fail<UserInfoModel> { ApiUser.updatePlatform("13800000000", "2", it) })
        assertEquals("failure 1 短信验证码错误", fail<Any> { ApiUser.verificationCode("000000", "13800000000", "reset", it) })
        assertEquals("error 1 用户不存在", fail<OrderListModel.ListModel> { ApiOrder.list("nobody", 0, 1, it) })
        assertEquals("failure 1 订单不存在", fail<OrderUrlModelWrapper> { ApiOrder.requestPayUrl("alipay", "O0", it) })
        assertEquals("error 1 订单不存在", fail<Any> { ApiOrder.cancelOrder("teacher01", "O0", "course", it) })
    }
}
