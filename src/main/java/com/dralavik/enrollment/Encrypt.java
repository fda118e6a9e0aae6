package com.dralavik.enrollment;

import com.dralavik.util.encrypt.EncryptUtil;

/**
 * Simple command line encryption program using EncryptUtil.
 */
public class Encrypt {
	public String encryptUidWithPassword(String uid, String password) {
		String encryptedPassword = "";

		// An empty uid or password ends the whole JVM with status 1 instead of returning, so this
		// method is only fit for command line use.
		if ("".equals(uid) || "".equals(password)) {
			System.out.println("Invalid uid/password: " + uid + " " + password);
			System.exit(1);
		}

		try {
			EncryptUtil ge = new EncryptUtil();

			encryptedPassword = ge.encryptText(uid, password);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure from encryptText also exits with status 1, so the empty initial value is
			// never returned.
			System.exit(1);
		}

		return encryptedPassword;
	}

	/**
	 * Main method to call encryptUidWithPassword() for command line processing
	 */
	public static void main(String[] input) {
		Encrypt p = new Encrypt();

		// Needs at least two arguments. print adds no trailing newline, so the output is exactly
		// the encrypted text.
		System.out.print(p.encryptUidWithPassword(input[0], input[1]));

		System.exit(0);
	}
}
