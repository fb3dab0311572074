package com.cybemex.conv;

import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.nicomsoft.WordOCR.CharOCR;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.TextPosition;

/**
 * A word is a sequence of characters extracted from the PDF or from OCR data.
 * Its bounds, font size, space width and weight are noted here.
 */

final class Word implements Cloneable, Comparable, Comparator {

	public Word(final PageBuilder outer, final String stext, final List<TextPosition> positions, final int pagenum) {
		owner = outer;
		this.text = "";
		this.lowerText = "";
		this.positions = new ArrayList<TextPosition>();
		this.minTop = Float.MAX_VALUE;
		this.maxTop = -Float.MAX_VALUE;
		this.minBottom = Float.MAX_VALUE;;
		this.maxBottom = -Float.MAX_VALUE;
		this.minX = Float.MAX_VALUE;
		this.maxX = -Float.MAX_VALUE;
		this.spaceWidth = 0;
		this.fontSize = 0;
		this.weight = 0;
		
		// Preprocess harmless substitutions: soft hyphen becomes '-'
		text = stext; 
		char[] data;
		// The character U+00AD is the soft hyphen; it is replaced with '-'
		// and the text is rebuilt from the characters.
		if (( data = text.toCharArray() ) != null) {
			for (int j = 0; j < data.length; j++)
				if (data[j] == '\u00AD' )
					data[j] = '-';
			text = new String( data );
		}
			
		// Each page is shifted down by PAGE_OFFSET times its number, so vertical bounds from
		// different pages never overlap in one coordinate space.
		float pageoffset = PageBuilder.PAGE_OFFSET * pagenum;
		this.positions = new ArrayList<TextPosition>(positions);  // make disposable copy

		int i = 0;
		for (TextPosition position : this.positions) {
			PDFont font = position.getFont();
			String fontchar = position.getUnicode();
			String fontname = "";
			PDFontDescriptor fontdescriptor;

			if (( fontdescriptor = position.getFont().getFontDescriptor()) != null )
				fontname = fontdescriptor.getFontName();
			
			float height = position.getHeight();
			float widthOfSpace = position.getWidthOfSpace();
			float yscale = position.getYScale();
			float fontsize = 0;
			if (height > 0) {
				float ratio = yscale / height;
				// yscale is taken as the font size only when it is between 0.9 and 4 times the
				// glyph height; outside that range it is treated as unreliable and fontsize stays
				// 0.
				if (ratio >= 0.90f && ratio < 4)  // Filter out unusual yscale values
					fontsize = yscale;
				// A glyph shorter than a third of the font size is given two thirds of the font
				// size as its height, e.g. size 12 with height 3 gives height 8.
				if (height * 3 < fontsize) 
					height = fontsize * 0.6667f;
			}

			if (fontsize == 0) {  // Use stored font hints
				FontInfo fd = null;
				// The last matching entry for this font wins, so fonts seen earlier on the page
				// give a consistent size for later words.
				for (FontInfo fingerprint : outer.pendingWords) {
					if (font.equals(fingerprint.font)) fd = fingerprint;
				}
				if (fd != null) {  // Retrieve normal font-size from fingerprint
					// The size is scaled from the stored hint by the ratio of this position's font
					// size to the recorded width, e.g. recorded 10 to 12 and font size 5 gives 6.
					float ratio = position.getFontSize() / fd.width;
					fontsize = fd.height * ratio;
				} else {
					if (height == 0) {  // Calculate font size by the width of the character
						float more = font.getAverageFontWidth();
						// Divides by the width of the character code of the first byte; a
						// zero width from charWidth would make fontsize infinite.
						float lessx = outer.charWidth(font, fontchar.getBytes()[0]);
						fontsize = position.getWidth() * (more / lessx) * PageBuilder.LARGE_TOLERANCE;
						if (i == 0) outer.logger.log("Getting fontsize of "+ PageBuilder.oneDecimalFormat.format(fontsize) + " from width of " + PageBuilder.oneDecimalFormat.format(position.getWidth()) + " in "+ stext );
					} else {  // Calculate font size using height (use local extracted height bounding) estimates
						fontsize = height * PageBuilder.LARGE_TOLERANCE;    // ratio of size to height
						widthOfSpace = fontsize * PageBuilder.MEDIUM_TOLERANCE;
						if (i == 0) outer.logger.log("Getting fontsize of "+ PageBuilder.oneDecimalFormat.format(fontsize) + " from height of " + PageBuilder.oneDecimalFormat.format(height) + " in "+ stext );
					}

					// The derived size is recorded so later words in this font take the hint
					// branch instead of estimating again.
					FontInfo added = new FontInfo(outer, font, position.getFontSize(), fontsize);
					outer.pendingWords.add(added);
					outer.logger.log("Added fontdata "+font.getSubType()+",  "+added.name);
				}
				if (height == 0) height = fontsize / PageBuilder.LARGE_TOLERANCE;
				widthOfSpace = fontsize * PageBuilder.MEDIUM_TOLERANCE;
			} else {  // yscale was defined
				// A space width outside 15 to 40 percent of the font size is replaced by the
				// tolerance-based estimate.
				if (widthOfSpace < (fontsize * 0.15f) || widthOfSpace > (fontsize * 0.40))
					widthOfSpace = fontsize * PageBuilder.MEDIUM_TOLERANCE;  // treat widthOfSpace as an estimate
			}

			// A lone hyphen is flattened to at most half its height but never below 30 percent of
			// the font size, so it does not look like a full-height character.
			if (this.text.equals("-"))
				if (height > fontsize * 0.30f)
					height = Math.max( height / 2 , (fontsize * 0.30f));

			this.minX = Math.min( this.minX, position.getX() );  // minx is left alignment (used for columnizing)
			this.maxX = Math.max( this.maxX, position.getX() + position.getWidth() );  // maxx used for trimming
			// position.getY() is the baseline and increases for positions further down the page
			float charTop = position.getY()  + pageoffset;
			this.minTop = Math.min( this.minTop, charTop);
			this.maxTop = Math.max( this.maxTop, charTop);
			this.minBottom = Math.min( this.minBottom, charTop + height);
			this.maxBottom = Math.max( this.maxBottom, charTop + height);

			// pageWidth is widened with the vertical position, page offset removed, not with an x
			// coordinate.
			owner.pageWidth = Math.max( owner.pageWidth, charTop - pageoffset);
			this.fontSize = Math.max( this.fontSize, fontsize );
			// The space width is capped by the character height, so a wide space never exceeds the
			// glyph's height.
			this.spaceWidth = Math.max( this.spaceWidth, Math.min(widthOfSpace, height));
			float fweight = 0;
			if (fontdescriptor != null)
				fweight = fontdescriptor.getFontWeight();
			// A weight of 0 means the descriptor gave none; 500 stands for normal, and any font
			// name ending in "bold" forces 800.
			if (fweight == 0)
				fweight = 500;  // Unknown weight
			if (fontname.toLowerCase().endsWith( "bold" ) )
				fweight = 800;
			this.weight = Math.max( this.weight, fweight );
			i++;
		}  // end iteration over textPositions

		// Separate hyphens from more real text
		if (this.text.equals("-")) {
			// Half a unit of extra height on each side keeps a lone hyphen's bounds apart from the
			// rows above and below.
			this.maxBottom += 0.5;
			this.minTop -= 0.5;
		}

		classify (pagenum);

	} // constructor
	
