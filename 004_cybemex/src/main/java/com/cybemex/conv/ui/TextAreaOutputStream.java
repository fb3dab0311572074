/*
 * Collects written bytes as characters in a buffer and moves them into a JTextArea only on flush,
 * which also scrolls the caret to the end and starts a fresh buffer.
 */
package com.cybemex.conv.ui;

import java.io.OutputStream;

import javax.swing.JTextArea;

/**
 * Creates an OutputStream that can be fed into a JTextArea.
 */
public final class TextAreaOutputStream extends OutputStream {
	
	private final JTextArea textArea;

	private StringBuilder buffer;

	public TextAreaOutputStream(final JTextArea textArea) {
		super();
		this.textArea = textArea;
	}

	@Override
	public final void close() {
	}

	@Override
	public final void flush() {
		this.textArea.append(getBuffer().toString());
		// When the java.version property starts with "1.1", a newline follows each flushed chunk.
		if (System.getProperty("java.version").startsWith("1.1")) {
			this.textArea.append("\n");
		}
		this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
		this.buffer = null;
	}

	private StringBuilder getBuffer() {
		if (this.buffer == null) {
			this.buffer = new StringBuilder();
		}
		return this.buffer;
	}

	@Override
	public final void write(final int value) {
		getBuffer().append((char) value);
	}

}
