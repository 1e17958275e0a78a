/*
 * Computes MD5 digests, either of an in-memory byte array or of a file streamed from disk,
 * returning lowercase hex or the raw 16-byte digest. Each method catches its own errors, prints
 * the stack trace and returns a sentinel instead of throwing: an empty string for the hex
 * versions, null for the raw one.
 */
package com.valberel.apkbackup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption {

	public static final String TAG = "Encryption";

	public static String GetMD5(byte[] dataBytes) {

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(dataBytes, 0, dataBytes.length);
			byte[] mdbytes = md.digest();

			// convert the byte to hex format
			StringBuilder sb = new StringBuilder(mdbytes.length * 2);
			// Each byte becomes two hex digits, high nibble first; masking with 0xF0 before
			// shifting drops the sign-extended bits, so byte 0xA7 yields "a7" after lowercasing.
			for (byte b : mdbytes) {
				sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
				sb.append("0123456789ABCDEF".charAt((b & 0x0F)));
			}
			return sb.toString().toLowerCase();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";

	}

	public static String GetMD5(String strFilePath) {
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			InputStream is = new FileInputStream(strFilePath);
			try {
				byte[] dataBytes = new byte[1024];

				int nread = 0;
				// Reads in 1024-byte chunks and hashes only the nread bytes actually filled; a
				// 3000-byte file is fed as 1024, 1024 and 952 bytes.
				while ((nread = is.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			} finally {
				is.close();
			}

			byte[] mdbytes = md.digest();

			// convert the byte to hex format
			StringBuilder sb = new StringBuilder(mdbytes.length * 2);
			for (byte b : mdbytes) {
				sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
				sb.append("0123456789ABCDEF".charAt((b & 0x0F)));
			}
			return sb.toString().toLowerCase();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}
	
	public static byte[] GetMD5Ex(String strFilePath) {
		
		// Stays null unless the whole file is read and digested.
		byte[] mdbytes = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			InputStream is = new FileInputStream(strFilePath);
			try {
				byte[] dataBytes = new byte[1024];

				int nread = 0;
				while ((nread = is.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			} finally {
				is.close();
			}

			mdbytes = md.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mdbytes;
	}
}
