package com.zalnetra.control.firewall.base.dpi.dns;

import java.nio.ByteBuffer;

public final class DNSQuestion {

	final DNSName qname;
	final int qtype;
	final int qclass;

	/**
	 * Stores the DNSName as-is, including the labels data and offsets
	 *
	 * @param qname
	 * @param qtype
	 * @param qclass
	 */
	public DNSQuestion(DNSName qname, int qtype, int qclass){
		if(qname == null){
			throw new IllegalArgumentException();
		}
		this.qname = qname;
		this.qtype = qtype;
		this.qclass = qclass;
	}

	public DNSName getQname() {
		return qname;
	}

	public int getQtype() {
		return qtype;
	}

	public int getQclass() {
		return qclass;
	}

	/**
	 * Returns the string {@code A:host}, where {@code host} is the looked up name.
	 *
	 * @param data to read the question information from
	 * @return A string representation of the question
	 */
	public String toString(ByteBuffer data){
		return "A:" + qname.toStraightString(data);
	}
}
