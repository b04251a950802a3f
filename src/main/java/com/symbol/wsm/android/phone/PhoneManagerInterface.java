/*
 * Callbacks through which PhoneManager pushes TE status, talk group, peer talking and private call
 * state to the UI, and asks whether the mobile side is idle.
 */
package com.symbol.wsm.android.phone;

import com.symbol.wsm.android.sip.call.SipCall;

public interface PhoneManagerInterface {
    public void teUpdateServiceState(int state);

    public boolean isMobileIdle();
    public void teUpdateStatus(String status); 
    public void teUpdateCallState(SipCall scall);
    public void teUpdateTalkGroup();
    public void tePeerTalking(Boolean flag); 
}
