/*
 * Creates the recognition session over an empty new folder without the copy flag, and expects
 * exactly one callback, the failure 202.
 */
package com.eltanix.sdk.api.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltanix.sdk.Audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Its own class, so its own JVM: the decoder is created once per process. */
@RunWith(RobolectricTestRunner.class)
public class SrInitFailureTest {

	@Test
	public void missingResourcesFailInit() {
		RecordingSrListener events = new RecordingSrListener();
		SrSession.getInstance(RuntimeEnvironment.getApplication(), events, Audio.folder(), false);
		assertTrue(events.await(202));
		// No other callback may follow the failure.
		assertEquals(Arrays.asList("202"), events.codes());
	}
}
