/*
 * Records every recognition message into Events so that tests can assert the order of the codes
 * and their payloads.
 */
package com.eltanix.sdk.api.sr;

import com.eltanix.sdk.Events;

/** Records each message as "code text"; for the volume (209) the text is the level. */
class RecordingSrListener extends Events implements ISrListener {
	public void onSrMsgProc(int msgType, long session, String json) {
		// Any other message keeps its JSON text as received.
		add(msgType, msgType == 209 ? String.valueOf(session) : json);
	}
}
