// Stand-in for the Umeng share SDK (not served by any registry): a share board dialog; sharing itself always fails (no share service).
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    /** The last UMWeb passed to share(), for inspection. */
    public static UMWeb lastShared;

    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    /** Shows the platforms of the display list; a tap hands the platform to the board callback. */
    public void open() {
        final List<SHARE_MEDIA> shown = new ArrayList<>();
        for (SHARE_MEDIA media : displayList) {
            if (media != null) shown.add(media);
        }
        String[] labels = new String[shown.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = shown.get(i).showWord;
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(labels, (dialog, which) -> {
                    SHARE_MEDIA media = shown.get(which);
                    if (boardListener != null) boardListener.onclick(new SnsPlatform(media.name()), media);
                })
                .show();
    }

    public ShareAction setPlatform(SHARE_MEDIA media) {
        platform = media;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        web = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener shareListener) {
        listener = shareListener;
        return this;
    }

    public void share() {
        lastShared = web;
        if (listener != null) {
            listener.onStart(platform);
            listener.onError(platform, new UnsupportedOperationException("分享服务不可用"));
        }
    }
}
