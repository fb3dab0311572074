// Stands for the word class of the Nicomsoft OCR SDK (outside code, not available); NicomOCR fills
// it from Debian's tesseract. Coordinates are PDF points (1/72 inch) on the page image.
package com.cybemex.nicomsoft;

import java.util.ArrayList;

/** One recognized word: text, box, line, page, confidence and its characters. */
public class WordOCR implements Comparable<WordOCR> {
	public String str;
	public float x, y, width, height;	// box: left, top, width, height
	public float fontsize;			// from the line's letter height
	public float liney;			// top of the word's line (the engine's box runs from it to y + height)
	public boolean bold;
	public boolean dict;			// a word of letters only
	public int quality;			// confidence 0..100
	public int linenum;			// running line number from 1, over all pages
	public int pagenum;			// index of the page image, from 0
	public ArrayList<CharOCR> chars = new ArrayList<CharOCR>();

	/** One recognized character and its left edge. */
	public static class CharOCR {
		public String str;
		public float x;

		public CharOCR(String str, float x) {
			this.str = str;
			this.x = x;
		}
	}

	/** Inserts s before the last n characters, e.g. "$1234" with (2, ".") gives "$12.34". */
	public String insertchar(int n, String s) {
		int pos = str.length() - n;
		str = str.substring(0, pos) + s + str.substring(pos);
		if (chars.size() > pos)
			chars.add(pos, new CharOCR(s, chars.get(pos).x));
		return str;
	}

	/** Appends the other word after s, e.g. "$12" joined with "34" by "." gives "$12.34". */
	public String join(WordOCR other, String s) {
		str = str + s + other.str;
		chars.add(new CharOCR(s, other.x));
		chars.addAll(other.chars);
		width = other.x + other.width - x;
		return str;
	}

	/** Splits at the separator at pos: this keeps the text before it, the returned word the text after. */
	public WordOCR split(int pos) {
		WordOCR next = new WordOCR();
		next.str = str.substring(pos + 1);
		next.chars = new ArrayList<CharOCR>(chars.subList(pos + 1, chars.size()));
		next.x = next.chars.get(0).x;
		next.width = x + width - next.x;
		next.y = y;
		next.height = height;
		next.fontsize = fontsize;
		next.liney = liney;
		next.bold = bold;
		next.dict = next.str.matches("\\p{L}+");
		next.quality = quality;
		next.linenum = linenum;
		next.pagenum = pagenum;
		str = str.substring(0, pos);
		width = chars.get(pos).x - x;
		chars = new ArrayList<CharOCR>(chars.subList(0, pos));
		return next;
	}

	/** Reading order: page, line, then left to right. */
	public int compareTo(WordOCR o) {
		if (pagenum != o.pagenum)
			return Integer.compare(pagenum, o.pagenum);
		if (linenum != o.linenum)
			return Integer.compare(linenum, o.linenum);
		return Float.compare(x, o.x);
	}
}
