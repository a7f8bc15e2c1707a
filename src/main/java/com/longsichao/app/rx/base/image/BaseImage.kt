/*
 * Loads images by URL on the shared HttpUtil pool through Network.client and posts the decoded
 * bitmap back to the view. It also runs a one-off gallery pick whose result is copied into the
 * cache dir off the main thread. Both paths return to the main thread before touching views or
 * calling back.
 */
package com.longsichao.app.rx.base.image

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.HttpUtil
import okhttp3.Request
import java.io.File

/** Loads network images into views and picks an avatar picture from the gallery. */
object BaseImage {

    /**
     * Makes each registration key unique, so picks that overlap do not share a key.
     */
    private var pickCount = 0

    fun setAvatar(url: String, imageView: ImageView) {
        showImage(imageView, url, R.drawable.user_default_avatar) {}
    }

    /** Shows the placeholder, then the downloaded image; callback gets the bitmap, or null on failure. */
    fun showImage(imageView: ImageView, url: String?, placeholderRes: Int, callback: (Bitmap?) -> Unit) {
        // The placeholder stays on screen when the URL is blank or the download fails, since only
        // a non-null bitmap replaces it.
        imageView.setImageResource(placeholderRes)
        if (url.isNullOrBlank()) {
            callback(null)
            return
        }
        HttpUtil.getThreadPoolExecutor().execute {
            val bitmap: Bitmap? = try {
                // use closes the response; a non-2xx status, an empty body, undecodable bytes or
                // any thrown exception all give null.
                Network.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body()?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            imageView.post {
                if (bitmap != null) imageView.setImageBitmap(bitmap)
                callback(bitmap)
            }
        }
    }

    /**
     * Opens the gallery; the picked picture is copied into the cache dir and its path handed to
     * callback. Cancelling, or a failed copy, hands an empty list. context must be a ComponentActivity.
     */
    fun openGalleryForAvatar(context: Context, callback: (List<String>) -> Unit) {
        val activity = context as ComponentActivity
        // Declared before registering because the result callback refers to it in order to
        // unregister itself.
        lateinit var launcher: ActivityResultLauncher<Intent>
        // This register overload takes no lifecycle owner, so it can be called at any time but
        // must be unregistered by hand, which the callback does first.
        launcher = activity.activityResultRegistry.register(
            "BaseImage.avatar.${pickCount++}", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher.unregister()
            val uri = result.data?.data
            if (result.resultCode != Activity.RESULT_OK || uri == null) {
                callback(emptyList())
                return@register
            }
            HttpUtil.getThreadPoolExecutor().execute {
                val file = File(activity.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
                val ok = try {
                    // openInputStream may return null; !! turns that into an exception caught
                    // below, and use closes both streams.
                    activity.contentResolver.openInputStream(uri)!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                // The callback runs on the UI thread with one path, or with an empty list after
                // any failure.
                activity.runOnUiThread { callback(if (ok) listOf(file.absolutePath) else emptyList()) }
            }
        }
        launcher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }
}
