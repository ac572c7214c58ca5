package com.zalnetra.util.crypto.pkcs1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Implements PKCS#1 RSA public key coding.<br>
 * <br>
 * That is, the minimal ASN.1 for encoding a public key:
 * <pre>
 * RSAPublicKey ::= SEQUENCE {
 * modulus           INTEGER,  -- n
 * publicExponent    INTEGER   -- e
 * }
 * </pre>
 */
public final class PKCS1PublicKeyCoder
{
	private static final int ASN1_CONSTRUCTED = 32;
	private static final int ASN1_INTEGER = 2;
	private static final int ASN1_SEQUENCE = 16;
	/**
	 * 16|32 = 0x30, the DER tag of a constructed SEQUENCE.
	 */
	private static final int ASN1_SEQUENCE_CONSTRUCTED = ASN1_SEQUENCE | ASN1_CONSTRUCTED;

	/**
	 * Decodes an {@link RSAPublicKey} from the DER-encoded PKCS #1 format byte
	 * array.
	 * 
	 * @param derEncoded DER-encoding of the PKCS #1 format public key.
	 * @return decoded RSAPublicKey
	 * @throws IOException on failure
	 */
	public static RSAPublicKey decode(byte[] derEncoded) throws IOException
	{
		ByteArrayInputStream bIn = new ByteArrayInputStream(derEncoded);

		// The mask turns read()'s -1 on empty input into 0xff, which fails the tag check.
		int id = bIn.read() & 0xff;
		if (id != ASN1_SEQUENCE_CONSTRUCTED) {
			throw new IOException("Unexpected identifier: 0x"+Integer.toHexString(id));
		}

		int encodedLength = readLength(bIn);
		// The outer length must cover exactly the rest of the array, so trailing bytes after the
		// sequence are rejected.
		if (encodedLength != bIn.available()) {
			throw new IOException("Bad length: "+encodedLength);
		}

		BigInteger modulus = readPositiveInteger(bIn);
		BigInteger publicExponent = readPositiveInteger(bIn);

		if (bIn.available() != 0) {
			throw new IOException("Data remaining: "+bIn.available());
		}

		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			GeneralSecurityException cause = e;
			throw new IOException("Can't decode: "+cause.getMessage(), cause);
		}
	}

	private static BigInteger readPositiveInteger(ByteArrayInputStream in) throws IOException {
		// At least a tag byte and one length byte are needed.
		if (in.available() < 2) {
			throw new IOException("Not enough data: "+in.available());
		}

		int id = in.read() & 0xff;

		if (id != ASN1_INTEGER) {
			throw new IOException("Unexpected identifier: 0x"+Integer.toHexString(id));
		}

		int encodedLength = readLength(in);
		if (encodedLength > in.available()) {
			throw new IOException("Bad length: "+encodedLength);
		}

		// Since the integer is positive, a leading zero byte is added
		// to avoid confusing BigInteger.
		byte[] encodedInteger = new byte[encodedLength+1];
		// The length was checked against available(), so the whole value is copied, starting at
		// offset 1. Content 0x80 becomes 00 80, which is 128 rather than -128.
		in.read(encodedInteger, 1, encodedLength);

		return new BigInteger(encodedInteger);
	}

	/**
	 * Encodes an {@link RSAPublicKey} to DER-encoded PKCS #1 format byte array.
	 * 
	 * @param key public key to encode
	 * @return the encoded form
	 * @throws IOException on failure
	 */
	public static byte[] encode(RSAPublicKey key) throws IOException
	{
		// toByteArray gives big-endian two's-complement bytes, with a leading 00 when the top bit
		// is set. This is the DER INTEGER content of a positive value.
		return encode(key.getModulus().toByteArray(), key.getPublicExponent().toByteArray());
	}

	/**
	 * Encodes the modulus and public exponent of an {@link RSAPublicKey} to
	 * DER-encoded PKCS #1 format byte array.
	 * 
	 * @param modulus converted to byte array
	 * @param publicExponent converted to byte array
	 * @return the encoded form
	 * @throws IOException on failure
	 */
	public static byte[] encode(byte[] modulus, byte[] publicExponent) throws IOException
	{
		// One tag byte plus the length field plus the value, for each INTEGER. A 257-byte modulus
		// takes 1+3+257 and a 3-byte exponent takes 1+1+3, 266 in all.
		int contentLength = 1
				+ getLengthSize(modulus.length) + modulus.length
				+ 1 + getLengthSize(publicExponent.length) + publicExponent.length;

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		bOut.write(ASN1_SEQUENCE_CONSTRUCTED);
		writeLength(bOut, contentLength);
		bOut.write(ASN1_INTEGER);
		writeLength(bOut, modulus.length);
		bOut.write(modulus);
		bOut.write(ASN1_INTEGER);
		writeLength(bOut, publicExponent.length);
		bOut.write(publicExponent);

		return bOut.toByteArray();
	}

	/**
	 * Short form below 128. Otherwise 0x80 ORed with the byte count, then the length big-endian,
	 * so 266 is written as 82 01 0A.
	 */
	static void writeLength(ByteArrayOutputStream bOut, int length) {
		if (length >= 0 && length < 128) {
			// One byte length
			// 0??? ????
			bOut.write(length);
		} else {
			// First byte has length-of-length
			// 1??? ????
			int size = 4;
			int val = 0xff000000;
			// Drops leading zero bytes so the length uses the fewest bytes.
			while ((length & val) == 0)  {
				size--;
				val >>>= 8;
			}
			bOut.write(size | 0x80);

			// write in increasingly lesser bytes ((size-1) .. 0)
			for (int i = size; i > 0; i--) {
				bOut.write((length >> ((i-1) * 8)) & 0xff);
			}
		}
	}

	static int readLength(ByteArrayInputStream in) {
		int length = in.read();
		if (length < 128) {
			return length;
		} else {
			// Get number of remaining length bytes
			int numBytes = length & 0x7f;
			// More than four length bytes would not fit an int. This throws
			// IllegalArgumentException, not IOException.
			if (numBytes > 4) {
				throw new IllegalArgumentException();
			}

			length = 0;
			for (; numBytes > 0; numBytes--) {
				length <<= 8;
				length |= (in.read() & 0xff);
			}
			return length;
		}
	}

	/**
	 * Must agree byte for byte with writeLength, since encode sizes the outer sequence from it.
	 */
	static int getLengthSize(int length) {
		if (length >= 0 && length < 128) {
			// One byte length
			return 1;
		} else {
			// First byte has length-of-length
			// 1??? ????
			int size = 4;
			int val = 0xff000000;
			while ((length & val) == 0)  {
				size--;
				val >>>= 8;
			}
			return size + 1; // size is the length-of-length
		}
	}

}
