/*
 * Each session fronts the TTSSolution returned by TTSSolution.getInstance for the given context,
 * resource directory and copy flag. It registers the caller's listener on that solution when
 * constructed. Every public call takes this session's fair lock, forwards the call to the solution
 * and returns its result, so calls through one session never overlap. startSpeak rejects null or
 * empty text with -2 before it reaches the engine.
 */
package com.eltanix.sdk.api.tts;

import android.content.Context;
import android.util.Log;

import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.Version;
import com.eltanix.sdk.core.intelligentSpeech.TTSSolution;

import java.util.concurrent.locks.ReentrantLock;

/**
 * TTS模块外部调用的api接口实现类
 */
public class TtsSession {
    private static final String TAG = "TtsSession_PASS_Eltanix";

    private TTSSolution ttsSolution;
    // 使用重入锁实现线程安全
    private ReentrantLock ttsSessionLock = new ReentrantLock(true);

    /**
     * 构造函数
     * @param context
     * @param listener
     */
    public TtsSession(Context context, ITtsListener listener) {
        // Delegates to the four-argument constructor with the default resource directory and
        // resource copying enabled.
        this(context,listener,"/mnt/sdcard/eltanix/",true);
    }

    /**
     *  构造函数，添加自定义tts资源目录参数
     * @param context
     * @param listener
     */
    public TtsSession(Context context, ITtsListener listener, String ttsResDir, boolean isCopyRes) {
        Log.d(TAG, "[TtsSession:TtsSession()] resDir=" + ttsResDir+" isCopyRes="+isCopyRes);
        // Unlike SwSession.getInstance, which returns null on the same input, this throws, so no
        // session exists without a listener.
        if (context == null || listener == null) {
            throw new NullPointerException("context == null|| listener == null");
        }
        ttsSolution = TTSSolution.getInstance(context,ttsResDir,isCopyRes);
        ttsSolution.setListener(listener);
    }

    /**
     * tts设置合成参数
     * @param id 参数编号
     * @param value 参数值
     * @return
     */
    public int setParameter(int id, int value) {
        int ret;
        ttsSessionLock.lock();//锁
        // Ids and values come from SpeechParameter.TTS. For example, id 1 sets the volume, with
        // values from -32768 to 32767.
        ret = ttsSolution.setParam(id, value);
        ttsSessionLock.unlock();//释放
        return ret;
    }

    /**
     * 查询TTS是否处在合成播放
     * @return true -合成播放中 false -非正在播放状态
     */
    public boolean isSpecking(){
        boolean ret;
        ttsSessionLock.lock();
        ret = ttsSolution.isSpecking();
        ttsSessionLock.unlock();
        return ret;
    }

    /**
     * 查询TTS播放是否处于暂停状态
     * @return true -播放暂停状态  false -非 播放暂停状态
     */
    public boolean isPaused(){
        boolean ret;
        ttsSessionLock.lock();
        ret =ttsSolution.isPaused();
        ttsSessionLock.unlock();
        return ret;
    }
    /**
     * 执行合成播放函数
     * @param text 待合成播放的文本
     * @return 函数执行状态
     */
    public int startSpeak(String text) {
        int ret;
        ttsSessionLock.lock();
        Log.d(TAG, "[TtsSession:startSpeak]version="+ Version.getVersion()+" ,text=" + text);
        // The lock is released before this early return, so a rejected call does not block later
        // ones. The engine is never called for empty text.
        if(text == null || text.isEmpty()) {
            Log.w(TAG, "[TtsSession:startSpeak] tts text is null or empty");
            ttsSessionLock.unlock();
            return SpeechConstant.STATE_ERROR_INVALID_PARAM;
        }
        ret = ttsSolution.startSpeak(text);
        ttsSessionLock.unlock();
        return ret;
    }

    /**
     *  执行TTS暂停本次播放的函数。
     * @return  函数执行结果
     */
    public int pauseSpeak() {
        int ret;
        ttsSessionLock.lock();
        Log.d(TAG, "[TtsSession:pauseSpeak]");
        ret = ttsSolution.pauseSpeak();
        ttsSessionLock.unlock();
        return ret;
    }

    /**
     * 执行TTS恢复播放的函数（恢复暂停的播放信息）
     * @return 函数执行结果
     */
    public int resumeSpeak() {
        int ret;
        ttsSessionLock.lock();
        Log.d(TAG, "[TtsSession:resumeSpeak]");
        ret = ttsSolution.resumeSpeak();
        ttsSessionLock.unlock();
        return ret;
    }

    /**
     * 执行TTS停止合成函数，及结束本次合成
     * @return 函数执行结果
     */
    public int stopSpeak() {
        int ret;
        ttsSessionLock.lock();
        Log.d(TAG, "[TtsSession:stopSpeak]");
        ret = ttsSolution.stopSpeak();
        ttsSessionLock.unlock();
        return ret;
    }
}
