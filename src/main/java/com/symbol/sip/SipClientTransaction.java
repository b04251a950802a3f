/*
 * Runs the client side of one SIP request as a state machine over SipTransactionStates. The
 * constructor picks the starting state from the method (CALLING for INVITE, TRYING otherwise),
 * arms the timers and sends the request. onResponse then moves the state on each provisional or
 * final response, and onTimerExpired handles resends and timeouts. Every DTimer gets this object
 * as its callback and an id from the timers ordinal, so onTimerExpired dispatches on that id
 * together with the current state, and a timer firing in any other state does nothing. Results
 * reach the transaction user through onResponseFromClientTransaction or onRequestTimeOut.
 */
package com.symbol.sip;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SipClientTransactionFailure;
import com.symbol.sip.interfaces.SipClientTransactionInterface;
import com.symbol.sip.interfaces.SipClientTransactionListenerInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.headers.SipHeaderCSeq;
import com.symbol.sip.parser.headers.SipHeaderCallId;
import com.symbol.sip.parser.headers.SipHeaderFrom;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.sip.parser.headers.SipHeaderVia;
import com.symbol.sip.parser.methods.SipCancelRequest;
import com.symbol.sip.parser.methods.SipInviteRequest;
import com.symbol.wsm.android.tools.DTimer;
import com.symbol.wsm.android.transport.NetProtocols;

/**
 * SIP client transaction.
 */
public class SipClientTransaction extends SipTransaction implements SipClientTransactionInterface{
	/**
	 * Wait before the first resend of an INVITE over UDP; each resend doubles it, so the waits run
	 * 1, 2, 4.
	 */
	private double timerAValue = 1.;
	/**
	 * Wait before the first resend of a non-INVITE over UDP; it doubles per resend while TRYING,
	 * capped at 4.0.
	 */
	private double timerEValue = 1.;

	/**
	 * resendAttemp is incremented before it is compared with this value. Starting from 0, two
	 * resends happen and the third timer firing ends the transaction.
	 */
	private int RESEND_ATTEMP_MAX = 2;

	private DTimer timerA = null;
	private DTimer timerB = null;
	private DTimer timerD = null;
	private DTimer timerE = null;
	private DTimer timerF = null;
	private DTimer timerK = null;
	private DTimer timerM = null;
	private DTimer timerCustom = null;
	
	private SipClientTransactionListenerInterface _transactionUser = null;
	private SipServerTransactionInterface _relatedServerTransaction = null;
	
	/**
	 * ACK for an error final response to an INVITE, kept so it can be sent again when that
	 * response is retransmitted.
	 */
	private SipRequest _ack = null;

	public SipClientTransaction(SipRequest req, SipConnectionInterface sipConnection, SipClientTransactionListenerInterface transactionUser) 
			throws SipClientTransactionFailure{
		super(req,sipConnection,false);

		_transactionUser = transactionUser;

		// With a null request no state is set, no timer is armed and nothing is sent.
		if(_request!=null){
			if(_request.method()==SipMethods.INVITE){
				setState(SipTransactionStates.CALLING);
				// Timer B limits the whole INVITE attempt to 32.0 on any transport; the resend
				// timers A and E exist only on UDP.
				timerB = new DTimer(32.0, timers.TIMER_B.ordinal(), this);
				if(_sipConnection.protocol() == NetProtocols.UDP){ 
					timerA = new DTimer(timerAValue, timers.TIMER_A.ordinal(), this); //Double the value for every transmission
				}
			}
			else{
				setState(SipTransactionStates.TRYING);
				timerF = new DTimer(32.0, timers.TIMER_F.ordinal(), this);
				if(_sipConnection.protocol() == NetProtocols.UDP){
					timerE = new DTimer(timerEValue, timers.TIMER_E.ordinal(), this);
				}
			}
			// Let's send the message
			if(!_sipConnection.sendRequest(_request)){
				logErr("Failed to send request due to transport error for client transaction "+id());
				// in case of error, we are done
				setState(SipTransactionStates.TERMINATED);
				throw new SipClientTransactionFailure("Out of WiFi coverage? This exception is ok ==> Failed to send request due to transport error");
			}
		}
	}

	public SipClientTransaction(SipRequest req, SipConnectionInterface sipConnection, SipClientTransactionListenerInterface transactionUser, 
															SipServerTransactionInterface serverTransaction) throws SipClientTransactionFailure{
		// The server transaction is linked only after the request was sent; if the send fails, the
		// exception leaves before registration.
		this(req, sipConnection, transactionUser);
		_relatedServerTransaction = serverTransaction;
		_relatedServerTransaction.addRelatedClientTransaction(this);
	}	

