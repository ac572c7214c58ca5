/*
 * Keeps a table from InetAddress to host name and answers lookups by IP string, returning the
 * input string when no name is stored.
 */
package com.zalnetra.control.firewall.base.dpi.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Holds DNS reverse mappings, from address to host name.
 *
 */
public final class DNSReverseMap {

	private final HashMap<InetAddress, String> dnsReverseMapping;

	public DNSReverseMap() {
		this.dnsReverseMapping = new HashMap<>();
	}

	public void addAll(Collection<DNSMessageParser.DNSReverseMapping> toAdd) {

		for (DNSMessageParser.DNSReverseMapping mapping : toAdd) {

			// Looks up a stored name under the mapping's address bytes and prints a line to
			// standard output when one exists and differs from the mapping's name.
			String oldName = this.dnsReverseMapping.get(mapping.address);
			if (oldName != null && !oldName.equals(mapping.name)) {
				System.out.println("Multiple mappings for " + mapping.address + ": " + oldName + ", " + mapping.name);
			}
		}
	}

	public String getHostName(String ip) {
		try {
			// For an IP literal, getByName only parses the text; a host name string would be
			// resolved.
			InetAddress address = InetAddress.getByName(ip);

			String str = dnsReverseMapping.get(address);

			return str != null ? str : ip;

		} catch (UnknownHostException e) {
			// On failure the stack trace is printed and the input string returned unchanged.
			e.printStackTrace();
		}
		return ip;
	}
}
