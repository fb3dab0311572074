package com.cybemex.conv;

import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.nicomsoft.WordOCR.CharOCR;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.TextPosition;

/** Represents a word or amount in the statement. */

final class Word implements Cloneable, Comparable, Comparator {
    String text;				// Text of the word (actually read from the statement)
    String lowerCaseText;

    ArrayList positions;		// TextPosition objects for each character in the word (in the PDF version)

    float minBaseline, maxBaseline;	// Baseline Y coordinate range (positive numbers counting down from the top of the statement)
    float minBottom, maxBottom;		// Bottom Y coordinate range
    float left, right;			// Start and end X coordinates
    float spaceWidth;			// Guestimated width of a space
    float fontSize;			// Guestimated or actual font size
    float weight;			// Estimated font weight (based on PDF font descriptor)
    float padding;
    float gap;
    boolean isKnown;			// The text matches a known field
    boolean hasPunctuation;		// The text matches the amount pattern
    boolean isSuspicious;		// Likely not real data
    boolean isWildcard;			// A wildcard pattern might match this field
    WordOCR ocrWord;			// Image version
    private StatementParser owner;		// Parser that owns this word

    /** Creates a "Word" from a TextPosition object group. */
    public Word(StatementParser p, String text, List characters, int pageNumber) {
	owner = p;
	this.text = "";
	this.lowerCaseText = "";
	positions = new ArrayList();
	minBaseline = minBottom = left = Float.MAX_VALUE;
	maxBaseline = maxBottom = right = -Float.MAX_VALUE;
	spaceWidth = fontSize = weight = 0f;

  	this.text = text;

	// Replace soft hyphens with plain hyphens
  	char[] chars = text.toCharArray();
  	if (chars != null) {
	    for (int i = 0; i < chars.length; i++) {
		if (chars[i] == '\u00AD') chars[i] = '-';
	    }
	    this.text = new String(chars) ;
	}

	// Same page offset as the OCR constructor: page 3 adds 3000 to every baseline, so coordinates
	// across pages never collide and splitAt can recover the page by dividing by 1000.
	float padding = pageNumber * 1000;
  
	positions = new ArrayList(characters);

	// Word set of TextPosition objects.
	TextPosition position;
	PDFont font;
	String fontName;
	float fontSize;
	PDFontDescriptor desc;
	float weight;
	float width;
	int j = 0;

	Iterator it = positions.iterator();
	while (it.hasNext()) {
	    position = (TextPosition) it.next();
  
	    font = position.getFont();
	    fontName = "";
	    desc = position.getFont().getFontDescriptor();
	    if (desc != null) fontName = desc.getFontName();

     	    fontSize = position.getHeight();
	    width = position.getWidthOfSpace();

	    // Voodoo to attempt to get a better value for font size
	    float size = 0f;
	    float ysize = position.getYScale();
	    if (fontSize > 0f) {
		// A Y scale between 0.9 and 4 times the reported height is taken as the real size; if it
		// exceeds three times the height, the height is reset to two thirds of that scale.
		float ratio = ysize / fontSize;
		if (ratio >= 0.9f && ratio < 4f) size = ysize; 
		if ((fontSize * 3f) < size) fontSize = size * 0.6667f;
	    }
	    if (size == 0f) {
		float f, ratio;

		FontInfo fontinfo = null;
		// The last cached entry whose font equals this one wins, so the size estimate stays
		// consistent for every later word in the same font.
		ListIterator it2 = owner.pendingLines.listIterator();
		while (it2.hasNext()) {
		    FontInfo fi = (FontInfo) it2.next();

		    if (font.equals(fi.font)) fontinfo = fi;
		}

		if (fontinfo != null) {
		    size = (position.getFontSize() / fontinfo.charWidth) * fontinfo.spaceWidth;
		} else {
		    if (fontSize == 0f) {
			// Only the first byte of the character's Unicode text is used as the index passed to
			// widths().
			f = owner.charWidth(font, position.getUnicode().getBytes()[0]);
			ratio = font.getAverageFontWidth() / f;
			size = position.getWidth() * ratio * owner.RATIO_LARGE;
			if (j == 0) {
			    owner.conversionLog.log("Getting fontsize of "+owner.oneDecimalFormat.format(size)+" from width of "+owner.oneDecimalFormat.format( position.getWidth() )+" in "+text);
			}
		    } else {
			size = fontSize * owner.RATIO_LARGE;
			ratio = owner.RATIO_MEDIUM;
			if (j == 0) {
			    owner.conversionLog.log("Getting fontsize of "+owner.oneDecimalFormat.format(size)+" from height of "+owner.oneDecimalFormat.format(fontSize) + " in " + text);
			}
		    }
		    // The estimate is cached on the owner so later characters in this font take the cached
		    // branch instead of recomputing.
		    fontinfo = new FontInfo(owner, font, position.getFontSize(), size);
		    owner.pendingLines.add(fontinfo);
		    owner.conversionLog.log("Added fontdata "+font.getSubType()+",  "+fontinfo.fontName);
		}
		if (fontSize == 0f) {
		    fontSize = size / owner.RATIO_LARGE;
		}
		width = size * owner.RATIO_MEDIUM;
	    }
	    else if (width < size * 0.15f || width > size * 0.40)
		width = size * owner.RATIO_MEDIUM;

	    // Limit the height of a lone hyphen

            if (this.text.equals("-") && fontSize > (size * 0.30f))
                fontSize = Math.max(fontSize/2f, size*0.30f);

            left = Math.min(left, position.getX());
            right = Math.max(right, position.getX() + position.getWidth());
            // The page offset is subtracted again before updating pageHeight, so pageHeight stays
            // a per-page coordinate.
            float baseline = padding + position.getY();
            minBaseline = Math.min(minBaseline, baseline);
            maxBaseline = Math.max(maxBaseline, baseline);

            minBottom = Math.min(minBottom, baseline + fontSize);
            maxBottom = Math.max(maxBottom, baseline + fontSize);
            owner.pageHeight = Math.max(owner.pageHeight, baseline - padding);
            this.fontSize = Math.max(this.fontSize, size);
            spaceWidth = Math.max(spaceWidth, Math.min(width, fontSize));

            weight = 0;
            if (desc != null) {
		weight = desc.getFontWeight();
	    }
            // A descriptor weight of zero falls back to 500, and a font name ending in "bold"
            // always forces 800, overriding the descriptor.
            if (weight == 0) weight = 500;
		if (fontName.toLowerCase().endsWith("bold")) {
		weight = 800;
            }
            this.weight = Math.max(this.weight, weight);
	    ++j;
	}

	// A lone hyphen's vertical extent is widened by half a unit each way so its box is never
	// degenerate.
	if (this.text.equals("-")) {
	    maxBottom += 0.5;
	    minBaseline -= 0.5;
	}
	updateStats(pageNumber);
    }

