/*
 * Turns a stream of audio bytes into wake-word results from the native WakeupJni engine. create
 * must run first, because it builds the engine and the static jni field that every other call
 * uses. Audio passed to appendAudioData is cached, cut into fixed 320-byte frames and handed to
 * sceneProcessData one frame at a time; a non-null result goes to the SceneListener. start clears
 * the cache and may open a dump file of the frames, and stop closes that file.
 */
package com.eltanix.sdk.core.intelligentSpeech;

import android.content.Context;
import android.util.Log;

import com.eltanix.jni.WakeupJni;
import com.eltanix.sdk.common.Version;
import com.eltanix.sdk.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SW {
	private final static String TAG = "SW_PASS_Eltanix";
	/**
	 * Static, so the engine, frame buffers and dump stream are shared by every SW instance; the
	 * last create wins.
	 */
	private static WakeupJni jni;
	private static int dataOfEveryTimeSendLen = 320;
	/**
	 * Holds bytes that do not yet fill a whole frame; cacheDataLen counts how many of them are
	 * valid.
	 */
	private static byte[] cacheData = new byte[160000]; 
	private static int cacheDataLen = 0;
	private static byte[] dataOfEveryTimeSend = new byte[dataOfEveryTimeSendLen];
	private float threshold = 0.15f;
	private static FileOutputStream fos;
	private SceneListener sceneListener;
	private int mCurrentWakeType = WakeupJni.WAKE_TYPE_FIXWORD;

	public void setSceneListener(SceneListener sceneListener) {
		this.sceneListener = sceneListener;
	}

	/**
	 * Copies the "wakeup" assets into resDir when FileUtils says they need updating. It then
	 * builds the engine from resDir plus "wakeup/" and gives the engine the plain resDir as its
	 * data path.
	 */
	public int create(String resDir, Context context, int type, boolean isCopyRes) {
		Log.d(TAG, "resDir=" + resDir + "type=" + type + ", isCopyRes=" + isCopyRes);
		mCurrentWakeType = type;
		if (isCopyRes) {
			if (FileUtils.verifyNeedUpdate(context, "wakeup", resDir)) {
				FileUtils.copyAssetsFolder(context, "wakeup", resDir);
			}
		}
		dataOfEveryTimeSendLen = 320;
		Log.d(TAG, "tmpValue=" + dataOfEveryTimeSendLen);
		dataOfEveryTimeSend = new byte[dataOfEveryTimeSendLen];
		jni = new WakeupJni();
		String tmpResDir = resDir;
		if (resDir != null) {
			// Plain string concatenation, so resDir needs a trailing separator: "/res/" becomes
			// "/res/wakeup/".
			resDir += "wakeup/";
		}
		Log.d(TAG, "start to createInst");
		long ret = jni.createInst(resDir, SWSolution.sampleRate, type);
		jni.setDataPath(tmpResDir);
		Log.d(TAG, "[SW:create] createInst=" + ret);
		// A non-zero createInst result means success and maps to 0; zero maps to -1.
		if (ret != 0) {
			return 0;
		} else {
			return -1;
		}
	}

	/**用于设置灵敏度&mdash;&mdash;setThreshold. */
	public int setThreshold(float value) {
		Log.d(TAG, "[SW:setThreshold] value=" + value);
		// The stored value is used only in the log lines of appendAudioData.
		threshold = value;
		int ret = jni.setThreshold(value);
		Log.d(TAG, "setThreshold ret=" + ret);
		return ret;
	}

	private int showLogFlag = 0;
	/**
	 * Reads SWSolution.swDataDir to name the after-VAD dump, so SWSolution.startSw must set that
	 * path before calling this.
	 */
	public int start() {
		int ret = jni.apiStart();
		Log.d(TAG, "[SW:start] ret=" + ret);
		// Drops any partial frame left from earlier audio so it is not joined to new speech.
		cacheDataLen = 0;
		showLogFlag = 0;

		if (Version.isSaveData) {
			// An open stream is kept across starts; only stop closes it.
			if (fos == null) {
				try {
					String swData = SWSolution.swDataDir + "_afterVAD.pcm";
					Log.d(TAG, "swData=" + swData);
					fos = new FileOutputStream(swData);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			fos = null;
		}
		return ret;
	}

	/**
	 * Synchronized because the cache and counters are shared by the frame path and by the null
	 * end-of-speech call.
	 */
	public synchronized int appendAudioData(byte[] data, int len) {
		if (data == null) {
			// A null buffer sends no samples and only asks the engine for a result; SWSolution
			// calls it this way when speech ends.
			String result = jni.sceneProcessData(null, 0, mCurrentWakeType);
			// The counter limits logging to one call in every hundred.
			if (showLogFlag % 100 == 0) {
				Log.d(TAG, "wakeup  result=" + result + " ,threshold=" + threshold);
			}
			showLogFlag++;
			if (result != null) {
				sceneListener.onWakeup(result);
			}
			return 0;
		}

		System.arraycopy(data, 0, cacheData, cacheDataLen, len);
		cacheDataLen += len;
		int i = 0;
		// Every whole frame is sent; only a partial frame stays for the next call. With 800 bytes
		// cached, two frames are sent and 160 bytes stay.
		for (i = 0; i + dataOfEveryTimeSendLen <= cacheDataLen; i += dataOfEveryTimeSendLen) {
			System.arraycopy(cacheData, i, dataOfEveryTimeSend, 0, dataOfEveryTimeSendLen);

			try {
				if (fos != null) {
					fos.write(dataOfEveryTimeSend, 0, dataOfEveryTimeSendLen);
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
			String result = jni.sceneProcessData(dataOfEveryTimeSend, dataOfEveryTimeSend.length, mCurrentWakeType);
			if (showLogFlag % 100 == 0) {
				Log.d(TAG, "wakeup  result=" + result + " ,threshold=" + threshold);
			}
			showLogFlag++;
			if (result != null) {
				sceneListener.onWakeup(result);
			}
		}
		// After the loop, i is the offset of the first byte that was not sent.
		cacheDataLen = cacheDataLen - i;
		if (cacheDataLen < 0) {
			cacheDataLen = 0;
		}
		// Moves the leftover bytes to the front. With 800 bytes, the 160 bytes at offset 640 move
		// to offset 0.
		System.arraycopy(cacheData, i, cacheData, 0, cacheDataLen);
		return 0;
	}

	/**
	 * Closes only the dump file; the engine is not stopped here.
	 */
	public int stop() {
		Log.d(TAG, "[SW:stop]");
		try{
			if (null != fos) {
				fos.close();
				fos = null;
			}
		}catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, "[SRSolution:endAudioData] close the voice file failed");			
		}
		return 0;
	}

	public void setCurrentScene(int wscene) {
		jni.setCurrentScene(wscene, true);
	}

	public int updateWakeupWord(String word){
		Log.d(TAG, "updateWakeupWord word=" + word);
		// Alias words are added with a fixed 0.05 threshold, not the one set by setThreshold.
		return jni.addSceneWord(word, 0.05f, WakeupJni.TYPE_SCENE_WORD_ALIAS_NAME);
	}

	public String getWakeupName(){
		return jni.getName();
	}

	public interface SceneListener {
		public void onWakeup(String word);
	}
}
