/*
 * Hashes a password as SHA-256 over its UTF-8 bytes and returns the 64-character lowercase hex
 * digest, zeroing the intermediate buffers; also offers a plain lowercasing helper.
 */
package com.galnotia.platform.services.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Util {

	public static String encryptPassword(char [] password) throws NoSuchAlgorithmException {
		// Null or empty input yields null instead of a digest.
		if( password == null || password.length == 0) return null;

		MessageDigest md = MessageDigest.getInstance("SHA-256");

		byte [] passwordBytes;

		{
			CharBuffer charBuf = CharBuffer.wrap(password);
			ByteBuffer byteBuf = Charset.forName("UTF-8").encode(charBuf);

			// Only the bytes between position and limit are the encoded data, and the backing
			// array may be larger.
			passwordBytes =
					Arrays.copyOfRange(byteBuf.array(),
							byteBuf.position(), byteBuf.limit());

			Arrays.fill(byteBuf.array(), (byte) 0);

			// Because wrap shares the array, this also clears the caller's password.
			Arrays.fill(charBuf.array(), '\0');
		}

		byte[] mdbytes = md.digest(passwordBytes);

		//convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mdbytes.length; i++) {
			String hex = Integer.toHexString(0xff & mdbytes[i]);
			// A byte such as 0x0a prints as "a", so a zero is prepended to keep two digits per
			// byte.
			if(hex.length() == 1) sb.append('0');
			sb.append(hex);
		}
		String dbPassword = sb.toString();

		//Erase the passwords
		Arrays.fill(password, '\0');
		Arrays.fill(passwordBytes, (byte) 0);

		return dbPassword;
	}

	public static String toLower(String str) {
		return str.toLowerCase();
	}

}
