/*
 * Runs a single shared speech-recognition session controller around a native asynchronous decoder.
 * It pushes settings into the decoder, takes audio from an in-process recorder task, a socket
 * client recorder or caller-fed stream data, and forwards that audio to the decoder. Decoder and
 * recorder events are funnelled through one dispatch method, which stops recording or decoding as
 * needed and passes the state on to the registered listener. A counter incremented by each start
 * and cancel tags every session, so events still arriving from an abandoned session are dropped.
 * Decoder callbacks are handed to a single-thread executor, so they are dispatched one at a time
 * in arrival order.
 */
package com.eltanix.sdk.core.intelligentSpeech;

import android.content.Context;
import android.util.Log;

import com.eltanix.jni.AsynDecoder;
import com.eltanix.sdk.api.sr.ISrListener;
import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.SpeechParameter;
import com.eltanix.sdk.common.Version;
import com.eltanix.sdk.core.audioRecord.AudioRecordAsyncTask;
import com.eltanix.sdk.core.audioRecord.ClientAudioRecord;
import com.eltanix.sdk.core.audioRecord.ServerAudioRecord;
import com.eltanix.sdk.util.FileUtils;
import com.eltanix.sdk.util.JSONFormat;
import com.eltanix.sdk.util.LogUtils;
import com.eltanix.sdk.util.NetUtils;
import com.eltanix.sdk.util.ThreadPooolCached;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SRSolution {

    private static final String TAG = "SRSolution_PASS_Eltanix";

    private static SRSolution instance;
    /**
     * Static and changed only by setParameter; "value_audio_source_stream" means no recorder is
     * started and the caller supplies audio through appendAudioData.
     */
    private static String audio_source_type = "value_audio_source_mic";
    /**
     * Static; "plain" makes start set the decoder's result type to 1 and skip the NLP parameters,
     * while "json" sets it to 0 and passes them on.
     */
    private static String result_type = "plain";

    private AsynDecoder decoderJni;
    private static ISrListener listener;
    private Context context;

    /**
     * The value 4 is the one start treats as unset: only a different value, stored by
     * PARAM_SET_VAD_STATE, is pushed to the decoder again after start's cancel.
     */
    private int vadState = 4;
    private int sampleRate = 16000;
    private AudioRecordAsyncTask audioRecordTask;
    private ClientAudioRecord clientAudioRecord;
    private int processedDataToDecoderAudioLen = 0;
    /**
     * A single-thread executor runs submitted tasks one after another, which keeps decoder events
     * in order and off the thread that delivered them.
     */
    private static ExecutorService threadPoolSingle = Executors.newSingleThreadExecutor();

    /**
     * Only the exact string "1" keeps recording alive after a speech-end event; any other value
     * stops it.
     */
    private String paramValueOfcontinueSr = "0"; // speech SDK param
    private int sessionId = 0; //用于记录会话Key，旧会话的结果会被抛弃
    private String NLPScene;         //speech SDK param
    private String searchData;   //speech SDK param
    private int showLogFlag = 0; //用于每隔一段时间打印Decoder获取数据的log，方便查询问题
    private FileOutputStream fos;

    /**
     * Sent to the decoder on each json-mode start; a value of 1 also clears NLPScene before it
     * would be sent.
     */
    private int isNew = 0; // speech SDK param
    private String aId; // speech SDK param
    private String srScene = "all"; // speech SDK param,默认为all

    /**
     * Read by the no-argument start as the hybrid recognition strategy, compared against
     * SpeechParameter mode strings after conversion with String.valueOf.
     */
    private int srMode = Integer.valueOf(SpeechParameter.VALUE_SR_MODE_CLOUD_FIRST); // speech SDK param

    private String city = "北京";
    private String province = "北京";
    private String xy = "116.316882,39.921133";
    private String map_type = "gaode"; //NLP地图类型，默认为"gaode"

    /**
     * The decoder wrapper is built before create runs, so its callback listener is in place before
     * the native decoder exists.
     */
    private SRSolution(Context context, ISrListener listener, String resDir, boolean isCopyRes) {
        Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "start to create SRSolution,First Time's INIT start...");
        this.context = context;
        this.listener = listener;
        decoderJni = new AsynDecoder(new AsynDecoderListener());

        Log.d(TAG, "start to create");
        // The return value is only logged; the instance is kept even if the decoder could not be
        // created.
        int ret = create(resDir, isCopyRes); //create decoder instance
        Log.d(TAG, " create ok  ret=" + ret);

        if (ServerAudioRecord.isUserThisFunction) {
            new ServerAudioRecord().startServer();
        }

        Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "Create SRSolution ok");
    }

    /**
     * Builds the decoder from a config path and returns the native handle cast to int, where 0
     * means creation failed and no further parameters are set. A resDir that already ends in
     * "conf" is used as the config path; otherwise "resource/decoder.conf" is appended directly,
     * so resDir needs a trailing separator. The data path is everything before "resource"; if that
     * text is absent, indexOf gives -1 and substring throws. Example: resDir "/a/b/" gives config
     * "/a/b/resource/decoder.conf" and data path "/a/b/".
     */
    private int create(String resDir, boolean isCopyRes) {
        Log.d(TAG, "[SRSolution:create] resDir=" + resDir + ", isCopyRes=" + isCopyRes);

        if (isCopyRes) {//拷贝资源文件
            Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "verify resource");
            // Assets are copied only when copying is requested and FileUtils reports the stored
            // resource as needing an update.
            if (FileUtils.verifyNeedUpdate(context, "resource", resDir)) {
                Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "copy resource ......");
                FileUtils.copyAssetsFolder(context, "resource", resDir);
                Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "copy resource ok");
            }
        }
        String file_path = resDir;
        if (!file_path.endsWith("conf")) {
            file_path = resDir + "resource/decoder.conf";
        }
        String dataPath = file_path.substring(0, file_path.indexOf("resource"));
        Log.d(TAG, "w123 dataPath=" + dataPath);
        Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "create Decoder start file_path=" + file_path);
        long ret = decoderJni.createDecoder(file_path);
        decoderJni.setDataPath(dataPath);

        Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "create Decoder ok filePath=" + file_path + ", ret=" + ret);
        //setParam
        if (ret != 0) {
            // Runs only for a nonzero handle; it sets the confidence level to 0.01 and passes the
            // device id read by NetUtils.
            int setRet = decoderJni.setConfidenceLevel(0.01f);
            Log.d(TAG, "setConfidenceLevel 0.5f ret=" + setRet);
            //---------------------setDeviceId-----------------------------
            final String deviceid = NetUtils.getDeviceID(context);
            setRet = decoderJni.setStringParam(AsynDecoder.NLU_PARAM_DEVICE_ID, deviceid);
            Log.d(TAG, "setDeviceId:" + deviceid + ",ret =" + setRet);
        }
        return (int) ret;
    }

    /**
     * Lazily creates the single instance, so the context, resDir and isCopyRes given on later
     * calls are ignored. The static listener is replaced on every call, so the most recent caller
     * receives all events.
     */
    public static SRSolution getInstance(Context context, ISrListener isrListener, String resDir, boolean isCopyRes) {
        Log.d(TAG, "SRSolution:getInstance  instance=" + instance + ", SpeechSDK version=" + Version.getVersion());
        if (null == instance) {
            instance = new SRSolution(context, isrListener, resDir, isCopyRes);
        }
        listener = isrListener;
        Log.d(TAG, "Version=" + Version.getVersion());
        return instance;
    }

    /**
     * Starts a session with the scene and mode most recently stored by setParameter.
     */
    public int start() {
        return start(srScene, srMode);
    }

    /**
     * Returns -1 when the decoder is still busy, the network-failure state in cloud-only mode
     * without a network, and 0 otherwise; startDecoder's result is only logged. The order matters:
     * the previous decoding is cancelled first, the session counter is advanced before any event
     * can be sent, and parameters are set before startDecoder. Recording begins only after the
     * decoder has started, so the first audio chunk finds it running.
     */
    private int start(String scene, int mode) {
        Log.d(TAG, "-------------------------------START[SRSolution:Start] , scene=" + scene + ", mode=" + mode + " ------------------------------");
        int ret = decoderJni.cancelDecoder(0);
        Log.d(TAG, "before start, cancelDecoder ret=" + ret + " ,vadState=" + vadState);
        // The cancel above may reset the decoder's VAD state, so a state stored by setParameter is
        // applied again here.
        if (vadState != 4) {
            int setVadStateRet = decoderJni.setVadState(vadState);
            Log.d(TAG, "setVadState ret=" + setVadStateRet);
        }

        int state = decoderJni.getState();
        Log.d(TAG, "Decoder  state=" + state);
        // After the cancel, -1 is the only state accepted as idle; any other value aborts without
        // touching the session counter.
        if (state != -1) {
            Log.d(TAG, "Decoder busy state=" + state);
            return -1;
        }

        // Events tagged with a smaller id are dropped from here on, so results still in flight
        // from the previous session never reach the listener.
        sessionId++; //新会话，与native回调的sessionId对应
        showLogFlag = 0;

        if (SpeechParameter.VALUE_SR_MODE_CLOUD_REC.equals(String.valueOf(mode))) {//纯在线识别，必须判网络
            if (!NetUtils.checkNetwork(context)) {
                // Sent with the new session id, so it passes the stale-session filter and reaches
                // the listener.
                sendOutStateAndResult(SpeechConstant.STATE_SR_NET_FAILED, sessionId, "网络失败，请检查网络", -1);
                return SpeechConstant.STATE_SR_NET_FAILED;
            }
        }

        decoderJni.setParam(AsynDecoder.PARAM_HYBRID_SR_STRATEGY, mode);//setMode
        processedDataToDecoderAudioLen = 0;

        // A capture file is opened only when saving is on and none is open; stopRecord closes and
        // clears it, so each recording gets a new file named by the current time in milliseconds.
        if (Version.isSaveData && null == fos) {// srData save and exist?use:create
            try {
                String fileDir = "/mnt/sdcard/eltanix/srData/";
                File file = new File(fileDir);
                file.mkdirs();
                fileDir += System.currentTimeMillis() + ".pcm";
                Log.d(TAG, "srData saveDir=" + fileDir);
                fos = new FileOutputStream(fileDir);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (Version.isSaveData == false) {
            fos = null;
        }
        // 根据场景处理语音识别的词库
        if ("contact".equals(scene)) {
            // A "contact" scene adds number and contact vocabularies; the literal
            // "PARAM_SR_SCENE_COMMAND" adds the command one. The last two scenes are added for
            // every start.
            decoderJni.addScene("num");
            decoderJni.addScene("contact");
        } else if ("PARAM_SR_SCENE_COMMAND".equals(scene)) {
            decoderJni.addScene("cmd");
        }
        decoderJni.addScene("rbm");
        decoderJni.addScene("all");

        Log.d(TAG, "result_type =" + result_type);
        //for result
        if ("plain".equals(result_type)) {
            // In plain mode none of the NLP parameters below are sent, and NLP results are later
            // withheld from the listener.
            decoderJni.setParam(AsynDecoder.NLU_PARAM_RESULT_TYPE, 1);
        } else if ("json".equals(result_type)) {
            decoderJni.setParam(AsynDecoder.NLU_PARAM_RESULT_TYPE, 0);

            Log.d(TAG, "#################NLPParam start###################");
            Log.d(TAG, "aId=" + aId + " ,isNew=" + isNew + " m,NLPScene=" + NLPScene + " ,searchData=" + JSONFormat.format(searchData));
            Log.d(TAG, "#################NLPParam end###################");

            decoderJni.setParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_DIALOG_IS_NEW, isNew); //reset NLP session and scene

            // A reset request discards the stored scene, so only a scene set after the reset would
            // be sent; isNew itself is cleared back to 0 when an NLP result arrives.
            if (isNew == 1) {
                Log.d(TAG, "!!!!!!!!!!!参数为1，场景变为默认值");
                this.NLPScene = null;
            }

            if (null != NLPScene) {
                decoderJni.setStringParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_SCENCE_ID, NLPScene);
            }
            decoderJni.setStringParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_ADDRESS_LOCATION, xy);
            decoderJni.setStringParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_ADDRESS_PROVINCE, province);
            decoderJni.setStringParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_ADDRESS_CITY, city);
            decoderJni.setStringParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_MAP_TYPE, map_type);

            if (null != searchData) {
                //查询数据
                decoderJni.setStringParam(AsynDecoder.NLPParam.NLU_PARAM_NLP_SEARCH_DATA, searchData);
            }
        }

        Log.d(TAG, "开始decoder sessionId=" + sessionId);
        // The decoder echoes this id in its callbacks, and sendOutStateAndResult compares it with
        // the current counter to drop stale events.
        decoderJni.setParam(AsynDecoder.PARAM_SR_SESSION_ID, sessionId);
        //开始decoder
        int startRet = decoderJni.startDecoder();
        Log.d(TAG, "decoderJNI startDecoder ret=" + startRet);


        // In stream mode no recorder is started; the caller must feed audio through
        // appendAudioData and end the session with stop, which also stops the decoder.
        if ("value_audio_source_stream".equals(audio_source_type)) {
            return 0; //stream mode,no record
        }
        //close socket or object
        if (clientAudioRecord != null) {
            // Any recorder still running from an earlier session is stopped before a new one is
            // created, so two recorders never feed the decoder at once.
            clientAudioRecord.stop();
            clientAudioRecord = null;
        }
        if (audioRecordTask != null) {
            audioRecordTask.stopRecord();
            audioRecordTask = null;
        }
        // The same flag that started the socket server in the constructor chooses the socket
        // client recorder; both recorder types receive the session id and report it back with
        // their state events.
        if (ServerAudioRecord.isUserThisFunction) { //SocketRecord
            Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "######################Start Record######################");
            Log.d(TAG, "start record,use ClientAudioRecord pid=" + android.os.Process.myPid());
            clientAudioRecord = new ClientAudioRecord("Srsolution.pcm", 0);
            clientAudioRecord.setListener(new SocketClientRecordListener());
            clientAudioRecord.read(sessionId);

        } else {//start AsyncTaskRecordListener
            Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "#####################Start Record#################");
            Log.d(TAG, "start record,use AudioRecordAsynTask" + android.os.Process.myPid());
            audioRecordTask = new AudioRecordAsyncTask();
            audioRecordTask.execute(sampleRate, new AsyncTaskRecordListener(), sessionId);
        }
        return 0;
    }

    //####################################存储和输出声音回调######################################################
    //计算音量
    private int getLevel(byte[] data, int offset, int size) {
        // Treats the buffer as 16-bit little-endian samples, adding the unsigned low byte to the
        // signed high byte shifted left by 8, and returns the mean absolute sample value. Example:
        // bytes 100,0,156,-1 give samples 100 and 156 + (-256) = -100, a sum of 200, and 200 * 2 /
        // 4 = 100. A size of 0 would divide by zero, which appendAudioData rules out before
        // calling.
        int volumLevel = 0;
        for (int i = offset; i < offset + size; i += 2) {
            int result = (data[i] & 0xff) + (data[i + 1] << 8);
            volumLevel += Math.abs(result);
        }
        return volumLevel * 2 / size;
    }

    /**
     * Returns -2 for a null or empty buffer and 0 otherwise; audio is always read from index 0,
     * and the decoder's own return value is ignored.
     */
    public int appendAudioData(byte[] audioBytes, int length) {
        if (null == audioBytes || length == 0) {
            Log.w(TAG, "[SRSolution:appendAudioData] audioBytes == null or audioLength == 0");
            return -2;
        }
        if (listener != null) {
            // The volume level goes straight to the listener as the second argument, bypassing
            // sendOutStateAndResult and its stale-session filter.
            listener.onSrMsgProc(SpeechConstant.STATE_SR_MSG_VolumeLevel, getLevel(audioBytes, 0, length), "当前音量大小");
        }

        //-------测试代码--------------
        if (showLogFlag % 50 == 0)
            Log.d(TAG, "appendData  length=" + length);
        //----------------------------
        showLogFlag++;

        FileOutputStream out = fos; // stopRecord may close and clear fos on another thread
        if (null != out) {//srData保存
            try {
                out.write(audioBytes, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "[SRSolution:appendAudioData] write to the voice file failed");
            }
        }
        // This running total is reset by each start and only shown in stopDecoder's log.
        processedDataToDecoderAudioLen += length;
        decoderJni.processData(audioBytes, length); //输入语音数据，用于识别
        return 0;
    }

    //####################################取消识别######################################################

    public int cancel() {
        Log.d(TAG, "[SRSolution:cancelSession] cancel");
        //stop socket
        sessionId++;
        stopRecord();
        int ret = decoderJni.cancelDecoder(0);
        Log.d(TAG, "cancelDecoder ret=" + ret);
        return 0;
    }

    /**
     * Stops whichever recorder is active and closes the capture file; each reference is cleared so
     * a repeated call does nothing. The decoder is left running.
     */
    private void stopRecord() {
        Log.d(TAG, "stopRecord");
        if (clientAudioRecord != null) {
            clientAudioRecord.stop();
            clientAudioRecord = null;
        }
        if (audioRecordTask != null) {
            audioRecordTask.stopRecord();
            audioRecordTask = null;
        }
        try {
            if (null != fos) {
                fos.close();//close data
                fos = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "[SRSolution:endAudioData] close the voice file failed");
        }
    }

    /**
     * Tells the decoder that the audio has ended, so it can finish the session and deliver its
     * final result.
     */
    private void stopDecoder() {
        Log.d(TAG, "call stopDecoder processedDataToDecoderAudioLen=" + processedDataToDecoderAudioLen);
        //stop Decoder
        int ret = decoderJni.stopDecoder();
        Log.d(TAG, "stopDecoder ret=" + ret);
    }

    /**
     * With a recorder, only recording is stopped here; the decoder is stopped later, when the
     * recorder's finish event for the current session reaches sendOutStateAndResult. In stream
     * mode no such event arrives, so the decoder is stopped directly.
     */
    public int stop() {
        Log.d(TAG, "call stop audioRecordTask=" + audioRecordTask);
        stopRecord();
        if ("value_audio_source_stream".equals(audio_source_type)) {//数据流模式下需主动停止decoder
            stopDecoder();
        }
        return 0;
    }

    /**
     * Central dispatch for recorder and decoder events, run in fixed order: stale-event filter,
     * decoder stop on recording finish, recording stop on speech end or a final state, then
     * delivery to the listener. The key is a session id, where 0 is never treated as stale.
     */
    private void sendOutStateAndResult(int msgType, long key, String resultStr, int decoderType) {
        if (msgType != SpeechConstant.STATE_SR_MSG_VolumeLevel && msgType != SpeechConstant.STATE_SR_MSG_NLP_RESULT)
            Log.d(TAG, " sendOutStateAndResult uMsg=" + msgType + ", sessionId=" + key + ", lParam=" + resultStr);

        //旧结果直接略过
        if (key != 0 && key < sessionId && msgType != SpeechConstant.STATE_SR_GREETINGS_RESULT && msgType != SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH) {
            // Reached for a nonzero id older than the current session, except greeting results and
            // recording-finish events, which are always delivered. Example: after cancel moves
            // sessionId from 3 to 4, a result tagged 3 is dropped here.
            Log.d(TAG, "抛弃一个旧的结果  sid=" + sessionId + ", wParam=" + key + ", lParam=" + resultStr);
            return;
        }
        //录音停止，停止decoder流程
        if (key == sessionId && msgType == SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH) {//停止Decoder
            // A finish event from an older session is still delivered, but only the current
            // session's finish stops the decoder.
            Log.d(TAG, "Record Finish stop decoder");
            stopDecoder();
        }
        // With continuous recognition off, speech end stops the microphone while the decoder goes
        // on to produce its result.
        if (!"1".equals(paramValueOfcontinueSr) && msgType == SpeechConstant.STATE_SR_MSG_SpeechEnd) {//CONTINUE SR not open and SPEECH_END状态收到
            Log.d(TAG, "Speech End,stop Record");
            stopRecord();
        }
        // Failures, timeouts, no input, session end and final results all end recording;
        // stopRecord does nothing on its second call.
        switch (msgType) {
            case SpeechConstant.STATE_SR_RESULT_FAILED:
            case SpeechConstant.STATE_SR_MSG_SilenceTimeout:
            case SpeechConstant.STATE_SR_MSG_SPEECH_NO_INPUT:
            case SpeechConstant.STATE_SR_SESSION_FINISH:
            case SpeechConstant.STATE_SR_MSG_NLP_RESULT:
            case SpeechConstant.STATE_SR_MSG_RESULT:
                Log.d(TAG, "stopRecord with state=" + msgType);
                stopRecord();
                break;
            default:
                break;
        }
        if (listener != null) {
            LogUtils.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>PASS OUT>>>>>>>>>>>>>>>>>>>>>>>>>>>>> state=" +
                    msgType + " ,sid=" + key + "decoderType=" + decoderType + " ,msg=" + JSONFormat.format(resultStr));
            // The decoder type is passed as the second argument; for recorder events it is -1.
            listener.onSrMsgProc(msgType, decoderType, resultStr);
        }
    }

    /**
     * AsyncTask采集语音后回调
     */
    private class AsyncTaskRecordListener implements AudioRecordAsyncTask.Listener {
        /**
         * The offset is not forwarded, so appendAudioData reads the chunk from index 0.
         */
        public void onRecordData(byte[] data, int offset, int size) {
            appendAudioData(data, size);
        }

        /**
         * Maps the three recorder states onto identical message types, keyed by the session id the
         * task was started with; other states are only logged.
         */
        public void onStateChange(int state, int sid) {
            Log.d(TAG, "RecordListener onStateChange state=" + state);
            if (state == SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH) {
                sendOutStateAndResult(SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH, sid, "录音结束", -1);
            } else if (state == SpeechConstant.STATE_SPEECH_MSG_RECORD_START) {
                sendOutStateAndResult(SpeechConstant.STATE_SPEECH_MSG_RECORD_START, sid, "录音开始", -1);
            } else if (state == SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED) {
                sendOutStateAndResult(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sid, "录音失败", -1);
            }
        }
    }

    /**
     * 单独的进程Socket采集语音后回调
     */
    private class SocketClientRecordListener implements ClientAudioRecord.Listener {
        /**
         * Socket-delivered audio follows the same path as task-recorded audio, with the offset
         * dropped in the same way.
         */
        @Override
        public void onRecord(byte[] data, int offset, int size) {
            appendAudioData(data, size);
        }

        @Override
        public void onState(int enumState, String msg, int sid) { //进程通讯回调
            Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "onState SocketClientRecordListener state=" + enumState + "msg=" + msg);
            if (enumState == SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH) {
                sendOutStateAndResult(SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH, sid, "录音结束", -1);
            } else if (enumState == SpeechConstant.STATE_SPEECH_MSG_RECORD_START) {
                sendOutStateAndResult(SpeechConstant.STATE_SPEECH_MSG_RECORD_START, sid, "录音开始", -1);
            } else if (enumState == SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED) {
                sendOutStateAndResult(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sid, "录音失败", -1);
            }
        }
    }

    /**
     * 解码器回调
     */
    private class AsynDecoderListener implements AsynDecoder.Listener {
        /**
         * Maps each native status to a SpeechConstant state, with a fixed message or the decoder's
         * own text. The parameter sessionId shadows the field, so each event carries the id the
         * decoder reported rather than the current one.
         */
        @Override
        public void onResultCallback(final int status, final String msg, final int sessionId, final int decoderType) {
            Log.d(TAG, ")))))))))))))))Decoder OUT))))))))))))))))))onResultCallback status= " + status +
                    " ,sessionid=" + sessionId +
                    " ,decoderType=" + decoderType +
                    " ,paramValueOfcontinueSr=" + paramValueOfcontinueSr +
                    " ,result_type=" + result_type
            );
            // The work is queued instead of run here, so stopRecord, stopDecoder and listener code
            // never run on the thread that delivered the callback.
            threadPoolSingle.execute(new Runnable() {
                public void run() {
                    if (status == AsynDecoder.STATUS_SR_INIT_SUCCESS) {
                        Log.d("SRSolution_PASS_EltanixRESPONSE_SPEED_####", "INIT SR Success and OK");
                        sendOutStateAndResult(SpeechConstant.STATE_SR_INIT_SUCCESS, sessionId, "语音识别初始化完成", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_UPLOAD_DICT_SUCESS) {//个性化词典
                        sendOutStateAndResult(SpeechConstant.STATE_SR_UPLOAD_DICT_SUCESS, sessionId, "个性化字典上传完成", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_INIT_FAILED) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_INIT_FAILED, sessionId, "语音识别初始化失败", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_PROCESS_DATA_FAILED) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_RESULT_FAILED, sessionId, "处理数据失败", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_SPEECH_START) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_MSG_SpeechStart, sessionId, "检测到开始说话", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_SPEECH_END) {// 检测到讲话结束
                        sendOutStateAndResult(SpeechConstant.STATE_SR_MSG_SpeechEnd, sessionId, "检测到结束说话", decoderType);
                    } else if (status == AsynDecoder.STATUS_ONLINE_REAL_TIME_SCREEN) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_REALTIME_ONSCREEN_RESULT_PROGRESS, sessionId, msg, decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_RESULT_SUCCESS) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_MSG_RESULT, sessionId, msg, decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_NLP_RESULT_SUCCESS) {
                        // The one-shot NLP inputs return to their defaults, so the next start
                        // sends no scene, search data or reset unless they are set again.
                        srScene = "all";
                        isNew = 0;
                        NLPScene = null;
                        searchData = null;
                        // This reset happens in both result modes, but only json mode forwards the
                        // result.
                        if ("plain".equals(result_type)) {
                            Log.d(TAG, "result type =plain,so not send nlp result");
                        } else {
                            sendOutStateAndResult(SpeechConstant.STATE_SR_MSG_NLP_RESULT, sessionId, msg, decoderType);//sendNLPResult,set the PARAMS default
                        }
                    } else if (status == AsynDecoder.STATUS_SR_SESSION_FINISH) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_SESSION_FINISH, sessionId, "识别会话结束", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_SPEECH_NOINPUT) { //没有检测到语音输入
                        sendOutStateAndResult(SpeechConstant.STATE_SR_MSG_SPEECH_NO_INPUT, sessionId, "没有检测到语音输入", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_SPEECH_TIMEOUT) { //5s以内没有检测到声音
                        sendOutStateAndResult(SpeechConstant.STATE_SR_MSG_SilenceTimeout, sessionId, "5s以内没有检测到声音", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_RESULT_FAILED) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_RESULT_FAILED, sessionId, "识别失败", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_SPEECH_RESULT_TIMEOUT) {
                        // Process-data failure, recognition failure and result timeout all reach
                        // the listener as the same failure state, differing only in message text.
                        sendOutStateAndResult(SpeechConstant.STATE_SR_RESULT_FAILED, sessionId, "识别超时没有响应", decoderType);
                    } else if (status == AsynDecoder.STATUS_ONLINE_SR_NETWORK_ERR) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_NET_FAILED, sessionId, "网络失败", decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_START_SUCCESS) {
                        // A successful start is reported as the voice-save-path state, with the
                        // decoder's text passed through as the result.
                        sendOutStateAndResult(SpeechConstant.STATE_SR_SAVE_VOICE_PATH, sessionId, msg, decoderType);
                    } else if (status == AsynDecoder.STATUS_SR_GET_GREETINGS_SUCCESS) {
                        sendOutStateAndResult(SpeechConstant.STATE_SR_GREETINGS_RESULT, sessionId, msg, decoderType);
                    } else {
                        // Any other status is only logged and never reaches the listener.
                        Log.d(TAG, "onResultCallback status PASSED = " + status + ", msg=" + msg);
                    }
                }
            });
        }
    }

    /**
     * 设置识别参数，部分参数保存后在start时才传给解码器
     */
    public int setParameter(String param, String value) {
        // Returns -1 when a numeric value fails to parse and 0 otherwise, unknown names included.
        // Some settings go straight to the decoder, while others are only stored and take effect
        // at the next start.
        if (!"PARAM_LOCATION".equals(param) && !"PARAM_PARAM_NLP_MAP_TYPE".equals(param)) {//location and Map_type 太多了
            Log.d(TAG, "###################################setParameter,     param=" + param + ", value=" + value + "                        ,#####################################");
        }
        // Takes effect at the next start and also changes whether stop stops the decoder itself.
        if ("audio_source".equals(param)) {
            audio_source_type = value;
        } else if ("result_type".equals(param)) {
            result_type = value;
        } else if ("app_id".equals(param)) { //appId
            this.aId = value;
            // The only stored value sent to the decoder at once; aId itself is only logged by
            // start.
            decoderJni.setStringParam(AsynDecoder.PARAM_SR_APP_ID, value);
        } else if ("PARAM_SR_MODE".equals(param)) { //SR_MODE_XXX
            try {
                // Parsed and stored; an invalid value returns -1 and leaves the previous mode in
                // place.
                srMode = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else if ("PARAM_SR_SCENE".equals(param)) { //SR_SCENE_XXX
            // Stored for the next start; reset to "all" whenever an NLP result arrives.
            srScene = value;
        } else if ("PARAM_PARAM_NLP_MAP_TYPE".equals(param)) { //SR_MAP_TYPE
            // Only sent when result_type is "json".
            map_type = value;
        } else if ("PARAM_LOCATION".equals(param)) {
            // value must be JSON with string fields province, city, x and y; xy becomes "x,y". On
            // a parse error -1 is returned, and fields already assigned keep their new values. A
            // null value is ignored.
            try {
                if (null != value) {
                    JSONObject object = new JSONObject(value);
                    province = object.getString("province");
                    city = object.getString("city");
                    xy = object.getString("x") + "," + object.getString("y");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("clear_nlp_session".equals(param)) {//重置NLPSession
            try {
                // Stored until the next json-mode start; a value of 1 makes that start drop the
                // stored NLP scene.
                isNew = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_SET_NLP_SELECT_SCENE_DATA".equals(param)) { //带搜索数据
            // Stored and sent only when result_type is "json" and the value is not null; both it
            // and NLPScene are cleared by each NLP result.
            searchData = value;
        } else if ("PARAM_SET_NLP_SCENE".equals(param)) {//在线场景
            NLPScene = value;

        } else if ("PARAM_SR_SILENCE_TIMEOUT_LENGTH".equals(param)) {       //断句时长
            try {
                // Values pushed straight to the decoder here and below do not pass through start,
                // but a later start's cancel may or may not keep them.
                decoderJni.setParam(AsynDecoder.NLU_PARAM_SR_VAD_SILENCE_TIMEOUT, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                return -1;
            }
        } else if ("PARAM_CONTINUE_RECOGNITION".equals(param)) {//连续识别
            try {
                // The string is stored before parsing, so an invalid value returns -1 yet still
                // changes the speech-end stop check.
                paramValueOfcontinueSr = value;
                decoderJni.setParam(AsynDecoder.PARAM_SR_MULTI_SEGMENT, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_USE_VAD".equals(param)) {
            try {
                decoderJni.setParam(AsynDecoder.PARAM_SR_VAD_OPTION, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_SET_VAD_STATE".equals(param)) {
            try {
                // Stored so that start can apply it again after its cancel, and applied at once as
                // well.
                vadState = Integer.valueOf(value);//保存，start后设置
                decoderJni.setVadState(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_USE_PUNCTUATION".equals(param)) {//是否使用标点符号
            try {
                decoderJni.setParam(AsynDecoder.PARAM_SR_PUNCT_RESULT, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_SR_VAD_ENERGY_THRESHOLD".equals(param)) {
            try {
                decoderJni.setParam(AsynDecoder.NLU_PARAM_SR_VAD_ENERGY_THRESHOLD, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_SR_VAD_SPEECH_TRANS_LEN".equals(param)) {
            try {
                decoderJni.setParam(AsynDecoder.NLU_PARAM_SR_VAD_SPEECH_TRANS_LEN, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_REALTIME_ON_SCREEN".equals(param)) {//是否返回临时结果
            try {
                decoderJni.setParam(AsynDecoder.PARAM_SR_REAL_TIME_ONSCREEN_RESULT, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        } else if ("PARAM_USE_VAD_END".equals(param)) {
            try {
                decoderJni.setParam(AsynDecoder.PARAM_USE_VAD_END, Integer.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
        }

        // Unknown parameter names reach here and are silently accepted.
        return 0;
    }

    public void setListener(ISrListener listener) {
        // Writes the static field, the same one that getInstance overwrites.
        this.listener = listener;
    }

    /**
     * Passed straight to the decoder; its return value is dropped.
     */
    public void setConfidenceLevel(float conflevel) {
        decoderJni.setConfidenceLevel(conflevel);
    }

    /**
     * 判断是否录音中
     */
    public boolean isRecording() {
        // Checks only the recorder type chosen by the socket flag, so in stream mode the result is
        // false.
        if (ServerAudioRecord.isUserThisFunction) {
            return (clientAudioRecord != null) ? clientAudioRecord.isRecording() : false;
        }
        return audioRecordTask != null ? audioRecordTask.isRecording() : false;
    }

    /**
     * 上传词典列表
     * threadPool
     */
    public int uploadDict(final String wordList) {
        // Returns 0 at once; the native upload runs later on a pooled thread, and its result is
        // only logged.
        LogUtils.d(TAG, "start to uploadDict wordList =" + wordList);
        ThreadPooolCached.run(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "start to uploadDict");
                // The word list is sent as UTF-8 with a fixed weight of 0.5.
                int ret = decoderJni.uploadDict(wordList, "utf-8", 0.5f);
                Log.d(TAG, "uploaddict ok ret=" + ret);
            }
        });
        return 0;
    }

    /**
     * 获取问候语
     */
    public int getGreetings() {
        // Returns the decoder's immediate code; any greeting text arriving later as a greeting
        // status is delivered even when its session id is stale.
        Log.d(TAG, "getGreetings");
        int ret = decoderJni.getGreetings(0);
        Log.d(TAG, "getGreetings ret=" + ret);
        return ret;
    }
}
