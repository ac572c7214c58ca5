/*
 * Wraps RSA with OAEP padding, using SHA-256 for both the digest and MGF1 and the default empty
 * label. Each public method builds a fresh Cipher through getOAEP, so no cipher state is shared
 * between calls. The only shared state is the static RSA KeyFactory, which the two swapped-key
 * methods use to rebuild a key of the other type from the same modulus and exponent.
 */
package com.zalnetra.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class RSAOAEPSHA256
{
	/**
	 * Created once at class load, so a missing RSA KeyFactory stops class initialization instead
	 * of failing later.
	 */
	private static final KeyFactory RSA_KEY_FACTORY;

	static
	{
		try
		{
			RSA_KEY_FACTORY = KeyFactory.getInstance("RSA");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new ExceptionInInitializerError("No RSA KeyFactory: "+e.getMessage());
		}
	}
	
	private static Cipher getOAEP(int mode, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
		// The explicit spec pins MGF1 to SHA-256 as well, so both sides agree whatever MGF1 digest
		// a provider would otherwise default to.
		cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT));
		return cipher;
	}

	public static byte[] encryptUsingPublicKey(RSAPublicKey key, byte[] data) throws InvalidKeySpecException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		return getOAEP(Cipher.ENCRYPT_MODE, key).doFinal(data);
	}

	public static byte[] decryptUsingPrivateKey(RSAPrivateKey key, byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		return getOAEP(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	public static byte[] encryptUsingPrivateKey(RSAPrivateKey privateKey, byte[] data) throws InvalidKeySpecException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		// Putting the private exponent into a public key spec makes encryption raise the data to
		// the private exponent; decryptUsingPublicKey reverses this with the mirror swap.
		RSAPublicKey publicKey = (RSAPublicKey)RSA_KEY_FACTORY.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPrivateExponent()));
		return getOAEP(Cipher.ENCRYPT_MODE, publicKey).doFinal(data);
	}
	
	public static byte[] decryptUsingPublicKey(RSAPublicKey publicKey, byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		// Putting the public exponent into a private key spec with the same modulus undoes
		// encryptUsingPrivateKey.
		RSAPrivateKey privateKey = (RSAPrivateKey)RSA_KEY_FACTORY.generatePrivate(new RSAPrivateKeySpec(publicKey.getModulus(), publicKey.getPublicExponent()));
		return getOAEP(Cipher.DECRYPT_MODE, privateKey).doFinal(data);
	}
}
