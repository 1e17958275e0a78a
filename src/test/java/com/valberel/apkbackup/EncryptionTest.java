/*
 * Tests the MD5 helpers of Encryption: the hex digest of a byte array, the same digest read from a
 * file path, the raw digest bytes from a path, and the empty-string and null results when the file
 * is missing.
 */
package com.valberel.apkbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class EncryptionTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void md5OfBytes() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Encryption.GetMD5("abc".getBytes()));
	}

	@Test
	public void md5OfFileMatchesRawDigestAndWholeBytes() throws Exception {
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			// The int i*7 wraps when cast to a byte (i=40 gives 280, stored as 24), so bytes vary
			// across all 3000 positions and a digest of only part of the file would not match.
			bytes[i] = (byte) (i * 7);
		}
		File file = temp.newFile("data.bin");
		Files.write(file.toPath(), bytes);
		StringBuilder hex = new StringBuilder();
		// Formats each raw digest byte as two lowercase hex digits, so the raw digest can be
		// compared with the string form.
		for (byte b : Encryption.GetMD5Ex(file.getPath())) {
			hex.append(String.format("%02x", b));
		}
		assertEquals(Encryption.GetMD5(bytes), Encryption.GetMD5(file.getPath()));
		assertEquals(hex.toString(), Encryption.GetMD5(file.getPath()));
	}

	@Test
	public void missingFileGivesEmptyAndNull() {
		String missing = new File(temp.getRoot(), "missing").getPath();
		assertEquals("", Encryption.GetMD5(missing));
		assertNull(Encryption.GetMD5Ex(missing));
	}
}
