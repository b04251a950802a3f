/*
 * Base for client and server SIP transactions. Each transaction registers itself at construction
 * in a static concurrent map, under an id built from the method and the top Via, and removes
 * itself when its state becomes TERMINATED. The constructor keeps an original and a working copy
 * of the request, and for client transactions it adds a Via to the working copy when none matches
 * the connection. The static lookups route incoming messages back to a transaction, first by id
 * and otherwise by scanning every entry and comparing Call-ID, tags, request URI, CSeq and Via.
 */
package com.symbol.sip;

import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.interfaces.SipClientTransactionInterface;
import com.symbol.sip.interfaces.SipConnectionInterface;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.SipTransactionInterface;
import com.symbol.sip.parser.SipMessage;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.headers.SipHeaderCSeq;
import com.symbol.sip.parser.headers.SipHeaderVia;
import com.symbol.wsm.android.tools.DTimerListener;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.RThread;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This abstract class contains base implementations, common for client and server transactions.
 */
@SuppressWarnings("DuplicatedCode")
public abstract class SipTransaction implements SipTransactionInterface, DTimerListener {

	/**
	 * Values are in seconds: T1 is the base retransmit interval, T2 its cap and T4 the longest
	 * time a message may stay in the network.
	 */
	@SuppressWarnings("unused")
	public static final double TIMER_T1 = 0.5; // 500 ms
	public static final double TIMER_T2 = 4.0; // 4 s
	protected final static double TIMER_T4 = 5.0; // 5 s

	@SuppressWarnings("unused")
	protected enum timers {
		TIMER_A, TIMER_B, TIMER_C, TIMER_D, TIMER_E, TIMER_F, TIMER_G, TIMER_H, TIMER_I, TIMER_J, TIMER_K, TIMER_L, TIMER_M, TIMER_CUSTOM
	}

	@SuppressWarnings("unused")
	protected enum SipTransactionStates {
		NEW, CALLING, PROCEEDING, TRYING, CANCELED, COMPLETED, CONFIRMED, ACCEPTED, TERMINATED
	}

	/**
	 * Shared across all threads. Server ids are METHOD+sentBy+branch and client ids are
	 * METHOD+branch, so a server and a client transaction with the same branch do not collide.
	 */
	protected static Map<String, SipTransactionInterface> allTransactions = new ConcurrentHashMap<>();

	private Object _applicationData;

	/**
	 * Casts the constructing thread, so a transaction must be created on an RThread or
	 * construction throws ClassCastException.
	 */
	private final RThread _myThread = (RThread) Thread.currentThread();

	protected int resendAttemp = 1;

	protected SipTransactionStates _state = SipTransactionStates.NEW;
	protected SipRequest _originalRequest;
	protected SipRequest _request;
	protected SipResponse _response;

	private final boolean _serverTransactionFlag;
	private final String _serverOrClient;

	protected SipConnectionInterface _sipConnection;
	protected String _id;

	public SipTransaction(SipRequest sipRequest, SipConnectionInterface sipConnection, boolean serverTransactionFlag) {
		try {
			// Two separate create calls give the original and the working request. If creation
			// throws, only an error is logged and the fields may stay null.
			_originalRequest = (SipRequest) SipMessage.create(sipRequest.message());
			_request = (SipRequest) SipMessage.create(sipRequest.message());
		} catch (Exception e) {
			logErr("Can't create request!");
		}

		_sipConnection = sipConnection;
		_serverTransactionFlag = serverTransactionFlag;

		// Client transactions add their own Via unless the request already carries one for this connection
		SipHeaderVia via_range = sipRequest.headerVia();
		// Example: a client over UDP whose top Via sent-by equals localIp:localPort and whose
		// protocol is UDP keeps that Via; a different port, a different protocol or no Via adds a
		// new one. Server transactions add one only when the request has none.
		if (via_range == null
				|| (!serverTransactionFlag
				&& (!via_range.sentBy().equals(sipConnection.localIp() + ":" + sipConnection.localPort()) || via_range.protocol() != sipConnection.protocol()))
		) {
			via_range = new SipHeaderVia(sipConnection);
			if (_request != null) {
				_request.insertHeader(via_range);
			}
		}

		if (serverTransactionFlag) {
			_serverOrClient = "server";
			// The id uses via_range, which for a client transaction can be the newly inserted Via,
			// so its branch is the one sent out and carried back by responses.
			_id = sipRequest.methodName() + "+" + via_range.sentBy() + "+" + via_range.branch();
		}
		else {
			_serverOrClient = "client";
			_id = sipRequest.methodName() + "+" + via_range.branch();
		}

		// A transaction registered later under the same id replaces this entry.
		allTransactions.put(_id, this);

		log("Created " + _serverOrClient + " transaction " + _id);
	}

