/*
 * Re-reads dates and amounts in a parsed statement by running a constrained OCR pass on small page
 * regions. recognizePinPoints first builds character sets and patterns from the date and currency
 * cells and columns, then walks the rows up to the end pattern, picking cells of transaction rows
 * that line up with the columns, or cells of check rows that sit under a check record's reference
 * or target; collectCandidates and addCandidate turn those cells into PinPoint regions. Each
 * region then goes to the OCR engine, and differing readings replace the old words in the caller's
 * word list.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.util.QTStatusText;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class PinPointRecognizer extends StatementExtractor {
	/**
	 * OCR engine that re-reads each pin-point region; set once by the constructor.
	 */
	private NicomOCR ocrEngine;

	public PinPointRecognizer(BaseConverter baseconverter, BKProgressUpdate bkprogressupdate,
			QTStatusText qtstatustext, OptionsPDF optionspdf, Pattern patterns[], String strings[],
			String s, boolean flag, boolean flag1, NicomOCR nicomocr) {
		super(baseconverter, bkprogressupdate, qtstatustext, optionspdf, patterns, strings, s, flag,
				flag1, true);
		ocrEngine = nicomocr;
	}

	/**
	 * Returns null when there are no date columns, currency columns or selected rows; otherwise
	 * returns the distinct line numbers of every row that produced a pin-point, and edits ocrWords
	 * in place.
	 */
	public final ArrayList recognizePinPoints(ArrayList ocrWords) {
		ArrayList candidates = new ArrayList();
		ArrayList lineNumbers = new ArrayList();
		if (dateColumns == null || dateColumns.size() <= 0 || currencyColumns == null
				|| currencyColumns.size() <= 0 || selectedRows == null || selectedRows.size() == 0)
			return null;
		// Characters seen in date cells; lowercase letters also allow their uppercase form
		HashSet dateChars = new HashSet(Arrays.asList(new Character[] { Character.valueOf('0'),
				Character.valueOf('1'), Character.valueOf('2'), Character.valueOf('3'),
				Character.valueOf('4'), Character.valueOf('5'), Character.valueOf('6'),
				Character.valueOf('7'), Character.valueOf('8'), Character.valueOf('9') }));
		// Only date cells in rows marked with a date feed the charset, so it holds the ten digits
		// plus whatever other characters those cells use, spaces excluded.
		for (Iterator rowIterator = selectedRows.iterator(); rowIterator.hasNext();) {
			Row2 selectedRow;
			if ((selectedRow = (Row2) rowIterator.next()).hasDate) {
				for (Iterator cellIterator = selectedRow.cells.iterator(); cellIterator.hasNext();) {
					TextCell dateCell;
					if ((dateCell = (TextCell) cellIterator.next()).isDateCell) {
						char textChars[] = dateCell.text.toCharArray();
						char chars[] = textChars;
						char scan[] = chars;
						int length = chars.length;
						for (int index = 0; index < length; index++) {
							char c;
							if ((c = scan[index]) == ' ')
								continue;
							if (c == 'c')
								dateChars.add('C');
							if (c == 'o')
								dateChars.add('O');
							if (c == 'l')
								dateChars.add('L');
							if (c == 'p')
								dateChars.add('P');
							if (c == 's')
								dateChars.add('S');
							if (c == 'u')
								dateChars.add('U');
							if (c == 'v')
								dateChars.add('V');
							if (c == 'w')
								dateChars.add('W');
							if (c == 'y')
								dateChars.add('Y');
							dateChars.add(c);
						}

					}
				}

			}
		}

		// The order of characters follows the hash set's iteration and carries no meaning.
		StringBuilder stringbuilder = new StringBuilder(dateChars.size());
		for (Iterator charIterator = dateChars.iterator(); charIterator.hasNext(); stringbuilder
				.append((Character) charIterator.next()))
			;
		String dateCharset = stringbuilder.toString();
		// The first date column's format pattern, minus its first and last characters, is the OCR
		// pattern for every date pin-point.
		String datePattern = ((Column) dateColumns.get(0)).format.pattern().substring(1,
				((Column) dateColumns.get(0)).format.pattern().length() - 1);
		boolean hasUpper = dateCharset.matches(".*[A-Z].*");
		boolean hasLower = dateCharset.matches(".*[a-z].*");
		// Month abbreviations follow the case seen: both cases switch to the mixed form, uppercase
		// only switches to the upper form, and lowercase-only or letterless sets keep the pattern
		// as written.
		if (hasUpper && hasLower)
			datePattern = datePattern.replace(DateParser.monthAbbrevLower, DateParser.monthAbbrev);
		else if (hasUpper)
			datePattern = datePattern.replace(DateParser.monthAbbrevLower, DateParser.monthAbbrevUpper);
		// Amounts may hold only a minus sign, digits, point, comma and the parser's currency
		// symbol.
		String currencyCharset = (new StringBuilder("-01234567890.,")).append(parser.currencySymbol).toString();
		String currencyPattern = ((Column) currencyColumns.get(0)).format.pattern().substring(1,
				((Column) currencyColumns.get(0)).format.pattern().length() - 1);
		// The table spans from the first column's left edge to the last column's right edge; the
		// fit check below ignores cells wholly outside it.
		float left = ((Column) columns.get(0)).left;
		float right = ((Column) columns.get(columns.size() - 1)).right;
		boolean started = false;
		int rowCount = rows.size();
		int rowIndex = -1;
		// Rows are scanned in order until one matches the end pattern; that row and all after it
		// are not examined.
		do {
			if (++rowIndex >= rowCount)
				break;
			Row2 row = (Row2) rows.get(rowIndex);
			if (!started && row.normalizedText.matches(options.startPattern))
				started = true;
			if (row.normalizedText.matches(options.endPattern))
				break;
			// Rows with a sign are skipped, as are rows with no digit at all, which carry no date
			// or amount to re-read.
			if (row.hasSign)
				continue;
			if (row.text.replaceAll("\\D", "").length() == 0)
				continue;
			String section;
			// Outside the transaction, debit and credit sections, only check-section rows yield
			// pin-points; every other section is skipped.
			if (!(section = sections.guessSectionType("trans", row)).equals("trans")
					&& !section.equals("debits") && !section.equals("credits")) {
				if (section.equals("checks")) {
					for (Iterator cellIterator = row.cells.iterator(); cellIterator.hasNext();) {
						TextCell checkCell;
						if (!(checkCell = (TextCell) cellIterator.next()).isDateCell
								&& !checkCell.isCurrencyCell && checkCell.text.length() >= 4) {
							// Check records are tried in order until one whose header overlaps the
							// cell by 3; a cell overlapping a record's reference by 4 gets the
							// date charset and pattern, one overlapping its target by 4 the
							// currency ones, and the search stops once tries reaches 9, so at most
							// ten records are examined.
							Iterator checkIterator = checkRecords.iterator();
							int tries;
							CellCheck cellcheck;
							for (tries = 0; checkIterator.hasNext() && ((cellcheck = (CellCheck) checkIterator
									.next()).header == null
									|| !cellcheck.header.overlapsBy(checkCell, 3)); tries++)
								if (cellcheck.reference.overlapsBy(checkCell, 4)) {
									addCandidate(candidates, row, checkCell,
											(Column) dateColumns.get(0), dateCharset, datePattern);
									break;
								} else if (cellcheck.target.overlapsBy(checkCell, 4)) {
									addCandidate(candidates, row, checkCell,
											(Column) currencyColumns.get(0), currencyCharset, currencyPattern);
									break;
								} else if (tries > 8)
									break;
						}
					}

				}
				continue;
			}
			if (row.hasFlag)
				continue;
			// Every cell inside the table span must line up with the columns from left to right
			boolean fits = true;
			// Columns still open are kept as a tail set: once a cell lands in a column, later
			// cells may use that column or any after it. With columns A, B, C, cells in A then C
			// fit, but a later cell in B fails unless one of its words overlaps C.
			NavigableSet remaining = new TreeSet(columns);
			cellLoop: for (Iterator cellIterator = row.cells.iterator(); cellIterator.hasNext();) {
				TextCell textcell;
				if ((textcell = (TextCell) cellIterator.next()).end < left
						|| textcell.start > right)
					continue;
				Iterator columnIterator = remaining.iterator();
				columnLoop: do {
					// A cell that matches no remaining column rejects the whole row.
					if (!columnIterator.hasNext()) {
						fits = false;
						break cellLoop;
					}
					Column column = (Column) columnIterator.next();
					// A cell matches a column when it lies wholly within it or when any of its
					// words overlaps it.
					if (textcell.isWithin(column)) {
						remaining = remaining.tailSet(column, true);
						break;
					}
					for (Iterator wordIterator = textcell.words.iterator(); wordIterator.hasNext();)
						if (((Word) wordIterator.next()).overlaps(column)) {
							remaining = remaining.tailSet(column, true);
							break columnLoop;
						}
				} while (true);
			}
			// Only fitting rows give candidates: date columns with the date charset and pattern,
			// then currency columns with the currency ones.
			if (fits) {
				for (Iterator columnIterator = dateColumns.iterator(); columnIterator.hasNext(); collectCandidates(
						candidates, row, (Column) columnIterator.next(), dateCharset, datePattern))
					;
				for (Iterator columnIterator = currencyColumns.iterator(); columnIterator.hasNext(); collectCandidates(
						candidates, row, (Column) columnIterator.next(), currencyCharset, currencyPattern))
					;
			}
		} while (true);
		if (candidates.size() > 0) {
			status.appendln((new StringBuilder("Running pin-point recognition on "))
					.append(candidates.size()).append(" value")
					.append(candidates.size() <= 1 ? "" : "s").append(".").toString());
			int corrected = 0;
			for (Iterator pinpointIterator = candidates.iterator(); pinpointIterator.hasNext();) {
				PinPoint pinpoint;
				// Line numbers are recorded before OCR, so a row appears in the result even when
				// nothing in it changes.
				if (!lineNumbers.contains((pinpoint = (PinPoint) pinpointIterator.next()).row.lineNumber))
					lineNumbers.add(pinpoint.row.lineNumber);
				logger.loga((new StringBuilder("Trying for ")).append(pinpoint.toString())
						.toString());
				ArrayList results;
				// A null result leaves the region untouched; otherwise the words read are joined
				// with single spaces.
				if ((results = ocrEngine.doOCR(pinpoint.pageNumber, pinpoint.bounds,
						pinpoint.charset, pinpoint.patternText)) != null) {
					String recognized = "";
					for (Iterator resultIterator = results.iterator(); resultIterator.hasNext();)
						recognized = (new StringBuilder(String.valueOf(recognized)))
								.append(((WordOCR) resultIterator.next()).str).append(" ").toString();

					recognized = recognized.trim();
					logger.log((new StringBuilder("Got back ")).append(recognized).toString());
					// Amounts read without a decimal point get one before the last two digits
					if (pinpoint.patternText.equals(currencyPattern)
							&& recognized.matches((new StringBuilder("^-?\\")).append(parser.currencySymbol).append(".*")
									.toString())
							&& !recognized.contains(".") && recognized.length() >= 3)
						if (results.size() == 1)
							recognized = ((WordOCR) results.get(0)).insertchar(2, ".");
						else if (results.size() == 2
								&& ((WordOCR) results.get(1)).str.length() == 2) {
							// With two words where the second has exactly two characters,
							// WordOCR.join merges them with a point and the second is dropped, so
							// only the merged word is added back.
							recognized = ((WordOCR) results.get(0)).join(
									(WordOCR) results.get(1), ".");
							results.remove(1);
						}
					// A differing reading that matches the column validator, tested in lower case,
					// counts as a correction; one that fails it is still applied unless the first
					// original word was a dictionary word with quality above 60, in which case the
					// old text is kept.
					if (!recognized.equals(pinpoint.text)) {
						if (pinpoint.validator.matcher(recognized.trim().toLowerCase()).find())
							corrected++;
						else if (((Word) pinpoint.candidates.first()).ocrWord.dict
								&& ((Word) pinpoint.candidates.first()).ocrWord.quality > 60)
							continue;
						logger.log((new StringBuilder("Changed ")).append(pinpoint.text)
								.append(" to ").append(recognized).toString());
						// All original OCR words of the pin-point leave the caller's list before
						// the new ones go in, so the old and new readings do not both remain.
						for (Iterator candidateIterator = pinpoint.candidates.iterator(); candidateIterator
								.hasNext();) {
							WordOCR previous;
							if ((previous = ((Word) candidateIterator.next()).ocrWord) != null)
								ocrWords.remove(previous);
						}

						for (Iterator resultIterator = results.iterator(); resultIterator.hasNext();) {
							WordOCR wordocr;
							(wordocr = (WordOCR) resultIterator.next()).linenum = pinpoint.row.lineNumber;
							// Font sizes within 2.0 of referenceY snap to it: 11.2 against 12
							// becomes 12, while 9.5 stays.
							if (Math.abs(wordocr.fontsize - referenceY) < 2.0F)
								wordocr.fontsize = referenceY;
							ocrWords.add(wordocr);
						}
					}
				}
			}

			// The summary counts only readings that passed the validator, not every replacement.
			if (corrected > 0)
				status.appendlnImpt((new StringBuilder("Corrected ")).append(corrected)
						.append(" value").append(corrected <= 1 ? "" : "s")
						.append(" with pin-point recognition.").toString());
		}
		return lineNumbers;
	}

	/**
	 * Adds pin-points for the cells of one row that fall under a column. Cells marked as date or
	 * currency, or shorter than three characters, are passed over; a cell wholly within the column
	 * becomes one pin-point via addCandidate, while a straddling cell is split into runs of words
	 * that overlap the column.
	 */
	private void collectCandidates(ArrayList list, Row2 row, Column column, String charset,
			String patternText) {
		for (Iterator cellIterator = row.cells.iterator(); cellIterator.hasNext();) {
			TextCell textcell;
			if (!(textcell = (TextCell) cellIterator.next()).isDateCell
					&& !textcell.isCurrencyCell && textcell.text.length() >= 3)
				if (textcell.isWithin(column))
					addCandidate(list, row, textcell, column, charset, patternText);
				else {
					// Consecutive overlapping words are merged into one pin-point
					PinPoint pinpoint = null;
					// pinpoint holds the run in progress; a word that misses the column resets it
					// to null, so separated runs become separate pin-points.
					for (Iterator wordIterator = textcell.words.iterator(); wordIterator.hasNext();) {
						Word word;
						if ((word = (Word) wordIterator.next()).overlaps(column)) {
							if (pinpoint != null && word.overlaps(column)) {
								// Later words of a run extend the candidate set and text but keep
								// the rectangle built for the run's first word.
								pinpoint.candidates.add(word);
								pinpoint.text = (new StringBuilder(String.valueOf(pinpoint.text)))
										.append(" ").append(word.text)
										.toString();
								continue;
							}
							// The box pads the word by half a space and widens it to the column:
							// left 100, spaceWidth 6 and column 95 to 150 give minX = min(97, 95)
							// = 95 and width = max(143, 150) - 95 = 55, with x then moved left by
							// padding.
							float halfSpace = word.spaceWidth / 2.0F;
							float minX = Math.min(word.left - halfSpace, column.left);
							Rectangle2D.Float bounds = new Rectangle2D.Float(
									minX - word.padding,
									word.minBaseline - word.gap - halfSpace,
									Math.max(
											word.right + halfSpace,
											column.right)
											- minX, word.maxBottom + halfSpace - word.minBaseline);
							TreeSet treeset = new TreeSet();
							treeset.add(word);
							PinPoint created = new PinPoint(this, row, treeset,
									word.text, column.format,
									word.ocrWord.pagenum, bounds, charset, patternText);
							list.add(created);
							pinpoint = created;
						} else
							pinpoint = null;
					}
				}
		}

	}

	/**
	 * Builds a pin-point over a whole cell, padded by half the cell height on each side and
	 * widened to at least the column's span. Start 100, height 10 and column left 98 give x =
	 * min(95, 98) = 95 before the shift. The cell's word set becomes the candidate set, the page
	 * comes from its first word, and the method always returns true.
	 */
	private boolean addCandidate(ArrayList list, Row2 row, TextCell textcell, Column column,
			String charset, String patternText) {
		java.awt.geom.Rectangle2D.Float bounds = new java.awt.geom.Rectangle2D.Float();
		PinPoint pinpoint;
		(pinpoint = new PinPoint(
				this,
				row,
				textcell.words,
				textcell.text,
				column.format,
				((Word) textcell.words.first()).ocrWord.pagenum,
				bounds,
				charset,
				patternText))
				.bounds.x = Math.min(
				textcell.start - textcell.height / 2.0F, column.left);
		// y sits endY plus half a height above top, while height is measured from top, not from y,
		// to half a cell height below bottom.
		pinpoint.bounds.y = textcell.top - textcell.endY - textcell.height / 2.0F;
		pinpoint.bounds.width = Math.max(textcell.end + textcell.height / 2.0F, column.right)
				- pinpoint.bounds.x;
		pinpoint.bounds.height = textcell.bottom + textcell.height / 2.0F - textcell.top;
		// The shift comes after width is set, so it moves the box left without changing its width.
		pinpoint.bounds.x -= textcell.shiftAmount;
		list.add(pinpoint);
		return true;
	}
}
