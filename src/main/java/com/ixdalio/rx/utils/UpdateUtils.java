/*
 * Compares a LatestVersion with the running build, prompts for an update, downloads the new
 * package with progress and opens the installer. showUpdate picks no update, optional, or forced
 * (min_build above the current build). Its update button calls showDownDialog, which reuses or
 * builds downloadDialog and runs an UpdateRunnable on HttpUtil's thread pool. The runnable writes
 * a fixed file under DirUtils.appFileDir and posts progress to its Handler, which on completion
 * posts a notification and reveals the install button. A Boolean tag on that button carries
 * whether skipping was allowed. The token is saved in every case but the forced one.
 */
package com.ixdalio.rx.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixdalio.qx.R;
import com.ixdalio.rx.RxApplication;
import com.ixdalio.rx.network.app.LatestVersion;
import com.ixdalio.rx.network.app.Token;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateUtils {
    /**
     * FileProvider authority used to build content URIs for the downloaded file on Android N and
     * later.
     */
    private static final String authority = "com.ixdalio.app.zyjnts.ning.fileprovider";
    /**
     * Created lazily by getInstance; all callers share it and so share downloadDialog.
     */
    private static UpdateUtils instance;

    private UpdateUtils() {
    }

    public static UpdateUtils getInstance() {
        if (instance == null)
            instance = new UpdateUtils();
        return instance;
    }

    /**
     * Returns the keys versionCode and curVersionName as strings, or an empty map if the package
     * can't be looked up.
     */
    public static Map<String, String> getCurrentVersion(Context ctx) {
        Map<String, String> mapVer = new HashMap<String, String>();
        try {// 获取packagemanager的实例
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    ctx.getPackageName(), 0);
            int versionCode = packInfo.versionCode;
            String curVersionName = packInfo.versionName;
            mapVer.put("versionCode", String.valueOf(versionCode));
            mapVer.put("curVersionName", curVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        return mapVer;
    }

    /**
     * Example with current build 10: build 12 and min_build 11 give a forced update, with skip
     * disabled, Back finishing the activity and the token not saved. Build 12 and min_build 9 give
     * an optional update, with the token saved at once. Build 10 shows no dialog, only a toast
     * when bShowDialog is set.
     */
    public void showUpdate(final Context ctx, final boolean bShowDialog, final CheckUpdateListener checkUpdateListener,
                           final int currversionCode, final LatestVersion latestVer, final Token token) {

        // A null result or this exact description is treated as no update.
        if (latestVer == null || "un-supported ver_type".equals(latestVer.getDesc())) {
            if (checkUpdateListener != null) {
                checkUpdateListener.hasUpdate(false);
            }
            if (bShowDialog) {
                ToastUtils.showToast(ctx, "已经是最新版本.");
            }
            saveToken(ctx, token);
            return;
        }

        if (checkUpdateListener != null) {
            // The listener hears the outcome before any dialog appears.
            checkUpdateListener.hasUpdate(latestVer.getBuild() > currversionCode);
        }

        if (latestVer.getBuild() > currversionCode) {
            View updateView = View.inflate(ctx, R.layout.update_dialog_layout, null);
            final Button updateNextButton = updateView.findViewById(R.id.update_next_button);
            Button updateButton = updateView.findViewById(R.id.update_button);
            final TextView forcedUpdateInfoTv = updateView.findViewById(R.id.update_dialog_forced_update_info_tv);
            TextView vnTv = updateView.findViewById(R.id.update_dialog_vn_tv);
            vnTv.setText(ctx.getString(R.string.update_dialog_vn_lable, "V" + latestVer.getVersion()));
            TextView vcTv = updateView.findViewById(R.id.update_dialog_vc_tv);
            vcTv.setText(ctx.getString(R.string.update_dialog_vc_lable, String.valueOf(latestVer.getBuild())));
            TextView viTv = updateView.findViewById(R.id.update_dialog_vi_tv);
            viTv.setText(ctx.getString(R.string.update_dialog_vi_lable, latestVer.getDesc()));

            final Dialog dialog = new Dialog(ctx, R.style.updateDialog);
            // Forced case: the skip button is disabled, and that disabled state is the value later
            // passed on as isForcedUpdate.
            if (latestVer.getMin_build() > currversionCode) {
                updateNextButton.setEnabled(false);
                forcedUpdateInfoTv.setVisibility(View.VISIBLE);
                // Back closes the host activity, so ctx must be an Activity; returning false still
                // lets the dialog handle Back itself.
                dialog.setOnKeyListener((keyDialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ((Activity) ctx).finish();
                    }
                    return false;
                });
            } else {
                dialog.setOnKeyListener((keyDialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && checkUpdateListener != null) {
                        checkUpdateListener.cancelUpdate();
                    }
                    return false;
                });

                // An optional update saves the token here; the forced branch never does.
                saveToken(ctx, token);

            }

            // The new dialog is shown only when no download dialog is visible, so a running
            // download isn't covered by a second prompt.
            if (!dialog.isShowing()) {
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    dialog.show();
                }
            }
            dialog.setContentView(updateView);

            updateNextButton.setOnClickListener(v -> {
                if (checkUpdateListener != null) {
                    checkUpdateListener.cancelUpdate();
                }
                dialog.dismiss();
            });
            updateButton.setOnClickListener(v -> {
                // Passes whether skip was enabled: true for an optional update, false for a forced
                // one. showDownDialog receives it as isForcedUpdate.
                showDownDialog(ctx, latestVer.getDownload_url(), updateNextButton.isEnabled(), checkUpdateListener);
                dialog.dismiss();
            });
        } else {
            if (bShowDialog) {
                ToastUtils.showToast(ctx, "已经是最新版本.");
            }
            saveToken(ctx, token);

        }
    }

    /**
     * A null token changes nothing. Otherwise the old entry is removed, the token is set app-wide,
     * stamped with the current time in milliseconds and stored serialized.
     */
    private void saveToken(Context ctx, Token token) {
        PreferenceUtils preferenceUtils = new PreferenceUtils(ctx);
        if (token != null) {
            preferenceUtils.delToken();
            RxApplication.setToken(token);
            token.setSavetime(new Date().getTime());
            preferenceUtils.saveToken(token);
        }
    }

    /**
     * Single download dialog of this instance; the handler and downloadFailed look up the install
     * button through it to read its tag.
     */
    private AlertDialog downloadDialog;

    private void showDownDialog(final Context ctx, String downLoadURL, boolean isForcedUpdate, final CheckUpdateListener checkUpdateListener) {
        View downDialogView = View.inflate(ctx, R.layout.update_dialog, null);

        ProgressBar updateProgressBar = downDialogView.findViewById(R.id.update_dialog_pb);
        TextView updateaProgressTv = downDialogView.findViewById(R.id.update_dialog_pb_tv);
        final Button updateBGButton = downDialogView.findViewById(R.id.update_dialog_background_btn);
        final Button installButton = downDialogView.findViewById(R.id.update_dialog_install_btn);
        // Stored on the view so the handler and downloadFailed can read it after this method
        // returns.
        installButton.setTag(isForcedUpdate);
        installButton.setOnClickListener(v -> {
            File updateDir = DirUtils.appFileDir;
            // Same fixed path that UpdateRunnable writes, so this button installs whatever was
            // last downloaded there.
            File updateFile = new File(updateDir, "ixdalio.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            // From Android N, a file URI passed to another app throws FileUriExposedException, so
            // a FileProvider content URI with a read grant is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ctx, authority, updateFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(updateFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        });

        // A dialog left from another activity can't show here, so each activity gets its own.
        if (downloadDialog == null || downloadDialog.getOwnerActivity() != ctx) {
            downloadDialog = new AlertDialog.Builder(ctx).create();
            downloadDialog.setOwnerActivity((Activity) ctx);
        }
        // Not cancelable, so Back and outside touches don't close it; the handler may enable
        // cancel after the download.
        downloadDialog.setCancelable(false);
        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
        }
        // Content is set after show because an AlertDialog installs its own layout when it is
        // first shown, which would replace a view set earlier.
        downloadDialog.setContentView(downDialogView);

        // True here means skipping was allowed. The background button lets the user leave while
        // the download goes on, and Back only tells the listener, since the dialog isn't
        // cancelable.
        if (isForcedUpdate) {
            updateBGButton.setVisibility(View.VISIBLE);
            updateBGButton.setOnClickListener(v -> {
                if (checkUpdateListener != null) {
                    checkUpdateListener.cancelUpdate();
                }
                downloadDialog.dismiss();
            });
            downloadDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && checkUpdateListener != null) {
                    checkUpdateListener.cancelUpdate();
                }
                return false;
            });
        } else {
            // Forced update: Back is consumed so the dialog can't be left.
            downloadDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            });
        }

        // The runnable is built here, so its Handler binds to this calling thread's Looper, which
        // must exist.
        HttpUtil.getThreadPoolExecutor().execute(new UpdateRunnable(ctx, downLoadURL, updateProgressBar, updateaProgressTv));
    }


    /**
     * Inner, not static, so it reads the outer instance's downloadDialog.
     */
    private class UpdateRunnable implements Runnable {
        String downloadUrl;
        ProgressBar updateProgressBar;
        TextView updateaProgressTv;
        Context ctx;
        File updateDir;
        File updateFile;

        UpdateRunnable(Context _ctx, String _downloadUrl, ProgressBar _updateProgressBar, TextView _updateaProgressTv) {
            this.downloadUrl = _downloadUrl;
            this.updateProgressBar = _updateProgressBar;
            this.updateaProgressTv = _updateaProgressTv;
            this.ctx = _ctx;
            this.updateDir = DirUtils.appFileDir;
            // One fixed file name, overwritten by every download.
            this.updateFile = new File(updateDir, "ixdalio.apk");
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            InputStream input = null;
            FileOutputStream fos = null;
            int totalSize;
            long downloadSize = 0;
            try {
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }

                URL url_ = new URL(downloadUrl);
                urlConnection = (HttpURLConnection) url_.openConnection();
                urlConnection.setRequestProperty("User-Agent",
                        "PacificHttpClient");
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setReadTimeout(20 * 1000);

                // -1 when the server sends no length.
                totalSize = urlConnection.getContentLength();
                // 404 fails here; other error statuses make getInputStream throw IOException,
                // which takes the same failure path.
                if (urlConnection.getResponseCode() == 404) {
                    throw new Exception("fail!");
                }
                input = urlConnection.getInputStream();
                // false means truncate, so a longer earlier download leaves no trailing bytes.
                fos = new FileOutputStream(updateFile, false);
                byte[] buffer = new byte[4096];
                int readSize;
                while ((readSize = input.read(buffer)) > 0) {
                    fos.write(buffer, 0, readSize);
                    downloadSize += readSize;
                    // Each chunk posts arg1 as the bytes so far, arg2 as the total, and the text.
                    // After 4096 of 10000 bytes that is 4096, 10000 and "4096/10000". The handler
                    // treats arg1 equal to arg2 as finished.
                    Message msg = new Message();
                    msg.arg1 = (int) downloadSize;
                    msg.arg2 = totalSize;
                    msg.obj = downloadSize + "/" + totalSize;
                    handler.sendMessage(msg);
                }
                if (totalSize < 0) { // no content length: the size read is the whole file
                    // With a total of -1, no chunk message has equal args, so this extra message
                    // is what triggers the completion step.
                    handler.obtainMessage(0, (int) downloadSize, (int) downloadSize, downloadSize + "/" + downloadSize).sendToTarget();
                }
                // The installer is launched from this worker thread once all bytes are written, in
                // addition to the notification the handler posts.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(ctx, authority, updateFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(updateFile);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                ctx.startActivity(intent);
            } catch (IOException e) {
                e.printStackTrace();
                // Failure is posted to the handler's thread because downloadFailed touches the
                // dialog.
                handler.post(this::downloadFailed);
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(this::downloadFailed);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Tells the user and closes the download dialog; a forced update also closes the activity, as its Back does.
        private void downloadFailed() {
            ToastUtils.showToast(ctx, "新版本下载失败，请稍后重试");
            // The tag is true when skipping was allowed, so its negation marks a forced update;
            // finishing needs ctx to be an Activity.
            boolean forced = !(boolean) downloadDialog.findViewById(R.id.update_dialog_install_btn).getTag();
            downloadDialog.dismiss();
            if (forced) {
                ((Activity) ctx).finish();
            }
        }

        /**
         * Runs on the Looper of the thread that built the runnable and updates views, so progress
         * is not set directly from the download thread.
         */
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (updateProgressBar != null) {
                    updateProgressBar.setProgress(msg.arg1);
                    updateProgressBar.setMax(msg.arg2);
                }
                if (updateaProgressTv != null) {
                    updateaProgressTv.setText(msg.obj.toString());
                }
                // Completion: the byte count equals the total, including the extra message sent
                // when the length was unknown.
                if (msg.arg1 == msg.arg2) {
                    NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder = new Notification.Builder(ctx);
                    builder.setSmallIcon(R.mipmap.ic_launcher)
                            .setTicker(ctx.getString(R.string.downapk_finished_notify))
                            .setContentTitle(ctx.getString(R.string.app_name))
                            .setContentText(ctx.getString(R.string.downapk_finished_notify))
                            .setWhen(System.currentTimeMillis())
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);
                    // From Android O a notification needs a channel, so one with id "1" is
                    // registered before that id is set on the builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String id = "1";
                        String name = "通知";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
                        if (manager != null) {
                            manager.createNotificationChannel(notificationChannel);
                        }

                        builder.setChannelId(id);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(ctx, authority, updateFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        uri = Uri.fromFile(updateFile);
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
                    builder.setContentIntent(pIntent);
                    Notification notification = builder.build();
                    if (manager != null) {
                        // Fixed id 0, so a later completion replaces this notification.
                        manager.notify(0, notification);
                    }
                    // Only if still open: the install button is shown and the background button
                    // hidden.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        Button updateInstallButton = downloadDialog.findViewById(R.id.update_dialog_install_btn);
                        updateInstallButton.setVisibility(View.VISIBLE);
                        Button updateBGButton = downloadDialog.findViewById(R.id.update_dialog_background_btn);
                        updateBGButton.setVisibility(View.GONE);

                        // When skipping was allowed, the dialog becomes cancelable so Back can
                        // close it; a forced update keeps it modal.
                        if ((boolean) updateInstallButton.getTag()) {
                            downloadDialog.setCancelable(true);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * hasUpdate is called once per showUpdate. cancelUpdate is called on skip, on Back in the
     * optional dialogs, and on the background button.
     */
    public interface CheckUpdateListener {

        void hasUpdate(boolean hasUpdate);

        void cancelUpdate();
    }

}
