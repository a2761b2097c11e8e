/*
 * Detects speech in 16-bit PCM at 8 or 16 kHz by slicing incoming chunks into 10 ms frames and
 * feeding each frame to the native VAD, reporting volume, speech start, speech end and silence
 * timeout to a VADListener. processData appends each chunk to cacheBuffer and consumes whole
 * frames from cacheOffset. When speech starts, the recent cached audio is sent as lead-in, and
 * later chunks are forwarded as received. startVAD resets the per-session state and runs again
 * after speech end and after a timeout, so one object serves repeated utterances.
 */
package com.eltanix.sdk.core.vad;

import android.util.Log;

import com.eltanix.jni.HawkVadJni;
import com.eltanix.sdk.common.SpeechConstant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * HawkSDK 提供VAD功能
 */
public class HawkVAD {

    private static String TAG = "HawkVAD_PASS_Example";

    /**
     * Event codes returned by vad_process_data for each frame; processData tests only FRAME_SIL,
     * SIL_START and SIG_START.
     */
    private static final int event_FRAME_SIL = 2;

    private static final int event_FRAME_SIG = 3;

    private static final int event_SIL_START = 4;

    private static final int event_SIL_END = 5;

     private static final int event_SIG_START = 6;

    private static final int event_SIG_END = 7;

    private static final int TSP_AUDIO_VAD_STAGE_SILENCE = 0;

    private static final int TSP_AUDIO_VAD_STAGE_VOICE = 2;

    // 如果sil超过500ms，认为是long silence
    private static final int ALLOW_SPAUSE_TIME_IN_FRAME = 50;

    /**
     * Delays, in 10 ms frames, with which transitions are reported; processData subtracts them
     * from frameCount to back-date logged boundaries, and adds silenceTransLength to the silence
     * count at SIL_START.
     */
    private final int silenceTransLength = 10;

    private final int speechTransLength = 40;

    private final int minSmoothValue = 4;

    private final int maxSmoothValue = 9;

    private final int addDataPrefix = 70;

    /**
     * Silent frames counted toward speech end; counting per frame starts only once SIL_START has
     * added 10, and SIG_START resets it to 0.
     */
    private int vad_frame_sil_num = 0;

    // PCM定义
    private byte[] dataBuffer; // 10ms数据缓冲区

    private int frameSize; // 10mspcm大小

    private byte[] cacheBuffer; // speach缓冲区

    private int maxCacheLength; // 缓冲区最大长度

    private int cacheLength; // 实际缓冲区长度

    private int cacheOffset; // 当前数据偏移量

    private float startTime;

    private float endTime;

    private long vad_inst;

    private int frameCount;

    private int silenceTotal;

    private int frequency;

    private VADListener listener; // vad监听者

    private HawkVadJni vadJni; // jni接口封装

    /**
     * Becomes VOICE at SIG_START and returns to SILENCE after 50 counted silent frames; while
     * VOICE, processData empties the cache after every call.
     */
    private int voiceStage = TSP_AUDIO_VAD_STAGE_SILENCE; // vad stage

    private int winStep = 0;

    // 默认累计160000字节数据仍无语音则认为超时
    private int silenceTimeout = 16000 * 10;

    /**
     * Makes SpeechStart fire only once between two startVAD calls.
     */
    private boolean hasStarted = false;

    private boolean isSaveVADFile = false;

    private static FileOutputStream fos = null;

    /**
     * @param sampleRate
     *            采样率
     * @param listener
     *            vad监听者
     */
    public HawkVAD(int sampleRate, VADListener listener) {
        if ((sampleRate == 16000 || sampleRate == 8000) && listener != null) {
            frequency = sampleRate;
            // Bytes in 10 ms of 16-bit mono audio: 16000 * 16 / 800 = 320, or 160 at 8 kHz; the
            // cache below holds 1000 frames, 10 s.
            frameSize = (sampleRate * 16 * 1) / (8 * 100);
            Log.d(TAG, "new HawkVAD ");
            vadJni = new HawkVadJni();
            vad_inst = vadJni.vad_new();
            dataBuffer = new byte[frameSize];
            // 赋值缓冲区
            maxCacheLength = 1000 * frameSize;
            cacheBuffer = new byte[maxCacheLength];
            this.listener = listener;

            vadJni.vad_setParam(vad_inst, frequency, silenceTransLength, speechTransLength, maxSmoothValue, -1, -1, 100,
                    -1);

            vadJni.setSmoothValue(vad_inst, minSmoothValue, maxSmoothValue);

            Log.d(TAG, "startVAD ...");

            int ret = startVAD();
            Log.d(TAG, "HawkVad win_step:" + winStep + "frequency =" + frequency + "ret=" + ret);
        } else {
            throw new IllegalArgumentException("HawkVAD Param SampleRate is not 8000 or 16000");
        }
    }

