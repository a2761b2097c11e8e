/*
 * Pretty-prints JSON text for log output and falls back to the untouched input whenever the text
 * does not parse as an object or an array.
 */
package com.eltanix.sdk.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indents a JSON text for the logs.
 */
public class JSONFormat {

	/**
	 * Returns a JSON object or array indented; anything else, null included, comes back unchanged.
	 */
	public static String format(String text) {
		if (text == null) {
			return null;
		}
		// The trimmed copy is only used to detect and parse; on a failed parse the original text
		// is returned with its whitespace.
		String trimmed = text.trim();
		try {
			if (trimmed.startsWith("{")) {
				// Indents each nesting level by two spaces.
				return new JSONObject(trimmed).toString(2);
			}
			if (trimmed.startsWith("[")) {
				return new JSONArray(trimmed).toString(2);
			}
		} catch (JSONException e) {
			// Not JSON after all: logged as it is.
		}
		return text;
	}
}
