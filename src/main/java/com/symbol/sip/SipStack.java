/*
 * Holds SIP stack configuration in one SipStack per thread, kept in a static synchronized map
 * keyed by Thread and created lazily by instance(Thread). Add and set calls fill in listening
 * points, proxies, home domains, supported methods and extensions, routes, session-timer values
 * and identity fields, and accessors hand back the live collections. createInvite builds an
 * outgoing INVITE from that state. response200 builds a 200; for an INVITE it also adds Allow,
 * Supported and Contact, reuses the To of the server transaction's last response, answers the SDP
 * offer and echoes session timers. Both builders read the instance's fields, so configuration must
 * be set on the same instance before they are called.
 */
package com.symbol.sip;

import com.symbol.sip.enumerators.SipExtensions;
import com.symbol.sip.enumerators.SipHeaders;
import com.symbol.sip.enumerators.SipMethods;
import com.symbol.sip.interfaces.SipServerTransactionInterface;
import com.symbol.sip.interfaces.SipStackInterface;
import com.symbol.sip.parser.SipHeader;
import com.symbol.sip.parser.SipRequest;
import com.symbol.sip.parser.SipResponse;
import com.symbol.sip.parser.SipUri;
import com.symbol.sip.parser.headers.SipHeaderContact;
import com.symbol.sip.parser.headers.SipHeaderFrom;
import com.symbol.sip.parser.headers.SipHeaderSessionExprires;
import com.symbol.sip.parser.headers.SipHeaderTo;
import com.symbol.sip.parser.methods.SipInviteRequest;
import com.symbol.wsm.android.sdp.stack.SdpManager;
import com.symbol.wsm.android.sdp.stack.SdpMessage;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.transport.Transport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** SIP stack settings, kept as one instance per thread.<br>
 *  Use SipStack.instance() to get the instance of the current thread. */
public final class SipStack implements SipStackInterface {
	/**
	 * Maps each thread to its stack. The backing HashMap allows a null key, and instance(null) and
	 * homeDomains() use it as a shared entry. Entries stay until remove() is called for their
	 * thread.
	 */
	protected static Map<Thread, SipStack> allStacks = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Synchronized on the class because get-then-put is not atomic on the synchronized map alone;
	 * without it two callers for the same thread could each create and store a stack.
	 */
	public static synchronized SipStack instance(Thread thrInstance) {
		SipStack s = allStacks.get(thrInstance);
		if (s == null) {
			s = new SipStack();
			allStacks.put(thrInstance, s);
		}
		return s;
	}

	public static SipStack instance() {
		SipStack s = instance(Thread.currentThread());
		if (s == null) {
			s = instance(null);
		}
		return s;
	}

	/**
	 * The next instance call for this thread starts again with an empty configuration.
	 */
	public static void remove(Thread thrInstance) {
		allStacks.remove(thrInstance);
	}

	public static void reset() {
	}

	private final HashSet<String> _homeDomains = new HashSet<String>();
	private final HashSet<SipUri> _fallbackOutboundProxies = new HashSet<SipUri>();
	private final HashSet<SipUri> _outboundProxies = new HashSet<SipUri>();
	private final HashSet<SipUri> _replicationTargets = new HashSet<SipUri>();
	private final HashSet<SipUri> _listeningUris = new HashSet<SipUri>();
	private HashSet<Transport> _listeningPoints = new HashSet<Transport>();

	static public HashSet<String> homeDomains() {
		// Reads the stack stored under the null key, not the calling thread's stack, so home
		// domains added to a thread's own instance do not appear here.
		return SipStack.instance(null)._homeDomains;
	}

	@Override
	public void addHomeDomain(String homeDomainString) {
		_homeDomains.add(homeDomainString);
	}

	@Override
	public HashSet<SipUri> outboundProxies() {
		return _outboundProxies;
	}

	@Override
	public HashSet<SipUri> fallbackOutboundProxies() {
		return _fallbackOutboundProxies;
	}

	@Override
	public HashSet<Transport> listeningPoints() {
		return _listeningPoints;
	}

	@Override
	public HashSet<SipUri> listeningUris() {
		return _listeningUris;
	}

	public HashSet<SipUri> replicationTargets() {
		return _replicationTargets;
	}

	public SipHeader headerServer() {
		return _headerServer;
	}

	public SipHeader headerUserAgent() {
		return _headerUserAgent;
	}

