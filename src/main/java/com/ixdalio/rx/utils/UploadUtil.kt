/*
 * Sends pictures as one multipart POST to "upload" through a Retrofit service built by
 * Network.load. The login name and picture type go as form fields and each file as a "files" part.
 * The answer's data string goes to UploadListener.success, or an empty string when data is null.
 * RxCallback's onFailure hands its detail message to fail.
 */
package com.ixdalio.rx.utils

import com.ixdalio.rx.network.BaseModel
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.callback.RxCallback
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import java.io.File

/**
 * Uploads local pictures; the server answers with their URLs joined by ",".
 */
object UploadUtil {
    private interface Api {
        @Multipart
        @POST("upload")
        fun upload(@Part parts: List<MultipartBody.Part>): Call<UploadModel>
    }

    private class UploadModel : BaseModel() {
        var data: String? = null
    }

    fun upload(loginName: String, picType: String, data: List<String>, listener: UploadListener) {
        val parts = arrayListOf(MultipartBody.Part.createFormData("login_name", loginName), MultipartBody.Part.createFormData("pic_type", picType))
        // Each path becomes a "files" part whose filename is the file's own name; an empty list
        // sends only the two form fields.
        data.map { File(it) }.forEach { parts.add(MultipartBody.Part.createFormData("files", it.name, RequestBody.create(MultipartBody.FORM, it))) }
        Network.load(Api::class.java).upload(parts).enqueue(object : RxCallback<UploadModel>() {
            override fun onResponse(response: UploadModel) {
                listener.success(response.data ?: "")
            }

            override fun onFailure(code: Int, detailMessage: String) {
                listener.fail(detailMessage)
            }
        })
    }

    interface UploadListener {
        fun success(images: String)
        fun fail(error: String?)
    }
}