    /** Creates a Word object from a WordOCR (image-based statements) */
    public Word(StatementParser p, com.cybemex.nicomsoft.WordOCR word) {
	owner = p;
	text = "";
	lowerCaseText = "";
	positions = new ArrayList();
	minBaseline = minBottom = left = Float.MAX_VALUE;
	maxBaseline = maxBottom = right = -Float.MAX_VALUE;
	spaceWidth = fontSize = weight = 0f;

	text = word.str;
	left = word.x;
	right = word.x + word.width;

	// Each page is offset by 1000 units vertically, so words sort page by page; a page number is
	// later recovered as (int)(minBaseline / 1000), e.g. a baseline of 2345 gives page 2.
	float base = 1000 * word.pagenum;	// So pages go in order with a nice blank spot in between
	minBaseline = maxBaseline = word.liney + base;
	minBottom = maxBottom = word.y + base + word.height;
	fontSize = (float)word.fontsize;
	spaceWidth = word.fontsize * owner.RATIO_MEDIUM * p.scale;
	owner.pageHeight = Math.max(owner.pageHeight, word.y - base);
	weight = (word.bold ? 800 : 500);
	ocrWord = word;
	updateStats( word.pagenum );
	p.collectUnderlines(true);
    }

    /** Splits the word after the character at the specified index and returns the new second word. */

    public final Word splitAt(int pos) {
	owner.conversionLog.log("Splitting word " + this.toString());

	Word oldword = this;
	// The copy is shallow, so both words share positions and ocrWord until the lists below are
	// replaced.
	Word newword = this.copy();
	// Index pos is a separator that neither half keeps: "ab cd" split at 2 gives "ab" here and
	// "cd" in the new word.
	newword.text = this.text.substring(pos+1);
	this.text = this.text.substring(0,pos);

	// OCR characters are used only when more than pos+1 exist; otherwise the PDF positions decide
	// the new left edge.
	if (this.ocrWord != null && this.ocrWord.chars.size() > pos+1) {
	    newword.ocrWord = this.ocrWord.split(pos);
	    newword.left = ((CharOCR) newword.ocrWord.chars.get(0)).x;
	} else {
	    if (positions != null && positions.size() > 0) {
		newword.positions = new ArrayList(positions.subList(pos+1, positions.size()));
		newword.left = ((TextPosition)newword.positions.get(0)).getX();
	    }
	}
	this.truncateAt(pos);
	// The page for both halves comes from this word's baseline, since splitting never changes the
	// vertical position.
	newword.updateStats( (int) (this.minBaseline / 1000f) );
	oldword.updateStats( (int) (oldword.minBaseline / 1000f) );
	return newword;
    }