	@Override
	public void addListeningPoint(Transport listeningPoint) {

		// Any exception while building the URIs is logged and swallowed. The transport is added
		// first, so a failure can leave it in listeningPoints without its URI or home domain.
		try {
			_listeningPoints.add(listeningPoint);
			// Example: a TCP transport on h:5080 adds sip:h:5080;lr;transport=tcp and the home
			// domain h:5080.
			_listeningUris.add(new SipUri("sip:" + listeningPoint.getLocalIp() + ":" + listeningPoint.getLocalPort() + ";lr;transport=" + listeningPoint.getProtocol().toLowerCase()));
			_homeDomains.add(listeningPoint.getLocalIp() + ":" + listeningPoint.getLocalPort());

			// Default ports also get a URI and home domain without explicit transport/port
			if ((listeningPoint.getLocalPort() == 5060 && (listeningPoint.getProtocol().equals("TCP") || listeningPoint.getProtocol().equals("UDP"))) || (listeningPoint.getLocalPort() == 5061 && listeningPoint.getProtocol().equals("TLS"))) {
				// Example: UDP on h:5060 also adds sip:h:5060;lr and the bare home domain h. TLS
				// on 5060 does not qualify, and the protocol comparison is exact and case
				// sensitive.
				_listeningUris.add(new SipUri("sip:" + listeningPoint.getLocalIp() + ":" + listeningPoint.getLocalPort() + ";lr"));
				_homeDomains.add(listeningPoint.getLocalIp());
			}

		}
		catch (Exception ex) {
			Log.sip.pe(ex);
		}
	}

	@Override
	public void addOutboundProxy(SipUri proxyUri) {
		_outboundProxies.add(proxyUri);
	}

	@Override
	public void addFallbackOutboundProxy(SipUri proxyUri) {
		_fallbackOutboundProxies.add(proxyUri);
	}

	public void addReplicationTarget(SipUri targetUri) {
		_replicationTargets.add(targetUri);
	}

	@Override
	public void setServerName(String serverName) {
		// Replaces any earlier Server header; headerServer() returns null until this is called.
		_headerServer = new SipHeader(SipHeaders.SERVER, serverName);
	}

	@Override
	public void setUserAgentName(String agentName) {
		_headerUserAgent = new SipHeader(SipHeaders.USER_AGENT, agentName);
	}

	private SipHeader _headerServer;
	private SipHeader _headerUserAgent;

	private SipStack() {
	}

	private ArrayList<SipUri> routes = new ArrayList<SipUri>();
	/**
	 * Zero means created INVITEs get no Session-Expires or Min-SE header, and response200 then
	 * copies the interval offered in the request.
	 */
	private int sessionInterval = 0;
	private int sessionMinInterval = 0;
	private SipUri contactUri;
	private String userInfo;
	private String displayName;
	/**
	 * Refresher written into the Session-Expires of outgoing INVITEs; response200 uses the
	 * request's refresher instead.
	 */
	private String refresher = "uas";
	/**
	 * Sets collapse duplicates, and the Allow and Supported headers follow set iteration order,
	 * not insertion order.
	 */
	private HashSet<SipMethods> supportedMethods = new HashSet<SipMethods>();
	private HashSet<SipExtensions> supportedExtensions = new HashSet<SipExtensions>();

	public Collection<SipMethods> supportedMethods() {
		return supportedMethods;
	}

	public Collection<SipExtensions> supportedExtensions() {
		return supportedExtensions;
	}

	public ArrayList<SipUri> routes() {
		return routes;
	}

	public int sessionInterval() {
		return sessionInterval;
	}

	public int sessionMinInterval() {
		return sessionMinInterval;
	}

	public SipUri contactUri() {
		return contactUri;
	}

