/*
 * Starts the audio server and waits until its log shows it is waiting for a connection. It then
 * stops the server and checks that port 7777 on loopback can be bound again. This shows that
 * stopServer releases the listening socket even while accept is blocked.
 */
package com.eltanix.sdk.core.audioRecord;

import static org.junit.Assert.assertTrue;

import com.eltanix.sdk.Audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServerAudioRecordTest {
	/** True when nothing listens on the recorder's port; binding it does not wake a waiting accept. */
	private static boolean portFree() {
		// Binding with a backlog of 50 succeeds only when no socket holds the port.
		// Try-with-resources closes the probe at once, so the probe never keeps the port itself.
		try (ServerSocket probe = new ServerSocket(7777, 50, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void stopServerClosesThePortWhileWaiting() {
		ServerAudioRecord server = new ServerAudioRecord();
		server.startServer();
		// The server logs before it waits in accept; probing the port could take it from the server.
		assertTrue(Audio.await(() -> ShadowLog.getLogsForTag("ServerAudioRecord_PASS_Eltanix").stream()
				.anyMatch(log -> log.msg.contains("waiting"))));
		server.stopServer();
		// The probe goes through Audio.await instead of running once, because the socket may close
		// only after stopServer has returned.
		assertTrue(Audio.await(ServerAudioRecordTest::portFree));
	}
}
