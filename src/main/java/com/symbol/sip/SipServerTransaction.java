/*
 * Runs a state machine for one server-side SIP transaction, deciding for each response sent and
 * each request received whether to change state, send, resend or drop, and which timer to start.
 * INVITE transactions start in PROCEEDING and others in TRYING. Final responses lead to ACCEPTED
 * (INVITE 2xx) or COMPLETED; on UDP, timers keep the transaction alive, while other transports
 * usually terminate at once. Timer expiries arrive in onTimerExpired, which resends the last
 * stored response or terminates. ACK, CANCEL and missed-ACK events go to the transaction user, and
 * related client transactions are kept by id for counting.
 */
package com.symbol.sip;

import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.generic.exceptions.SipServerTransactionFailure;
import com.symbol.sip.interfaces.SipClientTransactionInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.SipServerTransactionListenerInterface;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.methods.SipAckRequest;
import com.symbol.sip.parser.methods.SipCancelRequest;
import com.symbol.wsm.android.tools.DTimer;
import com.symbol.wsm.android.transport.NetProtocols;

import java.util.Collection;
import java.util.HashMap;

public class SipServerTransaction extends SipTransaction implements SipServerTransactionInterface
{
	private SipServerTransactionListenerInterface _transactionUser;
	private HashMap<String, SipClientTransactionInterface> _relatedClientTransactions;
	/**
	 * Resend interval in seconds for timer G; starts at 0.5 and is doubled, up to 4, after each
	 * resend.
	 */
	private double timerGValue      = 0.5;
	private boolean _ackReceived 	= false;
	private DTimer timerG = null;
	private DTimer timerH = null;
	private DTimer timerI = null;
	private DTimer timerJ = null;
	private DTimer timerL = null;
	private DTimer timerCustom = null;
	
	/**
	 * Holds the separate transaction created to answer a CANCEL with 200.
	 */
	private SipServerTransaction serverTransaction = null;
	
	public SipServerTransaction(SipRequest sipRequest,
								SipConnectionInterface sipConnection,
								SipServerTransactionListenerInterface transactionUser)
	{
		super(sipRequest, sipConnection, true);
		_relatedClientTransactions = new HashMap<String, SipClientTransactionInterface>();
		init(sipRequest, transactionUser);
		
		// An INVITE gets 100 Trying at once; non-INVITE requests and a null connection send
		// nothing here.
		if ((sipConnection != null) && (sipRequest.method() == SipMethods.INVITE))
		{
			sipConnection.sendResponse(sipRequest.response(100));
		}
	}
	
	public SipServerTransaction(SipRequest sipRequest,
								SipResponse sipResponse,
								SipConnectionInterface sipConnection,
								SipServerTransactionListenerInterface transactionUser)
	throws SipServerTransactionFailure
	{
		super(sipRequest, sipConnection, true);
		_relatedClientTransactions = new HashMap<String, SipClientTransactionInterface>();
		init(sipRequest, transactionUser);
		// Sending here runs the normal state transitions, e.g. a CANCEL (TRYING) answered with 200
		// ends COMPLETED on UDP or TERMINATED otherwise; a send failure is thrown out of the
		// constructor.
		sendResponse(sipResponse);
	}
	
	@Override
	public void addRelatedClientTransaction(SipClientTransactionInterface clientTransaction)
	{
		this._relatedClientTransactions.put(clientTransaction.id(), clientTransaction);
	}
	
	@Override
	public boolean isCompleted()
	{
		boolean completed;
		switch(_state)
		{
			case TERMINATED:
			case COMPLETED:
			case CONFIRMED:
				completed = true;
				break;
			default:
				completed = false;
				break;
		}
		
		return completed;
	}
	
	@Override
	public Collection<SipClientTransactionInterface> relatedClientTransactions()
	{
		return _relatedClientTransactions.values();
	}
	
	public void deleteRelatedClientTransaction(SipClientTransaction clientTransaction)
	{
		_relatedClientTransactions.remove(clientTransaction._id);
	}
	
