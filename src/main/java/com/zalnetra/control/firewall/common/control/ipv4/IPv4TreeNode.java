/*
 * Immutable binary tree of IPv4 prefixes, built from an array of packed longs sorted as unsigned
 * values. Each long holds the address in its top 32 bits, the prefix length in bits 26 to 31 and a
 * 26-bit value. createIPv4Tree walks the sorted range one bit at a time. A whole-range prefix
 * becomes a parent node, and ranges that differ at a bit split under a structural node whose value
 * is -1. lookup returns the most specific valued node containing an address. removeChildren prunes
 * while reusing unchanged subtrees, and serialise packs valued nodes back into longs.
 */
package com.zalnetra.control.firewall.common.control.ipv4;

public final class IPv4TreeNode {
	private final int						address;

	// 0-32
	private final int						prefixLength;

	// 0-67,108,863, -1 is none
	private final int						value;

	private final IPv4TreeNode			option1;
	private final IPv4TreeNode			option2;

	private IPv4TreeNode(int pAddress, int pPrefixLength,
			IPv4TreeNode pOption1, IPv4TreeNode pOption2, int pValue) {
		address = pAddress;
		prefixLength = pPrefixLength;
		option1 = pOption1;
		option2 = pOption2;
		value = pValue;
	}

	private IPv4TreeNode(int pAddress, int pPrefixLength, int pValue) {
		this(pAddress, pPrefixLength, null, null, pValue);
	}

	public int getValue() {
		return value;
	}

	public IPv4TreeNode lookup(int pAddr) {

		int prefixMask = IPv4Utils.getMaskBits(prefixLength);

		// A structural node carries its parent range's address and length, so the root (0/0)
		// accepts every address.
		if ((pAddr & prefixMask) != address) return null;

		IPv4TreeNode branchMatcher = null;

		if (option1 != null) {
			branchMatcher = option1.lookup(pAddr);
		}

		if (option2 != null) {
			IPv4TreeNode m = option2.lookup(pAddr);
			if (m != null) {
				// The two children cover disjoint halves, so an address matching both is treated
				// as a broken tree.
				if (branchMatcher != null)
					throw new IllegalStateException("option1->"
							+ branchMatcher + " option2->" + m);
				branchMatcher = m;
			}
		}

		return branchMatcher != null ? branchMatcher
				: (value != -1 ? this : null);
	}

	public IPv4TreeNode removeChildren(int pValue) {
		// A node with the target value keeps itself but drops its children. It is returned
		// unchanged if it is already a leaf.
		if (value == pValue)
			return option1 == null && option2 == null ? this
					: new IPv4TreeNode(address, prefixLength, value);

		IPv4TreeNode newOption1 = option1 == null ? null : option1
				.removeChildren(pValue);

		IPv4TreeNode newOption2 = option2 == null ? null : option2
				.removeChildren(pValue);

		// Returning this when neither child changed lets unchanged subtrees be shared between the
		// old and new trees.
		if (newOption1 == option1 && newOption2 == option2) return this;

		return new IPv4TreeNode(address, prefixLength, newOption1,
				newOption2, value);
	}

	public int realNodeSize() {
		// Counts only valued nodes, which equals the number of slots serialise writes.
		int count = value != -1 ? 1 : 0;
		if (option1 != null) count += option1.realNodeSize();
		if (option2 != null) count += option2.realNodeSize();
		return count;
	}

	/**
	 * Writes valued nodes in pre-order starting at pPos and returns the next free index. pData
	 * needs realNodeSize() free slots from pPos on.
	 */
	public int serialise(long[] pData, int pPos) {
		if (value != -1)
			pData[pPos++] = IPv4TreeNode.encode(address, prefixLength,
					value);
		if (option1 != null) pPos = option1.serialise(pData, pPos);
		if (option2 != null) pPos = option2.serialise(pData, pPos);
		return pPos;
	}

	public void print(String pPad) {
		System.out.println(pPad + IPv4Utils.formatDotAddress(address) + "/"
				+ prefixLength + " -> " + Integer.toHexString(value));
		if (option1 != null) option1.print(pPad + "  ");
		if (option2 != null) option2.print(pPad + "  ");
	}

	public String toCIDRString() {
		return IPv4Utils.formatDotAddress(address) + "/" + prefixLength;
	}

	@Override
	public String toString() {
		return IPv4Utils.formatDotAddress(address) + "/" + prefixLength
				+ " " + value;
	}

	static long encode(String pAddress, int pAddrValue) {
		int prefixLength;
		String cidr;
		int slashPos = pAddress.indexOf('/');
		if (slashPos < 0) {
			prefixLength = 32;
			cidr = pAddress;
		} else {
			prefixLength = Integer.parseInt(pAddress.substring(slashPos + 1));
			if (prefixLength < 0 || prefixLength > 32) throw new NumberFormatException("IPv4 prefix: " + prefixLength);
			cidr = pAddress.substring(0, slashPos);
		}

		int address = IPv4Utils.parseDotAddress(cidr) & IPv4Utils.getMaskBits(prefixLength);

		return encode(address, prefixLength, pAddrValue);
	}

