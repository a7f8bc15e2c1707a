package com.ixdalio.rx.utils;

import android.content.Context;

import java.io.File;

public class DirUtils {
    /** Where the update apk is downloaded: files/apk. */
    public static File appFileDir;

    public static void init(Context context) {
        appFileDir = new File(context.getFilesDir(), "apk");
    }
}
