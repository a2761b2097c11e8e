package com.eltanix.sdk.api.sw;

/**
 * 唤醒模块外部监听接口
 */
public interface ISwListener {
    /**
     * state is one of the SpeechConstant sw codes. The SwSession constructor reports 300 or 301
     * once, before getInstance returns.
     */
    public void onSwStatus(int state, String errString); // 唤醒执行状态回调 300:初始化完成 301:初始化失败
    public void onWakeup(); // 唤醒触发回调
    public void onWakeupEvent(String eventString); // 唤醒事件回调

    /**
     * 当前音频音量大小
     * @param volume
     */
    public void onVolumeLevel(int volume);

    /**
     * 录音字节回调
     * @param audioData
     * @param dataLen
     */
    public void onAudioRecord(byte[] audioData, int dataLen);
}
