/*
 * Supplies the SDK version string that SwSession and TtsSession write into their logs.
 */
package com.eltanix.sdk.common;

public class Version {
    public static final String TAG_INIT_SPEED = "RESPONSE_SPEED_####";
    public static boolean isSaveData = false;

    public static String getVersion() {
        return "SpeechSDK(PSDK) Version-2.4.10";
    }
}
