/*
 * Static wrappers for the course endpoints: details, joining a free course, saving progress, a
 * section's playback data and reporting play status. Each builds the Api through Network.load on
 * the default base URL, enqueues the call and lets RxCallback deliver the outcome on the main
 * thread, with non-zero status going to onFailure. info and sectionInfo hand over data objects,
 * addFreeGoods passes the server's message, and the rest signal success only.
 */
package com.ixdalio.rx.network.course;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.callback.RxCallback;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ApiCourse
{
    /**
     * Because from is marked encoded, Retrofit inserts it as given, so a raw & or = in it would
     * split or end the parameter.
     */
    interface Api
    {
        /**
         * 课程详情 course_info; from arrives URL-encoded already
         */
        @GET("course_info")
        Call<CourseInfoModel> info(@Query("login_name") String loginName, @Query("course_id") String courseId, @Query("package_id") String packageId, @Query(value = "from", encoded = true) String from);

        /**
         * 免费课程加入学习 add_free_goods
         */
        @FormUrlEncoded
        @POST("add_free_goods")
        Call<BaseModel> addFreeGoods(@Field("login_name") String loginName, @Field("user_id") String userId, @Field("course_id") String courseId);

        /**
         * 保存学习进度 save_progress
         */
        @FormUrlEncoded
        @POST("save_progress")
        Call<BaseModel> saveProgress(@Field("login_name") String loginName, @Field("course_id") String courseId, @Field("section_id") String sectionId, @Field("package_id") String packageId, @Field("position") String position, @Field("start_time") String startTime);

        /**
         * 小节播放信息 section_info
         */
        @GET("section_info")
        Call<SectionInfoModel> sectionInfo(@Query("course_id") String courseId, @Query("section_id") String sectionId);

        /**
         * 上报播放状态 submit_play_status
         */
        @FormUrlEncoded
        @POST("submit_play_status")
        Call<BaseModel> submitPlayStatus(@Field("section_id") String sectionId, @Field("package_id") String packageId, @Field("play_time") String playTime);
    }

    public static void info(String loginName, String courseId, String packageId, String from, final Network.OnResponseModelListener<CourseInfoModel.CourseModel> listener)
    {
        Network.INSTANCE.load(Api.class).info(loginName, courseId, packageId, from).enqueue(new RxCallback<CourseInfoModel>()
        {
            @Override
            public void onResponse(CourseInfoModel model)
            {
                // The model is non-null here, but its data can be null when absent from the body.
                listener.onSuccess(model.getData());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onFailure(code, detailMessage);
            }
        });
    }

    /**
     * 免费课程加入学习, onSuccess gets the text to show
     */
    public static void addFreeGoods(String loginName, String userId, String courseId, final Network.OnResponseStringListener listener)
    {
        Network.INSTANCE.load(Api.class).addFreeGoods(loginName, userId, courseId).enqueue(RxCallback.message(listener));
    }

    /**
     * position in seconds, sent as its text ("120" or "120.0")
     */
    public static void saveProgress(String loginName, String courseId, String sectionId, String packageId, Number position, String startTime, final Network.OnResponseBaseListener listener)
    {
        // A null position is sent as the text null, because String.valueOf(Object) returns "null"
        // for it.
        Network.INSTANCE.load(Api.class).saveProgress(loginName, courseId, sectionId, packageId, String.valueOf(position), startTime).enqueue(RxCallback.base(listener));
    }

    public static void sectionInfo(String courseId, String sectionId, final Network.OnResponseModelListener<SectionInfoModel> listener)
    {
        // Empty bodies and non-zero status reach onFailure, so onSuccess always gets a non-null
        // model.
        Network.INSTANCE.load(Api.class).sectionInfo(courseId, sectionId).enqueue(new RxCallback<SectionInfoModel>()
        {
            @Override
            public void onResponse(SectionInfoModel model)
            {
                // The whole model is passed on, since timeList and videoUrl sit at the top level
                // of the answer rather than under data.
                listener.onSuccess(model);
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onFailure(code, detailMessage);
            }
        });
    }

    public static void submitPlayStatus(String sectionId, String packageId, String playTime, final Network.OnResponseBaseListener listener)
    {
        // playTime travels as given, with no conversion.
        Network.INSTANCE.load(Api.class).submitPlayStatus(sectionId, packageId, playTime).enqueue(RxCallback.base(listener));
    }
}
