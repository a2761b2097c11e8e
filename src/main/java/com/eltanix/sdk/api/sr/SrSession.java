/*
 * Exposes one shared speech-recognition session that delegates each operation to an SRSolution
 * held in a static field. getInstance creates the single SrSession using double-checked locking on
 * the class and a volatile field. The private constructor builds the SRSolution, and later
 * getInstance calls only swap in a new listener. Start, cancel, stop and audio writes are
 * serialized through one fair lock, while parameter, dictionary, confidence, greeting and listener
 * calls go straight to SRSolution without it.
 */
package com.eltanix.sdk.api.sr;

import android.content.Context;
import android.util.Log;

import com.eltanix.sdk.common.Version;
import com.eltanix.sdk.core.intelligentSpeech.SRSolution;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 语音识别会话
 */
public class SrSession {

	/**************************************  Variables *********************************************/
	private final static String TAG = "SrSession_PASS_Eltanix";
	private static SRSolution srSolution;
	private static volatile SrSession instance = null;
	/**
	 * 启动或者停止更新多线程锁
	 */
	private ReentrantLock mSrSessionLock = new ReentrantLock(true);
	
	/**************************************  Methods *********************************************/
	/**
	 * 获得头引擎对象
	 * @param srListener 返回识别结果回调接口
	 * @return 语音会话对象
	 */
	public static SrSession getInstance(Context context, ISrListener srListener) {
		// Delegates with a fixed default resource directory and isCopyRes set to true.
		return getInstance(context, srListener, "/mnt/sdcard/eltanix/", true);
	}
	
	public static SrSession getInstance(Context context, ISrListener srListener, String resDir, boolean isCopyRes) {
		Log.d(TAG, "[SrSession:getInstance] resDir=" + resDir + ", isCopyRes=" + isCopyRes);
		// Null arguments return null without creating or updating anything.
		if (context == null || srListener == null || resDir == null) {
			Log.e(TAG, "[SrSession:getInstance] because context == null || srListener == null || resDir == null so return null" + resDir);
			return null;
		}
		// The second check inside the synchronized block stops two threads that both saw null from
		// constructing two sessions. The volatile field makes the finished object visible to
		// threads that skip the block.
		if (instance == null) {
			synchronized (SrSession.class) {
				if (instance == null) {
					Log.d(TAG, "[SrSession:getInstance] instance == null, so new a SrSession");
					instance = new SrSession(context, srListener, resDir, isCopyRes);
				}
			}
		} else {
			// Once the instance exists, resDir and isCopyRes are ignored, and only the listener on
			// the shared SRSolution is replaced.
			srSolution.setListener(srListener);
		}
		return instance;
	}
	
	/**
	 * 启动语音识别
	 */
	public int startListening() {
		Log.d(TAG, "[SrSession:startListening] version=" + Version.getVersion());
		int work;
		mSrSessionLock.lock();
		Log.d(TAG, "start lock pass");
		work = srSolution.start();
		Log.v(TAG, "startListening ret=" + work);
		mSrSessionLock.unlock();
		return work;
	}

	/**
	 * 取消
	 */
	public int cancel() {
		Log.d(TAG, "[SrSession:cancel]");
		int ret;
		mSrSessionLock.lock();
		ret = srSolution.cancel();
		Log.d(TAG, "cancel ret=" + ret);
		mSrSessionLock.unlock();
		return ret;
	}

	/**
	 * 停止语音识别
	 */
	public int stopListening() {
		Log.d(TAG, "[SrSession:stopListening]");
		int ret;
		mSrSessionLock.lock();
		Log.d(TAG, "stop lock pass");
		ret = srSolution.stop();
		Log.d(TAG, "stopListening ret=" + ret);
		mSrSessionLock.unlock();
		return ret;
	}

	/**
	 * 设置识别参数
	 */
	public int setParameter(String key, String value) {
		return srSolution.setParameter(key, value);
	}

	/************************  Dynamic Process ******************************/
	/**
	 * 写音频
	 * @param bt 音频数据
	 * @param len 数据长度
	 */
	public int writeAudio(byte[] bt, int len) {
		// Holding the same lock as start, stop and cancel keeps audio from being appended while
		// the session is being started, stopped or cancelled.
		int ret;
		mSrSessionLock.lock();
		ret = srSolution.appendAudioData(bt, len);
		mSrSessionLock.unlock();
		return ret;
	}

	/**
	 * 更新动态热词表
	 * @param wordList 识别动态热词表的json格式
	 *  "words":[{"w":"word","p":"pinyin","weight":"double 置信度"}]
	 */
	public int uploadDict(String wordList) {
		Log.d(TAG, "uploadDict wordList = " + wordList);
		return srSolution.uploadDict(wordList);
	}

	/**
	 * 置信度值
	 * 
	 * @param value
	 *            float ：0~1
	 * 
	 * **/
	public void setConfidenceLevel(float value) {
		srSolution.setConfidenceLevel(value);
	}

	private SrSession(Context context, ISrListener srListener, String resDir, boolean isCopyRes) {
		Log.d(TAG, "[SrSession:SrSession()] resDir=" + resDir);
		srSolution = SRSolution.getInstance(context, srListener, resDir, isCopyRes);
		Log.d(TAG, "SrSession ok");
	}

	public void setListener(ISrListener result) {
		if (srSolution != null) {
			srSolution.setListener(result);
		}
	}

	public void getGreetings() {
		Log.d(TAG, "getGreetings");
		if (srSolution != null) {
			srSolution.getGreetings();
		}
	}
	
	public boolean isRecording() {
		return srSolution.isRecording();
	}
}