	public SipClientTransaction(SipRequest req, SipConnectionInterface sipConnection, SipClientTransactionListenerInterface transactionUser, 
															double CancelTimeOut) throws SipClientTransactionFailure{
		this(req, sipConnection, transactionUser);
		// Armed only after a successful send. If it fires before the transaction is done,
		// onTimerExpired cancels the INVITE and reports a synthesized 408.
		timerCustom = new DTimer(CancelTimeOut, timers.TIMER_CUSTOM.ordinal(), this);
	}	

	public boolean isCompleted(){
		// CANCELED and ACCEPTED count as done here, so the custom cancel timer does nothing in
		// those states.
		switch(_state){
			case TERMINATED:
			case COMPLETED:
			case CANCELED:
			case ACCEPTED:
				return true;
			default:
				break;	
		}
		return false;
	}

	public SipServerTransactionInterface relatedServerTransaction(){
		return _relatedServerTransaction;
	}

	/**
	 * Returns a new CANCEL transaction only when the INVITE is in PROCEEDING. In any other state
	 * it just marks CANCELED and returns null, and onResponse sends the CANCEL on the next
	 * provisional response. For a non-INVITE request the state is left unchanged.
	 */
	public SipClientTransaction cancelInvite(){
		SipClientTransaction returnedTransaction = null;
		// Check if current instance is about a INVITE request, otherwise we return null
		if(_request.method()==SipMethods.INVITE){
			// Check if the final response was received, and returns null, otherwise
			if(_state==SipTransactionStates.PROCEEDING){
				setState(SipTransactionStates.CANCELED);
				try {
					SipCancelRequest cancel = new SipCancelRequest((SipInviteRequest)_request);
					// The CANCEL transaction reports to the same transaction user. If it cannot be
					// built, the state stays CANCELED and null is returned.
					returnedTransaction = new SipClientTransaction(cancel, _sipConnection, _transactionUser);
				} catch (SipClientTransactionFailure e) {
					logErr("Cannot create client transaction "+_id);
					returnedTransaction = null;
				}
			}
			else{
				setState(SipTransactionStates.CANCELED);
				logWrn("Delaying canceling client transaction "+_id);
			}
		}
		else{
			logErr("Cannot CANCEL non INVITE client transaction "+_id);
		}

		return returnedTransaction;
	}

	public void setResponse(SipResponse resp){
		_response = resp;
		// The top Via is dropped only if it is this end's own: sentBy must equal localIp:localPort
		// exactly and the protocol must match.
		String localSentBy = _sipConnection.localIp()+":"+_sipConnection.localPort();
		SipHeaderVia v = _response.headerVia();
		if(v!=null && v.sentBy().equals(localSentBy) && v.protocol()==_sipConnection.protocol()){
			// remove the Via assigned to the Request
			_response.deleteTopHeader(SipHeaders.VIA);
		}
	}