	/**
	 * Constructor to create a word from OCR data instead of TextPosition data.
	 * 
	 * @param outer
	 * @param ocrWord
	 */
	public Word(final PageBuilder outer, WordOCR ocrWord) {
		owner = outer;
		this.text = "";
		this.lowerText = "";
		this.positions = new ArrayList<TextPosition>();
		this.minTop = Float.MAX_VALUE;
		this.maxTop = -Float.MAX_VALUE;
		this.minBottom = Float.MAX_VALUE;;
		this.maxBottom = -Float.MAX_VALUE;
		this.minX = Float.MAX_VALUE;
		this.maxX = -Float.MAX_VALUE;
		this.spaceWidth = 0;
		this.fontSize = 0;
		this.weight = 0;
		text = ocrWord.str;
		float pageOffset = PageBuilder.PAGE_OFFSET * ocrWord.pagenum;
		
		this.minX = ocrWord.x;
		this.maxX = ocrWord.x + ocrWord.width;
		// OCR supplies the line position for the top and the glyph box for the bottom, so top and
		// bottom can come from different references.
		this.minTop = ocrWord.liney + pageOffset;
		this.maxTop = ocrWord.liney + pageOffset;
		this.minBottom = ocrWord.y + pageOffset + ocrWord.height;
		this.maxBottom = ocrWord.y + pageOffset + ocrWord.height;
		this.fontSize = ocrWord.fontsize;
		// Unlike the PDF constructor, the OCR space width is also multiplied by the owner's scale.
		this.spaceWidth = ocrWord.fontsize * PageBuilder.MEDIUM_TOLERANCE * owner.scale;
		
		owner.pageWidth  = Math.max( owner.pageWidth, ocrWord.y - pageOffset );
		this.weight = ocrWord.bold ? 800 : 500;
		this.ocrWord = ocrWord;
		
		classify (ocrWord.pagenum);
		owner.hasTables = true;
	}

