/*
 * Exercises the speech-output session: the first setUp builds one session that initialises the
 * player and waits for success, and every test then builds a new TtsSession with its own listener
 * over the same folder. Tests follow playback through the recorded callbacks and the isSpecking
 * and isPaused flags, waiting with Audio.await because playback runs off the test thread.
 */
package com.eltanix.sdk.api.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.SpeechParameter;
import com.eltanix.sdk.core.intelligentSpeech.TTSSolution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TtsSessionTest {
	private static final String DIR = Audio.folder();
	/** What the first session, which initialised the player, was told. */
	private static RecordingTtsListener first;

	private RecordingTtsListener events = new RecordingTtsListener();
	private TtsSession session;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		if (first == null) {
			first = events;
			session = new TtsSession(context, events, DIR, true);
			// Later sessions are only made once the shared player reports success.
			assertTrue(events.await(SpeechConstant.STATE_TTS_INIT_SUCCESS));
			events = new RecordingTtsListener();
		}
		session = new TtsSession(context, events, DIR, true);
	}

	@Test
	public void initCopiesTheVoicesAndReportsSuccess() {
		assertTrue(new File(DIR + "tts/libZhangNan_CN.so").isFile());
		assertEquals(Arrays.asList(SpeechConstant.STATE_TTS_INIT_SUCCESS + " 初始化成功"), first.all());
	}

	@Test
	public void speaksTheTextCharacterByCharacter() {
		assertEquals(0, session.startSpeak("hello"));
		assertTrue(events.await("completed"));
		// One progress step per character: "hello" gives 0/5 to 4/5, and no audio data callback is
		// expected in the list.
		assertEquals(Arrays.asList("begin ", "progress 0/5", "progress 1/5", "progress 2/5", "progress 3/5",
				"progress 4/5", "completed "), events.all());
	}

	@Test
	public void emptyTextIsRefused() {
		assertEquals(SpeechConstant.STATE_ERROR_INVALID_PARAM, session.startSpeak(""));
		assertEquals(SpeechConstant.STATE_ERROR_INVALID_PARAM, session.startSpeak(null));
	}

	@Test
	public void pausesAndResumes() {
		session.startSpeak("a longer sentence to speak");
		assertTrue(Audio.await(session::isSpecking));
		session.pauseSpeak();
		assertTrue(Audio.await(session::isPaused));
		int heard = events.all().size();
		Audio.sleep(200);
		// No callback may arrive for 200 ms while paused.
		assertEquals(heard, events.all().size());
		session.resumeSpeak();
		assertTrue(Audio.await(session::isSpecking));
		assertTrue(events.await("completed"));
		assertFalse(session.isSpecking());
	}

	@Test
	public void speakingWhilePausedStartsTheNewText() {
		session.startSpeak("a longer sentence to speak");
		assertTrue(Audio.await(session::isSpecking));
		session.pauseSpeak();
		assertTrue(Audio.await(session::isPaused));
		session.startSpeak("ok");
		// "ok" has two characters, so 1/2 is its last progress step.
		assertTrue(Audio.await(() -> events.all().contains("progress 1/2")));
		assertTrue(Audio.await(() -> !session.isSpecking()));
		// Starting new text over a paused one must not raise state 4.
		assertFalse(events.has(4));
	}

	@Test
	public void stopInterruptsThePlayback() {
		session.startSpeak("a longer sentence to speak");
		assertTrue(events.await("begin"));
		session.stopSpeak();
		assertTrue(events.await("interrupted"));
		assertFalse(events.has("completed"));
		assertFalse(session.isSpecking());
	}

	@Test
	public void speaksWithNoListenerSet() {
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on any thread, including playback threads, which would not
		// otherwise fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
		try {
			// Clears the listener on the shared player to show that playback runs with none set.
			TTSSolution.getInstance(RuntimeEnvironment.getApplication(), DIR, true).setListener(null);
			session.startSpeak("hello");
			assertTrue(Audio.await(session::isSpecking));
			assertTrue(Audio.await(() -> !session.isSpecking()));
			// Gives any late thread failure time to reach errors.
			Audio.sleep(100);
			assertEquals(Arrays.asList(), errors);
		} finally {
			// Restored so that the collecting handler does not leak into other tests.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void pauseWhileSilentIsAStateError() {
		session.pauseSpeak();
		// Pausing with nothing playing is reported as state 4.
		assertTrue(events.await(4));
	}

	@Test
	public void parametersLeaveThePlayerSpeaking() {
		// Both changes are accepted with 0, and the speech after them still completes.
		assertEquals(0, session.setParameter(SpeechParameter.TTS.PARAM_TTS_STREAM_TYPE, AudioManager.STREAM_ALARM));
		assertEquals(0, session.setParameter(SpeechParameter.TTS.PARAM_TTS_VOLUME, SpeechParameter.TTS.VALUE__VOLUME_MAX));
		session.startSpeak("ok");
		assertTrue(events.await("completed"));
	}
}
