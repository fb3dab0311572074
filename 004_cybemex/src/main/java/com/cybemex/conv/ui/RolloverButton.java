/*
 * Paints a flat button whose whole area is filled with the theme accent color, or with the
 * highlight color while the mouse is over it, and shows white text.
 */
package com.cybemex.conv.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public final class RolloverButton extends JButton {

	private static Color normalColor, rolloverColor;

	static {
		// Adding 0xff000000 puts an opaque alpha byte above the theme's RGB value; both colors are
		// computed once, when the class loads.
		normalColor = new Color(0xff000000 + ColorTheme.accentColor, true);
		rolloverColor = new Color(0xff000000 + ColorTheme.highlightColor, true);
	}
	public RolloverButton(String string, Font font) {

		super(string);
		super.setFont(font);
		super.setBackground(normalColor);
		super.setForeground(new Color(0xffffffff, true));
		super.setBorder(BorderFactory.createMatteBorder(
				font.getSize(), font.getSize(), font.getSize(),
				font.getSize(), normalColor));
		super.setOpaque(true);
		// The border is not drawn, but its font-size insets still pad the text on every side.
		super.setBorderPainted(false);
		super.setContentAreaFilled(true);
		super.setFocusPainted(false);
		// This later call wins, so the look and feel paints no background over the fill made in
		// paintComponent.
		super.setContentAreaFilled(false);
		super.setRolloverEnabled(true);
	}
	
	@Override
	protected final void paintComponent(final Graphics g) {
		if (getModel().isRollover()) {
		    g.setColor(rolloverColor);
		    g.fillRect(0,0,getWidth(),getHeight());
		 }
		 else {
			 g.setColor(normalColor);
			 g.fillRect(0,0,getWidth(),getHeight());      
		 }
		 super.paintComponent(g);
	}
}
