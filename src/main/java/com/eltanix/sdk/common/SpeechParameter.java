/*
 * Shared string keys and values for configuring recognition, plus nested groups for wake-up scenes
 * and integer TTS parameter ids. Each PARAM_ key is paired with the VALUE_ constants it accepts.
 * Some key strings differ from their constant names, so code that sends literal strings must use
 * the string value.
 */
package com.eltanix.sdk.common;

// 实现功能：语音识别参数定义
public class SpeechParameter {
    /**
     * Accepts VALUE_RESULT_TYPE_NLU_JSON ("json") or VALUE_RESULT_TYPE_PLAIN ("plain").
     */
    public static final String PARAM_RESULT_TYPE = "result_type"; // 返回结果的数据格式，可设置为json或plain
    /**
     * Paired with VALUE_AUDIO_SOURCE_STREAM or VALUE_AUDIO_SOURCE_MIC, defined further down.
     */
    public static final String PARAM_AUDIO_SOURCE = "audio_source"; // 音频数据来源，可设置为value_audio_source_mic和value_audio_source_stream

    public static final String PARAM_APP_ID = "app_id"; // 设置当前开发者应用所属的appId

    public static final String PARAM_SR_MODE = "PARAM_SR_MODE"; //语音识别模式

    public static final String PARAM_PARAM_NLP_MAP_TYPE = "PARAM_PARAM_NLP_MAP_TYPE"; // nlu转换为intent的名称定义方式
    public static final String PARAM_SR_SILENCE_TIMEOUT_LENGTH = "PARAM_SR_SILENCE_TIMEOUT_LENGTH"; // 超时时间设置

    public static final String PARAM_SR_SCENE = "PARAM_SR_SCENE"; // 识别的场景
    public static final String PARAM_LOCATION = "PARAM_LOCATION"; // 位置上传标识

    public static final String PARAM_CLEAR_NLP_SESSION = "clear_nlp_session"; // 是否清除上下文

    public static final String PARAM_SET_NLP_SELECT_SCENE_DATA = "PARAM_SET_NLP_SELECT_SCENE_DATA"; // nlu场景过滤信息设定
    public static final String PARAM_SET_NLP_SCENE = "PARAM_SET_NLP_SCENE"; // nlu场景设置

    public static final String PARAM_USE_VAD_END = "PARAM_USE_VAD_END"; // 是否开启无音超时结束
    public static final String PARAM_USE_VAD = "PARAM_USE_VAD"; // 是否开启vad功能
    public static final String PARAM_SET_VAD_STATE = "PARAM_SET_VAD_STATE"; // 动态控制vad是否工作
    public static final String PARAM_USE_PUNCTUATION = "PARAM_USE_PUNCTUATION"; // 是否使用中文标点符号

    public static final String PARAM_SR_VAD_ENERGY_THRESHOLD = "PARAM_SR_VAD_ENERGY_THRESHOLD"; // vad模块使用，设置vad门限

    public static final String PARAM_SR_VAD_SPEECH_TRANS_LEN = "PARAM_SR_VAD_SPEECH_TRANS_LEN"; // vad模块使用，设置vad截取信息长度

    /**
     * The string sent is "PARAM_CONTINUE_RECOGNITION", not the constant's own name.
     */
    public static final String PARAM_CONTINUE_MULTI_SENTENCE_RECOGNITION = "PARAM_CONTINUE_RECOGNITION"; // 连续多句识别

    /**
     * The string sent is "PARAM_REALTIME_ON_SCREEN", shorter than the constant name.
     */
    public static final String PARAM_REALTIME_ON_SCREEN_RESULT = "PARAM_REALTIME_ON_SCREEN"; // 是否实时返回上屏部分的识别结果

    //////////////////// 以下是相关的参数赋值//////////////////////////////////
    public static final String VALUE_SR_SCENE_CONTACTS = "contact"; // 联系人

    public static final String VALUE_SR_SCENE_COMMAND = "PARAM_SR_SCENE_COMMAND"; // 指令式交互

    public static final String VALUE_RESULT_TYPE_NLU_JSON = "json";
    public static final String VALUE_RESULT_TYPE_PLAIN = "plain";

    // 音频输入设备选择
    public static final String VALUE_AUDIO_SOURCE_STREAM = "value_audio_source_stream";
    public static final String VALUE_AUDIO_SOURCE_MIC = "value_audio_source_mic";

    // 语音识别模式取值
    public static final String VALUE_SR_MODE_CLOUD_REC = String.valueOf(0x0002); // 在线识别
    public static final String VALUE_SR_MODE_LOCAL_REC = String.valueOf(0x0001);  // 离线识别
    public static final String VALUE_SR_MODE_MIX_REC = String.valueOf(0x0004); // 混合识别
    public static final String VALUE_SR_MODE_CLOUD_FIRST = String.valueOf(0x0005); // 云端优先的混合识别

    public static final String VALUE_SR_SCENE_ALL = "all"; // 显式指定识别引擎工作场景


    ////////// 以下是语音唤醒相关参数///////////////////////
    public static final class Wakeup {
        /**
         * Each scene value equals its own constant name, for example "WAKE_SCENE_MUSIC".
         */
        public static final String WAKE_SCENE_MAIN = "WAKE_SCENE_MAIN";//唤醒词场景：主页面
        public static final String WAKE_SCENE_MUSIC = "WAKE_SCENE_MUSIC"; //唤醒词场景：音乐
        public static final String WAKE_SCENE_NAVI = "WAKE_SCENE_NAVI";  //唤醒词场景：导航
        public static final String WAKE_SCENE_WECHAT = "WAKE_SCENE_WECHAT";  //唤醒词场景：微信
    }

    ////////// 以下是tts相关功能参数///////////////////////
    public static final class TTS {
        /**
         * Integer ids, matching the int id argument of TtsSession.setParameter.
         */
        public static final int PARAM_TTS_STREAM_TYPE = 0;//设置tts声音类型
        public static final int PARAM_TTS_VOLUME = 1;//设置tts声音大小

        /**
         * The volume spans the signed 16-bit range from -32768 to 32767, with 0 as the default
         * level.
         */
        public static final int VALUE__VOLUME_NORMAL = 0x0000; //tts声音默认大小
        public static final int VALUE__VOLUME_MIN = -32768; //tts声音的最小值
        public static final int VALUE__VOLUME_MAX = 32767; //tts声音的最大值
    }
}
