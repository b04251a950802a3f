package com.symbol.sip.interfaces;

import com.symbol.sip.enumerators.SipDialogStates;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;

/**
 * Callbacks a dialog's user receives when the dialog changes state, passes up a request or
 * response, or sees a sent request time out. Each callback carries the dialog, so one listener can
 * serve several dialogs.
 */
public interface SipDialogListenerInterface {
    public void onDialogStateChanged(SipDialogStates newState,
            SipDialogInterface sipDialog);

    public void onRequestFromDialog(SipRequest request,
            SipDialogInterface sipDialog);

    public void onRequestTimeOut(SipRequest request,
            SipDialogInterface sipDialog);

    public void onResponseFromDialog(SipResponse response,
            SipDialogInterface sipDialog);
}