	public void onResponse(SipResponse resp, SipConnectionInterface cnx){

		int statusCode = resp.statusCode();
		SipMethods method = resp.method();

		_response = resp;

		// Status codes up to 199 are provisional; anything above is final and is handled per
		// method below.
		if(statusCode<=199){
			switch(_state){
				case CALLING:
				case PROCEEDING:
				case TRYING:
				{
					// go to the proceeding state
					setState(SipTransactionStates.PROCEEDING);
					resp.deleteTopHeader(SipHeaders.VIA);
					_transactionUser.onResponseFromClientTransaction(statusCode,resp,this);
				}
				break;
				case CANCELED:
					// A provisional response after a deferred cancel moves the state to PROCEEDING
					// so that cancelInvite can now send the CANCEL. The returned transaction is
					// not kept, and this response is not passed to the user.
					setState(SipTransactionStates.PROCEEDING);
					cancelInvite();
					break;
				default:
					// receiving something in the completed state does not really matter.
					// We are about to terminate the transaction anyway.
					break;
			}
		}else{
			// method is the response's own method, so responses to INVITE follow the INVITE rules
			// and all others, CANCEL included, follow the non-INVITE rules.
			if(method==SipMethods.INVITE){
				switch(_state){
					case CALLING:
					case PROCEEDING:
					case CANCELED:
						// 2xx goes to ACCEPTED with timer M; 300 and above goes to COMPLETED with
						// an ACK sent by this transaction itself.
						if(statusCode<=299){
							// goes to the accepted state
							setState(SipTransactionStates.ACCEPTED);
							timerM = new DTimer(32.0, timers.TIMER_M.ordinal(), this);
						}
						else{
							// go to the completed state
							setState(SipTransactionStates.COMPLETED);
							_ack = createAck(resp);
							// For reliable transports, move directly in terminated state
							_sipConnection.sendRequest(_ack);
							if(_sipConnection.protocol() == NetProtocols.UDP){
								timerD = new DTimer(32.0, timers.TIMER_D.ordinal(), this);
							}
							else{
								setState(SipTransactionStates.TERMINATED);
							}
						}

						resp.deleteTopHeader(SipHeaders.VIA);
						_transactionUser.onResponseFromClientTransaction(statusCode,resp,this);
						break;
					case ACCEPTED:
						// Further 2xx responses in ACCEPTED still reach the user, with their Via
						// left in place; other codes are dropped.
						if(statusCode<=299){
							_transactionUser.onResponseFromClientTransaction(statusCode,resp,this);
						}
						break;
					case COMPLETED:
						logWrn("Received re-transmitted response for client transaction "+_id);
						// Answers the retransmitted error response by resending the stored ACK,
						// then falls into default.
						_sipConnection.sendRequest(_ack);
					default:
						break;
				}
			}else{
				switch(_state){
					case PROCEEDING:
					case TRYING:
					{
						setState(SipTransactionStates.COMPLETED);
						if(_sipConnection.protocol() == NetProtocols.UDP){
							// Over UDP, timer K at 5.0 keeps the transaction in COMPLETED so
							// retransmitted final responses are ignored before termination.
							timerK = new DTimer(5.0, timers.TIMER_K.ordinal(), this);
						}
						else{
							setState(SipTransactionStates.TERMINATED);
						}

						// Final responses to a CANCEL end its transaction without notifying the
						// user.
						if(method!=SipMethods.CANCEL){
							// remove the Via assigned to the Request
							resp.deleteTopHeader(SipHeaders.VIA);
	
							_transactionUser.onResponseFromClientTransaction(statusCode,resp,this);
						}
					}
					break;
					case COMPLETED:
						logErr("Ignoring re-transmitted response for client transaction "+_id);
						break;
					default:
						break;
				}
			}
		}
	}

	public void onTimerExpired( int timerId ){
		if(timerId==timers.TIMER_A.ordinal() && _state==SipTransactionStates.CALLING){
			log("Timer A terminate transaction "+_id);
			// Trace with RESEND_ATTEMP_MAX 2 and a count starting at 0: the first firing resends
			// and rearms at 2.0, the second resends and rearms at 4.0, and the third exceeds the
			// maximum and reports the timeout.
			resendAttemp++;
			if(resendAttemp > RESEND_ATTEMP_MAX){
				setState(SipTransactionStates.TERMINATED);
				// A 408 is built from the request so that _response holds a final result even
				// though none arrived.
				_response = _request.response(408);
				_response.deleteTopHeader(SipHeaders.VIA);
				_transactionUser.onRequestTimeOut(_request,this);	
			}
			else{
				logErr("Re-sending the request for the "+resendAttemp+" time ...");
				_sipConnection.sendRequest(_request);
				timerAValue = 2. * timerAValue;
				timerA = new DTimer(timerAValue, timers.TIMER_A.ordinal(), this);
			}
		}
		else if(timerId==timers.TIMER_B.ordinal() && _state==SipTransactionStates.CALLING){
			// Acts only while still CALLING; once a provisional response has moved the state on,
			// this firing is ignored.
			logErr("Timer B fired for client transaction "+_id);
			setState(SipTransactionStates.TERMINATED);
			_response = _request.response(408);
			_response.deleteTopHeader(SipHeaders.VIA);
			_transactionUser.onRequestTimeOut(_request,this);	
		}
		else if(timerId==timers.TIMER_D.ordinal() && _state==SipTransactionStates.COMPLETED){
			logDbg("Timer D fired for client transaction "+_id);
			setState(SipTransactionStates.TERMINATED);
		}
		else if(timerId == timers.TIMER_K.ordinal() && _state == SipTransactionStates.COMPLETED){
			logDbg("Timer K fired for client transaction "+_id);
			setState(SipTransactionStates.TERMINATED);
		}
		else if(timerId == timers.TIMER_M.ordinal() && _state == SipTransactionStates.ACCEPTED){
			logDbg("Timer M fired for client transaction "+_id);
			setState(SipTransactionStates.TERMINATED);
		}
		else if(timerId == timers.TIMER_E.ordinal() && (_state == SipTransactionStates.TRYING || _state == SipTransactionStates.PROCEEDING)){
			logErr("Timer E fired for client transaction "+_id);
			resendAttemp ++;
			if(resendAttemp > RESEND_ATTEMP_MAX){
				setState(SipTransactionStates.TERMINATED);
				_response = _request.response(408);
				_response.deleteTopHeader(SipHeaders.VIA);
				_transactionUser.onRequestTimeOut(_request,this);
			}
			else{
				log("Re-sending the request for the "+resendAttemp+" time ...");
				_sipConnection.sendRequest(_request);
				// In TRYING the wait doubles up to 4.0 (1, 2, 4). Once a provisional response has
				// put the transaction in PROCEEDING, resends come every 4.0.
				if(_state==SipTransactionStates.TRYING){
					timerEValue = 2 * timerEValue;
					timerEValue = Math.min(timerEValue, 4.0);
					timerE = new DTimer(timerEValue, timers.TIMER_E.ordinal(), this);
				}
				else{
					timerE = new DTimer(4.0, timers.TIMER_E.ordinal(), this);
				}
			}
		}
		else if(timerId == timers.TIMER_F.ordinal() && (_state == SipTransactionStates.TRYING || _state == SipTransactionStates.PROCEEDING)){
			log("Timer F fired for client transaction "+_id);
			setState(SipTransactionStates.TERMINATED);
			// Unlike timers A, B and E, no 408 is built here, so _response keeps whatever it held
			// before.
			_transactionUser.onRequestTimeOut(_request,this);
		}
		else if ( timerId == timers.TIMER_CUSTOM.ordinal( ) && !isCompleted( ) ) {
			logErr("Custom cancel timer fired for client transaction " + _id);
			// Timer D lets a transaction that is set to COMPLETED below reach TERMINATED later.
			timerD = new DTimer(32.0, timers.TIMER_D.ordinal(), this);
			// This must run before setState(COMPLETED), because cancelInvite sends a CANCEL only
			// from PROCEEDING. There the later state overrides the CANCELED it sets. From CALLING
			// the cancel is deferred, so CANCELED stays and the first provisional response sends
			// it.
			boolean deferred = (_state == SipTransactionStates.CALLING);
			this.cancelInvite();
			if (!deferred)
				setState(SipTransactionStates.COMPLETED);
			// The synthesized 408 goes through onResponseFromClientTransaction like a real final
			// response, not through onRequestTimeOut. An ACK is built from it, so a retransmitted
			// INVITE response in COMPLETED resends that ACK.
			_response = _request.response(408);
			_ack = createAck(_response);
			log("Generated fake 408 response."); 
			_response.deleteTopHeader(SipHeaders.VIA);
			_transactionUser.onResponseFromClientTransaction(_response.statusCode(), _response, this);
		}
	}

