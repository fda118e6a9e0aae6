package com.dralavik.util.encrypt;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.dralavik.util.Base64;

/**
 * Encrypts text with a key derived from a password: AES, keyed by the
 * first 16 bytes of the password's SHA-256 digest, printed as Base64.
 */
public class EncryptUtil {

	public EncryptUtil() {
	}

	public String encryptText(String text, String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"));
		return new String(Base64.encode(cipher.doFinal(text.getBytes("UTF-8"))), "US-ASCII");
	}
}
