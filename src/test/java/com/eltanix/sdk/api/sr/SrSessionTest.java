/*
 * Exercises the recognition session, which the SDK keeps one per process: the first setUp creates
 * it once and records what creation reported, and every test then asks getInstance again with its
 * own listener and resets the parameters, because earlier tests leave their settings on the shared
 * session. Each test drives it through the microphone, the stream or the socket recorder, and then
 * checks the order of the codes, leaving out volume (209) because how often it arrives varies.
 */
package com.eltanix.sdk.api.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.common.SpeechParameter;
import com.eltanix.sdk.core.audioRecord.ServerAudioRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/** SrSession is one per process: the first test's setUp creates it, with the socket recorder's server. */
@RunWith(RobolectricTestRunner.class)
public class SrSessionTest {
	/**
	 * Static, so every test uses the folder the shared session was created with.
	 */
	private static final String DIR = Audio.folder();
	private static final String GREETING = "Hello, what can I do for you?";
	/** What the listener was told while SrSession was created. */
	private static RecordingSrListener init;

	private final Application app = RuntimeEnvironment.getApplication();
	private RecordingSrListener events = new RecordingSrListener();
	private SrSession session;

	@Before
	public void setUp() {
		if (init == null) {
			// The session is created with the socket recorder switched on, so its server is set up
			// here.
			ServerAudioRecord.isUserThisFunction = true;
			init = events;
			SrSession.getInstance(app, events, DIR, true);
			assertTrue(events.await(201));
			// Later tests get a fresh listener; init keeps only the creation callbacks.
			events = new RecordingSrListener();
		}
		// Switched off so that tests use the plain recorder unless they turn it back on.
		ServerAudioRecord.isUserThisFunction = false;
		session = SrSession.getInstance(app, events, DIR, true);
		// Parameters are set again each time because the session and its settings outlive each
		// test.
		session.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_MIC);
		session.setParameter(SpeechParameter.PARAM_RESULT_TYPE, SpeechParameter.VALUE_RESULT_TYPE_PLAIN);
		session.setParameter(SpeechParameter.PARAM_SR_MODE, SpeechParameter.VALUE_SR_MODE_LOCAL_REC);
		session.setParameter(SpeechParameter.PARAM_CONTINUE_MULTI_SENTENCE_RECOGNITION, "0");
	}

	private void writeUtterance() {
		Audio.write(Audio.utterance(), session::writeAudio);
	}

	@Test
	public void initCopiesTheResourcesAndReportsSuccess() {
		assertEquals(Arrays.asList("201"), init.codes());
		assertTrue(new File(DIR + "resource/decoder.conf").isFile());
		// A null folder or a null context yields no session.
		assertNull(SrSession.getInstance(app, events, null, true));
		assertNull(SrSession.getInstance(null, events));
	}

	@Test
	public void recognisesTheMicrophone() {
		Audio.microphone(Audio.utterance());
		assertEquals(0, session.startListening());
		assertTrue(events.await(214));
		List<String> codes = events.codes(209);
		// 103 must be present, but its position relative to the other codes is not checked.
		assertTrue(codes.remove("103"));
		assertEquals(Arrays.asList("102", "205", "206", "210", "214"), codes);
		assertTrue(Integer.parseInt(events.message(209)) >= 0);
		// The text reflects the one-second tone inside utterance.
		assertTrue(events.message(210), events.message(210).startsWith("speech 1.00 s"));
	}

	@Test
	public void recognisesAStream() {
		session.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_STREAM);
		assertEquals(0, session.startListening());
		writeUtterance();
		// Stopping only after 206 lets recognition finish on the whole utterance.
		assertTrue(events.await(206));
		assertEquals(0, session.stopListening());
		assertTrue(events.await(214));
		assertEquals(Arrays.asList("205", "206", "210", "214"), events.codes(209));
		assertTrue(events.message(210).startsWith("speech 1.00 s"));
	}

	@Test
	public void jsonResultsCarryTheNlpSettings() throws Exception {
		session.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_STREAM);
		session.setParameter(SpeechParameter.PARAM_RESULT_TYPE, SpeechParameter.VALUE_RESULT_TYPE_NLU_JSON);
		session.setParameter(SpeechParameter.PARAM_LOCATION, "{\"province\":\"广东\",\"city\":\"深圳\",\"x\":\"114.05\",\"y\":\"22.54\"}");
		session.setParameter(SpeechParameter.PARAM_SET_NLP_SCENE, "music");
		session.startListening();
		writeUtterance();
		session.stopListening();
		assertTrue(events.await(214));
		JSONObject nlp = new JSONObject(events.message(211));
		assertEquals(events.message(210), nlp.getString("text"));
		assertEquals("music", nlp.getString("scene"));
		assertEquals("深圳", nlp.getString("city"));
		// The location is expected as x and y joined by a comma.
		assertEquals("114.05,22.54", nlp.getString("location"));

		// The scene holds for one NLP result; the location stays.
		events = new RecordingSrListener();
		// A new listener, with the scene not set again, shows which NLP setting carries over to
		// the next result.
		session = SrSession.getInstance(app, events, DIR, true);
		session.startListening();
		writeUtterance();
		session.stopListening();
		assertTrue(events.await(214));
		nlp = new JSONObject(events.message(211));
		assertFalse(nlp.has("scene"));
		assertEquals("深圳", nlp.getString("city"));
	}

	@Test
	public void silenceTimesOutWithNoInput() {
		// 2000 ms of silence against a 1000 ms timeout is expected to give 207 and 215 before 214.
		session.setParameter(SpeechParameter.PARAM_SR_SILENCE_TIMEOUT_LENGTH, "1000");
		Audio.microphone(Audio.silence(2000));
		session.startListening();
		assertTrue(events.await(214));
		List<String> codes = events.codes(209);
		assertTrue(codes.remove("103"));
		assertEquals(Arrays.asList("102", "207", "215", "214"), codes);
	}

	@Test
	public void cancelDropsTheSession() {
		Audio.microphone(Audio.utterance());
		session.startListening();
		assertTrue(events.await(205));
		assertEquals(0, session.cancel());
		assertTrue(events.await(103));
		// Leaves time for a late result to arrive before checking that none came.
		Audio.sleep(300);
		assertFalse(events.has(210));
		assertFalse(events.has(214));
	}

	@Test
	public void continuousRecognitionKeepsRecordingPastSpeechEnd() {
		session.setParameter(SpeechParameter.PARAM_CONTINUE_MULTI_SENTENCE_RECOGNITION, "1");
		Audio.microphone(Audio.utterance());
		session.startListening();
		assertTrue(events.await(206));
		// Waits past speech end to show that recording goes on in continuous mode.
		Audio.sleep(300);
		assertTrue(session.isRecording());
		session.stopListening();
		assertTrue(events.await(214));
		assertTrue(events.has(210));
	}

	@Test
	public void badValuesAreRefused() {
		// -1 refuses a value outside the accepted set; -2 refuses null audio or a zero length.
		assertEquals(-1, session.setParameter(SpeechParameter.PARAM_SR_MODE, "fast"));
		assertEquals(-1, session.setParameter(SpeechParameter.PARAM_CONTINUE_MULTI_SENTENCE_RECOGNITION, "yes"));
		assertEquals(-2, session.writeAudio(null, 0));
		assertEquals(-2, session.writeAudio(new byte[320], 0));
	}

	@Test
	public void cloudOnlyNeedsTheNetwork() {
		// Removes the active network so that cloud-only mode cannot start.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		session.setParameter(SpeechParameter.PARAM_SR_MODE, SpeechParameter.VALUE_SR_MODE_CLOUD_REC);
		// The same code is both returned and sent to the listener.
		assertEquals(216, session.startListening());
		assertTrue(events.await(216));
		assertFalse(session.isRecording());
	}

	@Test
	public void dictionaryGreetingsAndConfidence() {
		session.setConfidenceLevel(0.5f);
		assertEquals(0, session.uploadDict("{\"words\":[{\"w\":\"Eltanix\",\"p\":\"el ta nix\",\"weight\":\"0.8\"}]}"));
		assertTrue(events.await(203));
		session.getGreetings();
		assertTrue(events.await(213));
		assertEquals(GREETING, events.message(213));
	}

	@Test
	public void recordsThroughTheSocketRecorder() {
		ServerAudioRecord.isUserThisFunction = true;
		Audio.microphone(Audio.utterance());
		session.startListening();
		assertTrue(events.await(214));
		List<String> codes = events.codes(209);
		assertTrue(codes.remove("103"));
		assertEquals(Arrays.asList("102", "205", "206", "210", "214"), codes);
	}

	@Test
	public void socketRecorderServesOnlyThisProcess() throws Exception {
		Audio.microphone(Audio.silence(1000));
		// A connection to the recorder port 7777 from outside gets its request ignored: the read
		// sees end of stream (-1) rather than audio.
		try (Socket outsider = new Socket(InetAddress.getLoopbackAddress(), 7777)) {
			outsider.setSoTimeout(5000);
			outsider.getOutputStream().write((ServerAudioRecord.START_RECORD_SR_16000 + "\r\n").getBytes());
			assertEquals(-1, outsider.getInputStream().read());
		}
	}

	@Test
	public void stopBeforeTheSocketRecorderRunsIsKept() {
		ServerAudioRecord.isUserThisFunction = true;
		Audio.microphone(Audio.silence(5000));
		session.startListening();
		// 102 shows that the first recording has begun before the second start.
		assertTrue(events.await(102));
		// The new session's recorder waits for the old one to close.
		session.startListening();
		session.stopListening();
		assertTrue(events.await(214));
	}

	@Test
	public void startingAgainEndsTheOldRecording() {
		Audio.microphone(Audio.utterance());
		session.startListening();
		assertTrue(events.await(102));
		// A second start returns 0 and the first recording still ends with a result.
		assertEquals(0, session.startListening());
		assertTrue(events.await(214));
		assertTrue(events.has(210));
	}

	@Test
	public void isRecordingFollowsTheMicrophone() {
		Audio.microphone(Audio.silence(1000));
		session.startListening();
		assertTrue(session.isRecording());
		session.stopListening();
		assertFalse(session.isRecording());
		assertTrue(events.await(214));
	}
}
