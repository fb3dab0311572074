/*
 * Pairs a PDFBox font with the character and space widths measured for it, and keeps its name.
 */
package com.cybemex.conv;

import org.apache.pdfbox.pdmodel.font.PDFont;

final class FontInfo {

    PDFont   font;
    float    charWidth;
    float    spaceWidth;
    String   fontName;


    public FontInfo(final StatementParser parent, final PDFont font, final float charWidth, final float spaceWidth) {
        this.font       = font;
        this.charWidth  = charWidth;
        this.spaceWidth = spaceWidth;
        // The name is read once, at construction; a null font throws a NullPointerException here.
        this.fontName   = font.getName();
    }

}
