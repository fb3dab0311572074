/*
 * A text field that, while empty, draws a hint string in a colour halfway between its background
 * and foreground. The hint is painted after the normal field, so it sits over the empty content,
 * and it disappears as soon as any text is present.
 */
package com.cybemex.util.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

@SuppressWarnings("serial")
public final class HintTextField extends JTextField implements FocusListener {

	private String hint = "";

	public HintTextField() {
	}

	/**
	 * clen is ignored; the field always gets 30 columns.
	 */
	public HintTextField( final String text , @SuppressWarnings("unused") int clen) {
		super(text, 30);
	}

	public final void setHint(String startText) {
		hint = startText;
	}

	@Override
	public final void paint(Graphics g) {
		super.paint(g);

		if (getText().length() == 0) {
			int h = getHeight();
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        Insets ins = getInsets();
	        FontMetrics fm = g.getFontMetrics();
	        final int bgc = getBackground().getRGB();
	        final int fgc = getForeground().getRGB();
	        // Clearing each byte's low bit lets the two halves be added without carrying between
	        // channels. For example, white 0xFFFFFFFF and black 0xFF000000 give 0xFE7F7F7F.
	        final int mask = 0xfefefefe;
	        // colour halfway between background and foreground
	        final int middlec = ((bgc & mask) >>> 1) + ((fgc & mask) >>> 1);
	        g.setColor(new Color(middlec, true));
	        // Puts the baseline so the text's ascent is roughly centred vertically, starting at
	        // the left inset.
	        g.drawString(hint, ins.left, h/2 + fm.getAscent()/2 - 2);
		}
	}

	@Override
	public final void focusGained(FocusEvent e) {
	}

	@Override
	public final void focusLost(FocusEvent e) {
	}

}
