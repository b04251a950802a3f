/*
 * Callbacks for talk-group updates, private call state, peer talking and status text.
 */
package com.symbol.wsm.android.te.ua;

import com.symbol.wsm.android.sip.call.SipCall;

public interface TEAgentListener {
	void onTEUpdateTalkGroup();
	void onTEPrvtCallState(SipCall sipCall);
	void onTEPeerTalking(Boolean state);
	void onTEStatus(String msg);
}
