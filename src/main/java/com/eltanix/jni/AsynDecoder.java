package com.eltanix.jni;

import android.util.Log;

public class AsynDecoder{
	private static final String TAG = "AsynDecoder_PASS_Eltanix";
	/**
	 * Status codes delivered as the result argument of onResultCallback. Success and failure codes
	 * share the small range 1–13, while speech events, timeouts, the NLP result and network errors
	 * sit in separate hex blocks (0x30–0x34, 0x50–0x52, 0x60, 0x80).
	 */
	public static final int STATUS_SR_INIT_SUCCESS = 1;
	public static final int STATUS_SR_START_SUCCESS = 2;
	public static final int STATUS_SR_PROCESS_DATA_SUCCESS = 3;
	public static final int STATUS_SR_RESULT_SUCCESS = 4;
	public static final int STATUS_SR_NLP_RESULT_SUCCESS = 0x60; //96
	
	public static final int STATUS_SR_INIT_FAILED = 5;
	public static final int STATUS_SR_REQUEST_DISCARD = 6;
	public static final int STATUS_SR_START_FAILED = 7;
	public static final int STATUS_SR_PROCESS_DATA_FAILED = 8;
	public static final int STATUS_SR_RESULT_FAILED = 9;
	public static final int STATUS_SR_UPLOAD_DICT_SUCESS = 10;
	public static final int STATUS_SR_UPLOAD_DICT_FAILED = 11;
	public static final int STATUS_SR_GET_GREETINGS_SUCCESS = 12;
	public static final int STATUS_SR_GET_GREETINGS_FAILED = 13;
	
	
	public static final int STATUS_SR_SPEECH_START = 0x30;
	public static final int STATUS_SR_SPEECH_END = 0x31;
	public static final int STATUS_SR_SESSION_FINISH = 0x32;
	public static final int STATUS_SR_SPEECH_TIMEOUT = 0x50;
	public static final int STATUS_SR_SPEECH_NOINPUT = 0x51;
	public static final int STATUS_SR_SPEECH_RESULT_TIMEOUT = 0x52;
	public static final int STATUS_ONLINE_SR_NETWORK_ERR = 0x80;
	
	public static final int STATUS_ONLINE_REAL_TIME_SCREEN = 0x34;
	
	public static final String SCENE_ALL = "all";
	public static final String SCENE_CONTACT = "contact";
	public static final String SCENE_RBM = "rbm";
	public static final String SCENE_CMD = "cmd";
	public static final String SCENE_NUM = "num";
	/**
	 * Receives every status forwarded by onResultCallback. It is dereferenced without a null
	 * check, so the constructor argument must not be null.
	 */
	private Listener listener;
	public AsynDecoder(Listener listener){
		this.listener = listener;
	}
	static {
		System.loadLibrary("Decode");
	}
	
	/**
	 * Logs status, message and session id, but not decoderType, which is still forwarded. Then
	 * hands all four values to the listener on the calling thread.
	 */
	public void onResultCallback(int result, String msg, int sessionId, int decoderType){
		Log.d(TAG, "status=" + result + "  ,__result=" + msg + " ,sessionId="+sessionId);
		listener.onResultCallback(result, msg, sessionId,decoderType);
	}
	public native long createDecoder(String resDir);
    public native int setDataPath(String dataPath);
    public native int addScene(String custom_scene);
    public native int setConfidenceLevel(float value);
    public native int setParam(int key, int value);
	public native int setStringParam(int key, String value);
    public native int startDecoder(); 
    public native int processData(byte[] data, int len); 
    public native int cancelDecoder(int sessionId);
    public native int stopDecoder();
    public native int freeDecoder();
    public native int uploadDict(String sdictName ,String sdict_value, float confidence);
	public native int getState();
	public native int setVadState(int key);
	public native int getGreetings(int session_id);
	
	private native static int isEncryptFile(String encryptedIn); 
	private native static String processFile(String encryptedIn);
	public static  native int initSignalHandler();
	
	public interface Listener{
		public void onResultCallback(int result, String msg, int sessionId, int decoderType);
	}

	public static class NLPParam{
		
		public static final int NLU_PARAM_NLP_MAP_IS_NAV = 0x50;
		public static final int NLU_PARAM_NLP_MAP_TYPE = 0x51;
		public static final int NLU_PARAM_NLP_ADDRESS_PROVINCE = 0x52;
		public static final int NLU_PARAM_NLP_ADDRESS_CITY = 0x53;
		public static final int NLU_PARAM_NLP_ADDRESS_LOCATION = 0x54;
		public static final int NLU_PARAM_NLP_CAR_SPEED = 0x55;
		public static final int NLU_PARAM_NLP_CAR_DIRECTION = 0x56;
		public static final int NLU_PARAM_NLP_DIALOG_IS_NEW = 0x57;
		public static final int NLU_PARAM_NLP_CHAT_BOT_NAME = 0x58;
		public static final int NLU_PARAM_NLP_OWNER_NAME = 0x59;
		
		public static final int NLU_PARAM_NLP_SCENCE_ID = 0x60;
		public static final int NLU_PARAM_NLP_SEARCH_DATA = 0x61;
	}
    /**
     * Top-level keys for setParam and setStringParam. The numbering skips 2 and 7, and
     * NLU_PARAM_RESULT_TYPE (0x80) equals STATUS_ONLINE_SR_NETWORK_ERR, so keys and statuses can
     * only be told apart by where they are used.
     */
    public static final int NLU_PARAM_DEVICE_ID = 1;
    public static final int PARAM_HYBRID_SR_STRATEGY = 3;
    public static final int PARAM_SR_MULTI_SEGMENT = 4;
    public static final int PARAM_SR_REAL_TIME_ONSCREEN_RESULT = 5;
    public static final int PARAM_SR_PUNCT_RESULT = 6;
    public static final int PARAM_SR_VAD_OPTION = 8;
    public static final int PARAM_USE_VAD_END = 9; 
    public static final int NLU_PARAM_SR_VAD_SILENCE_TIMEOUT = 10;
    public static final int NLU_PARAM_SR_VAD_ENERGY_THRESHOLD = 11;
    public static final int NLU_PARAM_SR_VAD_SPEECH_TRANS_LEN = 12;
	
	public static final int PARAM_SR_SESSION_ID = 0x20;  //32
	public static final int PARAM_SR_APP_ID = 0x30;  //48
	
	public static final int NLU_PARAM_RESULT_TYPE = 0x80; 
	
	/**
	 * Values 1–5 named for the PARAM_HYBRID_SR_STRATEGY key. For example,
	 * setParam(PARAM_HYBRID_SR_STRATEGY, VALUE_HYBRID_SR_STRATEGY_LOCAL_FIRST) passes key 3 with
	 * value 3.
	 */
	public static final int VALUE_HYBRID_SR_STRATEGY_ONLY_LOCAL = 0x1;
	public static final int VALUE_HYBRID_SR_STRATEGY_ONLY_CLOUD = 0x2;
	public static final int VALUE_HYBRID_SR_STRATEGY_LOCAL_FIRST = 0x3;
	public static final int VALUE_HYBRID_SR_STRATEGY_CLOUD_FIRST = 0x4;
	public static final int VALUE_HYBRID_SR_STRATEGY_CLOUD_KILL_LOCAL = 0x5;
}
