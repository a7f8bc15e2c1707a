/*
 * Shows the signed-in user's profile, read from UserManager, and lets the user change the avatar,
 * ID photo, nickname, work unit, register number, sex, signature, mobile and account. The ID photo
 * path runs from the permission request to a gallery pick; the picked Uri is turned into a file
 * path, uploaded through UploadUtil, and the returned string is sent with ApiUser.updateIdPhoto.
 * Avatar, ID photo and sex updates store a non-null returned model with UserManager.setUser, and
 * initViewData redraws the labels from UserManager. Both result launchers are registered in
 * initSubView, before any click can launch them, and onResume redraws whenever a login name is
 * stored.
 */
package com.ixdalio.rx.activity

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel.PlatformIdsModel
import com.ixdalio.rx.network.user.UserModel.UserInfoModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UploadUtil
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.PickupPicturePopMenuNew
import com.ixdalio.rx.view.SelectGenderView
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_userinfo_setting.*

import java.io.File

/**
 * Other fields open their own screens, while sex, avatar and ID photo are sent to the server from
 * here.
 */
class UserInfoSettingActivity : BaseActivity() {

    /**
     * If non-null, initViewData draws it first, then BaseImage.setAvatar loads the stored URL into
     * the same view.
     */
    private var bitmap: Bitmap? = null

    /**
     * Set to 0 by the male callback and 1 by the female callback, and preloaded from the current
     * label through Tool.getUserGenderRes.
     */
    internal var gender: Int = 0