    private void truncateAt(int pos) {
	if (this.ocrWord != null && this.ocrWord.chars.size() > pos) {
	    // The right edge becomes the x of the separator character, so the first half ends where
	    // the removed character begins.
	    this.right = ((CharOCR)this.ocrWord.chars.get(pos)).x;

	    this.ocrWord.chars = new ArrayList(this.ocrWord.chars.subList(0,pos));
	} else {
	    if (this.positions != null && this.positions.size() > 0) {
		this.right = ((TextPosition)this.positions.get(pos)).getX();

		this.positions = new ArrayList(this.positions.subList(0,pos));
	    }
	}
    }

    /** Returns a shallow copy of this Word (not the entire TextPosition array list) */
    private Word copy() {
	try {
  	    return (Word)(super.clone());
	} catch(CloneNotSupportedException e) { 
	   return null;
	}
    }

    /** Update various statistics after word has been ocr-ed or some other change. */
    private void updateStats(int pagenum) {

	owner.fallbackPageWidth = Math.max(owner.fallbackPageWidth, right);
	// Wildcard, known-field and amount checks are exclusive, tried in that order; a trailing "*"
	// on a wildcard match is trimmed.
	isWildcard = owner.parseDateToken(text) != null;
	if (isWildcard) {
	    if (text.endsWith("*")) {
		truncateAt( text.length() - 1 );
		text = text.substring(0, text.length() - 1);
	    }
	} else if ((this.isKnown = owner.normalizeAmount(text) != null)) {
	    // A leading "?" on a known field is turned into a minus sign.
	    if (text.startsWith("?")) {
		text = "-"+text.substring(1);
	    }
	} else {
	    Matcher m = owner.amountPattern.matcher(text);
	    if (m.find()) {
		this.hasPunctuation = true;
	    }
	}

	this.lowerCaseText = text.toLowerCase();

	// Counts ASCII letters: "Deposit" has 7, which marks it suspicious below.
	int letters = text.length() - text.replaceAll("[a-zA-Z]","").length();

	if (letters >= 5 || lowerCaseText.contains("ck#")) this.isSuspicious = true; 

	// Without allowLongWords, text over five characters is suspicious unless it is a wildcard or
	// known field, or contains a multi-character currency symbol.
	if (!owner.options.needAlphas && text.length() > 5 && !isWildcard && !isKnown && (owner.currencySymbol.length() <= 1 ||  !text.contains(owner.currencySymbol)) ) {
		this.isSuspicious = true;
	}

	// specialTotals and specialHits are indexed by page, so pagenum must stay within their bounds.
	owner.pageCount = Math.max(pagenum + 1, owner.pageCount);

	++owner.specialTotals[pagenum];
	++owner.outputCount;

	if (this.isKnown) {
            ++owner.specialHits[pagenum];
	}
    }

    // returns boolean whether word can be considered part of column
    public final boolean overlaps(Column c) {
	    // Edges may extend up to one column space width beyond the column's bounds and still count
	    // as inside.
	    if (left < c.left - c.spaceWidth) return false;
	    if (right >= c.right + c.spaceWidth) return false;

	    return true;
	}
 
    // compareTo() of Java Comparable interface
    // sort from left to right
    public final int compareTo(Object word) {
	// Both comparisons order by left edge alone, so words at the same x compare equal regardless
	// of line.
	return Float.compare(left, ((Word) word).left);
    }

    // compare() of Java Comparator interface
    // sort from left to right
    public final int compare(Object word1, Object word2) {
	return Float.compare(((Word) word1).left, ((Word) word2).left);
    }

    public final String toString() {
	return "Word: \"" + this.text + "\"  @  " + owner.oneDecimalFormat.format(this.left) + "," + owner.oneDecimalFormat.format(this.minBaseline) + "  Width:" + owner.oneDecimalFormat.format(this.fontSize) + "  Height:" + owner.oneDecimalFormat.format(this.fontSize) + "  Size:" + owner.oneDecimalFormat.format(this.fontSize) + " Weight: " + this.weight;
    }

    public final Object clone() {
	return this.copy();
    }

}
