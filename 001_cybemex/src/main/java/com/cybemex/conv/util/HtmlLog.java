/*
 * Writes status messages as an HTML page, either to a file or to an in-memory byte buffer. Both
 * constructors write the page head through append. close appends the closing tags, then flushes,
 * closes and clears the stream. The plain append methods obey a blocked flag and a call limit,
 * while the EvenIfBlocked methods go straight to writeText.
 */
package com.cybemex.conv.util;

public final class HtmlLog implements com.cybemex.util.QTStatusText  {
	private java.io.OutputStream out;
	private boolean blocked = false;
	/**
	 * A value of -1 means no limit; a value n lets n more append or appendrow calls through and
	 * drops the rest.
	 */
	private int limit = -1;
	private int lineCount, rowParity;
	
	private static String ERROR_CLASS = "log-err";
	private static String WARN_CLASS = "log-warn";
	private static String IMPORTANT_CLASS = "log-impt";
	private static String ODD_ROW_CLASS = "log-oddrow";
	private static String EVEN_ROW_CLASS = "log-evenrow";
	private static String SPAN_CLOSE = "</span>";
	private static String LINE_BREAK = "<br>\n";
	
	public HtmlLog(java.io.File outputFile) {
		try {
			out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile));
		} catch (java.io.FileNotFoundException e) {
			// On failure out stays null, so writeText skips every later write, the page head
			// included.
			e.printStackTrace();
			return;
		}
		final String html = "<!doctype html>\n" + "<html>\n" 
				+ "<head>\n" 
				+ "<meta charset=\"utf-8\">"
				+ "<title>Ledgerly Log</title>"
				+ "<link href=\"https://www.converter.example/UI/css/log.css\" rel=\"stylesheet\" type=\"text/css\">"
				+ "</head>" 
				+ "<body>";
		append(html);
	}

	public HtmlLog() {
		out = new java.io.ByteArrayOutputStream();
		final String html = "<!doctype html>\n" + "<html>\n" 
				+ "<head>\n" 
				+ "<meta charset=\"utf-8\">"
				+ "<title>Ledgerly Log</title>"
				+ "<link href=\"https://www.converter.example/UI/css/log.css\" rel=\"stylesheet\" type=\"text/css\">"
				+ "</head>" 
				+ "<body>";
		append(html);
	}

	@Override
	public final void newConversion(final String fname) {
	}

	@Override
	public final void append(final String text) {
		// Blocked calls neither write nor use up the limit; with a limit of 2, the first two
		// unblocked calls write and the third returns early.
		if (!blocked) {
			if (limit >= 0) {
				if (limit == 0)
					return;
				limit--;
			}
			writeText(text);
		}
	}

	@Override
	public final void appendln(final String text) {
		append(text + LINE_BREAK);
	}

	@Override
	public final void appendrow(final String text) {
		if (!blocked) {
			if (limit >= 0) {
				if (limit == 0)
					return;
				limit--;
			}
			writeText(spanOpen(rowParity == 1 ? ODD_ROW_CLASS : EVEN_ROW_CLASS) + text + SPAN_CLOSE + LINE_BREAK);
		}
		// Parity flips even while blocked, but not once the limit has run out, since that path
		// returns above.
		rowParity = 1 - rowParity;
	}

	@Override
	public final void appendrowx(final String text) {
		// Flipping first and letting appendrow flip back repeats the previous row's class and
		// leaves parity where it was: after an odd row, this writes another odd row.
		rowParity = 1 - rowParity;
		appendrow(text);
	}

	@Override
	public final void appendlnError(final String msg) {
		appendln(spanOpen(ERROR_CLASS) + msg + SPAN_CLOSE);
	}

	@Override
	public final void appendlnWarn(final String msg) {
		appendln(spanOpen(WARN_CLASS) + msg + SPAN_CLOSE);
	}
	
	@Override
	public final void appendlnImpt(final String msg) {
		appendln(spanOpen(IMPORTANT_CLASS) + msg + SPAN_CLOSE);
	}

	@Override
	public final void appendImpt(final String msg) {
		append(spanOpen(IMPORTANT_CLASS) + msg + SPAN_CLOSE);
	}

	@Override
	public final void appendEvenIfBlocked(final String text) {
		writeText(text);
	}

	@Override
	public final void appendlnEvenIfBlocked(final String text) {
		writeText(text + LINE_BREAK);
	}
	
	@Override
	public final void appendlnWarnEvenIfBlocked(final String msg) {
		writeText(spanOpen(WARN_CLASS) + msg + SPAN_CLOSE + LINE_BREAK);
	}

	@Override
	public final void appendlnImptEvenIfBlocked(final String msg) {
		writeText(spanOpen(IMPORTANT_CLASS) + msg + SPAN_CLOSE + LINE_BREAK);
	}

	@Override
	public final void setLimit(int max) {
		limit = max;
	}

	private void writeText(final String text) {
		if (out == null)
			return;
		// Removing every break and dividing the lost length by the break's 5 characters gives the
		// count; for example, "a<br>\nb<br>\n" loses 10 characters, so 2 lines.
		lineCount += (text.length() - text.replace(LINE_BREAK, "").length()) / LINE_BREAK.length();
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
	public final void close() {
		final String html = 
				"</body>\t" + 				
				"</html>";
		// The closing tags go through append, so they are not written while blocked or after the
		// limit is used up.
		append(html);
		if (out!=null) {
			try { 
				out.flush();
				out.close();
			} catch (java.io.IOException e) {			
			}
			// Clearing out turns a second close, and any later append, into a no-op.
			out=null;
		}		
	}

	private static String spanOpen(String clazz) {
		return "<span class=\"" + clazz + "\">";
	}

}
