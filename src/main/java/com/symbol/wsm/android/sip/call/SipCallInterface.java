package com.symbol.wsm.android.sip.call;

import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.parser.SipUri;
import com.symbol.wsm.android.phone.PhoneProfile;

/**
 *
 *Basic user agent should implement this interface to be notified of changes that affect calls.
 *
 */

public interface SipCallInterface {

	/**
	 * Called with the INVITE's Call-ID before the call's transaction exists; removeCall uses the
	 * same id once the call is ENDED.
	 */
	void addCall(String id, SipCall call);
	SipConnectionInterface sipConnection(SipUri uri);
	void removeCall(String id);
	void onCallFailure(SipCall call);
	void onCallEstablished(SipCall call);
	void onCallEnded(SipCall call);
	void onCallSuspended(SipCall call);
	PhoneProfile phoneProfile();
    SipCall activeCall();
}