	@Override
	public int totalRelatedActiveClientTransactions()
	{
		int result = 0;
		for (SipClientTransactionInterface clientTransaction : _relatedClientTransactions.values())
		{
			if (!clientTransaction.isCompleted())
			{
				result++;
			}
		}
		return result;
	}
	
	@Override
	public void onRequest(SipRequest sipRequest, SipConnectionInterface sipConnection)
	{
		SipMethods method = sipRequest.method();
		switch(_state)
		{
			case COMPLETED:
				if (method == SipMethods.ACK)
				{
					// ACK after a final non-2xx: on UDP the transaction stays CONFIRMED for 5 s
					// (timer I); on other transports it terminates at once.
					setState(SipTransactionStates.CONFIRMED);
					/**
					 *  start timer I
					 */
					if (_sipConnection.protocol() == NetProtocols.UDP)
						timerI = new DTimer(5.0, timers.TIMER_I.ordinal(), this);
					else
						setState(SipTransactionStates.TERMINATED);
				}
				else
				{
					//repeat last response
					logWrn("Received re-transmitted request for server transaction " + _id);
					_sipConnection.sendResponse(_response);
				}
				break;
			case TRYING:
				// TRYING has no stored response to resend, so duplicates are just dropped.
				logWrn("Ignoring re-transmitted request for server transaction " + _id);
				break;
			case PROCEEDING:
				// A CANCEL is answered with 200 in its own transaction and then passed to the
				// transaction user along with this transaction; the user is notified even if
				// creating that transaction failed.
				if (method == SipMethods.CANCEL)
				{
					try
					{
						serverTransaction = new SipServerTransaction(sipRequest, sipRequest.response(200), _sipConnection, _transactionUser);
					}
					catch (SipServerTransactionFailure failure)
					{
						logErr("Failed to create server transaction to handle CANCEL request");
					}
					//pass the request to the TU
					_transactionUser.onCancel((SipCancelRequest)sipRequest, this);
				}
				else
				{
					logWrn("Received re-transmitted request for server transaction " + _id);
					// A duplicate that arrives before any response has been stored gets no reply.
					if (_response != null)
						_sipConnection.sendResponse(_response);
				}
				break;
			case ACCEPTED:
				if (method == SipMethods.ACK)
				{
					// Setting _ackReceived stops timer G from resending the 2xx.
					_ackReceived = true;
					_transactionUser.onAck((SipAckRequest)sipRequest, this);
				}
				else
				{
					logWrn("Ignoring re-transmitted request for server transaction " + _id);
				}
				break;
			default:
				logErr("Should never get here!!!!!!!!!!! (136) " + _state);
				break;
		}
	}
	
