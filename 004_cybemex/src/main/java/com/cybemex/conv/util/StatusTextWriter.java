/*
 * Writes status text to a byte stream, either a buffered log file or an in-memory buffer, and
 * counts the newline characters written. The plain, important, warning and error append methods
 * all go through append, which honours the blocked flag and the call limit, while the
 * EvenIfBlocked variants call writeText directly and bypass both. The caret methods do nothing.
 * After close, or if the log file could not be opened, the stream is null and every write is
 * skipped without error.
 */
package com.cybemex.conv.util;

import com.cybemex.util.QTStatusText;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class StatusTextWriter implements QTStatusText {
	
	private OutputStream stream;
	
	private boolean blocked = false;
	
	private int limit = -1;
	
	private int lineCount;
	
	public StatusTextWriter(File logFile) {
		try {
			stream = new BufferedOutputStream(new FileOutputStream(logFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public StatusTextWriter() {
		stream = new ByteArrayOutputStream();
	}
	
	@Override
	public final void append(String text) {
		if (!blocked) {
			// A negative limit means unlimited; otherwise it counts down per call, not per line:
			// after setLimit(2), three calls write the first two texts and drop the third.
			if (limit >= 0) {
				if (limit == 0)
					return;
				
				limit--;
			}
			writeText(text);
		}
	}
	
	@Override
	public final void appendln(String text) {
		append(text + "\n");
	}
	
	private void writeText(String text) {
		if (null != stream) {
			// Adds the number of newline characters, taken as the length lost by removing them:
			// text a, newline, b, newline has length 4 and length 2 without them, so 2 is added.
			lineCount += text.length() - text.replace("\n", "").length();
			try {
				stream.write(text.getBytes());
			} catch (IOException e) {
				System.out.println("IOxeception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public final int getLineCount() {
		return lineCount;
	}

	@Override
	public final void setCaretPosition(int columnpos) {
	}

	@Override
	public final void setCaretPositionEnd() {
	}

	@Override
	public final boolean block(boolean block) {
		boolean was = blocked;
		blocked = block;
		return was;
	}
	
	@Override
	public final boolean isBlocked() {
		return blocked;
	}

	@Override
	public final void appendEvenIfBlocked(String text) {
		writeText(text);
		
	}
	
	@Override
	public final void appendlnEvenIfBlocked(String text) {
		writeText(text + "\n");
	}

	@Override
	public final void setLimit(int lines) {
		limit = lines;
		
	}

	@Override
	public final void appendImpt(String text) {
		append(text);		
	}

	@Override
	public final void appendlnImpt(String text) {
		appendln(text);
	}

	@Override
	public final void appendlnImptEvenIfBlocked(String text) {
		writeText(text + "\n");
	}

	@Override
	public final void appendlnWarn(String text) {
		appendln(text);
	}

	@Override
	public final void appendlnWarnEvenIfBlocked(String text) {
		writeText(text + "\n");
	}

	@Override
	public final void appendlnError(String text) {
		appendln(text);
	}

	@Override
	public final void close() {
		if (null != stream) {
			try {
				stream.flush();
				stream.close();
			} catch (IOException e) {}
			stream = null;
		}
		
	}
}
