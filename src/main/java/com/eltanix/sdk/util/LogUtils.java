/*
 * Logs a trimmed string in 4000-character chunks, each trimmed and passed to Log.d: 9000
 * characters give three calls of 4000, 4000 and 1000.
 */
package com.eltanix.sdk.util;

import android.util.Log;

/**
 * Log分多次输出，只限在调用Log最长打印4000个字符
 *
 */
public class LogUtils {
	private final static int maxLength = 4000;

	public static void d(String TAG, String str) {
		str = str.trim();
		int index = 0;
		while (index < str.length()) {
			String sub;
			if (str.length() <= index + maxLength) {
				sub = str.substring(index);
			} else {
				sub = str.substring(index, index + maxLength);
			}

			index += maxLength;

			Log.d(TAG, sub.trim());
		}
	}
}
