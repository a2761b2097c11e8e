/*
 * Runs a wake-word session from audio capture to listener callbacks. Raw audio, from a recorder or
 * from the caller in stream mode, enters appendAudioData, may be dumped to a before-VAD file, and
 * goes to HawkVAD. VadListener passes speech data on to SW. SW's results come back through
 * MySceneListener, which turns them into ISwListener calls. VAD and recorder state messages go
 * through onSRMsgProc: speech start restarts SW and speech end flushes it with a null buffer. The
 * hasWakeuped latch lets at most one wake-up through per startSw.
 */
package com.eltanix.sdk.core.intelligentSpeech;

import android.content.Context;
import android.util.Log;

import com.eltanix.jni.WakeupJni;
import com.eltanix.sdk.api.sw.ISwListener;
import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.Version;
import com.eltanix.sdk.core.audioRecord.AudioRecordAsyncTask;
import com.eltanix.sdk.core.audioRecord.ClientAudioRecord;
import com.eltanix.sdk.core.audioRecord.ServerAudioRecord;
import com.eltanix.sdk.core.vad.HawkVAD;
import com.eltanix.sdk.core.vad.VADListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SWSolution {
	private final static String TAG = "SWSolution_PASS_Eltanix";
	/**
	 * Each newInstance call replaces this with a new object, so the class is not a singleton.
	 */
	private static SWSolution instance = null;
	private SW sw;
	private AudioRecordAsyncTask mAudioRecord;
	private ISwListener listener;
	private static FileOutputStream fos;
	public static int sampleRate = 16000;
	private static Context context;
	private HawkVAD vadInst;
	/**
	 * startSw resets this and adds a timestamp, and SW.start reads it. Both dump files therefore
	 * share one prefix per session.
	 */
	public static String swDataDir = "/mnt/sdcard/eltanix/swData/";
	private ClientAudioRecord clientAudioRecord;
	/**
	 * Mic capture is the default; setParameter("audio_source", ...) can switch to stream mode,
	 * where the caller feeds audio.
	 */
	private String audioSourceType = "value_audio_source_mic";

	private SWSolution() {
		Log.d(TAG, "[SWSolution:SWSolution()]");
		// 创建语音唤醒实例
		sw = new SW();
		sw.setSceneListener(new MySceneListener());

		// The VAD's callbacks drive SW, so SW is built first.
		vadInst = new HawkVAD(sampleRate, new VadListener());
		vadInst.setSilenceTimeout(0);

		if(ServerAudioRecord.isUserThisFunction){
			new ServerAudioRecord().startServer();
		}
	}

	/**
	 * Always builds a new instance and replaces the static context used by later initSw calls.
	 */
	public static SWSolution newInstance(Context cont) {
		Log.d(TAG, "[SWSolution:getInstance]");
		context = cont;
		instance = new SWSolution();
		return instance;
	}

	public int initSw(int type,String resDir,boolean isCopyRes) {
		Log.d(TAG, "SWSolution initSw type=" + type + ", resDir=" + resDir + ", isCopy="+ isCopyRes);
		// 初始化唤醒实例
		int ret = sw.create(resDir, context,type, isCopyRes);
		Log.d(TAG, "[SWSolution:initSw] ret=" + ret);
		return ret;
	}

	/**
	 * Set on the first fixed or alias wake-up and cleared only by startSw, so further wake-ups are
	 * ignored until the next start.
	 */
	private boolean hasWakeuped = false;
	private class MySceneListener implements SW.SceneListener {

		@Override
		public void onWakeup(String word) {
			Log.d(TAG+"RESPONSE_SPEED_####", "onWakeup word=" + word + ", hasWakeuped=" + hasWakeuped);
			if (hasWakeuped) {
				Log.d(TAG, "hasWakeuped so return");
				return;
			}
			String[] s=word.split("#");
			// Only fixed and alias words count as a wake-up. Any other type is sent as an event
			// and leaves the latch unset.
			if(WakeupJni.TYPE_SCENE_WORD_FIX==Integer.parseInt(s[1]) || WakeupJni.TYPE_SCENE_WORD_ALIAS_NAME==Integer.parseInt(s[1])){
				hasWakeuped = true;
				listener.onWakeup();		
				listener.onSwStatus(SpeechConstant.STATE_SW_WAKEUP_SUCCESS,s[0]);
			}else{
				Log.d(TAG,"jsonResult ="+ word);
				listener.onWakeupEvent(s[0]);
			}
		}
	}

	public int setThreshold(float value) {
		Log.d(TAG, "[SWSolution:setThreshold] value=" + value);

		return sw.setThreshold(value);
	}

	public void setListener(ISwListener l) {
		listener = l;
	}

	/**
	 * Opens the dump file, starts SW, clears the latch and starts the VAD, then begins capture
	 * unless the audio source is stream mode.
	 */
	public int startSw() {
		Log.d(TAG, "[SWSolution:startSw]  isSaveData=" + Version.isSaveData +" ,fos="+ fos);
		if (Version.isSaveData) {
			if (fos == null) {
				try {
					swDataDir = "/mnt/sdcard/eltanix/swData/";
					File file = new File(swDataDir);
					file.mkdirs();
					// Adds the current millisecond count, so each session's files get new names
					// under swData.
					swDataDir += System.currentTimeMillis();
					String swData = swDataDir + "_beforVAD.pcm";
					Log.d(TAG, "swData dir=" + swData);
					fos = new FileOutputStream(swData);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			fos = null;
		}

		int ret = sw.start();
		Log.d(TAG, "start ret=" + ret);

		// Cleared after sw.start, so a wake-up from the new session can pass.
		hasWakeuped = false;

		if (vadInst != null) {
			vadInst.startVAD();
		}

		// In stream mode nothing is recorded, and audio arrives only through appendAudioData.
		if ("value_audio_source_stream".equals(audioSourceType)) {
			Log.d(TAG, "use file speech Data mode");
			return 0;
		}

		// 上次未stop的录音先结束
		if (mAudioRecord != null) {
			mAudioRecord.stopRecord();
		}
		if (clientAudioRecord != null) {
			clientAudioRecord.stop();
		}
		if(ServerAudioRecord.isUserThisFunction){
			Log.d(TAG, "*********************************************************");
			Log.d(TAG, "start record,use ClientAudioRecord pid="+android.os.Process.myPid());
			clientAudioRecord = new ClientAudioRecord("Swsolution.pcm", 1);
			clientAudioRecord.setListener(new SocketClientRecordListener());
			clientAudioRecord.read(0);
		}else{
			Log.d(TAG, "*********************************************************");
			Log.d(TAG, "start record,use AudioRecordAsyncTask pid="+android.os.Process.myPid());
			mAudioRecord = new AudioRecordAsyncTask();
			mAudioRecord.execute(sampleRate,new RecordListener(),0);
			Log.d(TAG+"qwe","123");
		}

		return 0;
	}
	
	/**
	 * Hands each raw chunk to the listener before VAD, so setListener must be called before
	 * recording starts.
	 */
	private class RecordListener implements AudioRecordAsyncTask.Listener{

		@Override
		public void onRecordData(byte[] data, int offset, int len) {
			listener.onAudioRecord(data, len);
			appendAudioData(data, len);
		}

		@Override
		public void onStateChange(int newState,int sid) {
			Log.v(TAG, "[SWSolution:onRecordStateChange] state =" + newState);

			// Maps the three recorder states to text messages; other states are dropped.
			if (newState == SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH) {
				onSRMsgProc(SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH,"录音完成");
			}else if (newState == SpeechConstant.STATE_SPEECH_MSG_RECORD_START){				
				onSRMsgProc(SpeechConstant.STATE_SPEECH_MSG_RECORD_START,"录音开始");
			}else if (newState == SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED){				
				onSRMsgProc(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED,"录音设备异常");
			}
		}
	}
	
	private class SocketClientRecordListener implements ClientAudioRecord.Listener{

		@Override
		public void onRecord(byte[] data, int offset, int len) {
			listener.onAudioRecord(data, len);
			appendAudioData(data, len);
		}

		@Override
		public void onState(int state, String msg,int sid) {
			Log.v(TAG, "[SWSolution:onRecordStateChange] state =" + state);

			if (state == SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH) {
				onSRMsgProc(SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH,"录音完成");
			}else if (state == SpeechConstant.STATE_SPEECH_MSG_RECORD_START){				
				onSRMsgProc(SpeechConstant.STATE_SPEECH_MSG_RECORD_START,"录音开始");
			}else if (state == SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED){				
				onSRMsgProc(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED,"录音失败");
			}
		}
	}

	/**
	 * Stops capture, closes the before-VAD file, and then lets SW close its own file.
	 */
	public int stopSw() {
		Log.d(TAG, "[SWSolution:stopSw]");
		if(mAudioRecord != null){
			mAudioRecord.stopRecord();
		}
		
		if (clientAudioRecord != null) {
			clientAudioRecord.stop();
		}

		try {
			// 保存语音数据文件
			if (null != fos) {
				fos.close();
				fos = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, "[SRSolution:endAudioData] close the voice file failed");
		}

		return sw.stop();
	}

	public String getWakeupName(){
		return sw.getWakeupName();
	}

	/**
	 * Record states fall through to the default case and are only forwarded to the listener; VAD
	 * speech start and end also act on SW first.
	 */
	private void onSRMsgProc(int uMsg, String lParam) {
		switch (uMsg) {
		case SpeechConstant.STATE_SR_MSG_SpeechStart:
			Log.d(TAG, "sw call start");
			// Restarting SW clears its partial-frame cache at the start of each utterance.
			sw.start();
			break;

		case SpeechConstant.STATE_SR_MSG_SpeechEnd:
			Log.d(TAG, "sw call appenddata NULL");
			// The null buffer asks SW for a final result for the utterance.
			sw.appendAudioData(null, 0);
			break;

		default:
			break;
		}

		if (listener != null) {
			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>sendout state=" + uMsg + " ,msg=" + lParam + ">>>>>>>>>>>>>>>>>>>>>>>>");
			listener.onSwStatus(uMsg,lParam);
		}
	}

	public int updateWakeupWord(String word){
		return sw.updateWakeupWord(word);
	}

	/**
	 * Returns -2 for null or empty input and 0 in every other case, even when the write or the VAD
	 * step does nothing.
	 */
	public int appendAudioData(byte[] audioBytes, int audioLength) {
		if (audioBytes == null || audioLength == 0) {
			Log.w(TAG, "[SWSolution:appendAudioData] audioBytes == null or audioLength == 0");
			return -2;
		}

		if(vadInst == null) {
			Log.d(TAG, "[SWSolution:appendAudioData] vadInst == null");
			return 0;
		}

		try{
			// 保存语音数据文件
			if (null != fos) {
				fos.write(audioBytes, 0, audioLength);
			}
		}catch (IOException e) {
			e.printStackTrace();
			Log.w(TAG, "[SRSolution:appendAudioData] write to the voice file failed");
		}

		// Speech kept by the VAD comes back through VadListener.onSpeechData.
		vadInst.processData(audioBytes, audioLength);

		return 0;
	}

	private class VadListener implements VADListener {

		@Override
		public void onVolumeLevel(int vl) {
			if(listener != null) {
				listener.onVolumeLevel(vl);
			}
		}

		@Override
		public void onVadState(int state, String msg) {
			// 通知消息
			onSRMsgProc(state, msg);
		}

		@Override
		public void onSpeechData(byte[] b, int len) {
			// Null or empty chunks are skipped, so SW never gets its null flush signal from this
			// path.
			if (b != null && len > 0) {
				sw.appendAudioData(b, len);
			}
		}

	};

	public void setCurrentScene(String scene){
		// Any scene string not matched below, including null, selects the main scene.
		int wscene = WakeupJni.WAKEUP_SCENE_MAIN;
		if("WAKE_SCENE_MUSIC".equals(scene)){
			wscene = WakeupJni.WAKEUP_SCENE_MUSIC;
		}else if("WAKE_SCENE_NAVI".equals(scene)){
			wscene = WakeupJni.WAKEUP_SCENE_NAVI;
		}else if("WAKE_SCENE_WECHAT".equals(scene)){
			wscene = WakeupJni.WAKEUP_SCENE_WECHAT;
		}
		sw.setCurrentScene(wscene);
	}

	public void setParameter(String key,String value){
		// Only the "audio_source" key is used; other keys are ignored.
		if("audio_source".equals(key)){
			audioSourceType = value;
		}
	}
}
