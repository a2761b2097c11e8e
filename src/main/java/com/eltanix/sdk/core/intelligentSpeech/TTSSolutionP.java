/*
 * Drives a native speech synthesizer as a process-wide singleton. startSpeak hands text to TTSJni,
 * whose callbacks arrive on the inner TTSJniListener. That listener streams each PCM chunk into
 * one lazily created AudioTrack and forwards progress to the ITtsListener given to setListener.
 */
package com.eltanix.sdk.core.intelligentSpeech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.eltanix.jni.TTSJni;
import com.eltanix.sdk.api.tts.ITtsListener;

/**
 * TTS语音合成
 * 
 *
 */
public class TTSSolutionP {
	private static final String TAG = "TTSSolutionP_PASS_Example";
	private static TTSSolutionP instance = null;
	private static Context context;
	 /**
	  * Built with the inner listener at field initialization, so each native callback for this
	  * instance reaches TTSJniListener, which can read ttsListener and mAudioTrack.
	  */
	 private TTSJni ttsJni = new TTSJni(new TTSJniListener());
	 private ITtsListener ttsListener;
	 private AudioTrack mAudioTrack;
	private TTSSolutionP() {}

	public static TTSSolutionP getInstance(Context context, String resDir, boolean isCopyRes) {
		Log.d(TAG, "[TTSSolution:getInstance]");
		// The static context is replaced on every call, even when the existing instance is
		// returned.
		TTSSolutionP.context = context;
		if (null == instance) {
			Log.d(TAG, "[TTSSolution:getInstatnce to new a TTTSolution]");
			instance = new TTSSolutionP();
		}
		return instance;
	}

	public int setParam(int key, int value) {

		Log.d(TAG, "[TTSSolution:setParam]");
		
		return 0;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isSpecking() {
		return false;
	}

	public int startSpeak(String words) {
		Log.d(TAG, "[TTSSolution:startSpeak] text=" + words);
		// Synthesized audio does not come back from this call; it arrives later through onAudio
		// and onProgressReturn.
		ttsJni.synthesize(words);
		return -1;
	}

	public int pauseSpeak() {
		Log.d(TAG, "[TTSSolution:pauseSpeak]");
		ttsJni.pause();
		return 0;
	}

	public int resumeSpeak() {
		Log.d(TAG, "[TTSSolution:resumeSpeak]");
		
		return 0;
	}

	public int stopSpeak() {
		Log.d(TAG, "[TTSSolution:stopSpeak]");
		return 0;
	}

	/**
	 * 设置结果监听器对象
	 * 
	 * @param l
	 */
	public void setListener(ITtsListener l) {
		 Log.d(TAG, "TTSSolution setListener l=" + l);
		ttsListener = l;
	}
	
	private class TTSJniListener implements TTSJni.Listener {

		@Override
		public void onState(int status, String msg) {
			Log.d(TAG, "onState status="+status+" ,msg="+msg);
		}

		@Override
		public void onAudio(byte[] audio, int length) {
			// 1024 bytes is 512 16-bit samples, 32 ms at 16 kHz. Audio must be 16 kHz mono 16-bit
			// PCM, since the chunks play one after another on one track, built for the first.
			int trackBufferSizeInBytes = 1024;
			// The track is created and started on the first chunk only; later chunks are written
			// to the same track, so successive chunks play back to back.
			if (mAudioTrack == null) {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
						 AudioFormat.ENCODING_PCM_16BIT, trackBufferSizeInBytes,AudioTrack.MODE_STREAM);
				mAudioTrack.play();
			}

			mAudioTrack.write(audio, 0, length);
		}
		
		@Override
		public void onProgressReturn(int progress, int len) {
			// Progress reports are dropped before setListener is called, or after it is given
			// null.
			if (TTSSolutionP.this.ttsListener != null) {
				TTSSolutionP.this.ttsListener.onProgressReturn(progress, len);
			}
		}

	}

}
