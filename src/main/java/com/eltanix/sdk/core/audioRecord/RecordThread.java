/*
 * Records 16-bit mono microphone audio on its own thread and pushes each read buffer to a
 * Listener, together with start, failure and finish codes. The constructor sizes the read buffer
 * and creates the AudioRecord. run starts recording and loops while the volatile isRunning flag is
 * set. stopRecord, callable from any thread, clears that flag and releases the recorder.
 * isRecording turns false when stopRecord is called or run sets isRecordingOver just before its
 * finish notification.
 */
package com.eltanix.sdk.core.audioRecord;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.eltanix.sdk.common.SpeechConstant;

import java.io.FileOutputStream;

/**
 * AudioRecord Thread
 */
public class RecordThread extends Thread{
    private final static String TAG = "RecorderThread_PASS_Eltanix";

    private Listener listener;
    /**isRunning*/
    private volatile boolean isRunning;

    private AudioRecord audioRecord;
    /**
     * Replaced by the constructor argument before the recorder is created.
     */
    private int sampleRate = 16000;
    private int sampleDepth = 2;
    private int bufferSize;
    private static final boolean saveRecordFile = false;
    private static FileOutputStream fos;
    /**
     * Set false when run starts and true just before the finish notification, so isRecording turns
     * false once the loop has ended.
     */
    private boolean isRecordingOver;
    private byte[] audioBuffer;

    public interface Listener{
        /**
         * notify state change voice record thread
         *
         * @param type type of voice record
         */
        void onStateChange(int type);

        /**
         * notify recording data
         *  @param buffer data
         * @param offset offset
         * @param len data length
         */
        void onRecordData(byte[] buffer, int offset, int len);
    }

    /**
     * record thread
     *
     * @param listener listener
     */
    public RecordThread(Context context, Listener listener, int sampleRate) {
        this.listener = listener;
        this.isRunning = true;
        this.sampleRate = sampleRate;
        setName("RecordThread");

        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int frameSize = sampleRate * sampleDepth /100;
        // Rounds up to whole 10 ms frames: at 8000 Hz frameSize is 160, so a minimum of 700 bytes
        // becomes ((700+159)/160)*160 = 800.
        bufferSize = ((bufferSize + frameSize - 1) /frameSize ) *frameSize;
        Log.d(TAG, "MinBufferSize="+bufferSize+",sampleRate:"+sampleRate+",bufferSize:"+bufferSize);
        initRecord();

        audioBuffer = new byte[bufferSize];
    }

    public boolean isRecording(){
        return this.isRunning && !isRecordingOver;
    }

    private void initRecord() {
        Log.d(TAG, "initRecord audioRecord="+audioRecord);
        // Only creates a recorder when none exists; the internal buffer is a fixed 80000 bytes
        // regardless of bufferSize.
        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 80000);
        }

        Log.d(TAG, "initaudioRecord ok audioRecord="+audioRecord);
    }


    public void stopRecord() {
        Log.d(TAG," Reord Thread stop record");
        isRunning = false;

        try {
            // The catch covers a recorder that run has already released and set to null.
            audioRecord.release();
        } catch (NullPointerException e) {

        }

    }

    @Override
    public void run() {


        isRecordingOver = false;
        Log.d(TAG, "start to record...");
        Log.d(TAG, "[RecordThread:run] start record");
        initRecord();
        // An uninitialised recorder reports failure and returns without a finish notification.
        if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG, "audioRecord state is not STate_INITALIZED, record failed");
            stopRecord();
            listener.onStateChange(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED);
            return;
        } else {
            isRunning = true;
            Log.d(TAG, "start recording ");
            if (audioRecord != null) {
                try {
                    // A failure here is only logged; the loop's recording-state check then reports
                    // failure.
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.d(TAG, "开始录音异常");
                }
            }

            // Sent even if startRecording threw, so the listener may see start followed by
            // failure.
            listener.onStateChange(SpeechConstant.STATE_SPEECH_MSG_RECORD_START);

            while (isRunning) {
                if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int count = audioRecord.read(audioBuffer, 0, bufferSize);

                    // A zero count is neither forwarded nor treated as an error; the loop simply
                    // reads again.
                    if (count > 0) {
                        listener.onRecordData(audioBuffer, 0, count);
                    } else {
                        if (count < 0) {
                            Log.d(TAG, "count="+count+" mState="+audioRecord.getState());
                            // stopRecord clears isRunning, so this pass ends the loop and run
                            // still falls through to finish: the listener gets failure, then
                            // finish.
                            stopRecord();
                            listener.onStateChange(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED);
                        }
                    }


                } else {
                    Log.d(TAG, "audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING state="+audioRecord.getRecordingState());
                    // Ends the loop in the same way, so the finish notification below still
                    // follows this failure.
                    stopRecord();
                    listener.onStateChange(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED);
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                }
            }

            Log.d(TAG, "[RecordThread:run] record end");
            // The catch covers a recorder the else branch has already set to null.
            try {
                audioRecord.release();
                audioRecord = null;
            } catch (NullPointerException e) {

            }

            isRecordingOver = true;
            listener.onStateChange(SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH);
        }
    }
}