	public final Word splitAtX(float x) {
		int pos = findIndexAtX(x);
		return splitAt(pos, true);
	}
	
	public final Word splitAt(int k, boolean hyphen) {
		Word split = null;
		// Nothing is split at index 0 or at the end; null is returned in those cases.
		if (k > 0 && k < text.length()) {
			owner.logger.log( "Splitting word " + toString() + " at position " + k );
			
			split = this.copyWord();
			// Without a hyphen the character at k is treated as a separator and dropped from the
			// second part; with hyphen it stays.
			int trim = k + (hyphen ? 0 : 1);
			split.text = this.text.substring(trim);
			this.text = this.text.substring(0, k);
			if (ocrWord != null && ocrWord.chars.size() > trim) {
				split.ocrWord = ocrWord.split(k);
				split.minX = ((CharOCR) split.ocrWord.chars.get(0)).x;
			} else if (positions != null && positions.size() > 0) {
				split.positions = new ArrayList<TextPosition>(positions.subList(trim, positions.size()));
				split.minX = ((TextPosition) split.positions.get(0)).getX();
			}
			// Trimming happens after the copy is taken, because the clone shares the positions
			// list and the OCR object with this word.
			trimAt(k);
			// The page number is recovered from minTop by dividing by 1000, which holds only while
			// PAGE_OFFSET equals 1000.
			split.classify((int)(this.minTop/1000));
			this.classify((int)(this.minTop/1000));
		}
		return split;
	}
	
	/**
	 * Classifies the word text (date, dictionary entry, number) and 
	 * updates the page statistics.
	 * 
	 * @param pagenum
	 */
	private void classify(int pagenum) {
		owner.pageHeight = Math.max( owner.pageHeight, this.maxX );
		pageNum = pagenum;
		recognised = (owner.parseDate(text) != null);
		if (recognised) {
			if (text.endsWith("*")) {
				trimAt(text.length() - 1);
				text = text.substring(0, text.length() - 1);
			}
		} else {
			inDictionary = (owner.lookupDictionary(text) != null);
			if (inDictionary) {
				if (text.startsWith("?")) text = "-" + text.substring(1);
			} else {
				if (PageBuilder.numberPattern.matcher(text).find())
					suspicious = true;
			}
			owner.acceptsText(text);
		}
		lowerText = text.toLowerCase();
		// Five or more ASCII letters, or "ck#", flags the word for review as a possible check
		// number.
		if (text.length() - text.replaceAll("[a-zA-Z]", "").length() >= 5 || lowerText.contains("ck#"))
			needsReview = true;  // check number
		if (!owner.pdfOptions.needAlphas && text.length() > 5 && !recognised && !inDictionary && (owner.currencySymbol.length() <= 1 || !text.contains(owner.currencySymbol)))
			needsReview = true;
		// Every classification adds to the page and owner counters, so splitting or inserting
		// counts the word again.
		owner.currentPage.hasDate++;
		owner.pageCount++;
		if (inDictionary) owner.currentPage.hasCurrency++;		
	}
	
	/**
	 * Search the array of characters for an x position.  
	 * Uses either OCR char data or TextPosition data
	 * 
	 * @param x
	 * @return the index of the first character right of x, or 0 if none
	 */
	private int findIndexAtX(float x) {
		int index = -1;
		if (ocrWord != null) {
			for (Object ch : ocrWord.chars) {
				index++;
				if (((CharOCR) ch).x > x)  {
					// The returned index points at the first character lying entirely to the right
					// of x, so the split leaves it in the right-hand part.
					return index;  // important, w/o current char
				}
			}
		} else {
			for (TextPosition position : positions) {
				index++;
				if (position.getX() > x)  {
					return index;  // important, w/o current char
				}
			}
		}
		// Returning 0 when no character is right of x makes splitAt and insertAtX do nothing.
		return 0;
	}
	
