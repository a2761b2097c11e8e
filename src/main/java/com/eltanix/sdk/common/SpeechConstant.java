/*
 * Integer status codes shared by the modules. Zero means success and negative numbers mean errors.
 * Positive codes are grouped by hundreds: 1xx recording, 2xx recognition, 3xx wake-up and 4xx TTS.
 * SwSession sends 300 or 301 through onSwStatus, and both session classes return -2 for misuse.
 */
package com.eltanix.sdk.common;

/**
 * PSDK状态码定义
 */

public class SpeechConstant {

    // the following is common for sr,sw,tts
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_ERROR = -1;
    /**
     * Returned by SwSession.stopListening when not started and by TtsSession.startSpeak for null
     * or empty text.
     */
    public static final int STATE_ERROR_INVALID_PARAM = -2;

    // for speech
    public static final int STATE_SPEECH_MSG_RECORD_FAILED = 101; // 录音开启失败
    public static final int STATE_SPEECH_MSG_RECORD_START = 102; // 录音开启
    public static final int STATE_SPEECH_MSG_RECORD_FINISH = 103; // 录音结束

    // for sr
    public static final int STATE_SR_INIT_SUCCESS = 201;
    public static final int STATE_SR_INIT_FAILED = 202;
    public static final int STATE_SR_UPLOAD_DICT_SUCESS = 203;
    public static final int STATE_SR_SAVE_VOICE_PATH = 204;
    public static final int STATE_SR_MSG_SpeechStart = 205;
    public static final int STATE_SR_MSG_SpeechEnd = 206;
    public static final int STATE_SR_MSG_SilenceTimeout = 207;
    public static final int STATE_SR_MSG_SpeechInputTooLong = 208;
    public static final int STATE_SR_MSG_VolumeLevel = 209;
    public static final int STATE_SR_MSG_RESULT = 210;
    public static final int STATE_SR_MSG_NLP_RESULT = 211;
    public static final int STATE_SR_RESULT_FAILED = 212;
    public static final int STATE_SR_GREETINGS_RESULT = 213;
    public static final int STATE_SR_SESSION_FINISH = 214;
    public static final int STATE_SR_MSG_SPEECH_NO_INPUT = 215;
    public static final int STATE_SR_NET_FAILED = 216;
    public static final int STATE_SR_REALTIME_ONSCREEN_RESULT_PROGRESS = 217;


    // for sw
    public static final int STATE_SW_INIT_SUCCESS = 300;
    /**
     * Delivered through ISwListener.onSwStatus when initSw returns anything but 0.
     */
    public static final int STATE_SW_INIT_FAILED = 301;
    public static final int STATE_SW_WAKEUP_SUCCESS = 302;

    // for tts
    public static final int STATE_TTS_INIT_SUCCESS = 400;
    public static final int STATE_TTS_INIT_FAILED = 401;
}