    /**
     * Both launchers stay null until initSubView runs, so the safe-call launch calls do nothing
     * before that.
     */
    private var galleryActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var galleryPermissionActivityResultLauncher: ActivityResultLauncher<String>? = null
    /**
     * Holds only the latest dialog; showSaveProgressDialog dismisses the old one before replacing
     * it.
     */
    private var saveProgressDialog: AlertDialog? = null //保存图片进度条
    private var platforms: List<PlatformIdsModel>? = null
    private var curPlatformId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_userinfo_setting
    }

    override fun initSubView() {
        // The result callback acts only on RESULT_OK with a data Uri; other result codes are
        // ignored.
        galleryActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        result.data?.let { data ->
                            data.data?.let {
                                // The labelled return leaves only this callback, so a Uri that
                                // maps to no path is dropped without a message.
                                uploadPicture(pictureUri2Path(it) ?: return@registerForActivityResult)
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        ToastUtils.showToast(context, "已取消")
                    }
                }
            }
        // A granted permission opens the gallery; a denial is ignored without feedback.
        galleryPermissionActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { result: Boolean ->
                if (result) {
                    //获得权限
                    goToGallery()
                }
            }

    }

    private fun goToGallery() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        galleryActivityResultLauncher?.launch(intent)
    }

    fun requestGalleryPermission() {
        galleryPermissionActivityResultLauncher?.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    /**
     * 显示保存图片进度条
     */
    private fun showSaveProgressDialog(){
        val progressBar = ProgressBar(this)
        val relativeLayout = RelativeLayout(this)
        relativeLayout.addView(progressBar)
        relativeLayout.setPadding(0, 100, 0, 120)
        relativeLayout.gravity = Gravity.CENTER
        // The old dialog is dismissed first, otherwise it would stay on screen with no reference
        // left to close it.
        saveProgressDialog?.dismiss()
        // The dialog is not cancelable, so only hideSaveProgressDialog closes it, and both upload
        // callbacks call it.
        saveProgressDialog = AlertDialog.Builder(this)
            .setTitle("正在上传……")
            .setView(relativeLayout)
            .setCancelable(false)
            .show()
    }
    /**
     * 隐藏保存图片进度条
     */
    private fun hideSaveProgressDialog(){
        saveProgressDialog?.dismiss()
    }
    private fun getImagePath(imageUri: Uri, imageSelection: String?): String? {
        var path: String? = null
        // A null projection returns every column, and imageSelection filters the rows when it is
        // given.
        val cursor = contentResolver.query(imageUri, null, imageSelection, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read. The result is null when the query returns no cursor,
                // no rows or no file path column.
                path = cursor.getColumnIndex(MediaStore.Images.Media.DATA).let { if (it < 0) null else cursor.getString(it) }
            }
            cursor.close()
        }
        return path
    }
    /**
     * 转换图片路径
     */
    private fun pictureUri2Path(imageUri: Uri): String? {
        var path: String? = null
        // Document Uris are resolved by provider: a media document id such as "image:42" is split
        // at ":" and gives the selection "_id=42".
        if (DocumentsContract.isDocumentUri(this, imageUri)) {
            val docId = DocumentsContract.getDocumentId(imageUri)
            if ("com.android.providers.media.documents" == imageUri.authority) {
                val id = docId.split(":").toTypedArray()[1]
                val selection = MediaStore.Images.Media._ID + "=" + id
                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
            } else if ("com.android.providers.downloads.documents" == imageUri.authority) {
                // The downloads document id is parsed as a Long and appended to the public
                // downloads Uri, so id 15 queries that Uri with /15 added. Any other document
                // authority leaves path null.
                val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(docId))
                path = getImagePath(contentUri, null)
            }
        } else if ("content".equals(imageUri.scheme, ignoreCase = true)) {
            path = getImagePath(imageUri, null)
        } else if ("file".equals(imageUri.scheme, ignoreCase = true)) {
            path = imageUri.path
        }
        return path
    }
    private fun updateIdPhoto(idPhotoUrl: String){
        // The string from UploadUtil is sent unchanged as the ID photo URL. Both failure callbacks
        // only show the server message.
        ApiUser.updateIdPhoto(UserManager.getLoginName(context), idPhotoUrl, object :
            Network.OnResponseModelListener<UserInfoModel> {
            override fun onFailure(errorCode: Int, errorMsg: String) {
                Toast.makeText(this@UserInfoSettingActivity, errorMsg, Toast.LENGTH_SHORT).show()
            }
            override fun onError(errorMsg: String) {
                Toast.makeText(this@UserInfoSettingActivity, errorMsg, Toast.LENGTH_SHORT).show()
            }
            // A null model leaves UserManager and the labels as they were.
            override fun onSuccess(model: UserInfoModel?) {
                model?.let {
                    UserManager.setUser(this@UserInfoSettingActivity, it)
                    initViewData()
                }
            }
        })
    }
    private fun uploadPicture(path: String){
        // A path with no file behind it returns before the dialog is shown, so nothing is uploaded
        // and no message appears.
        if (!File(path).exists()) return
        showSaveProgressDialog()
        // The list always holds this one path, and the "idPhoto" type is passed to UploadUtil.
        UploadUtil.upload(loginName = UserManager.getLoginName(this), picType = "idPhoto", data = listOf(path), object : UploadUtil.UploadListener {
            override fun success(images: String) {
                // The dialog closes before the profile update starts, so that update runs without
                // a progress indicator.
                hideSaveProgressDialog()
                updateIdPhoto(images)
            }

            override fun fail(error: String?) {
                hideSaveProgressDialog()
                ToastUtils.showToast(context, error)
            }
        })
    }

    override fun initData() {
        // The title view is reached by safe call, so a layout without it skips this step.
        commonTitleTv?.text = "个人中心"

        // With no login name a toast and the default avatar are shown. setupClick runs in both
        // cases, and most handlers check isLogin again.
        if (TextUtils.isEmpty(UserManager.getLoginName(context))) {
            ToastUtils.showToast(context, getString(R.string.userinfo_is_null_lable))
            user_header_image.setBackgroundResource(R.drawable.user_default_avatar)
        } else {
            initViewData()
        }
        setupClick()
    }

    private fun initViewData() {

        if (bitmap != null) {
            user_header_image.setImageBitmap(bitmap)
        }
        BaseImage.setAvatar(
            UserManager.getAvatarUrl(context),
            user_header_image
        )

        // A null or empty ID photo URL shows the upload prompt, and any other value shows the
        // uploaded text.
        if(UserManager.getIdPhotoUrl(context).isNullOrEmpty()){
            sub_id_photo_status.text = getText(R.string.click_to_upload)
        }else{
            sub_id_photo_status.text = getText(R.string.uploaded)
        }

        nickname_label.text = Tool.getStringButNum(UserManager.getNickName(context))

        // Internal users see their login name, and all other users see their mobile number.
        if(UserManager.isInternal(context)){
            username_label.text = UserManager.getLoginName(context)
        }else{
            username_label.text = UserManager.getMobile(context)
        }

        userWorkUnit.text = UserManager.getWorkUnit(context)

        // The row is shown only when the type id equals this string, and it is never hidden again
        // here.
        if(UserManager.getUserTypeId(context) == "8096"){
            userRegisterNumberLayout.visibility = View.VISIBLE
            userRegisterNumber.text = UserManager.getRegisterNumber(context)
        }

        sex_label.text = Tool.getStringButNum(Tool.getUserGender(UserManager.getSex(context)))
        signtitle_label.text = Tool.getStringButNum(UserManager.getSignature(context))
        mobile_label.text = Tool.getStringButNum(UserManager.getMobile(context))
        // A null or empty account list hides the switch-account row, and this method never shows
        // it again.
        if(UserManager.getUser(this).accountList.isNullOrEmpty()){
            sub_service_account.visibility = View.GONE
        }
    }

    private fun setupClick() {
        sub_service_user.setOnClickListener {
            if (UserManager.isLogin(context)) {
                // Only the first picked image is sent to updateAvatar, and an empty result is only
                // logged.
                BaseImage.openGalleryForAvatar(context) {
                    if(it.isNotEmpty()){
                        updateAvatar(it[0])
                    }else{
                        Log.d(TAG, "OnImageResult: no result")
                    }
                }
            }
        }

        sub_id_photo.setOnClickListener {
            // Taking a picture is disabled, and only the select button acts, by starting the
            // permission request.
            val popMenu = PickupPicturePopMenuNew.newInstance()
                .disableTakePicture()
                .setOnPopClickListener { v->
                    when(v.id){
                        // This id comes from a different package's R class than the rest of the
                        // file.
                        com.ixdalio.app.zyjnts.ning.R.id.ppSelectButton ->{
                            requestGalleryPermission()
                        }
                        else->{}
                    }
                }
            popMenu.show(supportFragmentManager, this::class.simpleName)
        }

        sub_service_nickname.setOnClickListener {
            if (UserManager.isLogin(context)) {
                // The number is passed as the "changeType" extra, and jumpChangeActivity checks
                // login again before starting the screen.
                jumpChangeActivity(9995)
            }
        }

        userWorkUnitLayout.setOnClickListener {
            if (UserManager.isLogin(context)) {
                jumpChangeActivity(9996)
            }
        }

        userRegisterNumberLayout.setOnClickListener {
            if (UserManager.isLogin(context)) {
                jumpChangeActivity(9997)
            }
        }

        sub_service_sex.setOnClickListener {
            if (UserManager.isLogin(context)) {
                // The current label text picks which option the gender dialog shows as checked.
                var sex = sex_label.text.toString()
                gender = Tool.getUserGenderRes(sex)
                SelectGenderView(this, gender,object: SelectGenderView.OnGenderChangeListener{
                    override fun onMaleChecked() {
                        sex = "男"
                        gender = 0
                        // The label changes before the server answers. The failure callbacks in
                        // requestChangeSex only show a toast.
                        sex_label.text = "男"
                        requestChangeSex(sex)
                    }

                    override fun onFemaleChecked() {
                        sex = "女"
                        gender = 1
                        // The female branch follows the male steps: the field and label are set
                        // first, then the request is sent.
                        sex_label.text = "女"
                        requestChangeSex(sex)
                    }
                }).show()
            }
        }

        sub_service_signtitle.setOnClickListener {
            if (UserManager.isLogin(context)) {
                jumpChangeActivity(9992)
            }
        }

        sub_service_mobile.setOnClickListener {
            if (UserManager.isLogin(context)) {
                startActivity(Intent(this, MobileChangeActivity::class.java))
            }
        }

        sub_service_account.setOnClickListener {
            if (UserManager.isLogin(context)) {
                startActivity(Intent(this, SwitchAccountActivity::class.java))
            }
        }
    }

    /**
     * The avatar and all fields are reloaded from UserManager each time the screen returns to the
     * front, but only while a login name is stored.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("个人信息设置页") //统计页面
        RXAnalyties.onResume(this, "个人信息设置页")
        if (!TextUtils.isEmpty(UserManager.getLoginName(context))) {
            BaseImage.setAvatar(
                UserManager.getAvatarUrl(context),
                user_header_image
            )

            initViewData()
        }
    }

    override fun onPause() {
        super.onPause()
        // This page-end call pairs with the page-start call in onResume, using the same page name.
        MobclickAgent.onPageEnd("个人信息设置页") //统计页面
        RXAnalyties.onPuase(this, "个人信息设置页")
    }

    private fun jumpChangeActivity(type: Int) {
        if (UserManager.isLogin(context)) {
            val intent = Intent(this, UserInfoChanegActivity::class.java)
            intent.putExtra("changeType", type)
            startActivity(intent)
        }
    }

    private fun updateAvatar(avatar: String) {
        // The progress bar is hidden again in all three callbacks.
        user_header_pb.visibility = View.VISIBLE
        ApiUser.updateAvatar(UserManager.getLoginName(context), avatar, object :
            Network.OnResponseModelListener<UserInfoModel> {
            override fun onSuccess(model: UserInfoModel?) {
                user_header_pb.visibility = View.GONE
                // A null model skips the store, but the view is redrawn from UserManager anyway.
                model?.let {
                    UserManager.setUser(context, it)
                }
                // initViewData loads the new avatar and refreshes the fields.
                initViewData()
            }

            override fun onFailure(errorCode: Int, errorMsg: String) {
                Log.d(TAG, "onFailure: $errorCode $errorMsg")
                user_header_pb.visibility = View.GONE
                ToastUtils.showToast(context, errorMsg)
            }

            override fun onError(errorMsg: String) {
                Log.d(TAG, "onError: $errorMsg")
                user_header_pb.visibility = View.GONE
                ToastUtils.showToast(context, errorMsg)
            }
        })

    }
    fun requestChangeSex(sex: String) {
        // Only a string equal to "男" gives "M", and anything else, including an empty string,
        // sends "F".
        var sexCode = "F"
        if (Tool.isTwoStringEqual("男", sex)) {
            sexCode = "M"
        }
        // Without a network no request is made, and the label that the caller already changed
        // stays as it is.
        if (NetUtil.isNetworkAvalibleService(context)) {
            showLoading()

            ApiUser.updateSex(UserManager.getLoginName(context), sexCode, object :
                Network.OnResponseModelListener<UserInfoModel> {
                // Success stores the model but does not call initViewData, because the label was
                // set before the request.
                override fun onSuccess(model: UserInfoModel?) {
                 hideLoading()
                    model?.let {
                        UserManager.setUser(context, it)
                    }
                }

                override fun onFailure(errorCode: Int, errorMsg: String) {
                    Log.d(TAG, "onFailure: $errorCode $errorMsg")
                    hideLoading()
                    ToastUtils.showToast(context, errorMsg)
                }

                override fun onError(errorMsg: String) {
                    Log.d(TAG, "onError: $errorMsg")
                    hideLoading()
                    ToastUtils.showToast(context, errorMsg)
                }
            })
        }else{
            ToastUtils.showToast(context, R.string.net_unavailable)
        }
    }
    /**
     * Left empty, so the base class's title bar setup does nothing here.
     */
    override fun initTitleBar() {
    }



    companion object {
        /**
         * This tag is used by every log call in this class.
         */
        private const val TAG = "UserInfoSettingActivity"
    }

}
