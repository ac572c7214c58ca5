/*
 * Computes a SHA-256 digest over a username, an MDM command id and a timestamp, fed into one
 * MessageDigest in that fixed order, so equal inputs give equal 32-byte digests.
 */
package com.zalnetra.util.crypto;

import com.zalnetra.control.firewall.data.mdm.MDMCommand;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AuthHash
{
	private static final String SHA_256 = "SHA-256";

	/**
	 * Probing for SHA-256 at class load makes a missing provider fail early rather than on the
	 * first hash call.
	 */
	static
	{
		try
		{
			MessageDigest.getInstance(SHA_256);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new ExceptionInInitializerError("No SHA-256 MessageDigest: "+e.getMessage());
		}
	}
	
	/**
	 * SHA-256 over the UTF-8 username, the big-endian command id and the big-endian timestamp.
	 */
	public static byte[] hash(String username, MDMCommand command, long timestamp)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance(SHA_256);
		}
		catch(NoSuchAlgorithmException e)
		{
			/* Should not happen */
			throw new ExceptionInInitializerError("No SHA-256 MessageDigest: "+e.getMessage());
		}
		md.update(username.getBytes(StandardCharsets.UTF_8));
		update(md, command.id);
		update(md, timestamp);
		return md.digest();
	}

	/**
	 * Feeds the value most significant byte first, for example 258 becomes 00 00 00 00 00 00 01
	 * 02.
	 */
	private static void update(MessageDigest md, long l)
	{
		for(int i = 7; i>=0; i--)
			md.update((byte)(l >> (i*8)));
	}

	private static void update(MessageDigest md, int l)
	{
		for(int i = 3; i>=0; i--)
			md.update((byte)(l >> (i*8)));
	}
}