	@Override
	public void sendResponse(SipResponse sipResponse) throws SipServerTransactionFailure
	{

		int statusCode = sipResponse.statusCode();
		SipMethods method = sipResponse.method();
		boolean okToSend = true;
		
		switch(_state)
		{
			case TRYING:
				_response = sipResponse;
				
				// Statuses up to 199 are provisional and move to PROCEEDING; anything higher is
				// final, e.g. a 200 to a non-INVITE over TCP goes from TRYING through COMPLETED to
				// TERMINATED in one call.
				if (statusCode <= 199)
					setState(SipTransactionStates.PROCEEDING);
				else
				{
					setState(SipTransactionStates.COMPLETED);
					/**
					 *  start timer J
					 */
					if (_sipConnection.protocol() == NetProtocols.UDP)
						timerJ = new DTimer(32.0, timers.TIMER_J.ordinal(), this);
					else
						setState(SipTransactionStates.TERMINATED);
				}
				break;
			case COMPLETED:
			case ACCEPTED:
				// Final responses are dropped in these states while provisional ones are still
				// sent; _response is not updated.
				if (statusCode >= 200)
				{
					logWrn("Discarded final response for server transaction " + _id);
					okToSend = false;
				}
				break;
			case PROCEEDING:
				_response = sipResponse;
				
				// method() is the response's own method. For INVITE, 1xx keeps PROCEEDING with no
				// timers, 2xx moves to ACCEPTED with timer L (32 s) and timer G on any transport,
				// and 300 or above moves to COMPLETED with timer H (32 s) and timer G only on UDP.
				if (method == SipMethods.INVITE)
				{
					if (statusCode >= 200 && statusCode <= 299)
					{
						setState(SipTransactionStates.ACCEPTED);
						
						timerL = new DTimer(32.0, timers.TIMER_L.ordinal(), this);
						timerG = new DTimer(timerGValue, timers.TIMER_G.ordinal(), this);
					}
					else if (statusCode >= 300)
					{
						setState(SipTransactionStates.COMPLETED);
						timerH = new DTimer(32.0, timers.TIMER_H.ordinal(), this);
						
						if (_sipConnection.protocol() == NetProtocols.UDP)
							timerG = new DTimer(timerGValue, timers.TIMER_G.ordinal(), this);
					}
				}
				else
				{
					if (statusCode >= 200)
					{
						setState(SipTransactionStates.COMPLETED);
						/**
						 *  start timer J
						 */
						if (_sipConnection.protocol() == NetProtocols.UDP)
							timerJ = new DTimer(32.0, timers.TIMER_J.ordinal(), this);
						else
							setState(SipTransactionStates.TERMINATED);
					}
				}
				break;
			default:
				// CONFIRMED and TERMINATED send without any state change.
				break;
		}
			
		if (okToSend)
		{
			// The state has already changed before this send, so a transport failure leaves the
			// new state in place and throws. The response given is sent, while _response keeps
			// the one that timer G retransmits.
			if (_sipConnection.sendResponse(sipResponse) == false)
			{
				logErr("Failed to send response due to transport error for server transaction " + _id);
				throw new SipServerTransactionFailure("Falied to send response due to transport error");
			}
		}
	}
	
	@Override
	public void onTimerExpired(int timerId)
	{
		// Timer G resends only while COMPLETED, or while ACCEPTED with no ACK yet.
		if ((timerId == timers.TIMER_G.ordinal()) && 
			((_state == SipTransactionStates.COMPLETED) || 
			 ((_state == SipTransactionStates.ACCEPTED) && (_ackReceived == false))))
		{
			logErr("Timer G fired for server transaction " + _id);
			logErr("Re-sending the response for the " + resendAttemp++ + " time ...");
			_sipConnection.sendResponse(_response);
			
			/**
			 *  double the timer interval, capped at 4 seconds
			 */
			timerGValue *= 2;
			// Intervals run 0.5, 1, 2, 4, 4, ... seconds: 2 doubles to 4, and 4 doubles to 8,
			// which is capped back to 4.
			timerGValue = (timerGValue <= 4) ? timerGValue : 4;
			timerCustom = new DTimer(timerGValue, 1, this);
		}
		else if ((timerId == timers.TIMER_H.ordinal()) && (_state == SipTransactionStates.COMPLETED))
		{
			logErr("Timer H fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
			_transactionUser.onAckMissed(this);
		}
		else if (timerId == timers.TIMER_I.ordinal())
		{
			logDbg("Timer I fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
		}
		else if (timerId == timers.TIMER_J.ordinal())
		{
			logDbg("Timer J fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
		}
		else if (timerId == timers.TIMER_L.ordinal())
		{
			logDbg("Timer L fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
		}
	}
	
	@Override
	public void setTransactionUser(SipServerTransactionListenerInterface newValue)
	{
		// Replaces the receiver of later onCancel, onAck and onAckMissed calls.
		_transactionUser = newValue;
	}
	
	private void init(SipRequest sipRequest,
					  SipServerTransactionListenerInterface transactionUser)
	{
		_transactionUser = transactionUser;
		// Sets the starting state; the first constructor sends its 100 Trying only after this,
		// when an INVITE is already in PROCEEDING.
		if (sipRequest.method() == SipMethods.INVITE)
		{
			setState(SipTransactionStates.PROCEEDING);
		}
		else
		{
			setState(SipTransactionStates.TRYING);
		}
	}
}
