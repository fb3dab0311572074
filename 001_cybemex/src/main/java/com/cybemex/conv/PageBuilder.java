/*
 * Groups positioned words into lines (Cell2), rows (TextRow) and pages (PageInfo), keeping one
 * current line, row and page that each call to layoutWords extends. When a word does not fit the
 * current line, that line is closed and given to the best-scoring recent row or to a new row, and
 * a new page starts when its page number changes. As words pass through, date text feeds year and
 * month tallies. finish must follow the last word: it closes the open objects, renumbers pages and
 * sorts rows; pagesInRange, rebuildPages and the getters then prune or regroup that state.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.DashedVerticalLine;
import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.OptionsCell;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.ParsedDate;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.joda.time.LocalDate;

public class PageBuilder {
	private ArrayList lines = new ArrayList();
	/**
	 * PageInfo objects in creation order; finish renumbers each to its position in this list.
	 */
	ArrayList pages = new ArrayList();
	int pageCount;
	/**
	 * Only years from 1980 up to currentYear are added, one entry per occurrence, so the lists can
	 * be used as tallies.
	 */
	ArrayList dateYears = new ArrayList(), // years found within date strings
			wordYears = new ArrayList(), // years found within word (eg 30SEP2009)
			pending = (ArrayList) new ArrayList();

	HashSet seenKeys = new HashSet();
	/**
	 * Every TextRow created, in creation order until finish sorts it; findBestColumn and the
	 * backward search in layoutWords look only at its last few entries.
	 */
	ArrayList columns = new ArrayList();
	ArrayList pendingWords = new ArrayList();
	protected boolean dayFirst, verbose, allowSplit, hasTables;
	private boolean pageTooLong;
	protected float pageHeight;
	float pageWidth;
	/**
	 * Indexed by month minus one; parseDate bumps one slot per parsed date, and an out-of-range
	 * month is swallowed by its catch.
	 */
	int[] monthCounts = new int[12];
	int[] pairCounts = new int[2];
	long timestamp;
	HashMap fontSizeCounts;
	protected Converter logger;
	protected float scale;
	public static int FLAG_1 = 1, FLAG_2 = 2, FLAG_4 = 4, FLAG_8 = 8, FLAG_16 = 16,
			FLAG_32 = 32, FLAG_128 = 128;
	public Pattern currencyPattern;
	public String currencySymbol = "";
	protected OptionsPDF pdfOptions;
	/**
	 * Computed once when the class loads and used as the upper bound of every year filter.
	 */
	protected static int currentYear = new QDate().getYear();
	static float SMALL_TOLERANCE = 0.2f, MEDIUM_TOLERANCE = 0.4f,
			LARGE_TOLERANCE = 1.5f;
	// coordinate offset between consecutive pages
	public static int PAGE_OFFSET = 1000;
	private QTStatusText statusText;
	private ArrayList regions;
	protected DateParser dateParser;
	TextRow currentColumn;
	Cell2 currentLine;
	PageInfo currentPage;
	OptionsCell cellOptions;


	/**
	 * Amount patterns for US and EU formats, each allowing an optional space and a credit, debit
	 * or sign suffix; only the US form also accepts a trailing OD.
	 */
	static Pattern currencyPatternUS = Pattern.compile("^" + Converter.CURRENCYREGEXUS
			+ " ?(C|D|Cr|CR|DB|DR|\\-|\\+)?(OD)?$"),
			currencyPatternEU = Pattern.compile("^" + Converter.CURRENCYREGEXEU
					+ " ?(C|D|Cr|CR|DB|DR|\\-|\\+)?$");
	/**
	 * Used as currencyPattern from the start when cells are not bordered; see the constructor.
	 */
	static Pattern currencyPlainPattern = Pattern.compile("^"
			+ Converter.CURRENCYREGEXUSNC + "$");
	static Pattern currencyPatternWithSuffix = Pattern.compile("^"
			+ Converter.CURRENCYREGEX + " ?(C|D|Cr|CR|DB|DR|\\-|\\+)?(OD)?$");
	/**
	 * Five or more dots or dashes, optionally ending in '>'; a word containing one ends
	 * layoutWords.
	 */
	private static Pattern leaderPattern = Pattern.compile("[\\.-]{5,}>?");
	/**
	 * The lookarounds make only the asterisk itself match; numberPattern accepts, for example,
	 * "-1,234.56" as -, 1, ,234 and .56, as well as a bare ".5".
	 */
	static Pattern asteriskPattern = Pattern
			.compile("(?<=[\\dlSO])\\*(?=[\\dlSO])"), // includes OCR letter forms
			numberPattern = Pattern
					.compile(
							"^(-?\\*?\\d{1,9}(,\\d{3})*(\\.[0-9]{0,3})?|\\d?(\\.[0-9]{0,3}))\\*?i?$");
	private static Pattern signPattern = Pattern.compile("^(C|D|Cr|CR|DB|DR|\\-|\\+)$");

	/**
	 * Rounds to one decimal for log output, e.g. 123.456 becomes "123.5".
	 */
	public static DecimalFormat oneDecimalFormat = new DecimalFormat("##0.0");

	private static DecimalFormat threeDecimalFormat = new DecimalFormat("##0.000");


	/**
	 * Creates page 0, row 0 and an empty line and links them, so layoutWords always has a current
	 * line, row and page to extend.
	 */
	public PageBuilder(final boolean dayFirst, final boolean verbose, Converter converter,
			final float scale, final OptionsPDF options, final ArrayList regions,
			final OptionsCell cellOptions, final QTStatusText statusText) {
		this.dayFirst = dayFirst;
		this.verbose = verbose;
		this.logger = converter;
		pdfOptions = options;
		this.statusText = statusText;
		this.cellOptions = cellOptions;
		currentPage = new PageInfo(this, 0);
		currentColumn = new TextRow(this, 0);
		currentLine = new Cell2(this);
		lines.add(currentLine);
		columns.add(currentColumn);
		pages.add(currentPage);
		currentPage.addRow(currentColumn);
		fontSizeCounts = new HashMap();
		this.scale = scale;
		dateParser = new DateParser(dayFirst, options.noSepDates, options.enabled);
		this.regions = regions;
		// For bordered cells currencyPattern stays null until normalizeAmount picks the EU or US
		// form from the first amount it sees.
		if (!cellOptions.bordered)
			currencyPattern = currencyPlainPattern;
	}

	/**
	 * Places a word into the current line, column and page. Words that are split
	 * off or left over on the way are processed in turn and returned.
	 */
	public final ArrayList layoutWords(final Word w0) {
		// Holds pieces split off by a vertical rule or returned by addWord; the loop below runs
		// until it is empty.
		com.cybemex.util.WorkQueue toProcess = new com.cybemex.util.WorkQueue();
		ArrayList foundCells = new ArrayList();
		Word w = w0;
		// A word lying wholly left of x = 0 is dropped and an empty list returned.
		if (w.maxX < 0) // we're off the edge!
			return foundCells; // empty!
		do {
			// The first pass handles w0 itself; later passes take the head of the queue, and only
			// these queued words go into the returned list.
			if (toProcess.size() > 0) {
				w = (Word) toProcess.get(0);
				foundCells.add(w);
				toProcess.remove(0);
			}
			Matcher yearMatcher = DateParser.yearWordPattern.matcher(w.text);
			if (yearMatcher.find()) {
				int year = com.cybemex.util.FileImporter
						.parseYear(yearMatcher.group());
				if (year >= 1980 && year <= currentYear)
					wordYears.add(year);
			}
			// The first two parts split at '-' or ':' go to parseDate only for its year and month
			// tallies; the parsed results are not kept.
			if (DateParser.dateRangePattern.matcher(w.text).find()) {
				String[] dates = w.text.split("[\\-\\:]");
				for (int i = 0; i < 2; i++) {
					if (dates[i] != null) {
						parseDate(dates[i]);
					}
				}
			}
			// Returning here also abandons any words still queued.
			if (leaderPattern.matcher(w.text).find())
				return foundCells;
			// Split the word, or insert a period, where the first vertical rule crosses it
			boolean splitFound = false;
			// regions is indexed by page number; a rule counts only if it overlaps the word
			// vertically and lies strictly inside the word's horizontal span.
			if (regions != null && regions.size() > w.pageNum) {
				for (Iterator i = ((ArrayList) regions.get(w.pageNum)).iterator(); i
						.hasNext() && !splitFound;) {
					DashedVerticalLine dvl = (DashedVerticalLine) i.next();
					if (w.maxTop > dvl.y1 && w.minBottom < dvl.y2
							&& w.minX < dvl.x1 && w.maxX > dvl.x2) {
						splitFound = true;
						logger.log((dvl.dashed ? "Inserting period in" : "Splitting")
								+ " word " + w + " at "
								+ oneDecimalFormat.format(dvl.x1));
						// A solid rule queues the piece returned by splitAtX; a dashed rule adds a
						// period only to text of two or more digits with an optional trailing '-',
						// such as "1234".
						if (!dvl.dashed)
							toProcess.add(w.splitAtX(dvl.x1));
						else if (w.text.matches("\\d{2,}-?"))
							w.addPeriod(".", dvl.x1);
					}
				}
			}
			// should we start a new line, or start a new column?
			// based on vertical offsets.
			if (!currentLine.canAddWord(w)) {
				// The closed line is analyzed first because findBestColumn scores it by its top,
				// bottom and font size.
				currentLine.analyze();
				TextRow column = findBestColumn();
				if (column != null) {
					column.addCell(currentLine);
					// A line placed in an older row finishes that row at once, while the current
					// row stays open.
					if (column != currentColumn)
						column.finishRow();
				} else {
					currentColumn.finishRow();
					// currentLine.column holds the line's page number; a change of page closes the
					// current page's bounds before a new page is started.
					if (currentLine.column != currentColumn.page) {
						currentPage.computeBounds();
						pages.add(currentPage = new PageInfo(this, currentLine.column));
					}
					currentColumn = new TextRow(this, currentLine.column);
					columns.add(currentColumn);
					currentPage.addRow(currentColumn);
					currentColumn.addCell(currentLine);
				}
				currentLine = new Cell2(this);
				boolean rowDone = false;
				// check backwards for existing columns
				for (int i = 1; i <= 3 && !rowDone; i++) {
					if (columns.size() <= i)
						continue;
					column = (TextRow) columns.get(columns.size() - i);
					for (Cell2 linePart2 : column.textCells) {
						Cell2 line2 = linePart2;
						// The first line in those rows that accepts w at either end takes it; its
						// row and line become current, and rowDone stops the outer loop.
						if (line2.canAddWord(w) || line2.canPrepend(w)) {
							toProcess.add(line2.addWord(w));
							line2.analyze();
							column.updateBounds(line2);
							column.finishRow();
							currentColumn.finishRow();
							currentColumn = column;
							currentLine = line2;
							rowDone = true;
							break;
						}
					}
				}
				// No existing line took w, so it starts the fresh line; if no row scores above
				// zero, this line stays outside every row until the next line break closes it.
				if (!rowDone) {
					toProcess.add(currentLine.addWord(w));
					column = findBestColumn();
					if (column != null) {
						currentLine.analyze();
						column.addCell(currentLine);
						if (column != currentColumn) { // wasn't added to this
														// column
							currentColumn.finishRow();
							currentColumn = column;
						}
					}
				}
			} else
				toProcess.add(currentLine.addWord(w));
		} while (toProcess.size() > 0);
		return foundCells;
	}

	/**
	 * Scores the last four rows against currentLine and returns the highest, or null when all
	 * score 0; ties keep the more recent row because the comparison is strict.
	 */
	private TextRow findBestColumn() {
		TextRow col = null;
		int bestmatch = 0;
		for (int pos = 1; pos <= 4; pos++) {
			if (columns.size() < pos)
				continue; // eg only one column
			final TextRow currCol = (TextRow) columns.get(columns.size() - pos);
			int match = 0;
			// A row on another page, or an empty current line, scores 0; an OCR line-number match
			// scores 10, an empty row 5, and an overlapping row 1 plus bonuses.
			if (currentLine.column == currCol.page && currentLine.words.size() != 0) {
				if (((Word) currentLine.words.first()).ocrWord != null) {
					if (((Word) currentLine.words.first()).ocrWord.linenum == currCol.lineNumber)
						match = 10;
				} else if (currCol.textCells.size() == 0) {
					match = 5;
				} else if (currentLine.bottom < currCol.leftX
						|| currentLine.top > currCol.rightX) {
					match = 0; // no vertical overlap
				} else {
					match = 1;
					if (currCol.parent.cellOptions.wrapText) {
						// With wrapped text an overlap is rejected if either edge is off by more
						// than 3.5, or if the line has about the row's height but is shifted: top
						// 100 and bottom 110 against 97 and 106.9 differ by 3 and 3.1 with heights
						// 10 and 9.9, so the score becomes 0.
						if (Math.abs(currentLine.top - currCol.leftX) > 3.5
								|| Math.abs(currentLine.bottom - currCol.rightX) > 3.5)
							match = 0;
						if (Math.abs(currentLine.top - currCol.leftX) > 2.6
								&& Math.abs(currentLine.bottom - currCol.rightX) > 3.0
								&& Math.abs(currentLine.bottom - currentLine.top
										- (currCol.rightX - currCol.leftX)) < 2d)
							match = 0;
					}
					if (match > 0) {
						// Equal font size and equal top each add one, so a fully aligned overlap
						// scores 3, still below an empty row's 5.
						if (Math.abs(currentLine.fontSize - currCol.maxFontSize) < 0.1f)
							match++;
						if (Math.abs(currentLine.top - currCol.leftX) < 0.1)
							match++;
					}
				}
			}
			if (match > bestmatch) {
				bestmatch = match;
				col = currCol;
			}
		}
		return col;
	}

	/**
	 * Closes the open line, row and page, drops the current row if it is empty, and warns once if
	 * markPageTooLong was called.
	 */
	public final int finish() {
		if (currentLine != null)
			currentLine.analyze();
		if (currentColumn != null) {
			currentColumn.finishRow();
			if (currentColumn.textCells.size() == 0)
				columns.remove(currentColumn);
		}
		if (currentPage != null)
			currentPage.computeBounds();
		if (pageTooLong)
			statusText
					.appendlnWarn("Page is too long, maximum used length is 14 inches.\n  PDF document may need to be resized.");
		int i = 0;
		// Each page gets its list position as its number, and its rows shift by PAGE_OFFSET per
		// step, e.g. a page numbered 2 at position 1 moves by -1000.
		for (Iterator pi = pages.iterator(); pi.hasNext();) {
			PageInfo pinfo = (PageInfo) pi.next();
			if (pinfo.number != i) {
				for (Iterator pi2 = pinfo.rows.iterator(); pi2.hasNext();) {
					TextRow column = (TextRow) pi2.next();
					column.moveBy(PageBuilder.PAGE_OFFSET * (i - pinfo.number));
				}
				pinfo.number = i;
			}
			i++;
		}
		// Sorting after the shift lets rows follow the renumbered pages through TextRow's natural
		// ordering.
		Collections.sort(columns);
		return pageCount;
	}

	/*
	 * Removes pages with too few specials or outside the given range (a negative
	 * bound is ignored) and renumbers the remaining ones.
	 */
	public final ArrayList pagesInRange(int possStart, int possEnd) {
		boolean wasChanged = false;
		int newindex = 0;
		for (Iterator it = pages.iterator(); it.hasNext();) {
			PageInfo page = (PageInfo) it.next();
			logger.log(
					"Specials density on Page " + page.number + ": "
							+ (page.top == 0 ? "zero"
									: (float) page.bottom / page.top));
			// The density is bottom divided by top; a page with top 0 or density below 0.004 is
			// removed, e.g. bottom 3 over top 1000 gives 0.003, and its rows leave columns as
			// well.
			if (page.top == 0
					|| (float) page.bottom / page.top < 0.004
					|| possStart >= 0 && page.number < possStart
					|| possEnd >= 0 && page.number > possEnd) {
				wasChanged = true;
				for (Iterator pi2 = page.rows.iterator(); pi2.hasNext();) {
					TextRow column = (TextRow) pi2.next();
					columns.remove(column);
				}
				it.remove();
			} else
				page.index = newindex++;
		}
		// Kept pages have consecutive indexes; if pages 0, 1 and 2 lose page 1, page 2 becomes 1
		// and its rows shift by -1000.
		if (wasChanged) {
			for (Iterator pi = pages.iterator(); pi.hasNext();) {
				PageInfo pinfo = (PageInfo) pi.next();
				if (pinfo.number != pinfo.index) {
					for (Iterator pi2 = pinfo.rows.iterator(); pi2.hasNext();) {
						TextRow column = (TextRow) pi2.next();
						column.moveBy(PageBuilder.PAGE_OFFSET
								* (pinfo.index - pinfo.number));
					}
					pinfo.number = pinfo.index;
				}
			}
		}
		return pages;
	}

	/**
	 * Starts a new PageInfo whenever the row's page value changes, so the input must be grouped by
	 * page; a page value seen again later gets a second PageInfo.
	 */
	public final ArrayList rebuildPages(final ArrayList columns) {
		logger.log("\n**********  Rebuilding Pages");
		for (Iterator it = columns.iterator(); it.hasNext();) {
			TextRow sb = (TextRow) it.next();
			logger.loga(sb.toString());
		}
		// This local list shadows the field, so this.pages is left untouched.
		ArrayList pages = new ArrayList();
		int prevPage = -1;
		PageInfo page = null;
		for (Iterator it = columns.iterator(); it.hasNext();) {
			TextRow col = (TextRow) it.next();
			TextRow column2 = col;
			int page2 = col.page;
			if (page2 != prevPage) {
				if (page != null)
					page.computeBounds();
				page = new PageInfo(this, page2);
				pages.add(page);
				prevPage = page2;
			}
			page.addRow(column2);
			// Each row keeps a reference to the page object it was regrouped into.
			column2.page2 = page;
		}
		if (page != null)
			page.computeBounds();
		for (Iterator it = pages.iterator(); it.hasNext();) {
			PageInfo pi = (PageInfo) it.next();
			logger.log(pi.toString());
		}
		return pages;
	}

	public final float getPageHeight() {
		return pageHeight;
	}

	public final float getPageWidth() {
		// Values above 5 are taken as inches; 8.5 gives 8.5 * 72 = 612 points.
		if (pdfOptions.pageWidth > 5) { // width given in inches
			return pdfOptions.pageWidth * 72f;
		}
		return pageWidth;
	}

	/**
	 * Both getters prune noise rows on every call; pruning changes only columns, not the pages
	 * list.
	 */
	public ArrayList getColumns() {
		removeNoiseColumns();
		return columns;
	}

	public final ArrayList getPages() {
		removeNoiseColumns();
		return pages;
	}

	private void removeNoiseColumns() {
		for (Iterator it = columns.iterator(); it.hasNext();) {
			TextRow col = (TextRow) it.next();
			// A row is dropped if it has no description and fewer than four letters or digits,
			// e.g. "$ 1.0" with two, or if its largest font is 1 or less whatever its text.
			if (!col.hasDescription
					&& col.text.length()
							- col.text.replaceAll("[a-zA-Z0-9]", "").length() < 4 ||
					col.maxFontSize <= 1)
				it.remove();
		}
	}

	/**
	 * Returns the most frequent size key, or 0 when the map is empty; on a tie the key met first
	 * in the HashMap's unspecified iteration order wins.
	 */
	public final float getPreferredFontSize() {
		List sizes = new ArrayList(fontSizeCounts.keySet());
		float favourite = 0;
		int maxcount = 0;
		for (Iterator it = sizes.iterator(); it.hasNext();) {
			Float size = (Float) it.next();
			int used = ((Integer) fontSizeCounts.get(size)).intValue();
			if (used > maxcount) {
				maxcount = used;
				favourite = size.floatValue();
			}
		}
		logger.log("Preferred fontsize " + favourite);
		return favourite;
	}

	/**
	 * Returns 0 when the font cannot report a width.
	 */
	private static float charWidth(final PDFont n, final int c) {
		float f = 0;
		try {
			f = n.getWidth(c);
		} catch (IOException e) {
		}
		return f;
	}

	final ParsedDate parseDate(final String dateString) {

		ParsedDate d = null;
		int year;
		// The else below belongs to the inner if, so it logs text that the parser matched but that
		// yielded no date.
		if ((d = dateParser.parseDate(dateString, dayFirst)) != null)
			// found...
			if (d.date != null) {
				try {
					monthCounts[d.date.getMonth() - 1]++;
				} catch (Exception f) {
				}
				year = d.date.getYear();
				// Years from parsed dates must be after 1980, while the month-name path below also
				// accepts 1980.
				if (year > 1980 && year <= currentYear)
					dateYears.add(year);
			} else
				logger.log("Got date match, but not date: " + dateString);
		if (d != null && d.date != null)
			return d;
		Matcher yearMatcher;
		// The month-name fallback only adds to the year tally; the method still returns null.
		if ((yearMatcher = DateParser.monthNameDayYearWordPattern.matcher(dateString))
				.find()) {
			LocalDate anotherDate = com.cybemex.util.DateParser
					.parseLocalDate(yearMatcher.group(), dayFirst);
			if (anotherDate != null) {
				year = anotherDate.getYear();
				if (year >= 1980 && year <= currentYear)
					dateYears.add(year);
			}
		}
		return null;
	}

	/**
	 * Returns false in this class; being protected, it can be overridden by a subclass.
	 */
	protected boolean acceptsText(final String text) {
		return false;
	}

	protected void onNewLine(final Cell2 line) {
	}

	/**
	 * Only sets the flag; the warning itself is issued by finish.
	 */
	public final void markPageTooLong() {
		pageTooLong = true;
	}

	/**
	 * dir must be 1 or -1: exactly one neighbouring row, the next or previous in columns, is
	 * searched, and its first line overlapping currLine is returned, or null.
	 */
	public final Cell2 findNeighbourLine(final Cell2 currLine,
			final TextRow currentColumn, final int dir) {
		int curr = columns.indexOf(currentColumn);
		final int c1 = dir > 0 ? curr + 1 : curr - 1, c2 = dir > 0 ? curr + 2 : curr - 2;
		for (curr = c1; curr != c2; curr += dir) {
			TextRow column = (TextRow) columns.get(curr);
			for (Iterator cit = column.textCells.iterator(); cit.hasNext();) {
				Cell2 line = (Cell2) cit.next();
				if (line.overlaps(currLine))
					return line;
			}
		}
		return null;
	}

	/*
	 * Returns the amount with the decimal separator normalized for the detected
	 * currency format, or null if the text is not an amount.
	 */
	private String normalizeAmount(final String text) {
		// Bordered cells use the pattern allowing sign suffixes; otherwise the plain pattern must
		// match.
		boolean matched = cellOptions.bordered ? currencyPatternWithSuffix.matcher(text).find()
				: currencyPlainPattern.matcher(text).find();
		if (matched) {
			// The first matching amount fixes the format for later calls: EU if the EU pattern
			// matches, else US, along with the first symbol in the fixed list that the text
			// contains.
			if (currencyPattern == null)
				currencyPattern = currencyPatternEU.matcher(text).find() ? currencyPatternEU
						: currencyPatternUS;
			if (currencySymbol == "") {
				if (text.contains("$"))
					currencySymbol = "$";
				else if (text.contains("\u0080"))
					currencySymbol = "\u0080";
				else if (text.contains("\u00a3"))
					currencySymbol = "\u00a3";
				else if (text.contains("\u00a5"))
					currencySymbol = "\u00a5";
			}
			// Every separator becomes the thousands mark and the last one becomes the decimal
			// mark: US "1.234,56" becomes "1,234,56" and then "1,234.56".
			String separator = currencyPattern.equals(currencyPatternEU) ? "." : ",";
			String result = text.replaceAll("[\\.,]", separator);
			int lastIndexOf = result.lastIndexOf(separator);
			if (lastIndexOf >= 0)
				result = result.substring(0, lastIndexOf)
						+ (currencyPattern.equals(currencyPatternEU) ? "," : ".")
						+ result.substring(lastIndexOf + 1);
			return result;
		}
		return null;
	}

	/**
	 * Shared stateless comparators, one ordering TextColumns by position and one ordering Columns
	 * by row count.
	 */
	public static final Comparator POSITION_ORDER = (Comparator) new PositionComparator();
	public static final Comparator SIZE_ORDER = (Comparator) new ListSizeComparator();
}
