/*
 * Wraps TTSPlayer behind one shared instance. getInstance builds that instance once and runs init
 * on a pool thread. init copies the "tts" assets when needed and posts a message to a main-looper
 * handler, which builds and initializes the player and reports the result to the listener. Play,
 * pause, resume and stop are queued on one single-thread executor, so they run in call order off
 * the caller's thread. The isCallStoped flag lets onComplete tell a normal finish from a stop.
 */
package com.eltanix.sdk.core.intelligentSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.eltanix.sdk.api.tts.ITtsListener;
import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.SpeechParameter;
import com.eltanix.sdk.util.FileUtils;
import com.eltanix.sdk.util.ThreadPooolCached;
import com.sinovoice.ejttsplayer.TTSPlayer;
import com.sinovoice.ejttsplayer.TTSPlayerCompleteListener;
import com.sinovoice.ejttsplayer.TTSPlayerErrorListener;
import com.sinovoice.ejttsplayer.TTSPlayerProgressListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TTSSolution implements TTSPlayerCompleteListener,TTSPlayerErrorListener,TTSPlayerProgressListener {
	private final static String TAG = "TTSSolution_PASS_Eltanix";
	/**
	 * Built when the class loads and replaced by the handler during init, so calls made before
	 * init finishes reach the first player.
	 */
	private static TTSPlayer jPlayer = new TTSPlayer();
	private static TTSSolution instance = null;
	private static Context context;
	private ITtsListener ttsListener;
	private int play_type = AudioManager.STREAM_MUSIC;
	/**
	 * One worker thread, so queued player commands never overlap and run in submit order.
	 */
	private static ExecutorService threadPoolSingle = Executors.newSingleThreadExecutor();

	/**
	 * Set by stopSpeak and cleared when a new utterance reports progress index 0.
	 */
	private boolean isCallStoped = false;

	/**
	 * resDir and isCopyRes are used only on the first call; later calls only replace the static
	 * context.
	 */
	public static TTSSolution getInstance(Context cont,final String resDir,final boolean isCopyRes) {
		Log.d(TAG, "[TTSSolution:getInstance]");
		context = cont;
		if (null == instance) {
			Log.d(TAG, "[TTSSolution:getInstatnce to new a TTTSolution]");
			instance = new TTSSolution();

			ThreadPooolCached.run(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "TTS init Thread start");
					instance.init(resDir, isCopyRes);
					Log.d(TAG, "TTS init Thread init ok");
				}
			});
		}

		return instance;
	}


	public int setParam(final int id,final  int value) {
		Log.d(TAG, "[TTSSolution:setParam]");

		switch (id) {
		// Stored here and applied on the next startSpeak.
		case SpeechParameter.TTS.PARAM_TTS_STREAM_TYPE: {
			play_type = value; 
			break; 
		}

		case SpeechParameter.TTS.PARAM_TTS_VOLUME: {
			// Passed straight to the player as parameter 0.
			jPlayer.setParam(0, value);
			break;
		}

		default:
			break;
		}
		return 0;
	}

	public boolean isPaused(){
		return jPlayer==null?false:(jPlayer.getStatus() == 3);
	}

	public boolean isSpecking(){
		return jPlayer==null?false:(jPlayer.getStatus() == 2);
	}

	/**
	 * A paused player is stopped on the caller's thread before play is queued.
	 */
	public int startSpeak(final String text) {
		Log.d(TAG, "[TTSSolution:startSpeak] text=" + text);
		if (jPlayer != null && jPlayer.getStatus() == 3) {
			jPlayer.stop();			
		}
		if (jPlayer != null) {
			threadPoolSingle.execute(new Runnable() {

				@Override
				public void run() {
					jPlayer.play(play_type, text);
					Log.d(TAG, "ttsPlay text:" + text);
				}
			});
		}
		return 0;
	}

	public int pauseSpeak() {
		Log.d(TAG, "[TTSSolution:pauseSpeak]");
		if (jPlayer != null) {
			threadPoolSingle.execute(new Runnable() {

				@Override
				public void run() {
					jPlayer.pause();
				}
			});
		}
		return 0;
	}

	public int resumeSpeak() {
		Log.d(TAG, "[TTSSolution:resumeSpeak]");
		if (jPlayer != null) {
			threadPoolSingle.execute(new Runnable() {

				@Override
				public void run() {
					jPlayer.resume();
				}
			});
		}
		return 0;		
	}
	
	public int stopSpeak() {
		Log.d(TAG, "[TTSSolution:stopSpeak]");
		// Set before the stop is queued, so the completion callback that follows reports an
		// interruption.
		isCallStoped = true;
		if (jPlayer != null) {
			threadPoolSingle.execute(new Runnable() {

				@Override
				public void run() {
					jPlayer.stop();
				}
			});
		}

		return 0;
	}
	
	/**
	 * Calls end directly on the caller's thread, not through the executor.
	 */
	public int sessionStop(String paramString) {
		Log.d(TAG, "[TTSSolution:sessionStop]");
		jPlayer.end();
		return 0;		
	}

	/**
	 * Runs on the main looper, so the player is built and its listeners set on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			String resDir = String.valueOf(msg.obj);
			if (msg.what == 2) {
				// A new player is built only in status 0; otherwise init success is reported again
				// without rebuilding.
				if (jPlayer.getStatus() == 0) {
					// Key files are looked up under resDir/tts.
					String keyFileCN = resDir + "/tts/libZhangNan_CN.so";
					String keyFileEN = resDir + "/tts/libZhangNan_EN.so";
					String keyFileDM = resDir + "/tts/libZhangNan_DM.so";
					jPlayer=new TTSPlayer();
					int ret = jPlayer.init(keyFileCN, keyFileEN, keyFileDM);
					Log.d(TAG, "jPlayer init=" + ret);

					jPlayer.setCompleteListener(TTSSolution.this);
					jPlayer.setProgressListener(TTSSolution.this);
					jPlayer.setErrorListener(TTSSolution.this);

					if (null != ttsListener) {
						if (ret == 0) {
							ttsListener.onTtsState(SpeechConstant.STATE_TTS_INIT_SUCCESS, "初始化成功");
						}else {
							ttsListener.onTtsState(SpeechConstant.STATE_TTS_INIT_FAILED, "初始化失败");
						}
					}
				}else {
					Log.d(TAG, "[handler ttsPlayer!=null and tts has inited]");
					ttsListener.onTtsState(SpeechConstant.STATE_TTS_INIT_SUCCESS, "初始化成功");
				}
			}
		};
	};

	private void init(final String resDir,final boolean isCopyRes) {

		//verify and copy tts raw
		if (isCopyRes) {
			Log.d(TAG, "verifyNedUpdate tts");
			if (FileUtils.verifyNeedUpdate(context, "tts", resDir)) {
				Log.d(TAG, "copy TTS ....");
				FileUtils.copyAssetsFolder(context, "tts", resDir);
				Log.d(TAG, "copy TTS ok");
			}
		}

		// Message code 2 is the only one the handler acts on, and it carries resDir as its object.
		Message.obtain(handler,2,resDir).sendToTarget();
	}


	public void setListener(ITtsListener l) {
		Log.d(TAG, "TTSSolution setListener l=" + l);
		ttsListener = l;
	}	

	@Override
	public void onProgressChange(int textIndex, int textlen) {
		// Index 0 marks the start of an utterance, which reports play-begin and clears the stop
		// flag.
		if (textIndex == 0) {
			Log.d(TAG, "onTTSBegin (ttsListener != null):" + (ttsListener != null));
			if (ttsListener != null) {
				ttsListener.onPlayBegin();
			}
			isCallStoped = false;
		}

		if (ttsListener != null) {
			Log.v(TAG,"onTTSProgress (ttsListener != null):" + (ttsListener != null) + ", textIndex="+ textIndex + ", textlen=" + textlen);
			// Passes the length first and the index second.
			ttsListener.onProgressReturn(textlen, textIndex);
		}
	}

	@Override
	public void onError(int error) {
		Log.d(TAG, "onError error=" + error);
		if (ttsListener != null) {
			// Codes 4 and 5 get their own messages; the error code itself is passed on as the
			// state.
			if (error == 4) {
				ttsListener.onTtsState(error, "状态出错");
			} else if (error == 5) {
				ttsListener.onTtsState(error, "tts资源不存在");
			} else {
				ttsListener.onTtsState(error, "ERROR");
			}
		}
	}

	@Override
	public void onComplete() {
		Log.d(TAG, "onComplete (ttsListener != null):" + (ttsListener != null) + " ,isCallStoped="+isCallStoped);
		if (ttsListener == null) {
			return;
		}
		// A finish after stopSpeak is reported as an interruption, and any other finish as
		// completed.
		if(!isCallStoped){
			ttsListener.onPlayCompleted();
		}else{
			ttsListener.onPlayInterrupted();
		}
	}

}