    /**
     * 设置静音超时停止录制
     * 
     * @param timeout
     *            超时时间，如果设置小于等于0则一直等待录音
     */
    public void setSilenceTimeout(int timeout) {
        silenceTimeout = timeout;
    }

    /**
     * 开始VAD功能
     * 
     * @return
     */
    public int startVAD() {
        // 重置所有变量
        cacheLength = 0;
        cacheOffset = 0;
        startTime = 0;
        endTime = 0;
        frameCount = 0;
        silenceTotal = 0;
        voiceStage = TSP_AUDIO_VAD_STAGE_SILENCE;
        hasStarted = false;
        winStep = vadJni.vad_start(vad_inst);
        vad_frame_sil_num = 0;
        // Any earlier dump stream is closed first, so each session writes its own file named by
        // the current time in milliseconds; fos is static and shared by all instances.
        if (isSaveVADFile) {
            String filename = System.currentTimeMillis() + ".pcm";

            try {
                if (null != fos) {
                    fos.close();
                }
                File file = new File("/mnt/sdcard/example/vad/");
                file.mkdirs();
                fos = new FileOutputStream("/mnt/sdcard/example/vad/" + filename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            Log.d(TAG, "save vad file:" + filename);
        }

        return 0;
    }

    /**
     * 处理一段PCM数据
     * 
     * @param data
     * @param length
     * @return
     */
    public int processData(byte[] data, int length) {
        // Counts every byte received since the last startVAD, silent or not; the timeout check
        // below reads it.
        silenceTotal += length;
        // In silence, when the next chunk would fill the cache, only the last 110 frames are kept
        // (35200 bytes at 16 kHz), and cacheOffset shifts by the same amount so analysed frames
        // are not fed to the VAD again.
        if ((cacheLength + length) >= maxCacheLength) {
            // 数据超长处理
            int rlen = 0;
            // 噪音状态下，丢弃所有数据
            if (this.voiceStage == TSP_AUDIO_VAD_STAGE_SILENCE) {
                // 只保留最近110帧的数据
                rlen = 110 * frameSize;
                // 数据前移
                System.arraycopy(cacheBuffer, cacheLength - rlen, cacheBuffer, 0, rlen);
                // 已分析的帧随数据一起前移，不再重复分析
                cacheOffset -= cacheLength - rlen;
                cacheLength = rlen;
                Log.w(TAG, "voice Stage->" + rlen);
            }
        }

        if (isSaveVADFile && null != fos) {
            try {
                fos.write(data, 0, length);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "[HawkVAD] write to the voice file failed");
            }
        }
        System.arraycopy(data, 0, cacheBuffer, cacheLength, length);
        cacheLength += length;
        int frameStatus = 0;
        // Only whole frames are processed; a shorter tail stays cached until the next chunk
        // completes it.
        while ((cacheOffset < cacheLength) && ((cacheLength - cacheOffset) >= frameSize)) {
            // 算出音量
            System.arraycopy(cacheBuffer, cacheOffset, dataBuffer, 0, frameSize);

            int energy = getLevel(dataBuffer, 0, frameSize);
            listener.onVolumeLevel(energy);

            // 分帧处理
            int ret = vadJni.vad_process_data(vad_inst, dataBuffer, frameSize);

            frameCount++;

            frameStatus = ret;

            // Speech is reported 40 frames late, so the start is back-dated: at frameCount 100 the
            // logged start is 0.01 * (100 - 40) = 0.6 s.
            if (ret == event_SIG_START) { // speech start
                vad_frame_sil_num = 0;
                if (frameCount - speechTransLength < 0) {
                    endTime = 0;
                } else {
                    endTime = (float) (0.01 * (frameCount - speechTransLength));
                }
                Log.d(TAG, "[" + frameCount + "]" + "[" + startTime + "," + endTime + "][N]");
                startTime = endTime;

                voiceStage = TSP_AUDIO_VAD_STAGE_VOICE;
                if (!hasStarted) {
                    listener.onVadState(SpeechConstant.STATE_SR_MSG_SpeechStart, "声音开始");
                    hasStarted = true;
                }
                break;
            } else if (ret == event_SIL_START) { // sil start
                endTime = (float) (0.01 * (frameCount - silenceTransLength));
                Log.d(TAG, "[" + frameCount + "]" + "[" + startTime + "," + endTime + "][S]");

                vad_frame_sil_num += silenceTransLength;

                startTime = endTime;
                // 语音转静音情况下，缓冲区数据依旧有效
            } else if (vad_frame_sil_num >= silenceTransLength) {
                vad_frame_sil_num++;
            }

            // startVAD clears the cache and counters, so the loop stops here and a new session
            // waits for the next SIG_START.
            if (vad_frame_sil_num >= ALLOW_SPAUSE_TIME_IN_FRAME) {
                voiceStage = TSP_AUDIO_VAD_STAGE_SILENCE;
                listener.onVadState(SpeechConstant.STATE_SR_MSG_SpeechEnd, "声音结束");
                startVAD();

                break;
            }

            cacheOffset += frameSize;
        }

        // A null buffer of length 0 marks silence beginning in this chunk; it reaches the listener
        // before any audio of the same call.
        if (frameStatus == event_SIL_START) {
            listener.onSpeechData(null, 0);
        }

        // The timeout is checked only while no speech is in progress and the last frame was plain
        // silence.
        if (voiceStage == TSP_AUDIO_VAD_STAGE_SILENCE && (frameStatus == event_FRAME_SIL)) {
            // 静音状态下检查是否超时
            if (silenceTimeout > 0 && silenceTotal >= silenceTimeout) {
                Log.d(TAG, "silence Timeout");
                listener.onVadState(SpeechConstant.STATE_SR_MSG_SilenceTimeout, "静音超时");
                startVAD();
            }
        } else if (voiceStage == TSP_AUDIO_VAD_STAGE_VOICE) {
            if (frameStatus == event_SIG_START) {
                // 语音开始时发送缓冲区中最近110帧的数据
                int silLen = 110 * frameSize;
                int copyPos = cacheLength - silLen;
                if (copyPos > 0) {
                    System.arraycopy(cacheBuffer, copyPos, cacheBuffer, 0, silLen);
                } else {
                    silLen = cacheLength;
                }
                listener.onSpeechData(cacheBuffer, silLen);
            } else {
                listener.onSpeechData(data, length);
            }
            cacheOffset = 0;
            cacheLength = 0;
        }
        return 0;
    }

    /**
     * 停止VAD
     * 
     * @return
     */
    public int stopVAD() {
        return 0;
    }

    /**
     * 获取音量值
     * 
     * @param b 字节数组
     * @param offset 偏移量
     * @param length 长度
     * @return 音量值,即PCM数据绝对值的最大值
     */
    private int getLevel2(byte[] b, int offset, int length) {
        int p = 0;

        // Peak absolute value of little-endian 16-bit samples; tmp holds frameSize / 2 samples, so
        // length may not exceed frameSize.
        short[] tmp = new short[frameSize / 2];
        for (int i = 0; i < length / 2; i++) {
            tmp[i] = (short) (b[2 * i + 1 + offset] << 8 | b[2 * i + offset] & 0xff);
            if (Math.abs(tmp[i]) > p) {
                p = Math.abs(tmp[i]);
            }
        }

        return p;
    }

    private int getLevel(byte[] buffer, int offset, int length) {
        int volume = 0;

        // Each sample is rebuilt from a little-endian pair (low byte unsigned, high byte signed),
        // and the result is the mean absolute amplitude: 320 bytes of samples all at ±1000 give 2
        // * 160000 / 320 = 1000. length must be even and non-zero; processData passes frameSize.
        for (int i = offset; i < offset + length; i += 2) {
            volume += Math.abs((buffer[i] & 0xff) + (buffer[i + 1] << 8));
        }
        return 2 * volume / length;
    }
}
