package com.cybemex.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands for the import service (import/upload.php, posted to by ImportUtil through MultipartPost).
 * It stores the uploaded file under the name sent in the "filename" field and answers
 * "Status_Return:uploaded" as the callers expect.
 */
final class ImportService {

	static String receive(String contentType, byte[] body, File uploads) throws IOException {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String name = null;
		byte[] file = null;
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int head = at + boundary.length() + 2;
			int data = indexOf(body, "\r\n\r\n", head);
			int next = indexOf(body, "\r\n" + boundary, head);
			if (data < 0 || next < 0)
				break;
			String headers = new String(body, head, data - head, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, data + 4, next);
			if (headers.contains("name=\"filename\""))
				name = new String(value, StandardCharsets.UTF_8);
			else if (headers.contains("filename=")) // MultipartPost ends the file with its own line end
				file = value.length >= 2 && value[value.length - 2] == '\r' ? Arrays.copyOf(value, value.length - 2) : value;
			at = next + 2;
		}
		if (name == null || file == null)
			return "Status_Return:failed";
		uploads.mkdirs();
		Files.write(new File(uploads, new File(name).getName()).toPath(), file);
		return "Status_Return:uploaded";
	}

	private static int indexOf(byte[] in, String what, int from) {
		byte[] w = what.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = from; i <= in.length - w.length; i++)
			if (Arrays.equals(in, i, i + w.length, w, 0, w.length))
				return i;
		return -1;
	}
}
