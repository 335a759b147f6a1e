/*
 * Reads the installed app's version name from the package manager and offers an update dialog. The
 * positive button hands the download URL and its file name to MinyuActivity.downloadFile; cancel
 * only closes the dialog.
 */
package com.example.minyu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 版本更新
 * 
 *
 */
public class UpdateUtils {

	/**
	 * 获取当前版本名
	 */
	public static String getVersionName(Context context)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
	}

	/**
	 * 显示更新对话框，确定后下载新版本
	 */
	public static void showUpdateDialog(final MinyuActivity activity,
			final String appUrl, String updateContent) {
		new AlertDialog.Builder(activity).setTitle("版本更新")
				.setMessage(updateContent)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.downloadFile(appUrl,
								Uri.parse(appUrl).getLastPathSegment());
					}
				}).setNegativeButton("取消", null).show();
	}
}
