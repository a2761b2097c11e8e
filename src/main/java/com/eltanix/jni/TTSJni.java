/*
 * Binds a native text-to-speech engine from the ptts library. Control calls such as init,
 * synthesize, stop, pause and resume are native, while onState, onAudio and onProgressReturn are
 * plain Java methods that forward their arguments to the Listener given at construction.
 */
package com.eltanix.jni;

public class TTSJni {
	static {
		System.loadLibrary("ptts");
	}
	
	public static interface Listener {
		public void onAudio(byte[] data, int len);
		public void onState(int status, String des);
		public void onProgressReturn(int status, int progress);
		
	}
	
	private Listener listener;
	
	public TTSJni(Listener listener) {
		this.listener = listener;
	}
	
	public native int init(String dataPath);
	
	public native int synthesize(final String text);
	
	public native int stop();
	
	public native int pause();
	
	public native int resume();
	
	public native int setParam(final int name, final int value);
	
	public native int getParam(final int name);
	
	public native int getState();
	
	public void onState(int status, String des) {
		listener.onState(status, des);
	}
	
	public void onAudio(final byte[] data, int len) {
		listener.onAudio(data, len);
	}
	
	/**
	 * 合成进度回调 
	 */
	public void onProgressReturn(int type, int id) {
		listener.onProgressReturn(type, id);
	}

}