	public static SipClientTransactionInterface clientTransaction(SipMessage sipMessage) {
		SipTransactionInterface transaction;
		// A message with a Via is matched only by the method+branch key and returns that result,
		// even when it is null; the scan below runs only for requests without a usable Via.
		if (sipMessage.hasHeader(SipHeaders.VIA)) {
			SipHeaderVia via = sipMessage.headerVia();
			if (via != null) {
				transaction = allTransactions.get(sipMessage.method() + "+" + via.branch());
				return (SipClientTransactionInterface) transaction;
			}
		}

		// Fallback match on a client transaction whose original request has the same request URI,
		// From tag, Call-ID and CSeq value; a missing CSeq on either side compares as an empty
		// one.
		if (sipMessage.isRequest()) {
			Iterator<SipTransactionInterface> iterator = allTransactions.values().iterator();
			while (iterator.hasNext()) {
				transaction = iterator.next();

				if (!transaction.isServerTransaction()) {
					SipRequest request = (SipRequest) sipMessage;
					SipRequest originalRequest = transaction.originalRequest();
					SipHeaderCSeq req_cseq = request.headerCSeq();
					if (null == req_cseq) {
						req_cseq = new SipHeaderCSeq("");
					}
					SipHeaderCSeq o_req_cseq = originalRequest.headerCSeq();
					if (null == o_req_cseq) {
						o_req_cseq = new SipHeaderCSeq("");
					}

					String o_req_id = originalRequest.callId();
					String o_req_fromTag = originalRequest.fromTag();

					if (null != o_req_id && null != o_req_fromTag && originalRequest.requestUri().value().equals(request.requestUri().value())
							&& o_req_fromTag.equals(request.fromTag()) && o_req_id.equals(request.callId()) && o_req_cseq.value().equals(req_cseq.value()))
					{
						return (SipClientTransactionInterface) transaction;
					}
				}
			}
		}

		return null;
	}

	public static SipServerTransactionInterface serverTransaction(SipRequest request) {
		SipHeaderVia headerVia = request.headerVia();
		// A request without a Via never maps to a server transaction.
		if (headerVia == null) {
			return null;
		}

		String branch = headerVia.branch();

		// RFC 3261 branch: look the transaction up by its id
		if ((branch != null) && (branch.startsWith("z9hG4bK"))) {

			// ACK, CANCEL and INVITE are all looked up under the INVITE key, so they reach the
			// INVITE transaction with the same sent-by and branch.
			switch (request.method()) {
				case ACK:
				case CANCEL:
				case INVITE:
					SipServerTransactionInterface sipServerTransaction = (SipServerTransactionInterface) allTransactions.get("INVITE+" + headerVia.sentBy() + "+" + branch);
					// An ACK that matches no INVITE by branch is matched against any server
					// transaction by From tag, Call-ID and CSeq number.
					if ((sipServerTransaction == null) && (request.method() == SipMethods.ACK)) {
						for (SipTransactionInterface allTransaction : allTransactions.values()) {
							if (allTransaction.isServerTransaction()) {
								SipRequest originalRequest = allTransaction.originalRequest();
								String o_req_fromTag = originalRequest.fromTag();
								String req_fromTag = request.fromTag();
								String o_req_id = originalRequest.callId();
								String req_id = request.callId();

								if ((o_req_fromTag != null) && (req_fromTag != null) && (o_req_id != null) && (req_id != null)
										&& (o_req_fromTag.equals(req_fromTag)) && (o_req_id.equals(req_id))
										&& (originalRequest.sequenceNumber() == request.sequenceNumber()))
								{

									return (SipServerTransactionInterface) allTransaction;
								}
							}
						}
					}
					return sipServerTransaction;
			}
			// Other methods look up their own method name in the key.
			return (SipServerTransactionInterface) allTransactions.get(request.methodName() + "+" + headerVia.sentBy() + "+" + branch);
		}

		// Older clients: match on request URI, tags, Call-ID and Via
		for (SipTransactionInterface allTransaction : allTransactions.values()) {
			if (allTransaction.isServerTransaction()) {
				SipRequest originalRequest = allTransaction.originalRequest();
				SipHeaderVia o_req_via = originalRequest.headerVia();
				SipHeaderVia req_via = request.headerVia();
				String o_req_fromTag = originalRequest.fromTag();
				String req_fromTag = request.fromTag();
				String o_req_callId = originalRequest.callId();
				String req_callId = request.callId();

				// A server transaction lacking any of these fields cannot match and is skipped.
				if ((o_req_via == null) || (req_via == null) || (o_req_fromTag == null) || (req_fromTag == null)
						|| (o_req_callId == null) || (req_callId == null))
				{

					continue;
				}

				if (originalRequest.requestUri().value().equals(request.requestUri().value()) &&
						(o_req_fromTag.equals(req_fromTag)) && (o_req_callId.equals(req_callId)) &&
						(o_req_via.value().equals(req_via.value()))) {
					if (request.method() == SipMethods.ACK) {
						// For an ACK the To tag is taken from the transaction's last response, and
						// a null tag counts as empty before the comparison.
						String to = allTransaction.lastResponse().toTag();
						if (to == null) {
							to = "";
						}

						if (to.equals(request.toTag())
								&& (originalRequest.sequenceNumber() == request.sequenceNumber()))
						{
							return (SipServerTransactionInterface) allTransaction;
						}
					}
					else {
						// A non-ACK request matches only when both requests carry a To tag and the
						// CSeq values are equal.
						String o_req_to = originalRequest.toTag();
						String req_to = request.toTag();
						if ((o_req_to != null) && (req_to != null)) {
							SipHeaderCSeq o_req_cseq = originalRequest.headerCSeq();
							SipHeaderCSeq req_cseq = request.headerCSeq();

							if ((o_req_cseq != null) && (req_cseq != null) && (o_req_cseq.value().equals(req_cseq.value()))) {

								return (SipServerTransactionInterface) allTransaction;
							}
						}
					}
				}
			}

		}

		return null;
	}

