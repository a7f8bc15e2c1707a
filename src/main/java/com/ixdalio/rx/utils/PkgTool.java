/*
 * Checks whether the top task's activity belongs to a fixed package prefix, and reads one manifest
 * meta-data entry of the app as text. isRunningForeground prefix-matches and logs the package that
 * getTopPackageName takes from the most recent running task; getMetaValue falls back to an int
 * read when the string lookup is blank.
 */
package com.ixdalio.rx.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

public class PkgTool {

	public static boolean isRunningForeground(Context context) {
		String topPackageName = PkgTool.getTopPackageName(context);
		System.out.println("packageName=com.ixdalio.app.zyjnts.ning,topPackageName=" + topPackageName);
		// A null name, which happens when no task came back, gives false.
		if (topPackageName != null && topPackageName.startsWith("com.ixdalio.app.zyjnts.ning")) {
			System.out.println("---> isRunningForeGround");
			return true;
		} else {
			System.out.println("---> isRunningBackGround");
			return false;
		}
	}

	private static String getTopPackageName(Context context) {
		String topPackageName = null;
		ActivityManager activityManager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			topPackageName = topActivity.getPackageName(); // activities live in com.ixdalio.rx, not under the package name
		}
		return topPackageName;
	}

	public static String getMetaValue(Context ctx, String metaKey) {
		if (ctx == null || metaKey == null) {
			return null;
		}
		String metaValue = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = null;
			if (null != applicationInfo) {
				metaData = applicationInfo.metaData;
			}
			if (null != metaData) {
				metaValue = metaData.getString(metaKey);
				// An int entry, say 42, gives null from getString; containsKey confirms the key
				// exists, so getInt turns it into "42".
				if (StringUtils.isBlank(metaValue) && metaData.containsKey(metaKey)) {
					int valueInt = metaData.getInt(metaKey);
					metaValue = String.valueOf(valueInt);
				}

			}
		} catch (Exception e) {
		}
		return metaValue;
	}
}
