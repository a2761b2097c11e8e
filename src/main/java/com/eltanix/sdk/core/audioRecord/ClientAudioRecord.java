/*
 * Connects to the loopback recording server on port 7777, sends ServerAudioRecord.KEY and a record
 * command, and forwards each chunk of PCM bytes it receives to a Listener. read queues one session
 * on a static single-thread executor shared by all instances, so sessions run one after another.
 * stop and read reach the worker only through the volatile isRecording and isStopped flags. Each
 * session ends in its finally block, which closes the socket and reports finish, preceded by a
 * failure report when the stream ended while recording was still on.
 */
package com.eltanix.sdk.core.audioRecord;

import android.util.Log;

import com.eltanix.sdk.common.SpeechConstant;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP Client to send message to TCP Server: java socket service
 * 客户端说明： 当调用read方法时，会尝试与服务端建立连接，成功后可以收到录音的byte[]，一直保持连接，直到本地调用stop或服务端断开连接。
 *    TCP具有保持连接功能的。不调用stop()的动作，如果整个系统正常的话，会一直收到录音
 *
 * 服务端说明： 服务端保持listen，一有客户端连接进来，调用录音硬件，不断地发送出去。 此动作是同步动作，直到客户端
 *    断开连接，才可以正常的结束录音，并发送close指令，释放硬件。 正常来讲，客户端会保持连接，服务端不断发送数据，
 *    此时的有效状态就是：正在录音。
 *
 * 客户端在调用stop方法时，只会修改isRecording的状态，但是不会结束readThread。
 */
public class ClientAudioRecord {
    private final static String TAG = "ClientAudioRecord_PASS_Eltanix";
    private String saveName = "scketRecord.pcm";
    private Listener listener;
    private int readSize = 0;
    /**
     * True only while a session is actively reading; clearing it makes the read loop break after
     * its next read.
     */
    private volatile boolean isRecording;
    /**
     * Records a stop made while a session is still queued, so that session exits before
     * connecting.
     */
    private volatile boolean isStopped;
    /** Type: record sample rate select*/
    private int recordType = 0;

    /**
     * Written by the worker thread only and set back to null once the session closes it.
     */
    private Socket socket = null;

    public interface Listener{
        void onState(int state, String msg, int sessionId);
        void onRecord(byte[]buffer, int offset, int len);
    }

    /**
     * Static and single-threaded, so a queued session starts only after the previous one's read
     * loop has ended.
     */
    private static ExecutorService threadPoolSingle = Executors.newSingleThreadExecutor();

    public ClientAudioRecord(String saveName, int recordType) {
        this.saveName = saveName;
        this.recordType = recordType;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop(){
        Log.d(TAG,"stop");
        isRecording = false;
        // Does not close the socket: the loop exits only after its next read returns or the server
        // closes the connection.
        isStopped = true;
    }

    public void read(final int sessionId){
        Log.d(TAG,"read sessionId="+sessionId+", recordType="+recordType);

        // Clearing this makes a session that is still reading break after its next read, which
        // frees the executor for the session queued below.
        isRecording = false; // 中止上次录音动作（此处无需单独close，不会有异常
        isStopped = false;
        threadPoolSingle.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: read followed by stop before the task runs leaves isStopped true,
                    // so isRecording becomes false and the task returns at once; the finally block
                    // still runs and reports finish without a failure.
                    isRecording = !isStopped; // 客户端通知Server，开始读取录音数据；排队时已stop则不再录音
                    if (!isRecording) {
                        return;
                    }
                    Log.d(TAG, "一次录音会话开始");
                    socket = new Socket("127.0.0.1", 7777);//根据手机ip进行相应修改
                    String cmd = "start_record_sr_16000";
                    // Any other recordType keeps the default literal, which is the same text as
                    // START_RECORD_SR_16000.
                    if (recordType == ServerAudioRecord.TYPE_SR_16000){ // 语音识别，16000
                        cmd = ServerAudioRecord.START_RECORD_SR_16000;
                    }else if (recordType == ServerAudioRecord.TYPE_WAKE_8000){ // 语音唤醒
                        cmd = ServerAudioRecord.START_RECORD_WAKE_8000;
                    }
                    // Two CRLF-terminated lines, the key and then the command, matching the two
                    // readLine calls on the server side.
                    socket.getOutputStream().write((ServerAudioRecord.KEY + "\r\n" + cmd + "\r\n").getBytes());

                    InputStream os = socket.getInputStream();
                    byte[] byte1 = new byte[1024];
                    int length = 0;

                    // This call has no null check, so setListener must be called before read.
                    listener.onState(SpeechConstant.STATE_SPEECH_MSG_RECORD_START, "录音开始", sessionId);
                    readSize = 0;
                    Log.d(TAG, "start to readAudio from server");
                    // byte1 is reused for every chunk, so the listener must copy the data it keeps
                    // before returning.
                    while((length = os.read(byte1)) != -1) {
                        // Checked after each read returns, so a chunk that arrives after stop is
                        // dropped.
                        if (!isRecording){
                            break;
                        }
                        if (listener != null) {
                            listener.onRecord(byte1, 0, length);
                            readSize = readSize + length;
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Log.d(TAG, "UnknownHostException "+e);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "IOException "+e);
                }finally {
                    Log.d(TAG, "socket 关闭 socket="+socket+ "readSize="+readSize + ", isRecording="+isRecording);
                    try {
                        if (socket != null) {
                            socket.close();
                            socket = null;
                            Log.d(TAG, " finally socket closed");
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "Socket close Exception ="+ e);
                        e.printStackTrace();
                    }
                    // Still true here only when the loop ended by end of stream or an IOException
                    // rather than by stop, so the listener then gets failure followed by finish.
                    if (isRecording) { //异动关闭
                        listener.onState(SpeechConstant.STATE_SPEECH_MSG_RECORD_FAILED, "录音失败", sessionId);
                    }

                    // 正常关闭
                    readSize = 0;
                    Log.d(TAG, "一次录音会话结束");
                    isRecording = false; // 录音正常结束
                    // Sent on every exit, including a session cancelled before it connected.
                    listener.onState(SpeechConstant.STATE_SPEECH_MSG_RECORD_FINISH, "录音结束", sessionId);
                }
            }
        });
    }

    public boolean isRecording() {
        return isRecording;
    }

}
