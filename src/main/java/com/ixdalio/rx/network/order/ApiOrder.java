/*
 * Wraps the order endpoints of a remote service. The nested Retrofit interface declares each
 * request, and each public static method builds that interface with Network.INSTANCE.load against
 * a base URL, enqueues the call asynchronously and adapts the RxCallback result to a caller
 * listener. Most methods forward one unwrapped field of the response model and flatten failures
 * into a single string, while requestPayUrl passes the whole wrapper and the raw code and message.
 * The only shared state is the two base URL constants.
 */
package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.callback.RxCallback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiOrder {

    /**
     * Base URL for every request except requestPayUrl; the trailing slash lets Retrofit resolve
     * relative paths such as "order_list" beneath it.
     */
    private static final String SPECIAL_URL = "https://pay.example/payment/";
    /**
     * Used only by requestPayUrl, so "getPayInfo" resolves under this host rather than
     * SPECIAL_URL.
     */
    private static final String ORDER_PAY_URL = "https://gateway.example/api/customerOrder/customerOrder/appapi/pay/";

    interface Order {

        @FormUrlEncoded
        @POST("add_course_order")
        Call<AddCourseOrderModel> addCourseOrder(@Field("login_name") String loginName, @Field("id") String id, @Field("os") String os);

        @FormUrlEncoded
        @POST("create_plan_order")
        Call<AddPlanOrderModel> addPlanOrder(@Field("login_name") String loginName, @Field("plan_id") String planId);

        @FormUrlEncoded
        @POST("select_course")
        Call<AddPlanOrderModel> addPlanCourseOrder(@Field("login_name") String loginName, @Query("platform_id") String platformId, @Field("plan_id") String planId, @Field("course_id") String courseId);

        @FormUrlEncoded
        @POST("getPayInfo")
        Call<OrderUrlModelWrapper> orderPayUrl(@Field("pay_type") String payType, @Field("order_id") String orderId, @Field("os") String os);

        @FormUrlEncoded
        @POST("card_pay")
        Call<BaseModel> cardPay(@Field("login_name") String loginName, @Field("plan_id") String planId, @Field("card_no") String cardNo, @Field("card_pass") String cardPass);

        @FormUrlEncoded
        @POST("cancel_order")
        Call<BaseModel> cancelOrder(@Field("login_name") String userName, @Field("order_id") String orderId, @Field("type") String type);

        @GET("get_pay_info")
        Call<PayInfoModel> payInfo(@Query("login_name") String loginName, @Query("order_id") String orderId, @Query("os") String os, @Query("platform_id") String platformId, @Query("pay_type") String payType);

        @GET("order_list")
        Call<OrderListModel> orderList(@Query("login_name") String loginName, @Query("order_status") int orderStatus, @Query("os") String os, @Query("page_offset") int pageOffset, @Query("page_size") int pageSize);
    }

    /**
     * 订单列表
     *
     * @param loginName  用户名
     * @param orderState 状态
     * @param pageOffset 页码
     */
    public static void list(String loginName, int orderState, int pageOffset, final Network.OnResponseListListener<OrderListModel.ListModel> listener) {
        // os is fixed to "android" and page size to 200; pageOffset is passed through unchanged.
        Network.INSTANCE.load(Order.class, SPECIAL_URL).orderList(loginName, orderState, "android", pageOffset, 200).enqueue(new RxCallback<OrderListModel>() {
            @Override
            public void onResponse(OrderListModel response) {
                // Only the list is handed on; any other fields of OrderListModel are dropped.
                listener.onSuccess(response.getList());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Code and message are joined with a space, so code 404 with "Not Found" reaches
                // the listener as "404 Not Found".
                listener.onError(errorCode + " " + message);
            }
        });
    }

    /**
     * 取消订单
     *
     * @param loginName 用户名
     */
    public static void cancelOrder(String loginName, String orderId, String type, final Network.OnResponseBaseListener listener) {
        Network.INSTANCE.load(Order.class, SPECIAL_URL).cancelOrder(loginName, orderId, type).enqueue(new RxCallback<BaseModel>() {
            @Override
            public void onResponse(BaseModel response) {
                // The response body is not inspected; any call RxCallback routes to onResponse
                // counts as success.
                listener.onSuccess();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onError(errorCode + " " + message);
            }
        });
    }

    /**
     * 单个课程下订单
     *
     * @param loginName 用户名
     */
    public static void addCourseOrder(String loginName, String courseId, final Network.OnResponseModelListener<AddCourseOrderModel.OrderModel> listener) {
        // courseId is sent under the form field "id", with os fixed to "android".
        Network.INSTANCE.load(Order.class, SPECIAL_URL).addCourseOrder(loginName, courseId, "android").enqueue(new RxCallback<AddCourseOrderModel>() {
            @Override
            public void onResponse(AddCourseOrderModel response) {
                listener.onSuccess(response.getOrder());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onError(errorCode + " " + message);
            }
        });
    }

    /**
     * 订单支付链接
     */
    public static void requestPayUrl(String payType, String orderId, final Network.OnResponseModelListener<OrderUrlModelWrapper> listener) {
        // Unlike the other requests, this uses ORDER_PAY_URL and sends os as "app".
        Network.INSTANCE.load(Order.class, ORDER_PAY_URL).orderPayUrl(payType, orderId, "app").enqueue(new RxCallback<OrderUrlModelWrapper>() {

            @Override
            public void onResponse(OrderUrlModelWrapper response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Failure keeps errorCode and message as separate arguments instead of the joined
                // string the other methods build.
                listener.onFailure(errorCode, message);
            }
        });
    }

    /**
     * 用户购买培训方案订单
     *
     * @param loginName 用户名
     * @param planId    方案id
     */
    public static void addPlanOrder(String loginName, String planId, final Network.OnResponseModelListener<AddPlanOrderModel.OrderModel> listener) {
        // Shares AddPlanOrderModel with addPlanCourseOrder; only its order object is forwarded.
        Network.INSTANCE.load(Order.class, SPECIAL_URL).addPlanOrder(loginName, planId).enqueue(new RxCallback<AddPlanOrderModel>() {
            @Override
            public void onResponse(AddPlanOrderModel response) {
                listener.onSuccess(response.getOrder());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onError(errorCode + " " + message);
            }
        });
    }

    /**
     * 购买方案的单个课程
     *
     * @param loginName 用户名
     * @param planId    方案id
     * @param courseId  课程id
     */
    public static void addPlanCourseOrder(String loginName, String platformId, String planId, String courseId, final Network.OnResponseModelListener<AddPlanOrderModel.OrderModel> listener) {
        Network.INSTANCE.load(Order.class, SPECIAL_URL).addPlanCourseOrder(loginName, platformId, planId, courseId).enqueue(new RxCallback<AddPlanOrderModel>() {
            @Override
            public void onResponse(AddPlanOrderModel response) {
                listener.onSuccess(response.getOrder());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onError(errorCode + " " + message);
            }
        });
    }

    public static void cardPay(String loginName, String planId, String cardNo, String cardPass, final Network.OnResponseBaseListener listener) {
        // Card number and password go as form fields; the caller only learns success or a joined
        // error string.
        Network.INSTANCE.load(Order.class, SPECIAL_URL).cardPay(loginName, planId, cardNo, cardPass).enqueue(new RxCallback<BaseModel>() {
            @Override
            public void onResponse(BaseModel response) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onError(errorCode + " " + message);
            }
        });
    }

    public static void aliPayInfo(String loginName, String orderId, String platformId, Network.OnResponseStringListener listener) {
        // Delegates with pay type "alipay".
        payInfo(loginName, orderId, platformId, "alipay", listener);
    }

    public static void weChatPayInfo(String loginName, String orderId, String platformId, Network.OnResponseStringListener listener) {
        // Delegates with pay type "weixin".
        payInfo(loginName, orderId, platformId, "weixin", listener);
    }

    private static void payInfo(String loginName, String orderId, String platformId, String payType, final Network.OnResponseStringListener listener) {
        // Shared by both public pay-info methods, which differ only in payType; os is fixed to
        // "android".
        Network.INSTANCE.load(Order.class, SPECIAL_URL).payInfo(loginName, orderId, "android", platformId, payType).enqueue(new RxCallback<PayInfoModel>() {
            @Override
            public void onResponse(PayInfoModel response) {
                // Only the pay-info string is forwarded, not the model.
                listener.onSuccess(response.getPayInfo());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                listener.onError(errorCode + " " + message);
            }
        });
    }
}
