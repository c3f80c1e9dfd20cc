package at.zallelia.plustime.impex;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ArrayUtils;

/**
 * Encrypts the export file with AES, keyed by the export code, and derives the file name from the
 * code. Another instance with the same code decrypts what one encrypted.
 */
public class Cipher {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding"; //$NON-NLS-1$
	private static final int IV_LENGTH = 16;
	/**
	 * Prefixed to the code before hashing it to the key, so the key differs from the file name,
	 * which is the plain hash of the code.
	 */
	private static final String KEY_PREFIX = "plustime-key:"; //$NON-NLS-1$

	private final SecretKeySpec key;

	private Cipher(SecretKeySpec key) {
		this.key = key;
	}

	public static Cipher getInstance(String code) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return new Cipher(new SecretKeySpec(sha256(KEY_PREFIX + code), "AES")); //$NON-NLS-1$
	}

	/**
	 * @return the same file name for the same code: the hex of the SHA-256 of the code, without
	 *         any '/'
	 */
	public String simpleEncrypt(String code) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder hex = new StringBuilder();
		for (byte b : sha256(code)) {
			hex.append(String.format("%02x", b)); //$NON-NLS-1$
		}
		return hex.toString();
	}

	/**
	 * @return a random IV followed by the encrypted data
	 */
	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return ArrayUtils.addAll(iv, cipher.doFinal(data));
	}

	/**
	 * @param data the output of encrypt: the IV followed by the encrypted data
	 */
	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static byte[] sha256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
