/*
 * Builds 16 kHz 16-bit mono PCM (silence, a 440 Hz tone, and an utterance made from them), feeds
 * it to the SDK either as stream writes or as the Robolectric AudioRecord source, and waits on
 * conditions while running the main looper. At this format one millisecond is 32 bytes, and every
 * size here follows from that figure.
 */
package com.eltanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.ObjIntConsumer;

/** Test helpers: 16 kHz 16-bit mono PCM, the microphone, a temporary folder, waiting. */
public final class Audio {
	private Audio() {
	}

	public static byte[] silence(int millis) {
		return new byte[millis * 32];
	}

	/** A loud 440 Hz tone, which the stand-in engines hear as speech. */
	public static byte[] tone(int millis) {
		// millis * 32 bytes hold millis * 16 samples; the loop fills them two bytes at a time.
		byte[] pcm = new byte[millis * 32];
		for (int i = 0; i < pcm.length / 2; i++) {
			short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
			// Little-endian: the low byte first, then the high byte.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** An utterance between silences. */
	public static byte[] utterance() {
		// 3000 ms in all, i.e. 96000 bytes: a 1 s tone framed by silence.
		return concat(silence(500), tone(1000), silence(1500));
	}

	/** Hands pcm to write as an app would, in 100 ms pieces. */
	public static void write(byte[] pcm, ObjIntConsumer<byte[]> write) {
		for (int offset = 0; offset < pcm.length; offset += 3200) {
			// Each piece is 3200 bytes (100 ms); copyOfRange zero-pads past the end, so a final
			// partial piece is still handed over as 3200 bytes.
			write.accept(Arrays.copyOfRange(pcm, offset, offset + 3200), 3200);
		}
	}

	/** The microphone plays pcm, then silence, at about real time. */
	public static void microphone(final byte[] pcm) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int position;

			@Override
			public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Goes to zero once pcm is used up; the rest of the buffer is zero-filled, and the
				// full size is always returned, so the recorder never sees an end.
				int count = Math.max(0, Math.min(size, pcm.length - position));
				System.arraycopy(pcm, position, data, offset, count);
				Arrays.fill(data, offset + count, offset + size, (byte) 0);
				position += count;
				// Paces reads at real time: a 3200-byte read sleeps 100 ms.
				sleep(size / 32);
				return size;
			}
		});
	}

	/** A new folder, its path ending with a separator as the SDK expects. */
	public static String folder() {
		try {
			return Files.createTempDirectory("eltanix").toString() + "/";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper until condition holds, for ten seconds at most. */
	public static boolean await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// Polls every 20 ms and idles the main looper each time, so callbacks posted to it get
			// to run while the test waits.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			return true;
		} catch (Exception e) {
			// Exceptions from the condition are wrapped unchecked and fail the caller.
			throw new IllegalStateException(e);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}
}
