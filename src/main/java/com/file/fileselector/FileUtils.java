/*
 * Gives the path of a Uri whose scheme is "file", in any letter case; any other scheme, or none,
 * gives null.
 */
package com.file.fileselector;

import android.content.Context;
import android.net.Uri;

/**
 * 文件工具
 * 
 *
 */
public class FileUtils {

	/**
	 * 选择器返回的Uri对应的文件路径
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
