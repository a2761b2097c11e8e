package com.eltanix.sdk.api.tts;

/**
 * TTS模块外部监听接口
 */
public interface ITtsListener {

    /**
     * tts音频开始播放
     */
    void onPlayBegin();

    /**
     * tts音频播放完毕
     */
    void onPlayCompleted();

    /**
     * tts音频播放被中断
     */
    void onPlayInterrupted();

    /**
     * tts 进度回调接口
     * @param length
     * @param progress
     */
    void onProgressReturn(int length, int progress);

    /**
     * Tts状态回调接口
     * @param state
     * @param errString
     */
    void onTtsState(int state, String errString);


    /**
     * TTS音频回调接口
     * @param length
     * @param audiodata
     */
    void onAudioData(int length, short[] audiodata);
}
