/*
 * Holds an IP address as text and as an InetAddress, built from either one. getInetAddress
 * resolves the text once and caches a success. A failure leaves the field null, so each later
 * call, toString included, tries the lookup again.
 */
package com.symbol.wsm.android.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP address given as text or as an InetAddress. Text is resolved on first use.
 */
public class IpAddress {
	private String address;
	private InetAddress inetAddress;

	public IpAddress(String address) {
		this.address = address;
	}

	public IpAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
		// Taken from the InetAddress, so no lookup is needed here or later.
		this.address = inetAddress.getHostAddress();
	}

	/**
	 * Null when the text cannot be resolved.
	 */
	public InetAddress getInetAddress() {
		if (inetAddress == null) {
			try {
				inetAddress = InetAddress.getByName(address);
			} catch (UnknownHostException e) {
				inetAddress = null;
			}
		}
		return inetAddress;
	}

	public static IpAddress getByName(String host) throws UnknownHostException {
		return new IpAddress(InetAddress.getByName(host));
	}

	/**
	 * The address of this host's name, or the loopback address when the name does not resolve.
	 */
	public static IpAddress getLocalHostAddress() {
		try {
			return new IpAddress(InetAddress.getLocalHost());
		} catch (UnknownHostException e) {
			// getLoopbackAddress throws nothing, so this method always returns an address.
			return new IpAddress(InetAddress.getLoopbackAddress());
		}
	}

	@Override
	public String toString() {
		// The bare dotted address, without the host name that InetAddress.toString adds.
		return (getInetAddress() != null) ? inetAddress.getHostAddress() : address;
	}
}
