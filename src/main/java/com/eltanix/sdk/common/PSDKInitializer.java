/*
 * Reads one string from the app's manifest metadata through PackageManager and stores it in the
 * public static api_value, which starts as "NULL". initialize has to run before code that reads
 * api_value can see the manifest value.
 */
package com.eltanix.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PSDKInitializer {
    private static final String TAG = "PSDKInitializer_PASS_Eltanix";

    private static final String api_key = "com.eltanix.psdk.apikey";

    public static String api_value = "NULL";

    public static void initialize(Context context) {
        Log.d(TAG, "initialize...");
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // With no metadata at all, api_value keeps whatever it held before, initially "NULL".
            if (appInfo.metaData == null) {
                return;
            } else {
                String value = appInfo.metaData.getString(api_key);
                Log.d(TAG, " app key loaded: " + (value != null));
                // If the key is absent, getString yields null, so api_value becomes null rather
                // than "NULL".
                api_value = value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 根据包名找不到应用报的异常
            Log.d(TAG, "NameNotFoundException e=" + e);
            // When the package cannot be found, the exception is only logged and api_value is left
            // unchanged.
            e.printStackTrace();
        }
    }

}
