/*
 * Posts a comment and fetches one page of comments for a target through Retrofit. Results reach
 * Network's listeners via RxCallback, so answers arrive on the main thread and non-zero status
 * goes to onFailure.
 */
package com.ixdalio.rx.network.comment;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.callback.RxCallback;
import com.ixdalio.rx.network.common.Comment;
import com.ixdalio.rx.network.common.CommentModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiComment
{
    /**
     * add sends a form body, while list sends query parameters to which Network's interceptor adds
     * its defaults.
     */
    interface Api
    {
        /**
         * 发表评论 add_comment
         */
        @FormUrlEncoded
        @POST("add_comment")
        Call<BaseModel> add(@Field("login_name") String loginName, @Field("nick_name") String nickName, @Field("target_id") String targetId, @Field("type") String type, @Field("content") String content);

        /**
         * 评论列表 comment_list
         */
        @GET("comment_list")
        Call<CommentModel> list(@Query("target_id") String targetId, @Query("type") String type, @Query("page_offset") int pageOffset, @Query("page_size") int pageSize);
    }

    public static void add(String loginName, String nickName, String targetId, String type, String content, final Network.OnResponseBaseListener listener)
    {
        Network.INSTANCE.load(Api.class).add(loginName, nickName, targetId, type, content).enqueue(RxCallback.base(listener));
    }

    /**
     * 评论列表, 10 a page
     */
    public static void list(String targetId, String type, int page, final Network.OnResponseListListener<Comment> listener)
    {
        // page goes through unchanged as page_offset and the page size is fixed, so page 2 is sent
        // as page_offset=2 and page_size=10.
        Network.INSTANCE.load(Api.class).list(targetId, type, page, 10).enqueue(new RxCallback<CommentModel>()
        {
            @Override
            public void onResponse(CommentModel model)
            {
                // list is null when the body has none, so the listener gets null rather than an
                // empty list.
                listener.onSuccess(model.getList());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onFailure(code, detailMessage);
            }
        });
    }
}
