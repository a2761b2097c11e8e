/*
 * Starts a RecordThread on a silent fake microphone and waits until its listener reports a state
 * change. It then checks that isRecording is true, stops the thread, and checks that isRecording
 * is false once the thread has ended.
 */
package com.eltanix.sdk.core.audioRecord;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordThreadTest {
	@Test
	public void isRecordingWhileTheThreadRecords() throws Exception {
		Audio.microphone(Audio.silence(1000));
		final Events states = new Events();
		RecordThread thread = new RecordThread(RuntimeEnvironment.getApplication(), new RecordThread.Listener() {
			public void onStateChange(int type) {
				states.add(type, "");
			}

			public void onRecordData(byte[] buffer, int offset, int len) {
			}
		}, 16000);
		thread.start();
		// isRecording is checked only after the listener has reported the awaited state, so the
		// thread has had time to start recording.
		assertTrue(states.await(102));
		assertTrue(thread.isRecording());
		thread.stopRecord();
		// Waits up to 5000 ms for the thread to end, so the final check sees the state after
		// stopRecord has fully taken effect.
		thread.join(5000);
		assertFalse(thread.isRecording());
	}
}