	private void trimAt(int k) {
		if (ocrWord != null && ocrWord.chars.size() > k) {
			this.maxX = ((CharOCR) ocrWord.chars.get(k)).x;
			this.ocrWord.chars = new ArrayList<CharOCR>(ocrWord.chars.subList(0, k));
		} else if (positions != null && positions.size() > 0) {
			this.maxX = ((TextPosition) positions.get(k)).getX();
			this.positions = new ArrayList<TextPosition>(positions.subList(0, k));
		}
	}
	
	private Word copyWord() {
		try {
			// The shallow clone shares positions, ocrWord and owner with this word until they are
			// reassigned.
			return (Word) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public final boolean overlaps(TextColumn tcol) {
		// A word overlaps when it starts no further than one space left of the column and ends
		// before one space past its right edge.
		if (this.minX >= tcol.left - tcol.spaceWidth && this.maxX < tcol.right + tcol.spaceWidth) 
			return true;
		return false;
	}

	@Override
	public final int compareTo(Object arg0) {
		return Float.compare(minX, ((Word) arg0).minX);		
	}
	@Override
	public final int compare(Object arg0, Object arg1) {
		return Float.compare(((Word) arg0).minX, ((Word) arg1).minX);		
	}

	@Override
	public final String toString() {
		return "Word: \"" + text + "\"  @  " + PageBuilder.oneDecimalFormat.format(minX) +","+ PageBuilder.oneDecimalFormat.format(minTop) + "  Width:" + PageBuilder.oneDecimalFormat.format(fontSize) + "  Height:" + PageBuilder.oneDecimalFormat.format(fontSize) + "  Size:" + PageBuilder.oneDecimalFormat.format(fontSize) + " Weight: " + weight;
	}
	@Override
	public final Object clone() {
		return copyWord();
	}

	/**
	 * Inserts the given characters before the first character right of x,
	 * then classifies the word again.
	 */
	void insertAtX(String chars, float x) {
		charIndex = findIndexAtX(x);
		if (charIndex > 0) {
			if (ocrWord != null) {
				// OCR insertion counts the index from the end of the string, while the
				// TextPosition branch counts from the start.
				text = ocrWord.insertchar(ocrWord.str.length() - charIndex, chars);
			} else {
				TextPosition next = (TextPosition) positions.get(charIndex);
				// The inserted glyph copies the metrics of the following character and is moved
				// 0.1 units right and down, so it sorts just before that character.
				TextPosition inserted = new TextPosition(0, owner.pageHeight,
						next.getY() + next.getTextMatrix().getTranslateY(), next.getTextMatrix(),
						next.getX() + 0.1F, next.getY() + 0.1F, next.getHeight(), next.getWidth(),
						next.getWidthOfSpace(), chars, new int[]{chars.charAt(0)}, next.getFont(),
						next.getFontSize(), (int) next.getFontSizeInPt());
				positions.add(charIndex, inserted);
				text = text.substring(0, charIndex) + chars + text.substring(charIndex);
			}
		}
		classify(pageNum);
	}
	

	PageBuilder owner;
	
	/* The raw data items serve to calculate some other parameters */

	WordOCR ocrWord;

	/** The raw data - list of TextPositions for a word */
	ArrayList<TextPosition> positions;

	/* ################ Here are the derived intrinsic characteristics ################# */

	/** Word text for word
	 * 
	 */
	String text;

	String lowerText;  // common action e.g. toLowerCase()

	/** Bounds */
	float minTop;
	float maxTop;
	float minBottom;
	float maxBottom;
	/** The left-most character is important for aligning columns */
	float minX;
	/** The right-most character is readily found */
	float maxX;
	float fontSize;
	/** Maximum font weight of the characters */
	float weight;
	/** widthOfSpace - normally this is inferred by font size */
	float spaceWidth;
	float lineSpacing;
	float pageOffset;
	boolean inDictionary, suspicious, needsReview;
	boolean recognised;  // i.e. a date

	/* ############## Derived relative characteristics ############### */
	
	/** relative page number */
	int pageNum;

	/** Index at which characters were last inserted */
	int charIndex;

}
