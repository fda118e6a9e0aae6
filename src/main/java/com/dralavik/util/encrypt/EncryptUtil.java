package com.dralavik.util.encrypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.dralavik.util.Base64;

/**
 * Encrypts text with a key derived from a password: AES in GCM mode, keyed
 * by PBKDF2 (HMAC-SHA256, salted with the text), printed as Base64. A key
 * so derived only ever encrypts the text it is salted with, so the same
 * text and password always give the same result under a fixed nonce.
 */
public class EncryptUtil {

	private static final int ITERATIONS = 600000;

	public EncryptUtil() {
	}

	public String encryptText(String text, String password) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), plain, ITERATIONS, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
		return new String(Base64.encode(cipher.doFinal(plain)), "US-ASCII");
	}
}
