package ru.calnevia.dreamdiary.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as lower-case hex: of passwords, and of the backup data.
 */
public class MD5Hasher {

	public static String hashData(String data) {
		return computeStrongName(data.getBytes());
	}

	public static String computeStrongName(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
