package com.eltanix.sdk.core.vad;

/**
 * VAD处理结果转发
 */
public interface VADListener {

    /**
     * VAD状态上报
     * 
     * @param code
     * @param msg
     */
    public void onVadState(int code, String msg);

    /**
     * 获取语音数据
     * 
     * @param data
     * @param length
     */
    public void onSpeechData(byte[] data, int length);
    
    /**
     * 当前音量大小
     * @param volume
     */
    public void onVolumeLevel(int volume);
}
