/*
 * Handle-based binding to a native voice-activity detector in the Decode library. vad_new returns
 * a long handle that every other method takes as its first argument, and vad_free releases it, so
 * the handle must not be reused afterwards.
 */
package com.eltanix.jni;

public class HawkVadJni {

	static {
		System.loadLibrary("Decode");
	} 

	public native long vad_new(); 

	public native void vad_setParam(long va, int mode, int silence_timeout, int energy_threshold, 
			int speech_threshold, int vad_end_frames, int min_speech_his_timeout, 
			int decay_time, int decay_factor);
	
	public native int vad_start(long va); 
	
	public native int vad_process_data(long va, byte[] vad_buffer, int len); 
	
	public native void vad_free(long va); 
	// n_concavetimes(凹陷时间), n_decayfactor(衰减系数) 
	public native void setSmoothValue(long va, int n_concavetimes, int n_decayfactor); 
}
