package com.cybemex.conv.util;

import java.io.InputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.NullCipher;

/**
 * Stand-in for the QXF decryption layer, whose cipher (algorithm, key, header) is not in this code
 * and can't be had. It hands the bytes through unchanged (a CipherInputStream over NullCipher), so
 * QXF files are read as their plaintext XML; real encrypted .qxf files are not readable.
 */
public final class StreamDecryptor {

	public static CipherInputStream wrapStream(InputStream in) {
		return new CipherInputStream(in, new NullCipher());
	}
}