	public static Collection<SipClientTransactionInterface> allClientTransactions() {
		// Builds a new set each call; the concurrent map lets this iteration run while other
		// threads add or remove transactions.
		HashSet<SipClientTransactionInterface> result = new HashSet<>();
		for (SipTransactionInterface sipTransaction : allTransactions.values()) {
			if (!sipTransaction.isServerTransaction()) {
				result.add((SipClientTransactionInterface) sipTransaction);
			}
		}
		return result;
	}

	public static void deleteAllTransactions() {
		// Empties the registry without changing any transaction's state, so later terminate calls
		// find nothing to remove.
		allTransactions.clear();
	}

	public void terminate() {
		setState(SipTransactionStates.TERMINATED);
	}

	protected void setState(SipTransactionStates newState) {
		logDbg("State changed from " + _state + " to " + newState);
		_state = newState;

		// Logs only when the id was still registered, so terminating twice logs once. A newer
		// transaction registered under the same id stays.
		if (_state == SipTransactionStates.TERMINATED) {
			if (allTransactions.remove(this.id(), this)) {
				log("Destroyed " + _serverOrClient + " transaction " + this.id());
			}
		}
	}

	@Override
	public String toString() {
		return this.id();
	}

	@Override
	public boolean isServerTransaction() {
		return _serverTransactionFlag;
	}

	@Override
	public String id() {
		return _id;
	}

	@Override
	public SipConnectionInterface sipConnection() {
		return _sipConnection;
	}

	@Override
	public SipRequest originalRequest() {
		return _originalRequest;
	}

	@Override
	public SipResponse lastResponse() {
		return _response;
	}

	@Override
	public Object applicationData() {
		return _applicationData;
	}

	@Override
	public void setApplicationData(Object applicationData) {
		_applicationData = applicationData;
	}

	@Override
	public RThread getRThread() {
		// Returns the thread captured when the transaction was constructed.
		return _myThread;
	}

	@Override
	public void onTimerExpired(int timerId) {
	}

	protected void log(String text) {
		Log.sip.inf(text, "TRANZ");
	}

	protected void logDbg(String text) {
		Log.sip.dbg(text, "TRANZ");
	}

	@SuppressWarnings("SameParameterValue")
	protected void logWrn(String text) {
		Log.sip.wrn(text, "TRANZ");
	}

	protected void logErr(String text) {
		Log.sip.err(text, "TRANZ");
	}
}