	public void setRelatedServerTransaction(SipServerTransaction related) {
		_relatedServerTransaction = related;
		// Registers this transaction with the server transaction, as the four-argument constructor
		// does.
		_relatedServerTransaction.addRelatedClientTransaction(this);
	}

	public void setTransactionUser(SipClientTransactionListenerInterface newValue) {
		// Later responses and timeouts go to the new listener, and so does a CANCEL transaction
		// created by cancelInvite after this call.
		_transactionUser = newValue;
	}

	/**
	 * Builds the ACK for a final response. From, Call-ID and Via come from the original request,
	 * To comes from the response, and Route headers are copied only for an INVITE that carried
	 * them.
	 */
	private SipRequest createAck(SipResponse to){
		SipRequest ack = null;
		SipHeaderFrom sipHeaderFrom = _request.headerFrom();
		if (sipHeaderFrom!=null) {
			ack = new SipRequest(SipMethods.ACK, _request.requestUri(), sipHeaderFrom);
		}
		else {
			// We have a problem here ...
			ack = new SipRequest(SipMethods.ACK,_request.requestUri(),new SipHeaderFrom(""));
		}

		SipHeaderCallId headerCallId = _request.headerCallId();
		if ( headerCallId!=null )
			ack.setHeader(headerCallId);

		SipHeaderTo headerTo = to.headerTo();
		if ( headerTo!=null )
			ack.setHeader(headerTo);

		// The CSeq read here is the ACK's own header; if it has none, no sequence number is set.
		SipHeaderCSeq cseq = ack.headerCSeq();
		if ( cseq!=null ) {
			// The ACK carries the sequence number of the original request
			cseq.setSequenceNumber(_request.sequenceNumber());
		}

		SipHeaderVia headerVia = _request.headerVia();
		if ( headerVia!=null )
			ack.setHeader(headerVia);

		if ( _request.method()==SipMethods.INVITE && _request.hasHeader(SipHeaders.ROUTE) ) {
			ack.appendHeaders(_request.headers( SipHeaders.ROUTE ));
		}
		return ack;
	}
}
