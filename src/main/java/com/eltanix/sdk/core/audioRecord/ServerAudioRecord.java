/*
 * Runs a loopback TCP server on port 7777 that streams microphone audio to local clients such as
 * ClientAudioRecord. startServer accepts connections on its own thread and hands each socket to a
 * static single-thread executor. There ServerHandlerThread checks the KEY line, reads the command
 * line and drives the nested RecordThread singleton, whose read loop passes each buffer to a
 * Listener that writes it to the socket. The static volatile isRecording flag ties these together:
 * accepting a new client or a failed write clears it, ending the current loop, and the listener's
 * onRecordEnd then closes that client's socket.
 */
package com.eltanix.sdk.core.audioRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP Server to observer the TCP Client, send message to TCP Client
 */

public class ServerAudioRecord {
    public static boolean isUserThisFunction = false; // 是否使用录音服务

    //开始录音指令
    public static final String START_RECORD_SR_16000 = "start_record_sr_16000"; // 录制16000的音频，用于语义识别
    public static final String START_RECORD_WAKE_8000 = "start_record_wake_8000"; // 用于语音唤醒

    public static final int TYPE_SR_16000 = 0; // 语义识别，16000音频
    public static final int TYPE_WAKE_8000 = 1; // 语义唤醒

    // ClientAudioRecord sends it before its command: only a client of this process knows it
    static final String KEY = UUID.randomUUID().toString();

    private static final String TAG = "ServerAudioRecord_PASS_Eltanix";
    /**
     * Keeps the accept loop running; stopServer and the accept thread's finally block both clear
     * it.
     */
    private boolean isServerRunning;
    private volatile ServerSocket serverSocket;
    /**
     * Static so the nested static RecordThread and the accept thread share one flag; volatile
     * because they run on different threads.
     */
    private static volatile boolean isRecording; // 是否正在录音

    /**
     * One thread: a handler runs its whole recording before returning, so the next client is
     * served only after the previous recording ends.
     */
    private static ExecutorService threadPoolSingle = Executors.newSingleThreadExecutor();

