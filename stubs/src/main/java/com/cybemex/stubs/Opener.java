package com.cybemex.stubs;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stands for the web browser and the finance application that open what Desktop.browse/open hand
 * to the desktop: it only appends the address or file it was asked to open to a record file.
 * HostsProxy registers it as the desktop's handler (an XDG desktop entry and mimeapps.list).
 * Usage: Opener record-file address-or-file...
 */
public final class Opener {

	public static void main(String[] args) throws IOException {
		try (FileWriter out = new FileWriter(args[0], true)) {
			for (int i = 1; i < args.length; i++)
				out.write(args[i] + "\n");
		}
	}
}
