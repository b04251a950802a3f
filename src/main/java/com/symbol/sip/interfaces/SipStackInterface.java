package com.symbol.sip.interfaces;

import com.symbol.sip.parser.SipUri;
import com.symbol.wsm.android.transport.Transport;

import java.util.Collection;

/**
 * Stack configuration. Outbound proxies route all dialogs, and fallback proxies are used when the
 * first one fails. Home domains identify messages meant for this stack. listeningPoints returns
 * transports; listeningUris returns SipUri values. setServerName overrides the server header, and
 * setUserAgentName applies to all outbound messages.
 */
public interface SipStackInterface {

    /**
     * adds an alternate outbound proxy that will be used by the client if the first fails
     *
     * @param outboundProxyUri
     */
    public void addFallbackOutboundProxy(SipUri outboundProxyUri);

    /**
     * add a name that will be used to identify this stack for incoming messages
     *
     * @param homeDomain
     */
    public void addHomeDomain(String homeDomain);

    /**
     * adds a point to listen for messages
     *
     * @param listeningPoint
     *            connection point to listen on.
     */
    public void addListeningPoint(Transport listeningPoint);

    /**
     * add an outbound proxy that will be used for routing of all dialogs
     *
     * @param outboundProxyUri
     */
    public void addOutboundProxy(SipUri outboundProxyUri);

    /**
     * returns the fallback outbound proxies
     *
     * @return collection of SipUri
     */
    public Collection<SipUri> fallbackOutboundProxies();

    /**
     * returns the listening points
     *
     * @return collection of listening transports
     */
    public Collection<Transport> listeningPoints();

    /**
     * returns the listening uris
     *
     * @return collection of SipUri
     */
    public Collection<SipUri> listeningUris();

    /**
     * allows the overriding of the server name in the server header
     *
     * @param serverName
     */
    public void setServerName(String serverName);

    /**
     * sets the user-agent name of this stack on all outbound messages
     *
     * @param userAgentName
     */
    public void setUserAgentName(String userAgentName);

    /**
     * returns the outbound proxies
     *
     * @return collection of SipUri
     */
    public Collection<SipUri> outboundProxies();

}
