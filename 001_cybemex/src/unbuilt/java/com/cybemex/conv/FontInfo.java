/*
 * Holds a PDFBox font with an average glyph width and height; the font's name is read once when
 * the object is built.
 */
package com.cybemex.conv;

import org.apache.pdfbox.pdmodel.font.PDFont;

final class FontInfo {
	public FontInfo(PageBuilder parent, PDFont font2, float avgWidth, float avgHeight) {
		super();
		this.font = font2;
		this.width = avgWidth;
		this.height = avgHeight;
		this.fontName = font2.getName();
	}
	PDFont font;
	float width;
	float height;
	String fontName;
}
