/*
 * Appends text to a styled document in four styles: plain, info, warning and error. A blocked flag
 * suppresses most appends, and a limit caps how many plain appends go through, including those
 * from appendln. The EvenIfBlocked variants and appendlnError write regardless of the flag. Every
 * path ends in insertText, which adds at the end of the document.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.QTStatusText;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * LogTextPane is used to display Results Log
 */
@SuppressWarnings("serial")
public final class LogTextPane extends JTextPane implements QTStatusText {

	private boolean blocked = false; // if true, don't add text
	/**
	 * For example, a limit of 2 lets two plain appends through and drops the third; a limit of 0
	 * drops all of them.
	 */
	private int limit = -1; // limit # of plain appends, negative means no limit
	
	private StyledDocument document;
	private static SimpleAttributeSet
		plainStyle = new SimpleAttributeSet(),
		infoStyle = new SimpleAttributeSet(),
		warnStyle = new SimpleAttributeSet(),
		errorStyle = new SimpleAttributeSet();
	
	{
		StyleConstants.setFontFamily(plainStyle, "Lucida Console");
		StyleConstants.setFontSize(plainStyle, 13);
		
		StyleConstants.setFontFamily(infoStyle, "Dialog");
		StyleConstants.setFontSize(infoStyle, 14);
		StyleConstants.setForeground(infoStyle, Color.BLUE);

		StyleConstants.setFontFamily(warnStyle, "Dialog");
		StyleConstants.setFontSize(warnStyle, 14);
		StyleConstants.setForeground(warnStyle, new Color(0xff6600));

		StyleConstants.setFontFamily(errorStyle, "Dialog");
		StyleConstants.setFontSize(errorStyle, 14);
		StyleConstants.setBold(errorStyle, true);
		StyleConstants.setForeground(errorStyle, Color.RED);
	}

	public LogTextPane() {
		super();
		document = super.getStyledDocument();
	}

	/**
	 * Checks the flag first, so while blocked a call does not count against the limit.
	 */
	@Override
	public void append(String text) {
		if (blocked)
			return;
		if (limit >= 0) {
			if (limit == 0)
				return;
			limit--;
		}
		insertText(text, plainStyle);
	}

	@Override
	public void appendImpt(String s) {
		if (blocked)
			return;
		insertText(s, infoStyle);
	}

	@Override
	public void appendlnImpt(String s) {
		if (blocked)
			return;
		s += "\n";
		insertText(s, infoStyle);
	}

	@Override
	public void appendlnImptEvenIfBlocked(String s) {
		s += "\n";
		insertText(s, infoStyle);
	}

	@Override
	public void appendlnWarn(String s) {
		if (blocked)
			return;
		s += "\n";
		insertText(s, warnStyle);
	}
	
	@Override
	public void appendlnWarnEvenIfBlocked(String s) {
		s += "\n";
		insertText(s, warnStyle);
	}

	/**
	 * Errors ignore both the blocked flag and the limit.
	 */
	@Override
	public void appendlnError(String s) {
		s += "\n";
		insertText(s, errorStyle);
	}
	
	/**
	 * A BadLocationException is printed and the text is dropped.
	 */
	private void insertText(String text, AttributeSet attr) {
		try {
			document.insertString(document.getLength(), text, attr);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Goes through append, so it is subject to both the blocked flag and the limit.
	 */
	@Override
	public void appendln(String text) {
		append(text + "\n");
	}

	/**
	 * Bypasses both the blocked flag and the limit.
	 */
	@Override
	public void appendEvenIfBlocked(String text) {
		insertText(text, plainStyle);
	}
	
	@Override
	public void appendlnEvenIfBlocked(String text) {
		appendEvenIfBlocked(text + "\n");
	}

	/**
	 * Returns the document length in characters rather than lines; setCaretPositionEnd uses this
	 * value to move the caret to the end.
	 */
	@Override
	public int getLineCount() {
		return super.getDocument().getLength();
	}

	@Override
	public void setCaretPosition(int position) {
		super.setCaretPosition(position);
	}

	@Override
	public void setCaretPositionEnd() {
		super.setCaretPosition(getLineCount());
	}

	/**
	 * Returns the previous state so a caller can restore it afterwards.
	 */
	@Override
	public boolean block(boolean blocked) {
		boolean prev = this.blocked;
		this.blocked = blocked;
		return prev;
	}
	
	@Override
	public boolean isBlocked() {
		return this.blocked;
	}

	@Override
	public void setLimit(int length) {
		this.limit = length;
	}

	@Override
	public void close() {
	}

}