	/**
	 * Expects unsigned-sorted input, as IPv4TreeBuilder.createTree produces; the splitting relies
	 * on entries that share a prefix being contiguous.
	 */
	public static IPv4TreeNode createIPv4Tree(long[] pArray) {
		return createIPv4Tree(pArray, 0, pArray.length);
	}

	static IPv4TreeNode createIPv4Tree(long[] pArray, int pStart,
			int pEnd) {
		// An empty range builds no tree and returns null.
		if (pStart >= pEnd) return null;
		return createIPv4Tree(pArray, pStart, pEnd, 0, 0, 0);
	}

	private static IPv4TreeNode createIPv4Tree(long[] pArray, int pStart,
			int pEnd, int pStartSegementLength, int pAddress,
			int pAddrLength) {

		if (pStart + 1 == pEnd) {
			long sNode = pArray[pStart];
			int type = value(sNode);
			int pfl = Math.max(prefixLength(sNode), pStartSegementLength - 1);
			return new IPv4TreeNode(address(sNode), pfl, type);
		}

		int mask = IPv4Utils.getMaskBits(pStartSegementLength);

		int firstAddr = address(pArray[pStart]) & mask;
		int lastAddr = address(pArray[pEnd - 1]) & mask;

		if (firstAddr == lastAddr) {
			// single segment

			long sNode = pArray[pStart];

			int prefixLength = prefixLength(sNode);

			// Below the first entry's prefix length no node is made; the same range is retried one
			// bit deeper.
			if (pStartSegementLength < prefixLength) {
				// no choice, descend
				return createIPv4Tree(pArray, pStart, pEnd,
						pStartSegementLength + 1, pAddress, pAddrLength);
			}

			// branch into sub tree
			IPv4TreeNode child = createIPv4Tree(pArray, pStart
					+ 1, pEnd, pStartSegementLength + 1, firstAddr,
					pStartSegementLength);

			// Here the first entry's prefix is no longer than bits every entry shares, so it
			// contains all the others. It becomes their parent, with the rest as its one child
			// subtree.
			return new IPv4TreeNode(address(sNode), prefixLength,
					child, null, value(sNode));
		}

		// split in two
		int newAddr = 0;
		int split;

		// The range already agreed on one bit fewer, so only the newest bit can differ. That
		// leaves exactly two masked values, and this loop finds where the second begins.
		for (split = pStart; split < pEnd; split++) {
			newAddr = address(pArray[split]) & mask;
			if (newAddr == lastAddr) break;
			if (newAddr != firstAddr)
				throw new IllegalStateException("address="
						+ Integer.toHexString(newAddr));
		}

		if (split == pEnd) split = pStart + 1;

		IPv4TreeNode option1 = createIPv4Tree(pArray, pStart, split,
				pStartSegementLength + 1, firstAddr, pStartSegementLength);
		IPv4TreeNode option2 = createIPv4Tree(pArray, split, pEnd,
				pStartSegementLength + 1, lastAddr, pStartSegementLength);

		return new IPv4TreeNode(pAddress, pAddrLength, option1, option2, -1);
	}

	@Override
	public boolean equals(Object pOther) {
		if (!(pOther instanceof IPv4TreeNode)) return false;
		IPv4TreeNode ipv4ENode = (IPv4TreeNode) pOther;
		if (address != ipv4ENode.address) return false;
		if (prefixLength != ipv4ENode.prefixLength) return false;

		if (value != ipv4ENode.value) return false;

		if (option1 == null ? ipv4ENode.option1 != null
				: !option1.equals(ipv4ENode.option1))
			return false;
		if (option2 == null ? ipv4ENode.option2 != null
				: !option2.equals(ipv4ENode.option2))
			return false;

		return true;
	}

	public static int address(long pIPLong) {
		return (int) (pIPLong >>> 32);
	}

	public static long encode(int pAddress, int pAddrLength, int pAddrValue) {
		// 6 bits hold lengths 0 to 32 (32 << 26 sets bit 31). The value is cut to 26 bits, at most
		// 67,108,863.
		return (((long) pAddress) << 32) | (((long) pAddrLength) << 26)
				| (pAddrValue & 0x03ff_ffff);
	}

	public static int encodeLists(int pSiteListId, int pUserListId) {
		// Site list in bits 8 to 15 and user list in bits 0 to 7: (3, 5) gives 0x0305, well within
		// the 26-bit value field.
		return ((pSiteListId & 0x0ff) << 8) | (pUserListId & 0x0ff);
	}

	public static int prefixLength(long pIPLong) {
		// The unsigned shift leaves just the 6 length bits.
		return ((int) pIPLong) >>> 26;
	}

	public static int value(long pIPLong) {
		return 0x03ff_ffff & ((int) pIPLong);
	}

}
