/*
 * Collects CIDR strings as packed longs in a growable array, then sorts them by unsigned value and
 * builds an immutable IPv4TreeNode tree from them. reset lets one builder be reused.
 */
package com.zalnetra.control.firewall.common.control.ipv4;

import java.util.Arrays;

public final class IPv4TreeBuilder {
	long[]	data;
	int		size;

	public IPv4TreeBuilder(int pInitialSize) {
		data = new long[pInitialSize];
		size = 0;
	}

	public IPv4TreeBuilder() {
		this(64);
	}

	public void reset() {
		size = 0;
	}

	public void add(String pAddress, int pValue) {
		long v = IPv4TreeNode.encode(pAddress, pValue);
		if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
		data[size++] = v;
	}

	public IPv4TreeNode createTree() {
		// shift to get unsigned ordering
		for (int e = 0; e < size; e++)
			data[e] += Long.MIN_VALUE;
		// Adding Long.MIN_VALUE flips the sign bit, so a signed sort gives unsigned order: by
		// address, then prefix length, then value. Without it, 192.x would sort before 10.x.
		Arrays.sort(data, 0, size);
		for (int e = 0; e < size; e++)
			data[e] -= Long.MIN_VALUE;

		return IPv4TreeNode.createIPv4Tree(data, 0, size);
	}
}
