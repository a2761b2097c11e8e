/*
 * Runs the SDK end to end on a real WAV file: the samples are pulled out of the file's data chunk,
 * fed to wake-up through the mocked microphone, then fed again to recognition, and finally the
 * given text is spoken. Every listener prints its callbacks, and the ones that close a phase set
 * the shared done flag. waitUntilDone polls that flag and resets it, so the phases run strictly
 * one after another. PSDKInitializer.initialize must run before any session is created.
 */
package com.eltanix.example;

import android.app.Application;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.api.sr.ISrListener;
import com.eltanix.sdk.api.sr.SrSession;
import com.eltanix.sdk.api.sw.ISwListener;
import com.eltanix.sdk.api.sw.SwSession;
import com.eltanix.sdk.api.tts.ITtsListener;
import com.eltanix.sdk.api.tts.TtsSession;
import com.eltanix.sdk.common.PSDKInitializer;
import com.eltanix.sdk.common.SpeechParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * What an app does with the SDK: wakes up on the WAV file given as -Daudio (16 kHz, 16-bit, mono),
 * heard through the microphone, recognises the same file, then speaks -Dtext, printing every
 * callback. Run by: mvn -q test -Dtest=SpeechExample -Daudio=FILE.wav -Dtext="TEXT"
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {
	/**
	 * Set from SDK callback threads and read by the polling loop in waitUntilDone.
	 */
	private volatile boolean done;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String dir = Audio.folder();
		byte[] pcm = pcm(Files.readAllBytes(Paths.get(System.getProperty("audio"))));

		PSDKInitializer.initialize(app);

		System.out.println("== wake-up");
		// The microphone source must be set before startListening, or the recorder reads whatever
		// source was there before.
		Audio.microphone(pcm);
		SwSession sw = SwSession.getInstance(app, new ISwListener() {
			public void onSwStatus(int state, String message) {
				print("onSwStatus", state, message);
			}

			public void onWakeup() {
				print("onWakeup", "", "");
				done = true;
			}

			public void onWakeupEvent(String event) {
				print("onWakeupEvent", "", event);
			}

			public void onVolumeLevel(int volume) {
			}

			public void onAudioRecord(byte[] data, int length) {
			}
		}, dir, true);
		sw.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_MIC);
		sw.startListening();
		// pcm.length / 32 is the audio length in milliseconds (32 bytes per millisecond at 16 kHz,
		// 16-bit mono); a 5 s file of 160000 bytes waits up to 5000 + 2000 ms.
		waitUntilDone(pcm.length / 32 + 2000);
		sw.stopListening();

		System.out.println("== recognition");
		// Rewinds the microphone to the start of the file for recognition.
		Audio.microphone(pcm);
		SrSession sr = SrSession.getInstance(app, new ISrListener() {
			public void onSrMsgProc(int msgType, long session, String json) {
				print("onSrMsgProc", msgType, json + (msgType == 209 ? " " + session : ""));
				// Code 214 closes the phase; |= keeps done true once it has been set.
				done |= msgType == 214;
			}
		}, dir, true);
		sr.startListening();
		waitUntilDone(pcm.length / 32 + 8000);

		System.out.println("== text to speech");
		TtsSession tts = new TtsSession(app, new ITtsListener() {
			public void onPlayBegin() {
				print("onPlayBegin", "", "");
			}

			public void onPlayCompleted() {
				print("onPlayCompleted", "", "");
				done = true;
			}

			public void onPlayInterrupted() {
				print("onPlayInterrupted", "", "");
			}

			public void onProgressReturn(int length, int progress) {
				print("onProgressReturn", progress, "of " + length);
			}

			public void onTtsState(int state, String message) {
				print("onTtsState", state, message);
				done = true;
			}

			public void onAudioData(int length, short[] data) {
			}
		}, dir, true);
		// Waits for the first onTtsState, success or failure, before speaking.
		waitUntilDone(10000);
		tts.startSpeak(System.getProperty("text"));
		waitUntilDone(60000);
	}

	/**
	 * Ends at whichever comes first: done, millis, or the ten seconds that Audio.await allows.
	 */
	private void waitUntilDone(long millis) {
		long end = System.currentTimeMillis() + millis;
		Audio.await(() -> done || System.currentTimeMillis() > end);
		// Cleared so that the next phase waits for its own closing callback.
		done = false;
	}

	private static void print(String callback, Object code, String message) {
		System.out.println(callback + " " + code + " " + message);
	}

	/** The samples of a WAV file's data chunk. */
	private static byte[] pcm(byte[] wav) {
		ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Skips the 12-byte RIFF header, then moves from chunk to chunk: each has a 4-byte id and
		// a 4-byte little-endian size.
		int offset = 12;
		while (offset + 8 <= wav.length) {
			int size = buffer.getInt(offset + 4);
			if (new String(wav, offset, 4).equals("data")) {
				// The end is clamped to the file length, so a size larger than the file returns
				// only the bytes present.
				return Arrays.copyOfRange(wav, offset + 8, Math.min(wav.length, offset + 8 + size));
			}
			// Bodies are padded to an even length: a fmt chunk of size 16 at offset 12 leads to
			// offset 36, and a size of 3 skips 12 bytes.
			offset += 8 + size + (size & 1);
		}
		throw new IllegalArgumentException("no data chunk in the WAV file");
	}
}
