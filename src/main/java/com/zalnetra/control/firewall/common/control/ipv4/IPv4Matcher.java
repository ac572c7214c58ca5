package com.zalnetra.control.firewall.common.control.ipv4;

/**
 * One CIDR entry of a site: an address and its prefix length. IPv4Tree does the matching.
 */
public final class IPv4Matcher {
	private final int	address;
	private final int	length;

	public IPv4Matcher(int pAddress, int pLength) {
		this.address = pAddress;
		this.length = pLength;
	}

	public int getAddress() {
		return address;
	}

	public int getLength() {
		return length;
	}
}
