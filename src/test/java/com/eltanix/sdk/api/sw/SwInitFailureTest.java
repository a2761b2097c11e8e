/*
 * Creates the wake-up session over an empty folder without the copy flag and expects a single
 * failure status.
 */
package com.eltanix.sdk.api.sw;

import static org.junit.Assert.assertEquals;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.common.SpeechConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Its own class, so its own JVM: the wake-up engine is created once per process. */
@RunWith(RobolectricTestRunner.class)
public class SwInitFailureTest {

	@Test
	public void missingWakeWordFailsInit() {
		RecordingSwListener events = new RecordingSwListener();
		SwSession.getInstance(RuntimeEnvironment.getApplication(), events, Audio.folder(), false);
		// Checked right away with no wait, so the failure must be reported before getInstance
		// returns.
		assertEquals(Arrays.asList(SpeechConstant.STATE_SW_INIT_FAILED + " 初始化失败"), events.all());
	}
}
