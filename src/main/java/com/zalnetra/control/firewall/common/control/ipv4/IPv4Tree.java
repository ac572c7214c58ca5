/*
 * Mutable binary prefix tree of IPv4 CIDR blocks with int values, used for longest-prefix lookup.
 * add masks off the host bits and inserts below a synthetic /0 root. merge places each new prefix
 * inside an existing one, above it, or under a new synthetic node at the bit where the two
 * diverge. Values added for the same prefix are ORed together. find walks the matching path and
 * keeps the deepest non-synthetic node. listNodes gathers real nodes with the zero branch first,
 * then the node itself, then the one branch.
 */
package com.zalnetra.control.firewall.common.control.ipv4;

import java.util.ArrayList;
import java.util.List;

public final class IPv4Tree {
	private final Node	root	= new Node(0, 0, true, 0);

	public void add(int address, int length, int value) {
		root.add(maskAddress(address, length), length, value);
	}

	public Node find(int address) {
		Node n = root.find(address);
		// Null when no real prefix holds the address.
		return n.synthetic ? null : n;
	}

	public List<Node> listNodes() {
		ArrayList<Node> l = new ArrayList<>();
		root.list(l);
		return l;
	}

	static int maskAddress(int address, int length) {
		address &= cidrMask(length);
		return address;
	}

	static int nextBit(int address, int length) {
		address &= nextBitMask(length);
		return address;
	}

	static int commonLength(int address1, int address2) {
		address1 = address1 ^ address2;
		// Number of leading bits the two addresses share: 0x0A000000 and 0x0B000000 give 7.
		address1 = Integer.numberOfLeadingZeros(address1);
		return address1;
	}

	public void print() {
		root.print("");
	}

	static int cidrMask(int length) {
		// Length 0 is special-cased because Java uses only the low 5 bits of a shift count, so a
		// shift by 32 would give all ones.
		return length > 0 ? 0xffffffff << (32 - length) : 0;
	}

	static int nextBitMask(int length) {
		length = (31 - length);
		// Selects the first bit after the prefix: length 8 gives 1 << 23. Length 32 gives 0, so a
		// /32 always takes the zero branch.
		return length >= 0 ? 1 << length : 0;
	}

	public static final class Node {
		private final int	address;
		/**
		 * Lengths 0 to 32 fit in a byte.
		 */
		private final byte	length;

		// set for non-leaf when there is no single value entry
		private boolean		synthetic;

		private int			value;

		private Node		oneBranch;
		private Node		zeroBranch;

		private Node(int pAddress, int pLength, boolean pSynthetic,
				int pValue) {
			this.address = pAddress;
			this.length = (byte) pLength;
			this.synthetic = pSynthetic;
			this.value = pValue;
		}

		Node(int pAddress, int pLength, boolean pSynthetic, int pValue,
				Node pOld) {
			this(pAddress, pLength, pSynthetic, pValue);
			// The old node goes under the branch chosen by its own bit just past the new prefix.
			if (nextBit(pOld.address, pLength) != 0)
				oneBranch = pOld;
			else
				zeroBranch = pOld;
		}

		public int getAddress() {
			return address;
		}

		public int getLength() {
			return length;
		}

		public int getValue() {
			return value;
		}

		void add(int pAddress, int pLength, int pValue) {
			// Callers must only pass prefixes at least as long as this node's. Equal lengths must
			// also match the address.
			if (length > pLength) throw new IllegalStateException();

			if (length == pLength) {
				if (address != pAddress) throw new IllegalStateException();
				synthetic = false;
				// Adding the same prefix twice ORs the values, so 1 then 4 gives 5. A synthetic
				// node becomes real with 0 | pValue.
				value |= pValue;
				return;
			}

			// The bit just after this prefix decides the branch.
			if (nextBit(pAddress, length) != 0) {
				if (oneBranch != null)
					oneBranch = merge(oneBranch, pAddress, pLength, pValue);
				else
					oneBranch = new Node(pAddress, pLength, false, pValue);
			} else {
				if (zeroBranch != null)
					zeroBranch = merge(zeroBranch, pAddress, pLength, pValue);
				else
					zeroBranch = new Node(pAddress, pLength, false, pValue);
			}
		}

		private static Node merge(Node pOld, int pNewAddress, int pNewLength,
				int pNewValue) {
			// Case 1: the existing node already contains the new prefix, so the new prefix is
			// pushed down into it.
			if (pOld.length <= pNewLength
					&& (pOld.address == maskAddress(pNewAddress,
							pOld.length))) {
				pOld.add(pNewAddress, pNewLength, pNewValue);
				return pOld;
			}

			// Case 2: the new prefix contains the old node, so the new node takes its place with
			// the old node as its child.
			if (pNewLength < pOld.length
					&& pNewAddress == maskAddress(pOld.address,
							pNewLength)) return new Node(pNewAddress,
					pNewLength, false, pNewValue, pOld);

			int newLength = commonLength(pNewAddress, pOld.address);
			int newAddress = maskAddress(pNewAddress, newLength);
			Node newNode = new Node(newAddress, newLength, true, 0, pOld);
			newNode.add(pNewAddress, pNewLength, pNewValue);
			return newNode;
		}

		/**
		 * Deepest real node on the path whose prefix holds pKey, else this node; null when this
		 * node's prefix does not.
		 */
		Node find(int pKey) {
			if (address != maskAddress(pKey, length)) return null;

			Node result = null;

			if (nextBit(pKey, length) != 0) {
				if (oneBranch != null) result = oneBranch.find(pKey);
			} else if (zeroBranch != null) result = zeroBranch.find(pKey);

			// A synthetic descendant is replaced by this node, so the result climbs back to the
			// deepest real ancestor on the path.
			return result != null && !result.synthetic ? result : this;
		}

		void print(String pPadding) {
			System.out.println(pPadding + " " + Integer.toHexString(address)
					+ "/" + length + " -> " + value);
			if (zeroBranch != null) zeroBranch.print(pPadding + "  ");
			if (oneBranch != null) oneBranch.print(pPadding + "  ");
		}

		void list(ArrayList<Node> pL) {
			if (zeroBranch != null) zeroBranch.list(pL);
			if (!synthetic) pL.add(this);
			if (oneBranch != null) oneBranch.list(pL);
		}

		@Override
		public String toString() {
			return (Integer.toHexString(address) + "/" + length + " -> " + value)
					+ " synthetic=" + synthetic;
		}
	}
}
