/*
 * Writes status messages as plain text to a file or an in-memory byte buffer, with a blocked flag
 * and a call limit but no markup, so the styled, row and warning variants all write the bare text.
 * The plain append methods check blocked and the limit, while the EvenIfBlocked ones call
 * writeText directly. close only flushes, closes and clears the stream.
 */
package com.cybemex.conv.util;

public final class PlainTextLog implements com.cybemex.util.QTStatusText  {
	private java.io.OutputStream out;
	private boolean blocked = false;
	private int limit = -1;
	private int lineCount;
	
	public PlainTextLog(java.io.File outputFile) {
		try {
			out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile));
		} catch (java.io.FileNotFoundException e) {
			// On failure out stays null, so writeText skips every later write.
			e.printStackTrace();
			return;
		}
	}

	public PlainTextLog() {
		out = new java.io.ByteArrayOutputStream();
	}

	@Override
	public final void newConversion(final String fname) {
		// A new conversion writes a "Reading" line, which still obeys blocked and the limit.
		appendlnImpt("Reading " + fname);
	}

	@Override
	public final void append(final String text) {
		if (!blocked) {
			if (limit >= 0) {
				// A value of -1 means no limit; at 0, appends are dropped without touching the
				// counter.
				if (limit == 0)
					return;
				limit--;
			}
			writeText(text);
		}
	}

	@Override
	public final void appendln(final String text) {
		append(text + "\n");
	}

	@Override
	public final void appendrow(final String text) {
		appendln(text);
	}

	@Override
	public final void appendrowx(final String text) {
		appendrow(text);
	}

	private void writeText(final String text) {
		if (out == null)
			return;
		// Each removed "\n" shortens the text by one character, so the length difference is the
		// number of lines.
		lineCount += (text.length() - text.replace("\n", "").length());
		try {
			out.write(text.getBytes());
		} catch (java.io.IOException e1) {
			System.out.println("IOxeception: " + e1.getMessage() );
			e1.printStackTrace();
		}
	}

	@Override
	public final int getLineCount() {
		return lineCount;
	}

	@Override
	public final void setCaretPosition(int pos) {
	}

	@Override
	public final void setCaretPositionEnd() {
	}

	@Override
	public final boolean block(final boolean state) {
		boolean prev = blocked;
		blocked = state;
		return prev;
	}

	@Override
	public final boolean isBlocked() {
		return blocked;
	}

	@Override
	public final void appendEvenIfBlocked(final String text) {
		writeText(text);
	}

	@Override
	public final void appendlnEvenIfBlocked(final String text) {
		writeText(text + "\n");
	}

	@Override
	public final void setLimit(int max) {
		limit = max;
	}

	@Override
	public final void appendImpt(final String text) {
		append(text);
	}

	@Override
	public final void appendlnImpt(final String text) {
		appendln(text);
	}

	@Override
	public final void appendlnImptEvenIfBlocked(final String text) {
		
		writeText(text + "\n");
	}
	
	@Override
	public final void appendlnWarn(String msg) {
		appendln(msg);
	}

	@Override
	public final void appendlnWarnEvenIfBlocked(final String msg) {
		writeText(msg + "\n");
	}
	
	@Override
	public final void appendlnError(final String msg) {
		appendln(msg);
	}

	@Override
	public final void close() {
		if (out!=null) {
			try { 
				out.flush();
				out.close();
			} catch (java.io.IOException e) {			
			}
			// A null out turns later writes and a second close into no-ops.
			out=null;
		}		
	}

}