    public void startServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Binding to the loopback address with a backlog of 50 limits connections to this
                // device; if port 7777 is taken, the constructor throws and the finally block
                // resets state.
                try {
                    //创建一个ServerSocket，用于监听客户端Socket的连接请求
                    serverSocket = new ServerSocket(7777, 50, InetAddress.getLoopbackAddress());
                    Socket socket = null;

                    isServerRunning = true;
                    while (isServerRunning) {
                        //每当接收到客户端的Socket请求，服务器端也对应产生一个Socket
                        Log.d(TAG, "the server is"+"waiting for a new clint's " + "connect");
                        // Blocks until a client connects; stopServer closing the socket makes this
                        // throw, which ends the loop through the catch.
                        socket = serverSocket.accept();

                        Log.d(TAG, "a new client comes socket="+socket);
                        // 把上次的录音动作取消，开始新的录音会话
                        isRecording = false;

                        // 把新的client的socket 提交到线程池中进行处理
                        threadPoolSingle.execute(new ServerHandlerThread(socket));
                        Log.d(TAG, "dispatched the new client socket");
                    }
                } catch (IOException e) {
                    Log.d(TAG, "ServerSocket startServer error e="+e);
                    e.printStackTrace();
                } finally {
                    try {
                        // Cleared here as well so a server stopped by an error reports not
                        // running.
                        isServerRunning = false;
                        Log.d(TAG, "server has stoped "+"Thread ="+Thread.currentThread().getName());
                        if (serverSocket != null) {
                            serverSocket.close();
                            serverSocket = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * ServerHandlerThread
     */
    private class ServerHandlerThread implements Runnable {

        private Socket socket;

        public ServerHandlerThread(Socket socket) {
            this.socket = socket;
        }


        @Override
        public void run() {
            Log.d(TAG, "handleSocket threadName="+Thread.currentThread().getName());
            int record_type = ServerAudioRecord.TYPE_SR_16000;

            try {
                //获得一个输入流，接收客户端传递的信息
                InputStream inputStream = socket.getInputStream();
                //提高效率，将自己字节流转为字符流
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                // The first line must equal KEY; a different line, or null when the client closes
                // early, closes the socket without starting a recording.
                if (!KEY.equals(br.readLine())) {
                    Log.d(TAG, "a client without this process's key, refused");
                    socket.close();
                    return;
                }
                String sr_info = br.readLine();

                Log.d(TAG, "server received a cmd="+sr_info);
                // Both recognised commands set 16000 Hz and differ only in the type stored on the
                // listener; an unknown command keeps the previous rate.
                if (ServerAudioRecord.START_RECORD_SR_16000.equals(sr_info)){
                    // 语音识别，16000采样频率
                    record_type = ServerAudioRecord.TYPE_SR_16000 ;
                    RecordThread.getInstance().setSampleRateInHz(16000);
                }else if (ServerAudioRecord.START_RECORD_WAKE_8000.equals(sr_info)){
                    // 语音唤醒
                    record_type = ServerAudioRecord.TYPE_WAKE_8000 ;
                    RecordThread.getInstance().setSampleRateInHz(16000);
                }
            } catch (IOException e) {
                // Only printed: execution continues and recording still starts for this socket.
                e.printStackTrace();
            }

            Listener l = new Listener() {
                @Override
                public int onRecord(byte[] bytes, int offset, int length) {

                    try {
                        if (socket == null) {
                            // Any non-zero return stops the read loop; -1 means onRecordEnd has
                            // already closed the socket.
                            return -1;
                        }

                        OutputStream os = socket.getOutputStream();
                        os.write(bytes, offset, length);

                        return 0; //继续录音
                    } catch (IOException e) {
                        Log.d(TAG, "Cache a IOException ,over the record");

                        // A failed write, for example after the client disconnected, returns -2,
                        // so recording stops after this buffer.
                        return -2; // 发送失败，停止录音
                    }
                }

                @Override
                void onRecordEnd() {
                    // Closing the socket is what the client sees as end of stream.
                    if (socket != null) {
                        try {
                            Log.d(TAG, "录音结束，关闭客户端连接");
                            socket.close();
                            socket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            l.type = record_type;
            RecordThread.getInstance().setListener(l);
            // start records on this executor thread and returns only when recording ends, so the
            // log below appears after the session has finished.
            RecordThread.getInstance().start();
            Log.d(TAG, "ServerHandlerThread run ok");
        }
    }

    /**
     * Only stops accepting new clients; a recording already in progress continues until its own
     * loop ends.
     */
    public void stopServer() {
        isServerRunning = false;
        try {
            if (serverSocket != null) {
                serverSocket.close(); // accept 阻塞中，关闭后才会退出
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 录音步骤：
     * 1. stop 当前录音
     * 2. 设置参数
     * 3. start
     * 4. 录音数据循环不断地发送出去给Client 如果 listener != null
     * 5. close 并通知 socket
     */
    public static class RecordThread {

        /**
         * Kept between sessions on the shared instance until setSampleRateInHz changes it.
         */
        private int sampleRateInHz = 16000; // default sample rate
        private Listener listener;
        private static RecordThread recordThread;

        private RecordThread() {
        }

        /**
         * Lazily creates one shared instance, so the listener and sample rate set by one handler
         * persist until the next handler overwrites them.
         */
        public static RecordThread getInstance() {
            if (recordThread == null) {
                recordThread = new RecordThread();
            }
            return recordThread;
        }

        public void start() {
            // runRecord sets the flag true again once startRecording has returned.
            isRecording = false; // 停止之前录音
            runRecord();
        }

        public void stop() {
            // The loop ends after its current read returns.
            isRecording = false;
        }

        // 录音参数设置
        public void setSampleRateInHz(int sampleRateInHz) {
            this.sampleRateInHz = sampleRateInHz;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        // 开启录音的同步动作
        public void runRecord() {
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            Log.d(TAG, "init AudioRecord");
            // Each read uses the minimum buffer size, while the recorder's internal buffer is ten
            // times that.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            byte[] audioBuffer = new byte[bufferSize];
            AudioRecord audioRecord  = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,channelConfig, audioFormat, bufferSize*10);
            try {

                audioRecord.startRecording();
                Log.d(TAG+"RESPONSE_SPEED_####", "start Recording");
                Log.d(TAG, "audioRecord.getState()="+audioRecord.getState());
                Log.d(TAG, "audioRecord.getRecordingState() ="+audioRecord.getRecordingState());

                isRecording = true;
                while (isRecording && listener != null) {
                    int count = audioRecord.read(audioBuffer, 0, bufferSize);
                    // A zero or negative read returns at once; the finally block still releases
                    // the recorder and notifies the listener.
                    if (count <= 0) {
                        Log.d(TAG, "record read error count="+count);
                        Log.d(TAG, "audioRecord.getState()="+audioRecord.getState());
                        Log.d(TAG, "audioRecord.getRecordingState() ="+audioRecord.getRecordingState());
                        return;
                    } else {
                        int ret = listener.onRecord(audioBuffer, 0, count);
                        // A non-zero return ends the loop after this buffer, and the finally block
                        // then closes the client.
                        if (ret!= 0) { // 非0， 错误，停止录音动作
                            isRecording = false;
                            Log.d(TAG, "a client close ,listener isNULL="+(listener == null) + ", ret="+ret);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                Log.d(TAG, "Record illegalStateException e="+e);
            } finally {
                Log.d(TAG, "record over");
                // Order: release the microphone, clear the flag, then let the listener close the
                // socket, so a client that reconnects finds the hardware free.
                audioRecord.release();
                audioRecord = null;
                // 录音结束
                isRecording = false;
                //录音通知服务端结束
                listener.onRecordEnd();
                Log.d(TAG, "本次录音已经停止");
            }
        }
    }

    /**
     * Inner (non-static) so implementations are created inside a server instance; onRecord's
     * return value decides whether RecordThread keeps reading.
     */
    private abstract class Listener {
        /*录音类型*/
        int type = 0;

        /**
         * 录音
         * @param buffer 本次录音数据
         * @param offset 偏移
         * @param length 长度
         * @return 0 继续录音，非0 停止录音，停止向Client端发送录音数据
         */
        abstract int onRecord(byte[] buffer, int offset, int length);

        /**
         * 录音结束
         */
        abstract void onRecordEnd();
    }
}
