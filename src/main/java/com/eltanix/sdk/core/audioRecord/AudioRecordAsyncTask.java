/*
 * Captures 16-bit mono microphone audio on a background thread and streams each read buffer to a
 * caller-supplied listener. doInBackground expects three arguments (sample rate, Listener, session
 * id), reports the start state directly from the worker thread, and then loops reading until
 * stopRecord clears the volatile flag. Every exit path releases the static AudioRecord, closes the
 * file stream and posts a finish or failure code through publishProgress. onProgressUpdate
 * forwards that code to the stored listener. Because the recorder field is static, a new run first
 * releases any recorder a previous instance left behind.
 */
package com.eltanix.sdk.core.audioRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import com.eltanix.sdk.common.SpeechConstant;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordAsyncTask extends AsyncTask<Object, Integer, Void> {
    private final static String TAG = "AudioRecordAsyncTask_PASS_Eltanix";

    /**record sample depth*/
    private static final int sampleDepth = 2;

    /**listener of record callback*/
    private Listener listener;

    /**
     * Starts true so the loop runs as soon as the task executes, and is volatile because
     * stopRecord runs on another thread while doInBackground polls it. Nothing sets it back to
     * true, so an instance records at most once.
     */
    private volatile boolean isRecording = true;

    private int bufferSize;
    private static final boolean saveRecordFile = false;
    /**
     * Shared by all instances; writes happen only while it is non-null, and closeFileIO closes it
     * and sets it back to null.
     */
    private static FileOutputStream fos;

    /**
     * Static, so every instance sees the same recorder; doInBackground releases a leftover one
     * before creating its own.
     */
    private static AudioRecord audioRecord;

    /**read count of data*/
    private int totalReadCount = 0;

    /**read count of byte*/
    private int totalByteSize = 0;

    /** audio buffer*/
    private byte[] audioBuffer;

    /**
     * onStateChange gets the start code on the background thread, but failure and finish codes
     * arrive through onProgressUpdate; onRecordData is always called on the background thread.
     */
    public interface Listener{
        /** notify the state change of record
         * message type:
         * 102 : start record
         * 103 : end record
         * 101 : error happened  not end record
         *
         * @param type record state
         * @param sessionId session id
         */
        void onStateChange(int type, int sessionId);

        /** notify has data recorded
         *
         * @param buffer data
         * @param offset offset
         * @param len data length
         */
        void onRecordData(byte[] buffer, int offset, int len);
    }

    /** is audio recording now?
     */
    public boolean isRecording(){
        return this.isRecording;
    }

    /**
     * stop the AudioRecord event
     */
    public void stopRecord() {
        // Only clears the flag: the loop sees it after the current blocking read returns, then
        // releases the recorder and reports finish.
        Log.d(TAG, "  stop record="+audioRecord+"  ，this="+this);
        isRecording = false;
    }

    @Override
    protected Void doInBackground(Object... args) {
        Log.d(TAG, "args len="+args.length);
        // Going through String.valueOf lets args[0] and args[2] be either an Integer or a numeric
        // String; fewer than three arguments or a non-numeric value throws before any recording
        // starts.
        int sampleRate = Integer.parseInt(String.valueOf(args[0]));
        Listener listener = (Listener) args[1];
        int sessionId = Integer.parseInt(String.valueOf(args[2]));

        Log.d(TAG, "sampleRate="+sampleRate+" listener ="+listener+", sessionId="+sessionId);

        // Stored in the field so onProgressUpdate can reach the listener later.
        this.listener = listener;
        //start record
        totalReadCount = 0;
        totalByteSize = 0;
        Log.d(TAG,"start to run audiorecord task");

        int minbufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // 单位是byte

        int frameSize = sampleRate * sampleDepth /100;
        // Rounds the minimum buffer up to a whole number of 10 ms frames: at 16000 Hz frameSize is
        // 320, so a minimum of 1300 becomes ((1300+319)/320)*320 = 1600, while 1280 stays 1280. A
        // sample rate below 50 makes frameSize zero, and this division throws.
        bufferSize = ((minbufferSize + frameSize - 1) /frameSize ) *frameSize;
        Log.d(TAG, "MinBufferSize="+minbufferSize+",sampleRate:"+sampleRate+",bufferSize:"+bufferSize);
        audioBuffer = new byte[bufferSize];

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }

        // The recorder's internal buffer is a fixed 80000 bytes, independent of bufferSize, which
        // only limits each read.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 80000);
        Log.d(TAG,"new AudioRecord="+audioRecord+" this="+this);

        Log.d(TAG, "audioRecord state:"+audioRecord.getState()+" audioRecord:"+audioRecord);
        // A recorder that fails to initialise, for example at an unsupported rate, goes straight
        // to the failure branch and never reports start.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

            try {
                Log.d(TAG, "listener call record is start...");
                // Start is announced before startRecording runs, so a listener can receive start
                // followed by failure if startRecording throws.
                listener.onStateChange(SpeechConstant.STATE_SPEECH_MSG_RECORD_START, sessionId);
                audioRecord.startRecording();
                Log.d(TAG, "record start");

                Log.d(TAG, "record start state published");
            } catch (IllegalStateException e) {
                e.printStackTrace();

                Log.d(TAG,"audioRecord startRecording error,the user can't permit record,IllegalStateException");
                publishProgress(new Integer[]{SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sessionId});
                audioRecord.release();
                audioRecord = null;
                closeFileIO();
                return null;
            }

            // startRecording can return without throwing yet leave the recorder stopped; that case
            // falls to the else branch below.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                while (isRecording) {
                    // Blocks until data arrives or an error occurs; count may be smaller than
                    // bufferSize, and only count bytes are valid.
                    int count = audioRecord.read(audioBuffer, 0, bufferSize);

                    // Handled apart from other negative codes only for its log line; both paths
                    // release, close and report failure the same way.
                    if (count == AudioRecord.ERROR_INVALID_OPERATION) {
                        Log.d(TAG, "count=-3 mState="+audioRecord.getState());
                        publishProgress(new Integer[]{SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sessionId});
                        audioRecord.release();
                        audioRecord = null;
                        closeFileIO();
                        return null;
                    }

                    if (count < 0) {
                        Log.d(TAG, "audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING state="+audioRecord.getRecordingState());
                        publishProgress(new Integer[]{SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sessionId});
                        audioRecord.release();
                        audioRecord = null;
                        closeFileIO();
                        return null;
                    }

                    totalReadCount++;
                    totalByteSize += count;
                    // Logs every 40th read, for example every 1.6 s at 16000 Hz with 1280-byte (40
                    // ms) buffers.
                    if (totalReadCount % 40 == 0) {
                        Log.d(TAG, "isRecording="+isRecording+" ,readCount="+totalReadCount+" ,AudioRecord="+audioRecord);
                    }

                    /*save the record file*/
                    try {
                        if(null != fos) {
                            fos.write(audioBuffer, 0, bufferSize);
                            fos.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.w(TAG, "[AudioRecordTask] write to the voice file failed");
                    }


                    // The buffer is reused on the next read, so a listener must copy the bytes it
                    // keeps before returning.
                    if (listener != null)
                        listener.onRecordData(audioBuffer, 0, count);
                }
                Log.d(TAG,"speech msg record finish:" + audioRecord + " byte:" + totalByteSize + " obj:" + this);

                // Releasing and closing before publishing finish means a listener reacting to
                // finish finds the microphone already free.
                audioRecord.release();
                audioRecord = null;
                closeFileIO();
                publishProgress(new Integer[]{SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH, sessionId});
                return null;

            } else {
                Log.d(TAG, "audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING state="+audioRecord.getRecordingState());
                publishProgress(new Integer[]{SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sessionId});
                audioRecord.release();
                audioRecord = null;
                closeFileIO();
                return null;
            }
        } else {
            Log.d(TAG, "audioRecord state is not STate_INITALIZED, record failed,exit");
            publishProgress(new Integer[]{SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, sessionId});
            // Released even though initialisation failed, so the native resources of the failed
            // recorder are freed.
            audioRecord.release();
            audioRecord = null;
            closeFileIO();
            return null;
        }

    }

    /**
     * Does nothing when no stream is open; on a failed close the field keeps its old value.
     */
    private void closeFileIO() {
        if(fos != null){
            try {
                fos.close();
                fos=null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... params) {
        // Expects [code, sessionId]; shorter arrays are ignored, so every publishProgress call
        // passes both values.
        if (params.length > 1) {
            if (listener != null) {
                listener.onStateChange(params[0], params[1]);
            }
        }
    }
}