	public String userInfo() {
		return userInfo;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRefresher() {
		return refresher;
	}

	public String homeDomain() {
		return homeDomain;
	}

	public String registrarAddress() {
		return registrarAddress;
	}

	public String smsAddress() {
		return smsServer;
	}

	public SdpManager getSdpManager() {
		return sdpManager;
	}

	public void setRoutes(ArrayList<SipUri> routes) {
		// Keeps the caller's list itself, so later addRoute calls change that same list.
		this.routes = routes;
	}

	public void setSessionInterval(int sessionInterval) {
		this.sessionInterval = sessionInterval;
	}

	public void setSessionMinInterval(int sessionMinInterval) {
		this.sessionMinInterval = sessionMinInterval;
	}

	public void setSmsAddress(String newValue) {
		smsServer = newValue;
	}

	public void setContactUri(SipUri contactUri) {
		this.contactUri = contactUri;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setRefresher(String refresher) {
		this.refresher = refresher;
	}

	public void setHomeDomain(String homeDomain) {
		this.homeDomain = homeDomain;
	}

	public void setRegistrarAddress(String registrarAddress) {
		this.registrarAddress = registrarAddress;
	}

	public void setSdpManager(SdpManager sdpManager) {
		this.sdpManager = sdpManager;
	}

	private String smsServer;
	private String homeDomain;
	private String registrarAddress;
	private SdpManager sdpManager;

	public SipRequest createInvite(String otherPartyPhoneNumber, SdpMessage sdpOffer) {
		// The request URI and the From URI both use homeDomain as host, so userInfo and homeDomain
		// need to be set first; the display name goes into From only when set.
		SipUri requestUri = new SipUri(otherPartyPhoneNumber, homeDomain);
		SipRequest result;
		if (displayName != null) {
			result = new SipInviteRequest(requestUri, new SipHeaderFrom(displayName, new SipUri(userInfo, homeDomain)));
		}
		else {
			result = new SipInviteRequest(requestUri, new SipHeaderFrom(new SipUri(userInfo, homeDomain)));
		}
		result.setHeader(new SipHeaderContact(contactUri));

		// Each method and each extension gets its own Allow or Supported header line, appended one
		// per set element.
		for (SipMethods methodId : supportedMethods) {
			result.appendHeader(new SipHeader(SipHeaders.ALLOW, "" + methodId));
		}
		for (SipExtensions extensionId : supportedExtensions) {
			result.appendHeader(new SipHeader(SipHeaders.SUPPORTED, extensionId.toString()));
		}
		// Routes are appended in list order.
		result.appendRoutes(routes);
		result.setBody(sdpOffer);

		// Example: sessionInterval 1800 with refresher uas adds a Session-Expires built from 1800
		// and uas; Min-SE is added only when sessionMinInterval is positive.
		if (sessionInterval > 0) {
			result.setHeader(new SipHeaderSessionExprires(sessionInterval, refresher));
		}
		if (sessionMinInterval > 0) {
			result.setHeader(new SipHeader(SipHeaders.MIN_SE, "" + sessionMinInterval));
		}
		return result;
	}

	public void addRoute(SipUri newRoute) {
		routes.add(newRoute);
	}

	public void addSupportedExtension(SipExtensions newExtensionId) {
		supportedExtensions.add(newExtensionId);
	}

	public void addSupportedExtensions(SipExtensions[] extensions) {
		for (SipExtensions extensionId : extensions) {
			addSupportedExtension(extensionId);
		}
	}

	public void addSupportedMethods(SipMethods[] methods) {
		for (SipMethods methodId : methods) {
			addSupportedMethod(methodId);
		}
	}

	public void addSupportedMethod(SipMethods newMethodId) {
		supportedMethods.add(newMethodId);
	}

	public boolean isMethodSupported(SipMethods methodId) {
		return supportedMethods.contains(methodId);
	}

	public SipResponse response200(SipRequest sipRequest) {
		SipResponse result = sipRequest.response(200);

		// Only INVITE requests get the extra headers and the SDP answer; any other method returns
		// the plain 200 built by the request.
		if (sipRequest.method() == SipMethods.INVITE) {
			for (SipMethods methodId : supportedMethods) {
				result.appendHeader(new SipHeader(SipHeaders.ALLOW, "" + methodId));
			}
			for (SipExtensions extensionId : supportedExtensions) {
				result.appendHeader(new SipHeader(SipHeaders.SUPPORTED, extensionId.toString()));
			}
			result.setHeader(new SipHeaderContact(contactUri));

			// Reusing the To header of the transaction's last response keeps the same To tag
			// across responses to one INVITE; a new tag is set only when none was carried over.
			SipServerTransactionInterface st = SipServerTransaction.serverTransaction(sipRequest);
			if (st != null) {
				if (st.lastResponse() != null) {
					SipHeaderTo to = st.lastResponse().headerTo();
					if (to != null) {
						result.setHeader(to);
					}
				}
			}

			if (result.toTag() == null) {
				result.setToTag();
			}

			// An offer body is answered through sdpManager, which must be set before answering an
			// INVITE with a body. When parsing yields null, the response gets no body.
			if (sipRequest.bodyLength() > 0) {
				SdpMessage sdpOffer = SdpMessage.createFromMessageString(sipRequest.bodyAsString());
				if (sdpOffer != null) {
					result.setBody(sdpManager.newAnswer(sdpOffer));
				}
			}

			// The session timer is echoed only when the request carried Session-Expires. The
			// refresher defaults to uac when the request names none. A positive local interval
			// wins, otherwise the request's interval is copied; example: request 900 with
			// refresher uas and local 0 gives 900 with uas.
			if (sipRequest.hasHeader(SipHeaders.SESSION_EXPIRES)) {
				SipHeaderSessionExprires exprires = sipRequest.headerSessionExprires();
				String refresher = "uac";
				if (exprires != null && exprires.refresher() != null) {
					refresher = exprires.refresher();
				}

				if (sessionInterval > 0) {
					result.setHeader(new SipHeaderSessionExprires(sessionInterval, refresher));
				}
				else if (exprires != null) {
					result.setHeader(new SipHeaderSessionExprires(exprires.sessionInterval(), refresher));
				}
			}
		}

		return result;
	}

}
