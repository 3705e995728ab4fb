/*
 * Encodes strings for DataInput and DataOutput streams as an int character count followed by
 * UTF-16 chars. A count of -1 marks null and 0 marks the empty string. readString mirrors
 * writeString exactly.
 */
package ru.calnevia.dreamdiary.activities.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BackupUtils {

	/**
	 * For example, "ab" is read as the int 2 followed by four bytes. A negative count other than
	 * -1 throws at the array allocation.
	 */
	public static String readString(DataInputStream dis) throws IOException {
		int strLen = dis.readInt();
		if (strLen == -1) {
			return null;
		} else if (strLen == 0) {
			return "";
		}
		
		char[] strBuffer = new char[strLen];
		for (int i = 0; i < strLen; i++) {
			strBuffer[i] = dis.readChar();
		}
		return String.valueOf(strBuffer, 0, strLen);
	}


	public static void writeString(DataOutputStream outWriter, String str)
	throws IOException {
		if (str != null) {
			outWriter.writeInt(str.length());
			if (str.length() > 0) {
				outWriter.writeChars(str);
			}
		} else {
			outWriter.writeInt(-1);
		}
	}
}
