/*
 * Represents a SIP dialog: incoming requests and responses are handed to onRequest and onResponse
 * together with the connection that delivered them. Outgoing requests go through sendRequest,
 * which may throw. Ending the dialog is split between terminate and destroy.
 */
package com.symbol.sip.interfaces;

import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;

public interface SipDialogInterface {
    public void destroy();

    public String id();

    public void onRequest(SipRequest sipRequest, SipConnectionInterface connectSips);

    public void onResponse(SipResponse sipResponse, SipConnectionInterface connectSips);

    public SipRequest sendRequest(SipRequest sipRequest) throws Exception;

    public void sendResponse(SipRequest sipRequest, SipResponse sipResponse);

    public void terminate();
}
