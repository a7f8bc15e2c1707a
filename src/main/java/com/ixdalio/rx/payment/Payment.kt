/*
 * Places a course order and, once an order id comes back, requests a pay URL for that order and
 * opens it in WebActivity under the "Url" extra. courseOrder shows the shared waiting dialog
 * first. The dialog stays up across both network calls. It is hidden either just before the web
 * page starts or in fail. Every failure, error or empty answer of either call goes through fail,
 * which also shows the message as a toast.
 */
package com.ixdalio.rx.payment

import android.app.Activity
import android.content.Intent
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.network.Network.OnResponseModelListener
import com.ixdalio.rx.network.order.AddCourseOrderModel.OrderModel
import com.ixdalio.rx.network.order.ApiOrder
import com.ixdalio.rx.network.order.OrderUrlModelWrapper
import com.ixdalio.rx.payment.ui.WaitingDialog
import com.ixdalio.rx.utils.ToastUtils

/** Buying a course: place the order, then open its pay page. */
object Payment {

    fun courseOrder(activity: Activity, loginName: String, courseId: String) {
        WaitingDialog.showWaiting(activity)
        ApiOrder.addCourseOrder(loginName, courseId, object : OnResponseModelListener<OrderModel> {
            override fun onSuccess(model: OrderModel?) {
                val orderId = model?.orderId
                // A null model or an empty orderId counts as a failure, so the pay-URL request
                // never runs without an id.
                if (orderId.isNullOrEmpty()) fail(activity, "订单创建失败") else openPayPage(activity, orderId)
            }

            override fun onFailure(status: Int, message: String) = fail(activity, message)

            override fun onError(message: String) = fail(activity, message)
        })
    }

    private fun openPayPage(activity: Activity, orderId: String) {
        ApiOrder.requestPayUrl("ceb", orderId, object : OnResponseModelListener<OrderUrlModelWrapper> {
            override fun onSuccess(model: OrderUrlModelWrapper?) {
                val url = model?.orderUrlModel?.orderUrl
                if (url.isNullOrEmpty()) {
                    fail(activity, "获取支付地址失败")
                } else {
                    // The success path does not go through fail, so it hides the dialog itself
                    // before starting the page.
                    WaitingDialog.hideWaiting()
                    activity.startActivity(Intent(activity, WebActivity::class.java).putExtra("Url", url))
                }
            }

            override fun onFailure(status: Int, message: String) = fail(activity, message)

            override fun onError(message: String) = fail(activity, message)
        })
    }

    private fun fail(activity: Activity, message: String) {
        WaitingDialog.hideWaiting()
        ToastUtils.showToast(activity, message)
    }
}
