/*
 * Declares native wake-word detection methods from the SetWakeupJni library, loaded when the class
 * loads, along with int constants for scenes, word types and wake types.
 */
package com.eltanix.jni;

public class WakeupJni {
	/**
	 * Scene ids are distinct powers of two, so each occupies its own bit and several fit in one
	 * int. For example, MAIN|NAVI is 1|4 = 5.
	 */
	public static final int WAKEUP_SCENE_MAIN = 1;
	public static final int WAKEUP_SCENE_MUSIC  = 2;
	public static final int WAKEUP_SCENE_NAVI   = 4;
	public static final int WAKEUP_SCENE_WECHAT = 8;
	
	
	/**
	 * 正常唤醒词
	 */
	public static final int TYPE_SCENE_WORD_NORMAL = 0;
	
	/**
	 * 固定唤醒词
	 */
	public static final int TYPE_SCENE_WORD_FIX = 1;
	
	/**
	 * 别名唤醒词
	 */
	public static final int TYPE_SCENE_WORD_ALIAS_NAME = 2;
	
	
	public static final int WAKE_TYPE_SCENE = 4;
	public static final int WAKE_TYPE_FIXWORD = 200;
    static {
        System.loadLibrary("SetWakeupJni");
    }
    
    @Deprecated
    public native float processData(byte[] audiobuf, int size);
    
    public native int apiStart();

    public native long createInst(String custom_scene, int scene, int wakeType);
    
	public native int setDataPath(String path);
	
	public native int setThreshold(float thres);
	
	public native int addSceneWord(String word, float score, int scene);

	public native String getName();
	
	/**
	 * Returns its result as a String, unlike the float returned by the deprecated processData.
	 */
	public native String sceneProcessData(byte [] data, int size, int Id);
	
	public native int setCurrentScene(int Id,  boolean status);//true:switch on scene, false:switch off scene
}
