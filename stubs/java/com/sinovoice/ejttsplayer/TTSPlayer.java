/*
 * Stand-in for the third-party TTS player, which no registry serves. It has no voice: it needs the
 * three voice files, then "speaks" a text on its own thread at a fixed pace a character, reporting
 * each character's progress and the end, and can be paused, resumed and stopped. Only the members
 * that TTSSolution calls.
 */
package com.sinovoice.ejttsplayer;

import java.io.File;

public class TTSPlayer {
	/** Time spent on each character. */
	private static final long CHAR_MILLIS = 40;
	private static final int STATUS_IDLE = 0, STATUS_READY = 1, STATUS_PLAYING = 2, STATUS_PAUSED = 3;
	private static final int ERROR_STATE = 4, ERROR_VOICE_MISSING = 5;

	private int status = STATUS_IDLE;
	private String[] voiceFiles;
	/** Held for the voice; the stand-in makes no sound to scale. */
	private int volume;
	/** The thread of the current playback; null when nothing plays. */
	private Thread speaker;
	private TTSPlayerCompleteListener completeListener;
	private TTSPlayerErrorListener errorListener;
	private TTSPlayerProgressListener progressListener;

	/** Returns 0 when the Chinese, English and number voice files are all there, else 5. */
	public synchronized int init(String cnVoice, String enVoice, String dmVoice) {
		String[] files = {cnVoice, enVoice, dmVoice};
		for (String file : files) {
			if (!new File(file).isFile()) {
				return ERROR_VOICE_MISSING;
			}
		}
		voiceFiles = files;
		status = STATUS_READY;
		return 0;
	}

	/** 0 not initialised, 1 ready, 2 playing, 3 paused. */
	public synchronized int getStatus() {
		return status;
	}

	/** Parameter 0 is the volume, -32768 to 32767, 0 being normal. */
	public synchronized int setParam(int id, int value) {
		if (id != 0) {
			return -1;
		}
		volume = value;
		return 0;
	}

	/** Starts speaking text and returns at once; type is the audio stream, unused without sound. */
	public int play(int type, final String text) {
		synchronized (this) {
			if (status == STATUS_READY && voicesPresent()) {
				status = STATUS_PLAYING;
				speaker = new Thread(new Runnable() {
					public void run() {
						speak(text);
					}
				}, "TTSPlayer");
				speaker.start();
				return 0;
			}
		}
		return error(status == STATUS_READY ? ERROR_VOICE_MISSING : ERROR_STATE);
	}

	public int pause() {
		synchronized (this) {
			if (status == STATUS_PLAYING) {
				status = STATUS_PAUSED;
				return 0;
			}
		}
		return error(ERROR_STATE);
	}

	public int resume() {
		synchronized (this) {
			if (status == STATUS_PAUSED) {
				status = STATUS_PLAYING;
				notifyAll();
				return 0;
			}
		}
		return error(ERROR_STATE);
	}

	/** Ends the playback, which then reports its end. */
	public int stop() {
		synchronized (this) {
			if (speaker == null) {
				return error(ERROR_STATE);
			}
			finish();
		}
		completed();
		return 0;
	}

	/** Releases the voices: the player needs init again. */
	public synchronized int end() {
		speaker = null;
		status = STATUS_IDLE;
		notifyAll();
		return 0;
	}

	public void setCompleteListener(TTSPlayerCompleteListener listener) {
		completeListener = listener;
	}

	public void setErrorListener(TTSPlayerErrorListener listener) {
		errorListener = listener;
	}

	public void setProgressListener(TTSPlayerProgressListener listener) {
		progressListener = listener;
	}

	private void speak(String text) {
		Thread self = Thread.currentThread();
		try {
			for (int i = 0; i < text.length(); i++) {
				synchronized (this) {
					while (speaker == self && status == STATUS_PAUSED) {
						wait();
					}
					if (speaker != self) {
						return;
					}
				}
				if (progressListener != null) {
					progressListener.onProgressChange(i, text.length());
				}
				Thread.sleep(CHAR_MILLIS);
			}
			synchronized (this) {
				if (speaker != self) {
					return;
				}
				finish();
			}
			completed();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void finish() {
		speaker = null;
		status = STATUS_READY;
		notifyAll();
	}

	private void completed() {
		if (completeListener != null) {
			completeListener.onComplete();
		}
	}

	private boolean voicesPresent() {
		for (String file : voiceFiles) {
			if (!new File(file).isFile()) {
				return false;
			}
		}
		return true;
	}

	private int error(int error) {
		if (errorListener != null) {
			errorListener.onError(error);
		}
		return error;
	}
}
