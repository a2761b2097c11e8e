/*
 * Wraps one SWSolution wake-word engine in a process-wide singleton and runs most calls one at a
 * time under a fair lock. The first successful getInstance builds the instance. Its constructor
 * initializes the engine with the scene wake type and reports 300 or 301 to the listener before
 * returning. startListening hands the latest listener to the engine and marks the session started.
 * stopListening stops the engine only after a start.
 */
package com.eltanix.sdk.api.sw;

import android.content.Context;
import android.util.Log;

import com.eltanix.jni.WakeupJni;
import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.Version;
import com.eltanix.sdk.core.intelligentSpeech.SWSolution;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 语音唤醒模块外部调用的api接口实现类
 */
public class SwSession {
    // debug tag
    private static final String TAG = "SwSession_PASS_Eltanix";
    // 持有SWSolution类对象
    private SWSolution swSolution;
    // 外部监听接口，SwSession保存引用
    private static ISwListener swListener;
    // 唤醒状态
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_STARTED = 1;
    /**
     * Only startListening and stopListening change this, both under swSessionLock. startListening
     * sets it to started whatever startSw returns, so a later stopListening still reaches stopSw.
     */
    private int mState = STATE_NOT_STARTED;//初始状态为未开启
    // 公平锁，保证各接口调用互斥
    private ReentrantLock swSessionLock = new ReentrantLock(true);
    // 内部使用，使用单例
    private static SwSession instance;

    /**
     * 构造函数
     *
     */
    private SwSession(Context context, ISwListener listener, String resDir, boolean isCopyRes,int dmodel) {
        Log.d(TAG, "[SwSession:SwSession()] resDir=" + resDir + ", isCopy=" + isCopyRes + ", type=" + dmodel);

        // The field is static, so a later getInstance call can replace it without touching the
        // engine, and startListening reads it from here.
        swListener = listener;
        swSolution = SWSolution.newInstance(context);
        // Any result other than STATE_SUCCESS (0), for example -1, is reported to the caller's
        // listener as STATE_SW_INIT_FAILED (301).
        int initRet = swSolution.initSw(dmodel, resDir, isCopyRes);
        Log.d(TAG, "[ServiceConnection:onServiceConnected] initSw success, ret=" + initRet);
        if (initRet == SpeechConstant.STATE_SUCCESS) {
            listener.onSwStatus(SpeechConstant.STATE_SW_INIT_SUCCESS, "初始化完成");
        } else {
            listener.onSwStatus(SpeechConstant.STATE_SW_INIT_FAILED, "初始化失败");
        }
    }

    /**
     * 获取唤醒单例对象， 使用默认唤醒资源目录
     * @param context
     * @param listener
     * @return
     */
    public static SwSession getInstance(Context context, ISwListener listener) {
        Log.d(TAG, "[SwSession:getInstance] ");
        // The default resource directory is /mnt/sdcard/eltanix/, with resource copying enabled.
        return getInstance(context, listener, "/mnt/sdcard/eltanix/", true); // 使用默认资源路径
    }

    /**
     *
     * 获取唤醒单例对象，使用自定义唤醒资源目录
     * @param context
     * @param listener
     * @param swResDir
     * @param iscopyres
     * @return
     */
    public static synchronized SwSession getInstance(Context context, ISwListener listener, String swResDir, boolean iscopyres) {
        Log.d(TAG, "[SwSession:getInstance] resDir=" + swResDir+" isCopyRes="+iscopyres);
        // A null context or listener returns null and leaves any existing instance untouched, so
        // callers must check the result.
        if (context == null || listener == null) {
            Log.e(TAG, "[SwSession:getInstance] because context == null || swListener == null");
            return null;
        }
        // Only the first call uses swResDir and iscopyres. Later calls ignore both and only swap
        // the shared listener, which the engine receives at the next startListening.
        if (instance == null) {
            instance = new SwSession(context, listener, swResDir, iscopyres, WakeupJni.WAKE_TYPE_SCENE);
        } else{
            swListener = listener;
        }
        return instance;
    }

    /**
     * 动态设置唤醒词
     * @param word
     * @return 唤醒状态
     */
    public int updateWakeupWord(String word) {
        swSessionLock.lock();
        Log.d(TAG, "updateSceneWakeupWord word="+word);
        int ret = swSolution.updateWakeupWord(word);
        Log.d(TAG, "updateSceneWakeupWord ret="+ret);
        swSessionLock.unlock();
        return ret;
    }

    /**
     * 获取当前唤醒词
     * @return 唤醒词
     */
    public String getWakeupWord() {
        swSessionLock.lock();
        Log.d(TAG, "[SwSession:getWakeupName] ");
        String ret = swSolution.getWakeupName();
        Log.d(TAG, "[SwSession:getWakeupName ] name=" + ret);
        swSessionLock.unlock();
        return ret;
    }

    /**
     *  音频写入函数，此处直接调用对应的模块来进行操作。
     *
     * @param audioData 音频数据
     * @param audioSize 音频数据长度
     * @return 写入结果
     */
    public int writeAudio(byte[] audioData, int audioSize) {
        swSessionLock.lock();
        // Passes the caller's buffer and length to the engine unchanged and returns its result.
        // Holding the lock keeps audio from interleaving with start or stop.
        int ret = swSolution.appendAudioData(audioData, audioSize);
        swSessionLock.unlock();
        return ret;
    }

    /**
     *  开启唤醒监听
     * @return 函数执行结果
     */
    public int startListening() {
        swSessionLock.lock();
        Log.d(TAG, "[SwSession:startListening] version="+Version.getVersion());

        // The listener is re-registered on every start, so one replaced through getInstance since
        // the last start takes effect here.
        swSolution.setListener(swListener);
        int ret = swSolution.startSw(); // 开启唤醒
        mState = STATE_STARTED;
        Log.d(TAG, "swSolution startSw ret="+ret);
        swSessionLock.unlock();
        return ret;
    }

    public int stopListening() {
        Log.d(TAG, "[SwSession:stopListening]");
        swSessionLock.lock();
        // A second stop in a row returns STATE_ERROR_INVALID_PARAM (-2) without calling stopSw.
        if(mState != STATE_STARTED) {
            Log.w(TAG, "[SwSession:stop]  not  started ");
            swSessionLock.unlock();
            return SpeechConstant.STATE_ERROR_INVALID_PARAM;
        }

        int ret = swSolution.stopSw();
        mState = STATE_NOT_STARTED;
        Log.d(TAG, "stop ret="+ret);
        swSessionLock.unlock();
        return ret;
    }

    public void setParameter(String key, String value) {
        // Forwards the key and value straight to the engine, outside swSessionLock.
        swSolution.setParameter(key, value);
    }

    public void setCurrentScene(String scene){
        swSessionLock.lock();

        Log.d(TAG, "[SwSession:setThreshold]");
        swSolution.setCurrentScene(scene);
        swSessionLock.unlock();
    }

    @Deprecated
    public int setThreshold(float th) {
        swSessionLock.lock();

        Log.d(TAG, "[SwSession:setThreshold]");
        int ret = swSolution.setThreshold(th);

        Log.d(TAG, "[SwSession:setThreshold] ret="+ret);
        swSessionLock.unlock();
        return ret;
    }
}
