/*
 * A flat button that fills its whole area with a base colour, switches to a rollover colour under
 * the mouse, and draws white text on top.
 */
package com.cybemex.conv.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public final class StyledButton extends JButton {
	/**
	 * Adding 0xff000000 makes the colour fully opaque, provided the palette value fits in 24 bits.
	 */
	private static Color baseColor = new Color(0xff000000 + ColorPalette.buttonRgb, true);
	private static Color rolloverColor = new Color(0xff000000 + ColorPalette.rolloverRgb, true);

	public StyledButton(String title, Font font) {
		super(title);

		super.setFont(font);
		super.setBackground(baseColor);
		super.setForeground(new Color(0xffffffff, true));
		super.setBorder(BorderFactory.createMatteBorder(font.getSize(), font.getSize() , font.getSize(), font.getSize() , baseColor));
		super.setOpaque(true);
		super.setBorderPainted(false);
		super.setContentAreaFilled(true);
		super.setFocusPainted(false);
		// This later call overrides the earlier true, so the look and feel paints no background
		// and the fill in paintComponent shows. The unpainted matte border still pads the text by
		// the font size on each side.
		super.setContentAreaFilled(false);
		super.setRolloverEnabled(true);
	}

	@Override
	protected final void paintComponent(Graphics g) {
		if (getModel().isRollover()) {
			g.setColor(rolloverColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			g.setColor(baseColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		super.paintComponent(g);
	}
}
