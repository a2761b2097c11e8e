/*
 * Collects listener callbacks as "code message" strings in arrival order and answers queries on
 * them; every method that touches the list is synchronized, because callbacks come from SDK
 * threads while the test reads.
 */
package com.eltanix.sdk;

import java.util.ArrayList;
import java.util.List;

/** The callbacks a listener received, in order, as "code message". */
public class Events {
	private final List<String> events = new ArrayList<>();

	public synchronized void add(Object code, Object message) {
		// A code must not contain a space, because message and codes split each entry at its first
		// space.
		events.add(code + " " + message);
	}

	public synchronized List<String> all() {
		return new ArrayList<>(events);
	}

	/** The message of the first event with code, or null. */
	public synchronized String message(Object code) {
		for (String event : events) {
			// Matching on the code plus a space keeps code 20 from matching an entry of 209.
			if (event.startsWith(code + " ")) {
				return event.substring(event.indexOf(' ') + 1);
			}
		}
		return null;
	}

	/** The codes received, in order, leaving out those given. */
	public synchronized List<String> codes(Object... leftOut) {
		List<String> codes = new ArrayList<>();
		for (String event : events) {
			codes.add(event.substring(0, event.indexOf(' ')));
		}
		for (Object code : leftOut) {
			// String.valueOf lets int codes and string codes such as "volume" be left out alike.
			codes.removeIf(c -> c.equals(String.valueOf(code)));
		}
		return codes;
	}

	public boolean has(Object code) {
		return message(code) != null;
	}

	/**
	 * Gives up after the ten seconds of Audio.await and returns false then.
	 */
	public boolean await(final Object code) {
		return Audio.await(() -> has(code));
	}
}
