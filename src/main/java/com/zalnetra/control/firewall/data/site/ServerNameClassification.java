/*
 * Holds one server name as raw bytes together with a classification code, an expiration time and
 * two category bitmasks. All of these are set once in the constructor and read back through the
 * getters. toString prints the name as a DNS name through ServerNameUtils and the numbers in hex.
 */
package com.zalnetra.control.firewall.data.site;

import com.zalnetra.control.firewall.common.id.ServerNameUtils;

/**
 * A fully qualified domain name and its classification.
 */
public final class ServerNameClassification {

	private final byte[] name;
	private final int classification;
	/**
	 * When built by SiteUpdateParser this is absolute: the decoded offset plus the parse time in
	 * milliseconds. SiteUpdateWriter subtracts the update time again when writing.
	 */
	private final long expiration;
	private final long securityCategories;
	private final long objectionableCategories;
	
	public ServerNameClassification(byte[] name, int classification, long expiration, long securityCategories, long objectionableCategories) {
		this.name = name;
		this.classification = classification;
		this.expiration = expiration;
		this.securityCategories = securityCategories;
		this.objectionableCategories = objectionableCategories;
	}

	/**
	 * @return the server name bytes
	 */
	public byte[] getName() {
		return name;
	}
	
	/**
	 * @return the classification
	 */
	public int getClassification() {
		return classification;
	}

	/**
	 * @return the time that this classification expires
	 */
	public long getExpiration() {
		return expiration;
	}

	/**
	 * @return the security category bitmask
	 */
	public long getSecurityCategories() {
		return securityCategories;
	}

	/**
	 * @return the objectionable category bitmask
	 */
	public long getObjectionableCategories() {
		return objectionableCategories;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ServerNameClassification [");
		// Reads name.length, so a null name makes toString throw a NullPointerException.
		ServerNameUtils.printDNSName(sb, name, 0, name.length);
		sb.append(", classification=0x").append(Integer.toHexString(classification));
		sb.append(", expiration=").append(expiration);
		sb.append(", security=").append(Long.toHexString(securityCategories));
		sb.append(", objectionable=").append(Long.toHexString(objectionableCategories));
		sb.append("]");
		return sb.toString();
	}
}
