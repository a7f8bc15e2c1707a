/*
 * Wraps a Retrofit service for user-account, profile, course-list and SMS-code endpoints behind
 * static methods. Each public method creates an Api proxy through Network.INSTANCE.load, passing
 * SPECIAL_URL as base for most user calls and using the default base for the platform and
 * course-list calls. It enqueues the call asynchronously and relays the RxCallback result to a
 * Network listener, usually after unwrapping the user info or list from the response model.
 * Passwords are MD5-hashed and uppercased before sending. All profile edits funnel into one
 * multipart builder that sends only the non-empty fields.
 */
package com.ixdalio.rx.network.user;

import android.content.Context;
import android.text.TextUtils;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.Util;
import com.ixdalio.rx.network.callback.RxCallback;
import com.ixdalio.rx.network.common.Comment;
import com.ixdalio.rx.network.common.CommentModel;
import com.ixdalio.rx.network.course.CourseCategoryModel;
import com.ixdalio.rx.network.course.CourseEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public class ApiUser
{
    /**
     * Base URL for the user endpoints. Api paths are relative, so when this is the base the
     * trailing slash keeps a path such as sign_in appended after user/ instead of replacing that
     * last segment.
     */
    private static final String SPECIAL_URL = "https://portal.example/user/";

    interface Api
    {
        /**
         * 平台列表
         */
        @GET("webPlatformList")
        Call<PlatformIdModel> platformIds(@Query("areaId") String areaId);


        // 用户 user
        /**
         * 注册 sign_up
         */
        @FormUrlEncoded
        @POST("sign_up")
        Call<UserModel> signUp(@Field("login_name") String loginName, @Field("nick_name") String nickName, @Field("password") String password, @Field("sms_code") String smsCode, @Field("department") String department, @Field("userType") String userType, @Field("registerNo") String registerNo);

        /**
         * 登录 sign_in
         */
        @FormUrlEncoded
        @POST("sign_in")
        Call<UserModel> signIn(@Field("id") String id, @Field("login_name") String loginName, @Field("password") String password);

        /**
         * 修改用户信息 update_user
         */
        @Multipart
        @POST("update_user")
        Call<UserModel> updateInfo(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

        /**
         * 修改用户密码 change_password
         */
        @FormUrlEncoded
        @POST("change_password")
        Call<UserModel> updatePassword(@Field("login_name") String loginName, @Field("old_pass") String oldPass, @Field("new_pass") String newPass);

        /**
         * 切换用户平台 switch_platform
         */
        @FormUrlEncoded
        @POST("switch_platform")
        Call<UserModel> updatePlatform(@Field("login_name") String loginName, @Field("platform_id") String platformId);

        /**
         * 用户信息 my_info
         */
        @GET("my_info")
        Call<UserModel> info(@Query("login_name") String loginName);

        /**
         * 用户学习课程 my_courses
         */
        @GET("my_courses")
        Call<MineCourseModel> myCourses(@Query("login_name") String loginName, @Query("goodsType") String goodsType, @Query("page_offset") int pageOffset, @Query("page_size") int pageSize);

        /**
         * 用户收藏课程 my_favor_course
         */
        @GET("my_favor_course")
        Call<MineCourseModel> myFavorCourses(@Query("login_name") String loginName, @Query("page_offset") int pageOffset, @Query("page_size") int pageSize);

        /**
         * 用户评论话题 my_topic_comments
         */
        @GET("my_topic_comments")
        Call<CommentModel> myTopicComments(@Query("login_name") String loginName, @Query("page_offset") int pageOffset, @Query("page_size") int pageSize);

        /**
         * 用户签到 clock_in
         */
        @FormUrlEncoded
        @POST("clock_in")
        Call<BaseModel> clockIn(@Field("login_name") String loginName);


        /**
         * 绑定手机号码 bind_mobile
         */
        @FormUrlEncoded
        @POST("bind_mobile")
        Call<UserModel> bindMobile(@Field("login_name") String loginName, @Field("mobile") String mobile, @Field("sms_code") String smsCode);

        /**
         * 修改手机号码 update_mobile
         */
        @FormUrlEncoded
        @POST("update_mobile")
        Call<UserModel> updateMobile(@Field("login_name") String loginName, @Field("mobile") String mobile, @Field("sms_code") String smsCode);

        // 课程 courses

        /**
         * 专题列表
         */
        @GET("titleList")
        Call<CourseCategoryModel> titleList();

        /**
         * 获取学生类别课程分类
         */
        @GET("courseCategories")
        Call<CourseCategoryModel> courseCategories(@Query("deviceId") String deviceId);

        /**
         * 保存用户感兴趣的课程类别
         */
        @FormUrlEncoded
        @POST("saveCourseCategories")
        Call<BaseModel> saveCourseCategories(@Field("deviceId") String deviceId, @Field("titleId") String titleId, @Field("categories") String categories);


        /**
         * 校验验证码
         * @param verificationCode  验证码
         * @param phone             手机号码
         * @param type              验证类型
         */
        @FormUrlEncoded
        @POST("verifySmsCode")
        Call<BaseModel> verificationCode(@Field("smsCode") String verificationCode, @Field("mobile") String phone, @Field("type") String type);

        /**
         * 重置密码
         * @param newPassword   新密码
         * @param phone         手机号
         */
        @FormUrlEncoded
        @POST("resetPassword")
        Call<BaseModel> resetPassword(@Field("newPassword") String newPassword, @Field("mobile") String phone);

        /**
         * 获取用户类型
         */
        @GET("listNXUserType")
        Call<UserTypeModel> getUserTypes();
    }

    /**
     * 获取平台id
     */
    public static void platformIds(final Network.OnResponseModelListener<PlatformIdModel> listener)
    {
        // The area id is fixed here, so callers cannot ask for another area's platforms.
        String areaId = "1";
        // Loaded without SPECIAL_URL, so this request resolves against whatever default base
        // Network uses.
        Network.INSTANCE.load(Api.class).platformIds(areaId).enqueue(new RxCallback<PlatformIdModel>()
        {
            @Override
            public void onResponse(PlatformIdModel response)
            {
                // Unlike most wrappers, the whole PlatformIdModel is passed on rather than an
                // unwrapped part of it.
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                // Failures keep code and message separate via onFailure, whereas most other
                // wrappers merge them into one onError string.
                listener.onFailure(code, detailMessage);
            }
        });
    }


    /**
     * 注册 sign_up
     */
    public static void signUp(String loginName, String nickName, String password, String smsCode, String department, String userType, String registerNo, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // The plain password is replaced by its MD5 string in upper case. Locale.ENGLISH keeps the
        // case mapping independent of the device's default locale, so the same input always yields
        // the same sent value.
        password = Util.md5(password).toUpperCase(Locale.ENGLISH);
        Network.INSTANCE.load(Api.class, SPECIAL_URL).signUp(loginName, nickName, password, smsCode, department, userType, registerNo).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                // Only the nested user info is handed to the listener; the outer UserModel
                // envelope is dropped.
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                // Code and message are joined with a space, so code 401 with message
                // "Unauthorized" reaches the listener as "401 Unauthorized".
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 登录 sign_in
     * 密码不是32位时先做MD5
     */
    public static void signIn(String account, String name, String password, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // A 32-character value is treated as an already-hashed password and sent unchanged,
        // including a plain password that happens to be 32 characters long. An empty password is
        // sent empty rather than hashed. length() runs before the emptiness check, so password
        // must not be null. For example, "secret" (6 chars) is hashed, while a 32-char stored
        // digest passes through.
        if (password.length() != 32 && !TextUtils.isEmpty(password))
            password = Util.md5(password).toUpperCase(Locale.ENGLISH);
        // account fills the id field and name fills login_name, in that order.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).signIn(account, name, password).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * Each single-field updater passes empty strings for every other field. updateInfo skips empty
     * values, so the request carries only login_name and the one changed field, e.g. login_name
     * and nick_name here.
     */
    public static void updateNickName(String id, String nickName, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, nickName, "", "", "", "", "", "", "", listener);
    }

    /**
     * Sent under the part name signature.
     */
    public static void updateSignature(String id, String signature, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", signature, "", "", "", "", "", "", listener);
    }

    /**
     * Sent under the part name sex, as the string given.
     */
    public static void updateSex(String id, String sex, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", "", sex, "", "", "", "", "", listener);
    }

    /**
     * Sent as one tags part. The string is passed through as is, with no splitting or joining.
     */
    public static void updateTags(String id, String tags, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", "", "", tags, "", "", "", "", listener);
    }

    /**
     * path is a local file path. The file itself is uploaded as the avatar part, not the path
     * string.
     */
    public static void updateAvatar(String id, String path, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", "", "", "", path, "", "", "", listener);
    }

    /**
     * Unlike the avatar, this value is sent as a text part named passportPhotoUrl; no file is
     * read.
     */
    public static void updateIdPhoto(String id, String path, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", "", "", "", "", path, "", "", listener);
    }

    /**
     * The work unit goes out under the part name department, the same key signUp uses for its
     * department field.
     */
    public static void updateWorkUnit(String id, String workUnit, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", "", "", "", "", "", workUnit, "", listener);
    }

    /**
     * Sent under the part name registerNo.
     */
    public static void updateRegisterNumber(String id, String registerNumber, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        updateInfo(id, "", "", "", "", "", "", "", registerNumber, listener);
    }

    /**
     * Positional arguments must match the parameter order exactly, because the wrappers above
     * differ only in which slot holds a non-empty value. A shifted argument would send the value
     * under the wrong key.
     */
    private static void updateInfo(String id, String nickName, String signature, String sex, String tags, String path, String idPhoto, String workUnit, String registerNumber, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // Map keys become multipart part names. login_name is always added, and each other key
        // only when its value is non-empty.
        Map<String, RequestBody> params = new HashMap<>();
        params.put("login_name", RequestBody.create(MultipartBody.FORM, id));
        // TextUtils.isEmpty is true for both null and "", so neither adds a part. As a result,
        // this path cannot set a field to an empty value.
        if (!TextUtils.isEmpty(nickName))
        {
            params.put("nick_name", RequestBody.create(MultipartBody.FORM, nickName));
        }
        if (!TextUtils.isEmpty(signature))
        {
            params.put("signature", RequestBody.create(MultipartBody.FORM, signature));
        }
        if (!TextUtils.isEmpty(sex))
        {
            params.put("sex", RequestBody.create(MultipartBody.FORM, sex));
        }
        if (!TextUtils.isEmpty(tags))
        {
            params.put("tags", RequestBody.create(MultipartBody.FORM, tags));
        }

        // Stays null when no avatar path is given; Retrofit omits a null @Part, so the request
        // then has text parts only.
        MultipartBody.Part body = null;
        if (!TextUtils.isEmpty(path))
        {
            // The file is neither checked nor read here. OkHttp reads its bytes when the request
            // body is written, so the file must still exist when the enqueued call runs.
            File file = new File(path);
            // The file part's content type is the multipart form type, not one derived from the
            // file's extension.
            RequestBody requestFile = RequestBody.create(MultipartBody.FORM, file);
            // MultipartBody.Part  和后端约定好Key，这里的partName是avatar
            body = MultipartBody.Part.createFormData("avatar", file.getName(), requestFile);
        }
        // idPhoto is checked after the avatar block, but order does not matter here because text
        // parts go into the map and the file goes in a separate parameter.
        if (!TextUtils.isEmpty(idPhoto))
        {
            params.put("passportPhotoUrl", RequestBody.create(MultipartBody.FORM, idPhoto));
        }

        if (!TextUtils.isEmpty(workUnit))
        {
            params.put("department", RequestBody.create(MultipartBody.FORM, workUnit));
        }
        if (!TextUtils.isEmpty(registerNumber))
        {
            params.put("registerNo", RequestBody.create(MultipartBody.FORM, registerNumber));
        }

        // The text-part map and the optional file part are sent together in one update_user
        // request.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).updateInfo(params, body).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 修改用户密码 change_password
     */
    public static void updatePassword(String id, String oldPass, String newPass, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // Old and new passwords are hashed the same way as in signUp, so the server receives two
        // digests and never the plain text. Unlike signIn, there is no 32-character pass-through
        // here.
        oldPass = Util.md5(oldPass).toUpperCase(Locale.ENGLISH);
        newPass = Util.md5(newPass).toUpperCase(Locale.ENGLISH);
        Network.INSTANCE.load(Api.class, SPECIAL_URL).updatePassword(id, oldPass, newPass).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 切换用户平台 switch_platform
     */
    public static void updatePlatform(String id, String platform, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // platform is sent as platform_id for the user given as login_name.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).updatePlatform(id, platform).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 用户信息 my_info
     */
    public static void info(String id, final Network.OnResponseModelListener<UserModel> listener)
    {
        // Unlike the other user calls, the full UserModel reaches the listener rather than only
        // its user info.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).info(id).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel model)
            {
                listener.onSuccess(model);
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 用户学习课程 my_courses
     */
    public static void myCourse(String id, int page, final Network.OnResponseListListener<CourseEntity> listener)
    {
        // goodsType is fixed and page size is always 10. page is passed unchanged as page_offset,
        // so its meaning (page index or item offset) is whatever the server applies. Uses the
        // default base URL.
        Network.INSTANCE.load(Api.class).myCourses(id, "016003", page, 10).enqueue(new RxCallback<MineCourseModel>()
        {
            @Override
            public void onResponse(MineCourseModel model)
            {
                // Only the list from MineCourseModel reaches the listener.
                listener.onSuccess(model.getList());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 用户收藏课程 my_favor_course
     */
    public static void myFavorCourses(String id, int page, final Network.OnResponseListListener<CourseEntity> listener)
    {
        // Same paging as myCourse (page as page_offset, 10 per page) but without a goodsType
        // filter.
        Network.INSTANCE.load(Api.class).myFavorCourses(id, page, 10).enqueue(new RxCallback<MineCourseModel>()
        {
            @Override
            public void onResponse(MineCourseModel model)
            {
                listener.onSuccess(model.getList());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 用户评论话题 my_topic_comments
     */
    public static void myTopicComments(String id, int page, final Network.OnResponseListListener<Comment> listener)
    {
        // Resolved against the default base; the CommentModel list is forwarded as Comment items,
        // 10 per page.
        Network.INSTANCE.load(Api.class).myTopicComments(id, page, 10).enqueue(new RxCallback<CommentModel>()
        {
            @Override
            public void onResponse(CommentModel model)
            {
                listener.onSuccess(model.getList());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 用户签到 clock_in
     */
    public static void clockIn(String id, final Network.OnResponseBaseListener listener)
    {
        // The response body carries no data the caller needs, so success is signalled with a bare
        // onSuccess().
        Network.INSTANCE.load(Api.class, SPECIAL_URL).clockIn(id).enqueue(new RxCallback<BaseModel>()
        {
            @Override
            public void onResponse(BaseModel baseModel)
            {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 绑定手机号码 bind_mobile
     */
    public static void bindMobile(String id, String phone, String code, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // Sends the same three fields as updateMobile; only the endpoint differs.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).bindMobile(id, phone, code).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 修改手机号码 update_mobile
     */
    public static void updateMobile(String id, String phone, String code, final Network.OnResponseModelListener<UserModel.UserInfoModel> listener)
    {
        // phone and code go out as mobile and sms_code. The code is sent as given, with no check
        // that verificationCode ran first.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).updateMobile(id, phone, code).enqueue(new RxCallback<UserModel>()
        {
            @Override
            public void onResponse(UserModel userModel)
            {
                listener.onSuccess(userModel.getUserInfo());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 获取学生类别课程分类
     */
    public static void courseCategories(Context context, final Network.OnResponseListListener<CourseCategoryModel.ListModel> listener)
    {
        // Categories are requested per device, using Util.getDeviceId(context), not per user.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).courseCategories(Util.getDeviceId(context)).enqueue(new RxCallback<CourseCategoryModel>()
        {
            @Override
            public void onResponse(CourseCategoryModel courseCategoryModel)
            {
                listener.onSuccess(courseCategoryModel.getList());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * Takes no arguments. Like courseCategories, it forwards only the ListModel entries of the
     * response.
     */
    public static void titleList(final Network.OnResponseListListener<CourseCategoryModel.ListModel> listener)
    {
        Network.INSTANCE.load(Api.class, SPECIAL_URL).titleList().enqueue(new RxCallback<CourseCategoryModel>()
        {
            @Override
            public void onResponse(CourseCategoryModel courseCategoryModel)
            {
                listener.onSuccess(courseCategoryModel.getList());
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 保存用户感兴趣的课程类别(专题)
     */
    public static void saveUserTitle(Context context, String userId, String title, final Network.OnResponseBaseListener listener)
    {
        // Sends the title in titleId with an empty categories field.
        saveCourseCategories(context, userId, title, "", listener);
    }

    /**
     * 保存用户感兴趣的课程类别
     */
    public static void saveUserCourseCategories(Context context, String userId, String category, final Network.OnResponseBaseListener listener)
    {
        // Sends the category in categories with an empty titleId field.
        saveCourseCategories(context, userId, "", category, listener);
    }


    private static void saveCourseCategories(Context context, String userId, String title, String category, final Network.OnResponseBaseListener listener)
    {
        // Empty strings are still sent as form fields (e.g. categories=), unlike updateInfo, which
        // leaves empty values out. The device id, not a user id, identifies the saver.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).saveCourseCategories(Util.getDeviceId(context), title, category).enqueue(new RxCallback<BaseModel>()
        {
            @Override
            public void onResponse(BaseModel baseModel)
            {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                listener.onError(code + " " + detailMessage);
            }
        });
    }

    /**
     * 校验短信验证码
     * @param verificationCode  验证码
     * @param phone             手机号码
     * @param type              验证类型
     * @param listener          监听，可为空
     */
    public static void verificationCode(String verificationCode, String phone, String type, final Network.OnResponseBaseListener listener)
    {
        // The listener may be null. Every callback checks it, so the request still runs when no
        // one listens.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).verificationCode(verificationCode, phone, type).enqueue(new RxCallback<BaseModel>()
        {
            @Override
            public void onResponse(BaseModel baseModel)
            {
                if (listener != null)
                {
                    // A delivered response is a success only when its status is 0. Any other
                    // status, e.g. 2, goes to onFailure(2, server message).
                    if (baseModel.getStatus() == 0)
                        listener.onSuccess();
                    else
                        listener.onFailure(baseModel.getStatus(), baseModel.getMessage());

                }
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                // Transport or HTTP failures use the same onFailure as a non-zero status, so
                // callers can tell them apart only by the code value.
                if (listener != null)
                    listener.onFailure(code, detailMessage);
            }
        });
    }

    /**
     * 重置密码
     * @param newPassword   新密码
     * @param phone         手机号
     * @param listener      监听
     */
    public static void resetPassword(String newPassword, String phone, final Network.OnResponseBaseListener listener)
    {
        // The new password is hashed and uppercased as in signUp before being paired with the
        // phone number.
        newPassword = Util.md5(newPassword).toUpperCase(Locale.ENGLISH);
        Network.INSTANCE.load(Api.class, SPECIAL_URL).resetPassword(newPassword, phone).enqueue(new RxCallback<BaseModel>()
        {
            @Override
            public void onResponse(BaseModel baseModel)
            {
                if (listener != null)
                {
                    if (baseModel.getStatus() == 0)
                        listener.onSuccess();
                    else
                        listener.onFailure(baseModel.getStatus(), baseModel.getMessage());

                }
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                if (listener != null)
                    listener.onFailure(code, detailMessage);
            }
        });
    }


    /**
     * 获取用户类型
     */
    public static void getUserTypes(final Network.OnResponseListListener<UserType> listener)
    {
        // Uses the same status-0 rule and null-listener guards as verificationCode and
        // resetPassword.
        Network.INSTANCE.load(Api.class, SPECIAL_URL).getUserTypes().enqueue(new RxCallback<UserTypeModel>()
        {
            @Override
            public void onResponse(UserTypeModel baseModel)
            {
                if (listener != null)
                {
                    // On status 0 the listener gets the UserType list from getData(); otherwise it
                    // gets the server status and message.
                    if (baseModel.getStatus() == 0)
                        listener.onSuccess(baseModel.getData());
                    else
                        listener.onFailure(baseModel.getStatus(), baseModel.getMessage());

                }
            }

            @Override
            public void onFailure(int code, String detailMessage)
            {
                // Network-level failures are forwarded with their original code and message, or
                // dropped when no listener is set.
                if (listener != null)
                    listener.onFailure(code, detailMessage);
            }
        });
    }
}
