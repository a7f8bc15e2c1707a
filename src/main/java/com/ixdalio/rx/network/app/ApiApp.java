/*
 * Static entry points for the image-code, SMS-code and favourite endpoints. Each builds the
 * Retrofit Api through Network.load on the default base URL, enqueues the call and adapts the
 * answer with RxCallback. The listener therefore hears back on the main thread, and any status
 * other than 0 arrives at onFailure.
 */
package com.ixdalio.rx.network.app;

import com.ixdalio.rx.RxApplication;
import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.callback.RxCallback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiApp
{
    /**
     * Paths are relative to the base URL. Form-encoded calls send their fields in the body and GET
     * calls send them as query parameters, and Network's interceptor appends its default arguments
     * to every URL.
     */
    interface Api
    {
        /**
         * 图形验证码 imageCode
         */
        @GET("imageCode")
        Call<ImageCodeModel> imageCode(@Query("type") String type, @Query("token") String token);

        /**
         * 短信验证码 smsCode
         */
        @FormUrlEncoded
        @POST("smsCode")
        Call<BaseModel> smsCode(@Field("mobile") String mobile, @Field("image_code") String imageCode, @Field("type") String type);

        /**
         * 收藏 add_favor
         */
        @FormUrlEncoded
        @POST("add_favor")
        Call<BaseModel> addFavor(@Field("login_name") String loginName, @Field("id") String id, @Field("type") String type);

        /**
         * 取消收藏 remove_favor
         */
        @FormUrlEncoded
        @POST("remove_favor")
        Call<BaseModel> removeFavor(@Field("login_name") String loginName, @Field("id") String id, @Field("type") String type);
    }

    /**
     * 短信验证码, onSuccess gets the server's message ("" when it has none)
     */
    public static void smsCode(String loginName, String imageCode, String type, final Network.OnResponseStringListener listener)
    {
        // loginName fills the mobile field.
        Network.INSTANCE.load(Api.class).smsCode(loginName, imageCode, type).enqueue(RxCallback.message(listener));
    }

    /**
     * 图形验证码: loginName is not sent; the app's token goes with the request
     */
    public static void imageCode(String loginName, String type, final Network.OnResponseModelListener<ImageCodeModel.VCode> listener)
    {
        // type and the token go out as query parameters, and the token is read from the
        // application at call time.
        Network.INSTANCE.load(Api.class).imageCode(type, RxApplication.getTokenId()).enqueue(new RxCallback<ImageCodeModel>()
        {
            @Override
            public void onResponse(ImageCodeModel model)
            {
                // data may be missing from the body, and the listener then receives null.
                listener.onSuccess(model.getData());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onFailure(code, detailMessage);
            }
        });
    }

    public static void addFavor(String loginName, String id, String type, final Network.OnResponseBaseListener listener)
    {
        // addFavor and removeFavor send the same three fields and differ only in the endpoint
        // path.
        Network.INSTANCE.load(Api.class).addFavor(loginName, id, type).enqueue(RxCallback.base(listener));
    }

    public static void removeFavor(String loginName, String id, String type, final Network.OnResponseBaseListener listener)
    {
        Network.INSTANCE.load(Api.class).removeFavor(loginName, id, type).enqueue(RxCallback.base(listener));
    }
}
