/*
 * Turns the positioned text rows of a PDF statement into transaction columns and rows, then writes
 * them as output rows. extractTransactions must run first. It finds date and currency columns over
 * several passes, moves stray amounts onto rows with an implied date, and detects section titles
 * such as credits, debits, checks, balance and fees. It also collects check, deposit and fee
 * records from side tables, and leaves the final columns, selected rows and header row in fields.
 * writeTransactions reads those fields to name the output headers, choose signs, write each row
 * and reconcile totals. The constructor rebuilds several static patterns, so the most recently
 * built instance decides whether payments count as credits or debits.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.OptionLabels;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StatementExtractor extracts rows and columns of transactions from the text items of a PDF statement.
 */

public class StatementExtractor {
	
	/**
	 * These three formatters only feed log messages: positions use one decimal, dy ratios use two
	 * or three.
	 */
	private static DecimalFormat oneDecimal = new DecimalFormat("##0.0");
	private static DecimalFormat twoDecimals = new DecimalFormat("##0.00");
	private static DecimalFormat threeDecimals = new DecimalFormat("##0.000");
	/**
	 * This is static, so setting the currency for one statement changes it for every instance.
	 * extractTransactions sets it only when the account currency is a three-letter code, which
	 * Currency.getInstance accepts.
	 */
	static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
	private float pageWidth, pageHeight;
	/**
	 * Holds the parser's preferred font size. Row and cell font sizes are compared against it to
	 * tell title-sized text from body text.
	 */
	float referenceY;
	/**
	 * Font-size slack used when comparing cells and rows to referenceY; it rises to 1.3 when
	 * useTolerance is set.
	 */
	private float tolerance = 0.95f;
	StatementParser parser;
	/**
	 * progressStart and progressEnd bound the progress values reported. firstMarkedColumn is the
	 * index in the final column list of the first description column, or -1 when there is none.
	 */
	private int progressStart, progressEnd, firstMarkedColumn;
	/**
	 * Despite its name, this ends up as the widest final column. Memo text is collected from cells
	 * that fit it.
	 */
	private Column rightmostColumn;
	/**
	 * leadingPayee is set when a wide payee column precedes right-hand dates and amounts.
	 * hasDcSections records that both credit and debit sections exist. sectionBreakPending is
	 * consumed by writeSectionBreak.
	 */
	private boolean adjustFlag, switchSigns, isCreditCard, useTolerance, sectionBreakPending, hasDcSections, leadingPayee, hasPncNote;
    OptionsPDF options;
    /**
     * stripPayee reads exactly ten entries, so the array handed to the constructor needs ten
     * usable patterns.
     */
    private Pattern[] payeeStripPatterns = new Pattern[10];
    private String fieldSeparator;
    /**
     * Compared against the final columns in writeTransactions; entry 0 is skipped and the rest
     * line up with columns shifted by one.
     */
    private String[] expectedHeaders = new String[0];
    /**
     * The column-title row placed in front of the selected rows. Its cells name the output
     * headers.
     */
    private Row2 headerRow;
    BaseConverter logger;
    private QTWriter writer;
    private BKProgressUpdate progressUpdate;
    QTStatusText status;
    /**
     * columns as a field is the final ordered column list that output indexes refer to. Inside
     * extractTransactions a local TreeSet with the same name shadows it until the last steps.
     */
    ArrayList<Column> dateColumns, currencyColumns, columns;
    ArrayList<Row2> rows, selectedRows;
    /**
     * Each record is flagged in writeTransactions once it is matched to a transaction row;
     * unflagged ones are written as separate check rows.
     */
    ArrayList<CellCheck> checkRecords = new ArrayList<CellCheck>(); // checks found in check tables
    private ArrayList<Fee> feeRecords = new ArrayList<Fee>(); // fees
    private ArrayList<Deposit> depositRecords = new ArrayList<Deposit>(); // deposits
    SectionBuilder sections;
    /**
     * The earliest starts far in the future and the latest far in the past, so the first tracked
     * date replaces both.
     */
    private QDate earliestDate = new QDate(12, 31, 2099);
    private QDate latestDate = new QDate(1, 1, 1950);
    private ColumnDetector columnFinder;
    static String[] creditWords = {"credit", "deposit", "receipt", "addition", "payment", "added", "in", "into"};
    static String[] debitWords = {"debit", "withdrawal", "charge", "purchase", "subtract", "out", "from"};
    static String[] balanceWords = {"balance", "daily"};
    /**
     * Both alternations are left open on purpose: the constructor appends an optional payments
     * alternative and the closing group plus a word boundary. Used alone they would not compile.
     */
    private static String creditText = "\\b(credits|deposits|receipts|additions|payments credits|funds added|money\\s*in|money into your account|to your account|paid\\s*in|deposits credits|credit transactions|amount added", debitText = "\\b(debits|withdrawals|charges|new charges|purchases|subtractions|money\\s*out|money out of your account|from your account|deductions|check cardpaid\\s*out|checks[/ ]debits|debit\\s*card\\s*transactions|debit transactions|bill pay|amount subtracted";

	// Regex patterns for detecting Credits and Debits, built in the constructor. Detection of payments is reversed for credit cards.
	static Pattern creditPattern, debitPattern, creditRowPattern, debitRowPattern;
	/**
	 * Built in the constructor for matching column header text; unlike the section patterns they
	 * are anchored at the end of the header.
	 */
	private static Pattern creditColumnPattern, debitColumnPattern;

	/**
	 * Applied to single words and to whole lowercase cell text when looking for check-table
	 * titles.
	 */
	private static Pattern checksPattern = Pattern.compile("\\b(checks?|checks\\s?written|check\\s?#|numbered checks|checks cleared)\\b");
	static Pattern transactionsPattern = Pattern.compile("\\b(transactions?|activity|history)\\b"),
		balancePattern = Pattern.compile("\\b(balance|balances)(\\b|\\()");
	private static Pattern positionsPattern = Pattern.compile("\\b(positions)\\b");
	/**
	 * A row whose lowercase text matches this is never taken as a section title or margin title,
	 * even if it also contains a credit or debit word.
	 */
	static Pattern ignoredHeaderPattern = Pattern.compile("\\b(total|subtotal|mail|mailed|due date|minium|previous|at least|deferred|please|outstanding|instructions|accounts|sequence|sequential|how do you|brought forward|if you would|like information|credit ca?rd|make checks payable to|image|page|account name|accout number|interest rates|statements|\\* gap|check card number|rewards|rate)\\b"),
		continuedHeaderPattern = Pattern.compile("\\b(continued|minium|deferred|please|instructions|sequence|sequential|how to|cr|how do you|brought forward|if you would|like information|make checks payable to|image|page|account name|accout number|interest rates|statements|\\* gap)\\b"),
		typeWordPattern = Pattern.compile("\\b(debit|credit|transfer|charge|xfer|purchases|atm|db|cr)\\b");
	private static Pattern feesPattern = Pattern.compile("\\b(fees|charges|service)\\b");

	private static Pattern parenthesesPattern = Pattern.compile("\\(\\w* [\\w\\s]*\\)"), 
		numberLabelPattern = Pattern.compile("\\s(number|no|numb|num|\\#)\\.?\\:?\\s"),
		accountTypePattern = Pattern.compile("\\b(checking|savings|regular)\\b");
	static Pattern subtotalPattern = Pattern.compile("\\b(subtotal|balance)\\b"),
		totalPattern = Pattern.compile("\\btotal\\b");
	private static Pattern checkNumberPattern = Pattern.compile("^(check\\s?#|check no|check|number|serial no|check num.{0,3})\\.?"),
		checkWordPattern = Pattern.compile("\\b(?<!reverse\\s)(check|cheque|draft)(?!\\sdeposit)\\b");
	static Pattern dateHeaderPattern = Pattern.compile("^date.*");
	private static Pattern amountHeaderPattern = Pattern.compile("^amount"),
		idHeaderPattern = Pattern.compile("\\b(transaction\\snumber|reference|no|id)\\b");
	static Pattern depositHeaderPattern = Pattern.compile("^deposit$");
	private static Pattern savingsPattern = Pattern.compile("^(savings|savings\\s+account|savings\\s+summary)$"),
		positionsTitlePattern = Pattern.compile("^(acount positions|portfolio positions)$");
	/**
	 * Matched against a row's label when the row looks like a stand-alone title, to mark a
	 * combined transactions section.
	 */
	static Pattern activityPattern = Pattern.compile("^(daily\\s+transaction\\s+activity)|(transaction\\s+activity|account\\s+transactions|additions.*subtractions|credits.*debits|activity)( for .{5,25})?$");
	private static Pattern balanceSummaryPattern = Pattern.compile("^(daily\\s+ledger\\s+balances|daily\\s+balance\\s+summary|account\\s+balance\\s+summary|daily\\s+balances?|statement\\s+summary|balance by date|daily balance information|items paid)$"),
		checksTitlePattern = Pattern.compile("^(checks .. serial number\\s?\\w*|checks|check\\s+register|check\\s+transactions|checks written|\\w* of checks written|checks paid|check information|numbered checks|summary by check number|your checks sequenced|checks paid in check number order|checks cleared|checks checks)$");
	/**
	 * Open alternations, completed in the constructor with an optional payments entry and
	 * ")\\w?$". They match whole title labels, optionally led by digits.
	 */
	private static String creditsHeaderText = "^\\d*\\s?(deposits|deposits\\s*credits|deposits\\s+credits\\s+interest|credits|additions|deposits additions|payments\\s*credits|returned checks|deposit activity|credit transactions|payments\\s*credits\\s*adjustments",
		debitsHeaderText = "^\\d*\\s?(withdrawals\\s*debits|charges\\s*debits|debits|withdrawals|withdrawals\\s*transfers\\s*fees|service\\s*charges|checks withdrawals|deductions|withdrawals\\s*fees|withdrawals\\s*fees|subtractions|purchases\\s*charges|purchases|purchases\\s+debits|withdrawals\\s+debits\\s+service\\s+charges|withdrawals\\s*fees\\s*charges|withdrawal activity|debit transactions|check card transactions|debit card withdrawals";
	private static Pattern feesTitlePattern = Pattern.compile("^(fees|service\\s*fees|service\\s*charges|bank\\s*charges|service\\s*charge\\s*detail)$"),
		brokeragePattern = Pattern.compile("^(.*\\bbrokerage\\b.*)$"),
		nsfPattern = Pattern.compile("^(items returned unpaid)$");
	static String payeeSeparatorRegex = "(,|-|&|\\/|\\*|\\sand\\b|:)",
		noisePunctuation = "[\\'\\,\\.\\:\\-\u0095\u00b7]",
		prefixWords = "\\b(teller|other|electronic|your|miscellaneous|misc|regular|standard|eft|atm|ach|at a glance|counter|descriptive|image|substitute|mobile|account)\\s",
		accountTypeWords = "\\b(interest checking|advantage|relationship|campusedge|business|market rate|checking|high\\s*yield|myaccess|visa check card|mbr)\\s";
	static Pattern startBalancePattern = Pattern.compile("^(new\\s*balance|balance\\s*forward|balance\\s*brought\\s*forward.*|balance\\s*carried\\s*forward.*|starting\\s*balance|.{0,10}opening\\s?balance|brought\\s*forward.*|carried\\s*forward.*|beginning\\s*balance|ending\\s*balance|.{0,10}closing balance.*|ending totals|previous\\s+balance|monthly\\s+average\\s+balance|monthly aver|balance \\w{2,4} statement|balance on [^a-z]*)$"),
		endBalancePattern = Pattern.compile("^(ending\\s*totals?|closing\\s*totals?|transactions this cycle|statement\\s*period|net\\s*amount\\s*of.*|transaction\\s*turnover|totals at end of.*)$"),
		paymentDuePattern = Pattern.compile("\\b(payment due|available credit for cash)\\b");
	/**
	 * When any row's lowercase text matches this URL pattern, hasPncNote is set. writeTransactions
	 * then shows a column-option note if reconciliation reports zero.
	 */
	private static Pattern pncUrlPattern = Pattern.compile("pnc[\\. ]com\\/"),
		titleCasePattern = Pattern.compile("^([A-Z][a-z]+)$"),
		upperCasePattern = Pattern.compile("^[A-Z]+$");

	// Orders of cell types tried when matching the cells of a check table row; a negative entry is optional.
	static int[] columnOrderDefault = { StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO };
	/**
	 * Each order has four groups of three slots and differs only in where the optional slot sits
	 * and whether the date-type or currency-type slot comes first. matchAmounts fills the slots in
	 * this order for one row.
	 */
	private static int[] columnOrderA = { -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO };
	private static int[] columnOrderB = { -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE };
	private static int[] columnOrderC = { StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO, StatementParser.FLAG_ONE, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_TWO };
	private static int[] columnOrderD = { StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN, StatementParser.FLAG_ONE, StatementParser.FLAG_TWO, -StatementParser.FLAG_SIXTEEN };

    /**
     * Computed once when the class is initialised; trackDate warns for any date after it.
     */
    private static QDate maxFutureDate = new QDate().plusDays(30);

    /**
     * Stores the collaborators and flags, then builds the column detector and the credit and debit
     * patterns. The detector and patterns depend on whether the account type is a credit card.
     */
    public StatementExtractor(BaseConverter logger, BKProgressUpdate progressUpdate, QTStatusText status, OptionsPDF options,
    		Pattern[] payeeStripPatterns, String[] expectedHeaders, String fieldSeparator,
    		boolean adjustFlag, boolean switchSigns, boolean useTolerance) {
    	this.logger = logger;
    	this.progressUpdate = progressUpdate;
    	this.status = status;
    	this.options = options;
    	this.payeeStripPatterns = payeeStripPatterns;
    	this.fieldSeparator = fieldSeparator;
    	this.expectedHeaders = expectedHeaders;
    	this.adjustFlag = adjustFlag;
    	this.switchSigns = switchSigns;
    	this.isCreditCard = "CCard".equalsIgnoreCase(options.accountType);
    	this.useTolerance = useTolerance;
    	this.columnFinder = new ColumnDetector(status, logger, options, isCreditCard);
    	// For a credit card "payments" is a credit word; for any other account it is a debit word.
    	// The static patterns are shared, so the latest constructor call decides for all
    	// instances.
    	creditPattern = Pattern.compile(creditText + (isCreditCard ? "|payments" : "") + ")\\b");
    	debitPattern = Pattern.compile(debitText + (isCreditCard ? "" : "|payments") + ")\\b");
    	creditRowPattern = Pattern.compile(creditsHeaderText + (isCreditCard ? "|payments" : "") + ")\\w?$");
    	debitRowPattern = Pattern.compile(debitsHeaderText + (isCreditCard ? "" : "|payments") + ")\\w?$");
	 	// The replaceAll makes the plural s of each alternative followed by a bar optional, so
	 	// "credits|" becomes "credits?|" and a singular header like "credit" also matches. The
	 	// final "in" or "out" alternative closes the group.
	 	creditColumnPattern = Pattern.compile(creditText.replaceAll("s\\|", "s\\?\\|") + (isCreditCard ? "|payments?" : "") + "|in)$");
	 	debitColumnPattern = Pattern.compile(debitText.replaceAll("s\\|", "s\\?\\|") + (isCreditCard ? "" : "|payments?" ) + "|out)$");
	}

	/**
	 * Extract the rows and columns from the text elements of the parser.
	 * 
	 * @param writer interface where the finished transactions are written.
	 * @param totalLength total length of the input, logged only
	 * @param parser link to the PDF text rows
	 * @param numColumn number of pages
	 * @return the number of selected transaction rows, or 0 if none were found.
	 */
	public final Integer[] extractTransactions(QTWriter writer, long totalLength, StatementParser parser, int numColumn, int progressStart, int progressEnd) {
		this.writer = writer;
		this.parser = parser;
		// All later passes work on this list. The page splitter, cell aligner and right-block
		// split can each replace it or add to it.
		this.rows = parser.dropHeadersAndFooters();
		this.progressEnd = progressEnd;
		this.progressStart = progressStart;
		if (writer.account != null && writer.account.getCurrency().length() == 3)
			currencyFormat.setCurrency(Currency.getInstance(writer.account.getCurrency()));
		// Years are settled before any column pass, since date cells are judged in those passes.
		parser.chooseYears(options.year);
		pageWidth = parser.pageWidth();
		pageHeight = parser.getPageHeight();
		float halfWidth = pageWidth / 2.0f;
		referenceY = parser.preferredFontSize();

		int totalRows = 0, dateItems = 0, currencyItems = 0;

		sections = new SectionBuilder(status, logger, columnFinder, pageHeight, pageWidth);
		if (useTolerance)
			tolerance = 1.3f;
		// Each row is logged with a marker showing whether its font is equal to, smaller than or
		// larger than the reference size. A row counts toward totalRows only when it has both a
		// date and an amount.
		for (Row2 row : rows) {
			logger.loga((row.fontSize == referenceY ? "=" : row.fontSize < referenceY ? "<" : ">") + row.toString());
			if (row.hasCurrency) currencyItems++;
			if (row.hasDate) dateItems++;
			if (row.hasCurrency && row.hasDate) totalRows++;
			if (pncUrlPattern.matcher(row.lowerText).find())
				hasPncNote = true;
		}

		// When no row has both a date and an amount but more than two have amounts, each row with
		// at least four cells gets one check: are its first two cells a month and a day split
		// apart? For example, with US dates the cells "03" and "15" are joined into "03 15" and
		// the row is rebuilt so it gains a date. Without US dates the day must come first.
		if (totalRows == 0 && currencyItems > 2) {
			// check if the month and day were in separate cells.
			for (Row2 row : rows) {
				if (row.hasCurrency && row.hasDescription && !row.hasDate && row.cells.size() >= 4) {
					TextCell tc1 = row.cells.first(), tc2 = (TextCell) row.cells.higher(tc1);
					if ((options.readUsDates && tc1.text.matches("([0][1-9]|[1][0-2])") && tc2.text.matches("(([0-2]\\d{1})|([3][0,1]{1}))")) ||
							(!options.readUsDates && tc1.text.matches("(([0-2]\\d{1})|([3][0,1]{1}))") && tc2.text.matches("([0][1-9]|[1][0-2])"))) {
						tc1.joinCell(tc2, " ");
						row.rebuild();
					}
				}
			}
		}
		// Processing continues when only one of the two kinds was found; the column passes decide
		// later.
		if (dateItems <= 0 && currencyItems <= 0) {
			return reportError(null);
		}
		status.appendln("Found " + dateItems + " lines with a date, " + currencyItems + " lines with a currency value, " + totalRows + " lines with both.");
		
		// Progress is reported as a fraction of the caller's range; with start 0 and end 200 this
		// reports 20.
		if (progressUpdate != null)
			progressUpdate.updateProgress((int)((progressEnd - progressStart) * 0.1 + progressStart));

		logger.log("\nTotal length " + totalLength + ", Bytes got " + parser.startTime + "\n");

		// Despite its name this builds one Page per requested page and attaches each row to its
		// page.
		ArrayList<Page> pages = buildColumns(numColumn);
		// Kept so the right-block split below is only tried when page splitting added no rows.
		int preRowCount = rows.size();
		PageSplitter splitter = new PageSplitter(logger, parser, pages);
		rows = splitter.splitPages(rows);
		int pageCount = splitter.getPageCount();

		// initial analysis, attempt to get some Columns
		TreeSet<Column> columns = columnFinder.extractColumns(parser, sections, rows, leadingPayee, referenceY, pageWidth, 0);
	
		logger.log("\n====> Columns found on zero pass");
		for (Column col : columns)
			if (col.rowCount() > 0)
				logger.loga(col.toString());
	
		ColumnAligner aligner = new ColumnAligner(logger);
		// When the aligner moved cells, the columns are extracted again so they reflect the new
		// positions.
		if (aligner.alignColumns(rows, columns, pageCount)) {
			// column locations have changed, get the column array from rows again
			columns = columnFinder.extractColumns(parser, sections, rows, leadingPayee, referenceY, pageWidth, 0);
			for (Column col : columns)
				if (col.rowCount() > 0)
					logger.loga(col.toString());
		}
	
		dateColumns = ColumnDetector.selectColumns(columns, 0, pageWidth, false);
		currencyColumns = ColumnDetector.pickColumnGroup(columns, rows, dateColumns, options.accountType, null, false);
		logger.log("\nZero pass dates: " + dateColumns.size());
		for (Column col : dateColumns)
			logger.loga(col.toString());
		logger.log("Zero pass currency: " + currencyColumns.size());
		for (Column col : currencyColumns)
			logger.loga(col.toString());

		// If no columns detected for either group, stop processing right here.
		if (dateColumns.size() == 0 || currencyColumns.size() == 0)
			return reportError(null);
				
		// Iterate through all rows, looking for cells wrongly placed during extraction.
		rows = new CellAligner().alignCells(logger, columnFinder, rows, referenceY);
		
		// When the first date column starts in the right half of the page, the code looks for a
		// payee column that leads the dates and amounts. The best candidate is the description
		// column with the most rows that lies left of both the first date and first currency
		// columns. Currency columns are counted separately before and after the date column is
		// reached while iterating the sorted columns.
		if (dateColumns.get(0).left > pageWidth * 0.5) {
			// Dates are on the right half; look for a payee column leading the dates and amounts
			Column payeeColumn = null, dateColumn = null;
			int[] currencyColumnCount = new int[2], currencyRowCount = new int[2];
			for (Column column : columns) {
				if (column.isDescription && column.rows.size() > 1 && column.left < dateColumns.get(0).left && column.left < currencyColumns.get(0).left
						&& (payeeColumn == null || column.rows.size() > payeeColumn.rows.size())) {
					payeeColumn = column;
				}
				else if (column.isCurrency) {
					currencyColumnCount[dateColumn == null ? 0 : 1]++;
					currencyRowCount[dateColumn == null ? 0 : 1] += column.rows.size();
				}
				else if (column.equals(dateColumns.get(0))) {
					dateColumn = column;
				}
			}
			// The leading payee is accepted only when the payee column spans more than half the
			// page, at least two currency columns precede the date column, and at least one
			// follows it. The row totals on each side must also reach the payee's row count.
			if (payeeColumn != null && payeeColumn.width() > pageWidth * 0.5 && 
					currencyColumnCount[0] >= 2 && currencyColumnCount[1] > 0 && 
					currencyRowCount[0] >= payeeColumn.rows.size() && currencyRowCount[1] >= payeeColumn.rows.size())
				leadingPayee = true;
			if (leadingPayee)
				logger.log("Using Leading Payee");
		}
		
		// Pages are rebuilt for the split page count and receive only the rows of the date
		// columns, then of the currency columns. setRowIndexes then relates them to the full row
		// list.
		pages = buildColumns(pageCount);
		for (int index = 0; index < 2; index++) {
			for (Column col : (index == 0 ? dateColumns : currencyColumns))
				for (Row2 row : col.rows)
					row.page.addRow(row);
		}
		for (Page page : pages)
			page.setRowIndexes(rows);
		for (Page page : pages)
			logger.log(page.toString());

		// Check for Right Side Columns which will interfere with balance group detection
		float pncRight = (currencyColumns.get(currencyColumns.size() - 1)).right, left = dateColumns.get(0).left;
		// Right-side interference is suspected when dates start in the left fifth of the page and
		// the last currency column ends beyond 65% of the width. It is also suspected when that
		// column ends beyond 45% with at most two date columns and a single currency column. For a
		// page 600 wide, that means dates left of 120 and amounts ending past 390 or 270.
		if (left < pageWidth * 0.2	&& (pncRight > pageWidth * .65 || 
				(pncRight > pageWidth * .45 && dateColumns.size() <= 2 && currencyColumns.size() == 1)) && preRowCount == rows.size()) {
			// Right side interference may be present, create a copy of right page area
			ArrayList<Page> newPages = new ArrayList<Page>();
			Column first = null;
			// Only columns strictly right of the last currency column are studied. The description
			// column among them with the most rows, and more than two rows, becomes the candidate
			// block.
			SortedSet<Column> studyColumns = columns.tailSet(currencyColumns.get(currencyColumns.size() - 1), false);
			for (Column column : studyColumns) {
				if (column.isDescription && column.rows.size() > 2 && (first == null || column.rows.size() > first.rows.size()))
					first = column;
			}
			// The candidate is used only when more than twelve columns lie to the right or it has
			// at least four rows.
			if (first != null && (studyColumns.size() > 12 || first.rows.size() >= 4)) {
				// Right side column has words but no dates and numbers
				for (Page page : pages) {
					ArrayList<Row2> pageRows = new ArrayList<Row2>();
					for (Row2 row : rows) {
						if (row.pageNo == page.pageNumber) {
							// this is current page; collect rows with a cell starting at the right side column
							for (TextCell cell : row.cells) {
								// A row belongs to the block when one of its cells starts at the
								// block's left edge or up to two character widths right of it.
								if (cell.start >= first.left && cell.start - first.left < 2.0f * first.charWidth) {
									pageRows.add(row);
									break;
								}
							}
						}
					}
					// Found possible items crossing onto the right side
					if (pageRows.size() > 10) {
						// remove it from the page and into a page containing the right side columns
						logger.log("Removing right block on page " + page.pageNumber + ", at " + oneDecimal.format(first.left));
						// New page numbers continue after the existing pages, counting pages
						// already created in this loop.
						Page page2 = new Page(parser, pages.size() + newPages.size());
						newPages.add(page2);
						for (Row2 row : pageRows) {
							Row2 row2 = row.splitAt(first.left - 1.0f, 0.0f, 1000 * (page2.pageNumber - page.pageNumber));
							row2.page = page2;
							rows.add(row2);
							// Remove the row on the left side if all its cells were moved
							if (row.cells.size() == 0) rows.remove(row);
						}
					}
				}
			}
			// Add the new pages to current list of pages
			for (Page page : newPages) {
				page.setRowIndexes(rows);
				pages.add(page);
			}
		}
		
		// This pass tracks a base row that starts with a date and moves amounts from later rows up
		// onto it when their spacing fits. dyRatio is the vertical gap in units of the row's font
		// size. A row at top 114 after one at 100 with font size 10 gives 1.4. On a new page the
		// ratio is reset to 0 and the base is dropped unless amounts were just moved.
		TreeSet<Row2> sortedRows = new TreeSet<Row2>(rows);
		Row2 previous = null, base = null, lastBalance = null, balanceRow = null;
		boolean rowFlag = false, descFlag = false, blankFlag = false;
		float lastDyRatio = 0.0f, totalDyRatio = 0.0f, sinceDateDyRatio = 0.0f;
		int numDyRatio = 0, sinceDate = 0;

		for (Row2 row2 : sortedRows) {
			float dyRatio = previous == null ? 0.0f : (row2.topY - previous.topY) / row2.fontSize;
	
			if (previous == null || previous.pageNo != row2.pageNo) {
				dyRatio = 0.0f;
				if (!blankFlag)
					base = null;
			}
			previous = row2;
			// Because && binds tighter than ||, the last test applies only while descFlag is set.
			// It skips a row on a later page without amounts or dates whose label cell starts
			// further from the base's label than the row's weighted average.
			if (row2.hasSign || columnFinder.hasSkippableItem(row2) || isWideRow(row2) || descFlag && row2.pageNo != base.pageNo && 
					!row2.hasCurrency && !row2.hasDate && 
					Math.abs(row2.findLabelCell().start - base.findLabelCell().start) > row2.weightedAvg) { // cells not properly aligned?
				continue;
			}
			// Rows that neither start with an accepted date nor follow a move are handled here.
			// They can end the search, become implicit-date rows, give up their amounts, or be
			// remembered as description rows.
			if (!isDateRow(row2) && !descFlag) {
				if (base != null) {
					// After more than eleven rows since the last date row, all tracking is reset.
					if (sinceDate++ > 11) {
						// more than 11 rows since a row that starts with Date; stop trying
						lastBalance = null;
						balanceRow = null;
						base = null;
					}
					else if (base.equals(balanceRow) && isCurrencyRow(row2) && sinceDateDyRatio < 1.5) {
						lastBalance = null;
					}
					// Any cell that fits a date column, or a non-amount cell that fits a currency
					// column, ends the search. A new column layout has begun.
					if (base != null && (base.pageNo == row2.pageNo || row2.hasCurrency)) {
						// a cell fitting a date or currency column ends the search
						for (TextCell cell : row2.cells) {
							for (Column column : dateColumns) {
								if (column.fitsCell(cell, -1)) {
									lastBalance = null;
									balanceRow = null;
									base = null;
								}
							}
							if (!cell.isCurrencyCell)
								for (Column column : currencyColumns) {
									if (column.fitsCell(cell, -1)) {
										lastBalance = null;
										balanceRow = null;
										base = null;
									}
								}
						}
					}
				}
				if (isCurrencyRow(row2)) {
					// The base itself is an amount row, so this row is a candidate implicit-date
					// row. It is accepted when its spacing is within 0.2 of the last ratio or
					// rowFlag is already set. rowFlag becomes set once such a row follows more
					// than one intermediate row.
					if (balanceRow != null && balanceRow.equals(base)) {
						logger.loga("Potential implicit date with dy_ratio " + twoDecimals.format(dyRatio) + " at " + row2.toString());
						if (Math.abs(dyRatio - lastDyRatio) < 0.2 || rowFlag) {
							base = row2;
							balanceRow = row2;
							if (sinceDate > 1)
								rowFlag = true;
							lastDyRatio = dyRatio;
							sinceDate = 0;
							lastBalance = null;
							continue;
						}
						
						// The current row does not fit: change implicit date to the previous description row
						base = lastBalance;
						lastDyRatio = dyRatio;
						balanceRow = null;
					}
					// numDyRatio is at least one here because base is first set only at a date
					// row, which increments it.
					if (base != null && balanceRow == null) {
						// We already have an underlying implicit date and dy to adjust
						float myDy = totalDyRatio / numDyRatio;
						// The amount is taken when the gap is no more than 0.2 above the average,
						// when the average is under 0.9 and the gap under 2.1, or when the row is
						// on another page. With an average of 1.2, a gap of 1.35 is accepted and
						// 1.5 is rejected.
						if (dyRatio <= myDy + 0.2f || (myDy < 0.9f && dyRatio < 2.1) || row2.pageNo != base.pageNo) {
							// Take in the leading amount as trailing amount
							boolean changed = false;
							Iterator<TextCell> cellIterator = row2.cells.iterator();
							while (cellIterator.hasNext()) {
								TextCell cell = cellIterator.next();
								// Only an amount in the reference font size that fits a currency
								// column is moved. Its vertical box is shifted by base.topY minus
								// its top, so a cell at top 120 moving to a base at 100 moves up
								// by 20 on top, middle and bottom.
								if (cell.isCurrencyCell && Math.abs(cell.fontSize - referenceY) < tolerance) { // Leading amount of same size as trailing
									for (Column column : currencyColumns) {
										if (column.fitsCell(cell, 1)) {
											cellIterator.remove();
											cell.bottom += base.topY - cell.top;
											cell.middle += base.topY - cell.top;
											cell.top = base.topY;
											base.addCell(cell);
											logger.loga("Moved trailing amount " + cell.text + " with dy: " + threeDecimals.format(dyRatio) + " : " + threeDecimals.format(myDy) + " to row " + base.toString());
											changed = true;
											break;
										}
									}
								}
							}
							// After a move both rows are rebuilt and the base becomes the current
							// balance row. descFlag makes the next row bypass the date test, and
							// blankFlag keeps the base across a page change. If the first date
							// column no longer accepts the base's first date cell, the base loses
							// its date flag.
							if (changed) {
								sinceDate = 0;
								descFlag = true;
								blankFlag = true;
								balanceRow = base;
								base.rebuild();
								row2.rebuild();
								if (base.hasDate && !(dateColumns.get(0)).accepts(base.firstDateCell(), true))
									base.hasDate = false;
								continue;
							}
						} else {
							logger.log("Rejected row on dy = " + threeDecimals.format(dyRatio) + ", avgDy " + threeDecimals.format(myDy) + ", " + row2.toString());
						}
					}
					lastBalance = null;
					continue;
				}
				// A description row with spacing close to the last date row is remembered as a
				// fallback base.
				if (base != null && Math.abs(dyRatio - lastDyRatio) < 0.2) {
					// we have a description row here
					sinceDateDyRatio = dyRatio;
					lastBalance = row2;
				}
				continue;
			}
			// found a row that starts with date, or a row that received moved amounts
			base = row2;
			balanceRow = isCurrencyRow(row2) ? row2 : null;
			lastDyRatio = dyRatio;
			// When one ratio is recorded and the new one is larger, the total becomes twice the
			// new ratio, which replaces the first. The first date row of a page has ratio 0, so
			// after a second row at 1.4 the total is 2.8 over two ratios, an average of 1.4.
			totalDyRatio = numDyRatio == 1 && dyRatio > totalDyRatio ? dyRatio * 2.0f : totalDyRatio + dyRatio;
			numDyRatio++;
			logger.loga((descFlag ? "Implicit Move" : "Explicit date") + " with fdy_ratio " + twoDecimals.format(dyRatio) + " at " + row2.toString());
			sinceDate = 0;
			lastBalance = null;
			descFlag = false;
		}

		// Remove empty rows
		Iterator<Row2> iterator = rows.iterator();
		while (iterator.hasNext()) {
			Row2 row2 = iterator.next();
			if (row2.cells.size() == 0)
				iterator.remove();
		}
		if (progressUpdate != null)
			progressUpdate.updateProgress((int)((progressEnd - progressStart)*0.25 + progressStart));

		// Try to find the sections in the document
		for (Row2 row : rows) {
			if ((sections.sectionCount() > 0 && sections.lastSection().startRow.text.equals(row.text)) || !row.hasDescription || 
					row.hasDate || row.hasCurrency)
				continue;

			boolean isCredit = false, isDebit = false, isTrans = false, isCheck = false, isBalance = false, isPosition = false, isSavings = false,  isBrokerage = false, nsfRow = false, isFees = false;
			// Look for section rows that could be a check table
			if (row.cells.size() >= 6 && row.cells.size() % 3 != 2) {
				ArrayList<TextCell> cells = new ArrayList<TextCell>(row.cells);
				int offset = row.cells.size() % 3;
				if ((cells.get(offset)).text.equals((cells.get(offset + 3)).text)
						&& (cells.get(offset + 1)).text.equals((cells.get(offset + 4)).text)
						&& (cells.get(offset + 2)).text.equals((cells.get(offset + 5)).text)) {
					// Looks like a check header row
					boolean idFound = false, amountFound = false, dateFound = false;
					for (TextCell cell : cells) {
						if (checkNumberPattern.matcher(cell.lowerText).find())
	    					idFound = true;
						if (amountHeaderPattern.matcher(cell.lowerText).find())
	    					amountFound = true;
						if (dateHeaderPattern.matcher(cell.lowerText).find())
	    					dateFound = true;
	    			}
	    			if (dateFound && amountFound && idFound) {
	    				// Found a check header row
	    				sections.addSection(new Section(sections, row, "checks"));
	    				sections.hasChecks = true;
	    				continue;
	    			}
				}
			}
			// Rows in a smaller font than the reference are not titles unless their char width is
			// at least 800.
			if (row.fontSize < (referenceY - (useTolerance ? tolerance : 0.01)) && row.charWidth < 800) {
				continue;
			}
	    	// These option patterns are applied with String.matches, so they must match the whole
	    	// normalized text.
	    	if (row.normalizedText.matches(options.creditsPattern)) isCredit = true;
	    	if (row.normalizedText.matches(options.debitsPattern) || row.normalizedText.matches(options.chargesPattern)) isDebit = true;
	    	if (row.normalizedText.matches(options.transactionsPattern)) isTrans = true;
	    	if (row.normalizedText.matches(options.balancesPattern)) isBalance = true;
	    	if (row.normalizedText.matches(options.checksPattern)) isCheck = true;
	    	if (row.normalizedText.matches(options.positionsPattern)) isPosition = true;
			String label;
			// A row is treated as a stand-alone title when any of these holds: it has one cell, or
			// up to three cells whose first two differ in font size by 2 or more. A two-cell row
			// also counts when it has a parenthetical, a last cell starting with "*", or its first
			// cell ends before a third of the width while its last starts past three quarters.
			if (row.cells.size() == 1 || 
					(row.cells.size() <= 3 && 
					Math.abs((row.cells.first()).fontSize - (row.secondCell()).fontSize) >= 2) ||
					(row.cells.size() == 2 && 
							(parenthesesPattern.matcher(row.normalizedText).find() || 
							(row.cells.last()).text.startsWith("*") ||
							((row.cells.first()).end < pageWidth * .33 && (row.cells.last()).start > pageWidth * .75)
						)
					)) {
				label = row.label;
				// A leading two-digit number and space is dropped, so "02 deposits" is tested as
				// "deposits".
				if (label.matches("^(\\d\\d\\s).*"))
					label = label.substring(3);
				if (checksTitlePattern.matcher(label).find()) isCheck = true;
				if (creditRowPattern.matcher(label).find()) isCredit = true;
				if (feesTitlePattern.matcher(label).find()) isFees = true;
				// A fees title is never also taken as a debit title.
				if (!isFees && debitRowPattern.matcher(label).find()) isDebit = true;
				if (positionsTitlePattern.matcher(label).find()) isPosition = true;
				if (balanceSummaryPattern.matcher(label).find()) isBalance = true;
				if (activityPattern.matcher(label).find()) isTrans = true;
				if (brokeragePattern.matcher(label).find()) isBrokerage = true;
				if (nsfPattern.matcher(label).find()) nsfRow = true;
				// A savings title is accepted unless the whole text is just "savings" or it
				// mentions checking.
				if (savingsPattern.matcher(label).find() && !row.normalizedText.equals("savings") && !row.normalizedText.contains("checking"))
					isSavings = true;
			}

	   		// Check for an account header, such as a checking or savings account title
			if (row.cells.size() == 1 && row.text.length() < 40 &&
					!isCheck && !isCredit && !isDebit && !isPosition && !isBalance && !isSavings && !isTrans && !isFees && !nsfRow &&
					accountTypePattern.matcher(row.label).find() && 
					(sections.accounts.size() == 0 || !row.text.equals((sections.accounts.get(sections.accounts.size() - 1)).startRow.text))
				)
				sections.accounts.add(new Section(sections, row, "acct"));
			// Look for text in any cell that is section labels indicating credits and debits
			// Exclude long sentences.
	  		if (!isCheck && !isCredit && !isDebit && !isPosition && !isBalance && !isSavings && !isTrans && !isFees && !nsfRow) {
				// Without a clear title match, each word is scanned; rows with ignored words or in
				// body-sized small fonts are not considered.
				if (ignoredHeaderPattern.matcher(row.lowerText).find() || 
						(row.charWidth < 800 && row.fontSize < (referenceY + tolerance))
					)
					continue;
				TextCell previousCell = null;
				boolean longText = false;
				for (TextCell cell : row.cells) {
					// A cell over 50 characters, or a right-half cell close to a left-half cell,
					// marks running text, and the row is dropped as a title.
					if (cell.text.length() > 50 ||
							(cell.start > pageWidth / 2.0 && previousCell != null && cell.start - previousCell.end < pageWidth * .5f && previousCell.end < pageWidth / 2.0)
							) {
						longText = true;
						break;
					}
					String[] words = cell.text.split("[ \\/\\-,*]");
					ArrayList<String> checks = new ArrayList<String>(Arrays.asList(words));
					checks.add(cell.text); // we also need to try checking the entire cell
				    // Words without any capital letter are ignored when the row's char width is
				    // under 700, so "Deposits" can mark a section there but "deposits" cannot.
				    for (String word : checks) { 
				    	if (word.length() - word.replaceAll("[A-Z]", "").length() == 0 && row.charWidth < 700)
				    		continue;
				    	String temp = word.toLowerCase();
				    	// Wide rows can only contribute a transactions word. A balance word counts
				    	// only in a cell that starts in the left half of the page.
				    	if (!isWideRow(row)) {
					    	isCredit |= creditPattern.matcher(temp).find();
					    	isDebit |= debitPattern.matcher(temp).find();
					    	isCheck |= checksPattern.matcher(temp).find();
					    	isPosition |= positionsPattern.matcher(temp).find();
					    	if (cell.start < pageWidth / 2.0f) 
					    		isBalance |= balancePattern.matcher(temp).find();
				    	}
				    	isTrans |= transactionsPattern.matcher(temp).find();
				    }
					previousCell = cell;
				}
				if (longText)
					continue;
			}
			// A row naming both credits and debits, or transactions in general, marks a combined
			// section; otherwise the credit and debit flags accumulate.
			if ((isCredit && isDebit) || isTrans) {
				sections.hasTrans = true;
			} else {
				sections.hasCredits |= isCredit;
				sections.hasDebits |= isDebit;
			}
			// Exactly one of credit or debit gives a credits or debits section. Both, or a
			// transactions word without a balance word, give a combined section. Otherwise the
			// first flag in the order checks, balance, positions, savings, brokerage, returned
			// items, fees decides.
			if (isCredit ^ isDebit)
				sections.addSection(new Section(sections, row, isCredit ? "credits" : "debits"));
			else if ((isCredit & isDebit) || isTrans && !isBalance)
				sections.addSection(new Section(sections, row, "trans"));
			else if (!isCredit && !isDebit && !isTrans) {
				if (isCheck) {
					// Check that we actually have transactions with dates and amounts
					int index, indexBase = index = rows.indexOf(row);
					// Scan up to 10 lines down to see if we actually have items that look like checks
					while (index < indexBase + 10 && index < rows.size()) {
						Row2 row2 = rows.get(index);
						if (row2.hasDate && row2.hasCurrency) {
							TextCell cell = row2.findLabelCell();
							if (cell == null || cell.lowerText.equals("check") || row2.hasQuantity)
								// OK, the label cell looks like a check indicator, or we have check numbers
								break;
							isCheck = false;
							break;
						}
						index++;
					}
					
					if (isCheck)
						sections.addSection(new Section(sections, row, "checks"));
					sections.hasChecks |= isCheck;
				}
				else if (isBalance)
					sections.addSection(new Section(sections, row, "balance"));
				else if (isPosition)
					sections.addSection(new Section(sections, row, "pos"));
				else if (isSavings)
					sections.addSection(new Section(sections, row, "sav"));
				else if (isBrokerage)
					sections.addSection(new Section(sections, row, "brok"));
				else if (nsfRow)
					sections.addSection(new Section(sections, row, "nsf"));
				else if (isFees)
					sections.addSection(new Section(sections, row, "fees"));
			}
			// Once credits and debits, or transactions, are known, a savings or brokerage title
			// ends the scan, since later rows belong to another account.
			if ((sections.hasCredits && sections.hasDebits) || sections.hasTrans) {
				if (isSavings || isBrokerage)
					// This is certainly out of scope. Break here.
					break;
			}
		}
		sections.collapseTitles();
		// A checks section ends just before the first full transaction row without a quantity.
		// When the row before that is a wide text row, it ends one row earlier.
		if (sections.hasChecks) {
			Iterator<Section> sectionItr = sections.iterator();
			while (sectionItr.hasNext()) {
		        Section section = sectionItr.next();
		        if (section.type.equals("checks")) {
					// The scan starts at the start row of the section being processed.
					for (int i = rows.indexOf(section.startRow); i < rows.size(); i++) {
						Row2 row2 = rows.get(i);
						// At the first transaction row, step back (also over a wide row) to find the end of the section
						if (row2.hasDate && row2.hasDescription && row2.hasCurrency && !row2.hasQuantity) {
							i--;
							if (isWideRow(rows.get(i)))
								i--;
							section.endRow = rows.get(i);
							break;
						}
					}
		        }
		    }
		}
		sections.logState("Section titles first pass");
		if (progressUpdate != null)
			progressUpdate.updateProgress((int)((progressEnd - progressStart)*0.5 + progressStart));
	    
	    // First pass get details about columns
		logger.log("\n====> getColumnsFromRows -> first pass:");	
		// Pass 1 uses the sections found so far.
		columns = columnFinder.extractColumns(parser, sections, rows, leadingPayee, referenceY, pageWidth, 1);    

		logger.log("====> Columns found on first pass");	
		for (Column column : columns) {
			if (column.rowCount() > 0)
				logger.loga(column.toString());
		}

		dateColumns = ColumnDetector.selectColumns(columns, columnFinder.getRowCount(), pageWidth, true);
		currencyColumns = ColumnDetector.pickColumnGroup(columns, rows, dateColumns, options.accountType, null, true);
		logger.log("\nFirst pass dates: " + dateColumns.size());
		for (Column col : dateColumns) logger.loga(col.toString());
		logger.log("First pass currency: " + currencyColumns.size());
		for (Column col : currencyColumns) logger.loga(col.toString());

		if (dateColumns.size() == 0 || currencyColumns.size() == 0)
			return reportError(null);

		// Are there any margin titles in this region?
		ArrayList<Row2> marginSegment = new ArrayList<Row2>();
		ArrayList<ArrayList<Row2>> segmentRows = new ArrayList<ArrayList<Row2>>(); 
		float marginLeft = dateColumns.get(0).left;
		if (dateColumns.size() > 1)
			marginLeft = Math.min(marginLeft, dateColumns.get(1).left);
		if (marginLeft > 50 && marginLeft < pageWidth * .3) {
			TreeSet<Row2> treeSet = new TreeSet<Row2>(rows); 
			for (Row2 row2 : treeSet) {
				boolean skip = false;
				TextCell cell = row2.cells.first();
				// A margin cell is the first cell of a row, ending left of the dates and in the
				// left half. It must sit no more than five font sizes above the first detected
				// row, be in a large enough font or baseline, and contain no ignored words.
				if (cell.end < marginLeft && cell.end <= pageWidth / 2.0f && cell.top > columnFinder.getFirstRow().topY - cell.fontSize * 5.0f && 
						(cell.baseline >= 800 || cell.fontSize >= referenceY - 0.2f) &&
						!ignoredHeaderPattern.matcher(cell.lowerText).find()) {
					for (String word : cell.text.split("[\\/ -,]")) {
						// Until a segment has started, only upper-case or title-case words can
						// open it.
						if (marginSegment.size() == 0 && !upperCasePattern.matcher(word).find() && !titleCasePattern.matcher(word).find())
							continue;
						String temp = word.toLowerCase();
						if (creditPattern.matcher(temp).find() || debitPattern.matcher(temp).find() || 
								transactionsPattern.matcher(temp).find() || feesPattern.matcher(temp).find() ||
								checksPattern.matcher(temp).find() || balancePattern.matcher(temp).find() || 
								savingsPattern.matcher(temp).find()) {
							marginSegment.add(row2);
							skip = true;
							break;
						}
					}
				}
				// Consecutive rows with a margin title form one segment; the first row without one
				// closes it.
				if (!skip && marginSegment.size() > 0) {
					segmentRows.add(marginSegment);
					marginSegment = new ArrayList<Row2>();
				}
			}
			if (segmentRows.size() > 0) {
				boolean rerun = false;
				for (ArrayList<Row2> segmentList : segmentRows) {
					String lowerText = "";
					for (Row2 row2 : segmentList) {
						// Sections already made from these rows are removed before the joined
						// margin text is classified again. Separators become spaces, and no space
						// is added after a text ending in "/".
						sections.removeSectionsFor(row2);
						if (lowerText.length() > 0) lowerText += (lowerText.endsWith("/") ? "" : " ");
						lowerText += row2.cells.first().lowerText.replaceAll(payeeSeparatorRegex, " ").trim();
					}

					logger.log("Margin title text " + lowerText);
					boolean addStatus = feesPattern.matcher(lowerText).find();
					boolean creditFlag = creditPattern.matcher(lowerText).find();
					// fee titles are not taken as debits
					boolean debitFlag = !addStatus && debitPattern.matcher(lowerText).find();
					boolean transFlag = transactionsPattern.matcher(lowerText).find();
					boolean checksFlag = checksPattern.matcher(lowerText).find();
					boolean balanceFlag = balancePattern.matcher(lowerText).find();
	
					int numSections = sections.sectionCount();
					Row2 row2 = segmentList.get(0);
					sections.hasCredits |= creditFlag;
					sections.hasDebits |= debitFlag;
					sections.hasTrans |= transFlag;
					// The same priority as the row scan applies, except that checks, balance and
					// fees sections can all be added from one margin title.
					if (creditFlag ^ debitFlag)
						sections.addSection(new Section(sections, row2, creditFlag ? "credits" : "debits"));
					else if ((creditFlag & debitFlag) || transFlag && !balanceFlag)
						sections.addSection(new Section(sections, row2, "trans"));
					else if (!creditFlag && !debitFlag) {
						if (checksFlag)
							sections.addSection(new Section(sections, row2, "checks"));
						if (balanceFlag)
							sections.addSection(new Section(sections, row2, "balance"));
						if (addStatus)
							sections.addSection(new Section(sections, row2, "fees"));
					}
					// When the segment produced a section, its margin cells are removed so they do
					// not form a column in the rerun.
					if (numSections < sections.sectionCount()) {
						// This segment has been parsed. Off with the margin cell
						rerun = true;
						for (Row2 row : segmentList)
							row.cells.remove(row.cells.first());
					}
				}
	
				if (rerun) {
					// something has changed, re-run the column analysis after removing the margins
					sections.logState("Section titles with margin titles, getColumnsFromRows -> rerun of first pass:");
					columns = columnFinder.extractColumns(parser, sections, rows, leadingPayee, referenceY, pageWidth, 1);
					dateColumns = ColumnDetector.selectColumns(columns, columnFinder.getRowCount(), pageWidth, true);
					currencyColumns = ColumnDetector.pickColumnGroup(columns, rows, dateColumns, options.accountType, null, true);
				}
			}
		}

		sections.collapseTitles();
	
		if (progressUpdate != null)
			progressUpdate.updateProgress((int)((progressEnd - progressStart)*0.75 + progressStart));
		// Selected rows are those that appear in any date or currency column, each taken once.
		selectedRows = ColumnDetector.collectUniqueRows(dateColumns, currencyColumns);

		if (selectedRows.size() == 0)
			return reportError(null);	

		Row2 lastCheck = null, hasCheck = null;
		// When no checks section is known yet, the rows are scanned for a check table without a
		// title. It needs two consecutive rows with at least two dates, as many amounts as dates,
		// and a quantity. The title is the last description-only row seen, and a row with fewer
		// than four cells clears that candidate.
		if ((switchSigns || !isCreditCard) && !sections.hasChecks) {
			// Try to locate the Checks table
			int checkCount = 0;
			for (Row2 row : rows) {
				if (sections.guessSectionType("", row).equals("balance"))
					continue;
				if (row.cells.size() < 4)
					hasCheck = null;
				if (row.dateCount >= 2 && row.dateCount == row.currencyCount && row.quantityCount > 0)
					checkCount++;
				else {
					checkCount = 0;
					if (row.hasDescription && !row.hasCurrency && !row.hasDate)
						hasCheck = row;
				}
				if (checkCount >= 2 && hasCheck != null) {
					sections.addSection(new Section(sections, hasCheck, "checks"));
					sections.hasChecks = true;
					break;
				}
			}
		}
		sections.buildSections(rows, columns, dateColumns, currencyColumns, columnFinder.getFirstRow(), leadingPayee);
		if (!isCreditCard) {
			// Analyze rows for presence of check data
			int[] checkTypeIndex = new int[4];
			int rewind = 0;
			for (Row2 row : rows) {
				// The scan skips title and balance rows until checks have been found; the next
				// such row then ends it.
				if (row.hasDescription || balancePattern.matcher(row.lowerText).find() && !transactionsPattern.matcher(row.lowerText).find()) {
					if (checkRecords.size() > 0)
						break;
					continue;
				}
				// When no checks section is known, rows outside any section are assumed to be in
				// one.
				String sectionTitle = sections.guessSectionType(sections.hasChecks ? "" : "checks", row);
				if (!"checks".equals(sectionTitle) && !"debits".equals(sectionTitle)) {
					continue;
				}
	
				// A check row needs an amount, a date, and a first cell that is not a description.
				if (!row.hasCurrency || !(row.hasDate & !row.cells.first().isDescription))
					continue;

				TextCell cellsA[][] = new TextCell[4][];
				cellsA[0] = ColumnDetector.matchAmounts(row, columnOrderA);
				cellsA[1] = ColumnDetector.matchAmounts(row, columnOrderB);
				cellsA[2] = ColumnDetector.matchAmounts(row, columnOrderC);
				cellsA[3] = ColumnDetector.matchAmounts(row, columnOrderD);
				// choose the order reaching furthest with the fewest gaps
				int num1 = 0, num0 = 0, idx1 = 0;
				// The order reaching the furthest slot wins. Ties go to the order with fewer empty
				// slots before that point, so an order reaching slot 5 with one gap beats one
				// reaching slot 5 with two.
				for (int j = 0; j < 4; j++) {
					int idx0 = 0;
					for (int i = 0; i < cellsA[j].length; i++) {
						if (cellsA[j][i] == null)
							idx0++;
						else if (i > num0 || (i == num0 && idx0 < idx1)) {
							num1 = j;
							num0 = i;
							idx1 = idx0;
						}
					}
				}
				// Once some order has matched five or more rows, a row that fits only an order not
				// seen before is ignored.
				if (checkTypeIndex[num1] == 0 && rewind >= 5)
					// A new order of check columns that has not been previously seen
					continue;
				if (num0 > 0)
					checkTypeIndex[num1]++;
				for (int j = 0; j < 4; j++)
					rewind = Math.max(checkTypeIndex[j], rewind);
				// For every group before the furthest slot whose last slot is filled, a check
				// record is made. The arguments always come in the same order: the optional cell,
				// the date-type cell, then the currency-type cell, wherever the chosen layout put
				// them.
				for (int i = 0; i < num0; i += 3) {
					if (num1 == 0 && cellsA[0][i + 2] != null)
						checkRecords.add(new CellCheck(parser, row, cellsA[0][i], cellsA[0][i + 1], cellsA[0][i + 2]));
					else if (num1 == 1 && cellsA[1][i + 2] != null)
						checkRecords.add(new CellCheck(parser, row, cellsA[1][i], cellsA[1][i + 2], cellsA[1][i + 1]));
					else if (num1 == 2 && cellsA[2][i + 2] != null)
						checkRecords.add(new CellCheck(parser, row, cellsA[2][i + 1], cellsA[2][i], cellsA[2][i + 2]));
					else if (num1 == 3 && cellsA[3][i + 2] != null)
						checkRecords.add(new CellCheck(parser, row, cellsA[3][i + 2], cellsA[3][i], cellsA[3][i + 1]));
					row.hasFlag = true;
					lastCheck = row;
				}
			}
			
			// Checks from an untitled table are kept only when at least one has a check number
			// cell.
			if (!sections.hasChecks) {
				// Keep the checks only if any of them has a check number
				boolean found = false;
				for (CellCheck ch : checkRecords)
					if (ch.header != null) found = true;
				if (!found) checkRecords = new ArrayList<CellCheck>();
			}
		}
		sections.applyChecks(checkRecords, lastCheck);
		
		// Do a second pass on selected rows only
	    logger.log("\n====> getColumnsFromRows -> second pass:");	

	    // Pass 2 looks only at the selected rows. The currency group is chosen with the help of
	    // the best row above the first selected row.
	    columns = columnFinder.extractColumns(parser, sections, selectedRows, leadingPayee, referenceY, pageWidth, 2);
		dateColumns = ColumnDetector.selectColumns(columns, selectedRows.size(), pageWidth, true);
		currencyColumns = ColumnDetector.pickColumnGroup(columns, rows, dateColumns, options.accountType, SectionBuilder.findBestPriorRow(selectedRows.get(0), rows, columns, null), true);

		logger.log("====> Columns found on second pass");	
		for (Column column : columns) {
			if (column.rowCount() > 0)
				logger.loga(column.toString());
		}

		if (dateColumns.size() == 0 || currencyColumns.size() == 0)
			return reportError(null);

		logger.loga("\nSecond pass dates " + dateColumns.get(0).toString() + (dateColumns.size() > 1 ? dateColumns.get(1).toString() : ""));
		logger.loga("Second pass currency(" + currencyColumns.size() + ") last is: " + currencyColumns.get(currencyColumns.size() - 1));
	    
	    // Columns outside the chosen groups lose their date or currency type. A typed column that
	    // loses it becomes a description column.
	    for (Column column : columns) {
			if (!dateColumns.contains(column) && !currencyColumns.contains(column)) {
				if (column.isDate || column.isCurrency)
					column.isDescription = true;
				column.isDate = false;
				column.isCurrency = false;
			}
	    }
	    
	    // Find rows that indicate deposits in credit sections
	    depositLoop:
	    for (Row2 row : rows) {
	    	// Title rows are skipped until deposits are found; the next one ends the scan.
	    	if (row.hasDescription) {
	    		if (depositRecords.size() > 0)
	    			break;
	    		continue;
	    	}
	    	String typeCheck = sections.guessSectionType("credits", row);
			// A plain deposit row lies in a credits section, has one date and one amount, ends in
			// the left half of the page, and has no last cell. Any description cell not marked as
			// a total rejects the row. Total-marked and reference cells form its description.
			if (!isCreditCard && !row.hasBold && "credits".equals(typeCheck) && row.currencyCount == 1 && row.dateCount == 1 & row.endX <= halfWidth && row.lastCell == null) {
		    	String description = "";
		    	TextCell hasDate = null, currencyCell = null;
				for (TextCell cell : row.cells) {
					if (cell.isDescription && !cell.isTotal)
						continue depositLoop;
					if (cell.isDescription || cell.isRefno)
						description += (description.length() > 0 ? " " : "") + cell.text;
					if (cell.isDate)
						hasDate = cell;
					else if (cell.isCurrencyCell)
						currencyCell = cell;
				}
				if (hasDate != null && currencyCell != null)
					depositRecords.add(new Deposit(parser, row, hasDate, currencyCell, description));
			}
			if (row.hasBold) {
				TextCell cellsA[] = ColumnDetector.matchAmounts(row, columnOrderDefault);
				// A bold row can hold up to three date and amount pairs side by side. Its cells
				// are split evenly among the pairs. With nine cells and two pairs, each pair takes
				// four cells and the ninth is not used.
				int columnIndex = 0;
				if (cellsA[5] != null)
					columnIndex = 3;
				else if (cellsA[3] != null)
					columnIndex = 2;
				else if (cellsA[1] != null)
					columnIndex = 1;
				// If no pair matched, columnIndex stays 0 and no deposit is recorded.
				int rowCellSize = columnIndex > 0 ? row.cells.size() / columnIndex : 0;
				for (int rowCellIndex = 0; rowCellIndex < columnIndex; rowCellIndex++) {
			    	String description = "";
			    	TextCell hasDate = cellsA[(rowCellIndex << 1)], currencyCell = cellsA[(rowCellIndex << 1) + 1];
			    	ArrayList<TextCell> rowCellsArray = new ArrayList<TextCell>(row.cells);
					for (int rowCellArrayIndex = rowCellIndex * rowCellSize; rowCellArrayIndex < (rowCellIndex + 1) * rowCellSize; rowCellArrayIndex++) {
					    TextCell cell = rowCellsArray.get(rowCellArrayIndex);
						if (!cell.isCurrencyCell && !cell.isDateCell)
							description += (description.length() > 0 ? " " : "") + cell.text;
					}
					depositRecords.add(new Deposit(parser, row, hasDate, currencyCell, description));
				}
			}
		}

		if (depositRecords.size() > 0) {
			for (Deposit deposit : depositRecords)
				logger.log(deposit.toString());
		}
		
		// Search for fees in Fees sections
		int rowIndex, lastFresh = -1, lastFeePage = 0;
		for (Row2 row : rows) {
			if (row.hasDescription) {
				if (feeRecords.size() > 0)
					break;
				continue;
			}
			String typeCheck = sections.guessSectionType("trans", row);
			if ("fees".equals(typeCheck)) {
				rowIndex = rows.indexOf(row);
				if (lastFresh < 0) 
					lastFresh = rowIndex;
				// A fee row must follow the last fee row within 3 + 10 × page − previous row's
				// page rows. On page 0 that is three rows; on page 1 after a row on page 0 it is
				// thirteen.
				if (row.currencyCount > 0 && row.currencyCount <= 3 && row.dateCount == 1 && row.lastCell == null && 
							rowIndex - lastFresh <= (3 + 10 * row.pageNo) - lastFeePage) {
			    	String description = "";
			    	TextCell hasDate = null, currencyCell = null;
					for (TextCell cell : row.cells) {
						if (cell.isDescription || cell.isRefno || cell.isQuantityCell)
							description += (description.length() > 0 ? " " : "") + cell.text;
						if (cell.isDate)
							hasDate = cell;
						else if (cell.isCurrencyCell)
							currencyCell = cell;
					}
					if (hasDate != null && currencyCell != null) {
						feeRecords.add(new Fee(parser, row, hasDate, currencyCell, description));
						lastFresh = rowIndex;
					}
				}
				else if (row.hasCurrency)
					 break; 
			}
			lastFeePage = row.pageNo;
		}
		

		if (feeRecords.size() > 0) {
			for (Fee fee : feeRecords) {
				logger.log(fee.toString());
			}
		}

	    // Is there a check column or reference column at very left?
	    Column[] leftColumnArray = { dateColumns.get(0) };
	    
	    // When the dates start beyond 35% of the width, the description column with the most rows
	    // among columns starting within that 35% becomes the left anchor.
	    if (leftColumnArray[0].left > pageWidth * 0.35) {
	    	// Description column is not on the extreme left, choose the main description column
	    	int descriLength = 0;
	    	for (Column column : columns) {
	    		if (descriLength > 0 && column.left > pageWidth * 0.35) 
	    			break;
	    		if (!column.isCurrency && !column.isDate && column.rows.size() > descriLength) {
	    			descriLength = column.rows.size();
	    			leftColumnArray[0] = column;
	    		}
	    	}
	    }
	    
	    // Select column immediately prior the description column if it is suitable
	    Column lowerColumn =  columns.lower(leftColumnArray[0]);
	    // The column just left of the anchor replaces it when it has more than half the anchor's
	    // rows and is under 1.5 times its width. An anchor of 40 rows and width 100 yields to a
	    // neighbour of 25 rows and width 120.
	    if (lowerColumn != null && 
	    		((lowerColumn.rowCount() > leftColumnArray[0].rowCount() / 2 && lowerColumn.width() < leftColumnArray[0].width() * 1.5)))
	    	leftColumnArray[0] = lowerColumn;
	    
	    for (Column column : dateColumns) {
	    	// Attempt to absorb narrow columns next to the date column
	    	columns = ColumnDetector.absorbNarrowColumns(columns, column);
	    }
	    // With a leading payee, currency columns keep their narrow neighbours.
	    if (!leadingPayee) {
		    for (Column column : currencyColumns) {
		    	// Attempt to absorb narrow columns next to the currency column
		    	columns = ColumnDetector.absorbNarrowColumns(columns, column);
		    }
	    }
	    // Merge columns by cell type: dates, currency, then description and quantity
	    columns = columnFinder.mergeColumns(columns, StatementParser.FLAG_ONE, dateColumns, currencyColumns, leftColumnArray);
	    columns = columnFinder.mergeColumns(columns, StatementParser.FLAG_TWO, dateColumns, currencyColumns, leftColumnArray);
	    
	    // Only the last three currency columns take part in the description and quantity merges.
	    if (currencyColumns.size() > 3)
	        // keep only the last three currency columns at this point
	    	currencyColumns = new ArrayList<Column>(currencyColumns.subList(currencyColumns.size() - 3, currencyColumns.size()));

	    columns = columnFinder.mergeColumns(columns, StatementParser.FLAG_FOUR | StatementParser.FLAG_EIGHT, dateColumns, currencyColumns, leftColumnArray);	    
	    // The merge runs a second time on the result of the first.
	    columns = columnFinder.mergeColumns(columns, StatementParser.FLAG_FOUR | StatementParser.FLAG_EIGHT, dateColumns, currencyColumns, leftColumnArray);
		dateColumns = ColumnDetector.selectColumns(columns, selectedRows.size(), pageWidth, true);
		currencyColumns = ColumnDetector.pickColumnGroup(columns, rows, dateColumns, options.accountType, SectionBuilder.findBestPriorRow(selectedRows.get(0), rows, columns, null), true);

	    // With this option all currency columns fold into the first one, which is then the only
	    // amount column.
	    if (options.oneCurrencyColumn) {
	    	// Merge all currency columns into one
	    	while (currencyColumns.size() > 1) {
	    		currencyColumns.get(0).merge(currencyColumns.get(1));
	    		columns.remove(currencyColumns.get(1));
	    		currencyColumns.remove(currencyColumns.get(1));
	    	}
	    }
		if (dateColumns == null || dateColumns.size() == 0 || currencyColumns.size() == 0)
			return reportError(null);

	    logger.loga("\nDates 3rd pass: " + dateColumns.toString());
		logger.loga("Currency 3rd pass: " + currencyColumns.size() + " Last: " + currencyColumns.get(currencyColumns.size() - 1).toString());

	    // lastColumn is the rightmost date or currency column.
	    Column lastColumn = currencyColumns.get(currencyColumns.size() - 1);
		if (dateColumns.get(dateColumns.size() - 1).left > lastColumn.left)
			lastColumn = dateColumns.get(dateColumns.size() - 1);
		// Last column ends early; try to extend to a wide description column further right
		if (lastColumn.right < pageWidth * 0.6667f) {
			// Set here only so indexOf can be used; it is replaced by the trimmed list below.
			this.columns = new ArrayList<Column>(columns);
			int lastColNo = this.columns.indexOf(lastColumn);
			for (int i = lastColNo + 1; i < this.columns.size(); i++) {
				Column column = this.columns.get(i);
				// Find candidates that can extend
				if (column.isDescription && column.rows.size() >= selectedRows.size() * .5 &&
						column.right - column.left > column.charWidth * 10)
					lastColumn = column;
			}
		}

	    // A narrow column, at most five characters wide and starting within three characters after
	    // the last column, is also kept.
	    if ((lowerColumn = columns.higher(lastColumn)) != null && lowerColumn.right > lastColumn.right &&
	    		lowerColumn.width() <= lastColumn.charWidth * 5 && lowerColumn.left - lastColumn.right < lastColumn.charWidth * 3) {
	    	// include a narrow column right after the last column
	    	lastColumn = lowerColumn;
	    }
	    
	    // Columns right of lastColumn are dropped; the head set includes lastColumn itself.
	    TreeSet<Column> lastFlagColumns = new TreeSet<Column>(columns.headSet(lastColumn, true));
		logger.log("\n====> Columns after trimming");
		for (Column col : lastFlagColumns)
			if (col.rowCount() > 0)
				logger.loga(col.toString());

		selectedRows = ColumnDetector.collectUniqueRows(dateColumns, currencyColumns);
		
		sections.finalizeSections(selectedRows, depositRecords);
		if (sections.hasCredits && sections.hasDebits)
			hasDcSections = true;

		headerRow = null;
		// A header row is searched for unless exactly three columns remain with a date first. It
		// is added in front of the selected rows.
		if (selectedRows.size() > 0 && (lastFlagColumns.size() != 3 || !(lastFlagColumns.first()).isDate)
				&& (headerRow = SectionBuilder.findBestPriorRow(selectedRows.get(0), rows, lastFlagColumns, lastColumn)) != null) {
			// Move the column header row to the top
			selectedRows.add(0, headerRow);
			logger.loga("\nHeader row: " + headerRow.toString());
			sections.adjustSingleSection(headerRow);
		}
		this.columns = new ArrayList<Column>(lastFlagColumns);

		// Assign each cell of the selected rows to a column
		for (Row2 row2 : selectedRows) {
			TextCell lastCell = null;
			Iterator<TextCell> cellIterator = row2.cells.iterator();
			while (cellIterator.hasNext()) {
		    	TextCell cell = cellIterator.next();
		    	// Remove items out of column range
		        if (cell.end < leftColumnArray[0].left || cell.start > lastColumn.right) { 
		        	cellIterator.remove(); 
		        	continue;
		        }
				int columnNo = 0, insIndex = -1, fillIndex = -1;
				float maxFill = 0.0f, maxSpace = 0.0f;
				boolean found = false;
				for (Column column : lastFlagColumns) {
					// The first column accepting the cell wins. For the header row the second
					// argument is false. The cell's type is used there, and the column's own type
					// when matching the header row.
					if (column.accepts(cell, !row2.equals(headerRow))) {
						found = true;
						cell.columnIndex = columnNo;
						break;
					}
					// Meanwhile the best type-matched overlap and the best plain overlap are
					// remembered for cells no column accepts.
					float fill = column.overlapIfMatch(cell, row2 == headerRow ? column.isDate : cell.isDateCell, row2 == headerRow ? column.isCurrency : cell.isCurrencyCell);
					if (fill > maxFill) {
						maxFill = fill;
						fillIndex = columnNo;
					}
					float space = column.overlapWithCell(cell);
					if (space > maxSpace) {
						maxSpace = space;
						insIndex = columnNo;
					}
					columnNo++;
				}

				if (!found) {
					// Text cells outside the header row, and any cell with no type-matched
					// overlap, go to the most overlapping column, or column 0 when nothing
					// overlaps. An amount in a quantity column becomes a quantity; any other such
					// cell becomes description text.
					if (!cell.isCurrencyCell && !cell.isDateCell && row2 != headerRow || fillIndex < 0) {
						// No typed column fits; put the cell in the most overlapping column as text or quantity
						cell.columnIndex = Math.max(insIndex, 0);
						if (cell.isCurrencyCell && this.columns.get(cell.columnIndex).isQuantity)
							cell.isQuantityCell = true;
						else
							cell.isDescription = true;
						cell.isDateCell = false;
						cell.isCurrencyCell = false;
						cell.analyze();
						row2.rebuild();
					} else
						cell.columnIndex = fillIndex;
					// A text cell landing in the same column as the previous text cell is merged
					// into it.
					if (lastCell != null && cell.columnIndex == lastCell.columnIndex) {
						// Join cells that ended up in the same column
						lastCell.joinCell(cell, null);
						cellIterator.remove();
						row2.rebuild();
						continue;
					}
				}
				// Only text cells can absorb the next cell; a date or amount resets the chain.
				lastCell = !cell.isCurrencyCell && !cell.isDateCell ? cell : null;
		    }
		}

		// Work out which column is the widest
		rightmostColumn = null;
		firstMarkedColumn = -1;
		for (Column column : this.columns) {
        	if (rightmostColumn == null || column.width() > rightmostColumn.width())
        		rightmostColumn = column;
        	if (firstMarkedColumn < 0 && column.isDescription)
        		firstMarkedColumn = this.columns.indexOf(column);
		}
		// The widest column is stretched right up to five character widths before the next column.
		// A right edge of 300 with a next column at 360 and char width 6 becomes 330.
		if (this.columns.indexOf(rightmostColumn) + 1 < this.columns.size()) {
			// Stretch the widest column to the right gap
			Column secondMostColumn = this.columns.get(this.columns.indexOf(rightmostColumn) + 1);
			rightmostColumn.right = Math.max(rightmostColumn.right, secondMostColumn.left - secondMostColumn.charWidth * 5);
		}
		// If the widest column directly follows the first description column, it also takes that
		// column's left edge.
		if (firstMarkedColumn >= 0 && this.columns.indexOf(rightmostColumn) == firstMarkedColumn + 1)
			// The widest column is next to the first description column; extend it to the left to that column
			rightmostColumn.left = (this.columns.get(firstMarkedColumn)).left;
					
		for (Iterator<Row2> iterator1 = selectedRows.iterator(); iterator1.hasNext();) {
			Row2 row2 = iterator1.next();
			// Rows whose amounts were reassigned away are dropped, but the header row stays.
			if (row2 != headerRow && !row2.hasCurrency)
				// We don't want the row any longer
				iterator1.remove();
		}
	
		logger.log("====> Final columns after merge");
		for (Column col : lastFlagColumns)
			if (col.rowCount() > 0)
				logger.loga(col.toString());
	
		return  new Integer[] { selectedRows.size() };
	}

	/**
	 * Write the header and the transactions found by extractTransactions.
	 *
	 * @param ocrLines lines that may be written as possible transactions
	 * @return counts and totals of the written transactions
	 */
	public final Integer[] writeTransactions(ArrayList ocrLines) {
		int memoIndex = columns.size();
		int numberIndex = checkRecords.size() > 0 ? memoIndex + 1 : -1;
		int width = Math.max(memoIndex, numberIndex) + 1;
		boolean dateFound = false, payeeFound = false, typeFound = false, haveDcColumns = false, signException = false;
		int colIndex = 0, amountIndex = -1, balanceIndex = -1, dateIndex = -1, secondDateIndex = -1, firstAmountIndex = -1,
				creditIndex = -1, debitIndex = -1, payeeIndex = -1;
		Column firstAmount = null, creditColumn = null, debitColumn = null;
		String[] headers = new String[width];
		if (numberIndex > 0)
			headers[numberIndex] = "Number";
		headers[memoIndex] = "Memo";
		for (Column column : columns) {
			String header = "";
			// The header text for a column comes from the header row's cell assigned to it,
			// without "$" or parentheses; a later cell in the same column wins.
			if (headerRow != null) {
				for (TextCell cell : headerRow.cells) {
					if (cell.columnIndex == colIndex)
						header = cell.text.replaceAll("[($)]", "").trim();
				}
			}
			String lowerHeader = header.toLowerCase().replaceAll("[^a-z ]", " ").trim();
			if (column.isDate) {
				if (!dateFound) {
					headers[colIndex] = "Date";
					dateIndex = colIndex;
					dateFound = true;
				} else if (secondDateIndex < 0)
					secondDateIndex = colIndex;
			} else if (column.isCurrency && !"Invst".equalsIgnoreCase(options.accountType)) {
				if (amountIndex < 0) {
					// The first amount column serves as both credit and debit column when it has
					// both signs or is the only currency column. It is called Amount unless its
					// header text looks like a balance, credit or debit title.
					if (column.hasNegative && column.hasPositive || currencyColumns.size() == 1) {
						debitColumn = column;
						creditColumn = column;
					}
					amountIndex = colIndex;
					firstAmountIndex = colIndex;
					firstAmount = column;
					if (!balancePattern.matcher(lowerHeader.toLowerCase()).find() && !debitColumnPattern.matcher(lowerHeader).find() && !creditColumnPattern.matcher(lowerHeader).find())
						headers[colIndex] = "Amount";
					else
						headers[colIndex] = header;
				}
				// A later column with a balance title becomes Balance; only the first such column
				// is used.
				if (colIndex != amountIndex && balanceIndex < 0 && balancePattern.matcher(lowerHeader).find()) {
					balanceIndex = colIndex;
					headers[colIndex] = "Balance";
				} else if (creditColumnPattern.matcher(lowerHeader).find()) {
					headers[colIndex] = "Credits";
					creditColumn = column;
					creditIndex = colIndex;
					// A credit title on a later column means the first amount column holds the
					// debits, unless a debit column is already known.
					if (colIndex != amountIndex && debitColumn == null) {
						// the first amount column then holds the debits
						headers[amountIndex] = "Debits";
						debitColumn = firstAmount;
						debitIndex = amountIndex;
					}
					if (creditColumn != null && debitColumn != null)
						haveDcColumns = true;
				} else if (debitColumnPattern.matcher(lowerHeader).find()) {
					headers[colIndex] = "Debits";
					debitColumn = column;
					debitIndex = colIndex;
					if (colIndex != amountIndex && creditColumn == null) {
						// the first amount column then holds the credits
						headers[amountIndex] = "Credits";
						creditColumn = firstAmount;
						creditIndex = amountIndex;
					}
					if (creditColumn != null && debitColumn != null)
						haveDcColumns = true;
				}
				// Two amount columns whose row counts add up to the first date column's rows split
				// the transactions between them. Opposite-only signs make the negative column the
				// debits. With no negatives, the section types of the second column's rows decide
				// when sections exist; otherwise the column with more rows is the debits. For
				// example, 30 rows against 12 makes the first column the debits.
				if (colIndex != amountIndex && colIndex != balanceIndex && !haveDcColumns && firstAmount.rows.size() + column.rows.size() == dateColumns.get(0).rows.size()) {
					// Two amount columns sharing the dated rows: decide which one holds the debits
					boolean firstIsDebit = false;
					if (firstAmount.hasNegative ^ column.hasNegative && firstAmount.hasPositive ^ column.hasPositive) {
						if (firstAmount.hasNegative)
							firstIsDebit = true;
					} else if (!firstAmount.hasNegative && !column.hasNegative) {
						if (hasDcSections) {
							int credits = 0, debits = 0;
							for (Row2 row : column.rows) {
								String sectionType = sections.guessSectionType("trans", row);
								if (sectionType.equals("credits")) {
									credits++;
									continue;
								}
								if (sectionType.equals("debits"))
									debits++;
							}
							if (credits > debits)
								firstIsDebit = true;
						} else if (firstAmount.rows.size() > column.rows.size())
							firstIsDebit = true;
					}
					if (firstIsDebit) {
						headers[amountIndex] = "Debits";
						headers[colIndex] = "Credits";
						creditColumn = column;
						creditIndex = colIndex;
						debitColumn = firstAmount;
						debitIndex = amountIndex;
					} else {
						headers[amountIndex] = "Credits";
						headers[colIndex] = "Debits";
						debitColumn = column;
						debitIndex = colIndex;
						creditColumn = firstAmount;
						creditIndex = amountIndex;
					}
					haveDcColumns = true;
				}
			} else if (checkNumberPattern.matcher(lowerHeader).find()) {
				headers[colIndex] = "Number";
				payeeIndex = colIndex;
			} else if (idHeaderPattern.matcher(lowerHeader).find()) {
				headers[colIndex] = "Transaction ID";
			} else if ((column.right - column.left) / column.charWidth > 20.0f && !payeeFound) {
				headers[colIndex] = "Payee";
				payeeFound = true;
				payeeIndex = colIndex;
			} else if ((float) column.amountCount / column.rows.size() > 0.66f && !typeFound) {
				headers[colIndex] = "Type";
				typeFound = true;
			} else if (header.length() > 4) {
				headers[colIndex] = header.substring(0, 1).toUpperCase() + header.substring(1);
			}
			// Without a named payee, the first description column receives payee text.
			if (column.isDescription && payeeIndex < 0)
				payeeIndex = colIndex;
			colIndex++;
		}
		logger.loga("Balance Col " + (balanceIndex < 0 ? " none" : columns.get(balanceIndex).toString()));
		writer.writeRow(headers);
		// With one amount column plus an optional balance, the signs are compared with the section
		// types. Mixed signs within the credit or debit rows mean the sections do not decide
		// signs. A single negative credit among more than ten positive credits and debits is
		// treated as noise.
		if (hasDcSections && currencyColumns.size() == 1 + (balanceIndex >= 0 ? 1 : 0)) {
			// Check the signs of the amounts against the credit and debit sections
			int creditPositive = 0, debitPositive = 0, debitNegative = 0, creditNegative = 0;
			int amountColumn = columns.indexOf(currencyColumns.get(0));
			for (Row2 row : selectedRows) {
				for (TextCell cell : row.cells) {
					if (cell.columnIndex == amountColumn) {
						cell.formatValue(currencyColumns.get(0));
						String sectionType = sections.guessSectionType("trans", row);
						if ("debits".equals(sectionType) && cell.amount < 0.0)
							debitNegative++;
						if ("debits".equals(sectionType) && cell.amount >= 0.0)
							debitPositive++;
						if ("credits".equals(sectionType) && cell.amount < 0.0)
							creditNegative++;
						if ("credits".equals(sectionType) && cell.amount > 0.0)
							creditPositive++;
					}
				}
			}
			if (debitPositive > 10 && creditPositive > 10 && debitNegative == 0 && creditNegative == 1) {
				creditNegative = 0;
				signException = true;
			}
			if (debitNegative > 0 && debitPositive > 0 || creditNegative > 0 && creditPositive > 0)
				hasDcSections = false;
		}
		boolean unsignedSingle = false;
		Column amountColumn;
		// The amount column has no negative values or credit marks and no sections decide signs,
		// so the sign of such amounts stays unknown.
		if (!hasDcSections && currencyColumns.size() == 1 + (balanceIndex >= 0 ? 1 : 0) && !(amountColumn = currencyColumns.get(0)).hasNegative && !amountColumn.hasCredit)
			unsignedSingle = true;
		if (progressUpdate != null)
			progressUpdate.updateProgress((int)((progressEnd - progressStart) * 0.9 + progressStart));
		int debitCount = 0, creditCount = 0, manualCount = 0;
		logger.log("\n====> Final output ");
		double creditTotal = 0.0, debitTotal = 0.0;
		boolean singleAmount = currencyColumns.size() == 1 + (balanceIndex >= 0 ? 1 : 0);
		// Signs are set from sections only for a single amount column without negatives, or with
		// the noise exception, and without credit marks. The sections must be credit and debit
		// sections, or there must be check records alongside debits.
		boolean adjustSign = singleAmount && (hasDcSections || checkRecords.size() > 0 && sections.hasDebits)
				&& (!currencyColumns.get(0).hasNegative || signException) && !currencyColumns.get(0).hasCredit;
		logger.log("haveDCsections:" + hasDcSections + "  haveDCcolumns:" + haveDcColumns + "  adjsign:" + adjustSign);
		if (depositRecords.size() > 0 && dateIndex >= 0 && firstAmountIndex >= 0) {
			// Deposits go to the credit column when there are separate amount columns, otherwise
			// to the first amount column. A description shorter than two characters is replaced by
			// "Deposit".
			int depositIndex = !singleAmount && creditIndex >= 0 ? creditIndex : firstAmountIndex;
			for (Deposit deposit : depositRecords) {
				String description = deposit.description.length() > 1 ? deposit.description : "Deposit";
				String[] values = new String[width];
				if (trackDate(deposit.onCell.date)) {
					values[dateIndex] = deposit.onCell.formatValue((Column) null);
					if (secondDateIndex >= 0)
						values[secondDateIndex] = deposit.onCell.formatValue((Column) null);
					values[depositIndex] = deposit.forCell.formatValue((Column) null);
					if (payeeIndex > 0)
						values[payeeIndex] = description;
					writeRow(values);
					creditCount++;
					creditTotal += deposit.forCell.amount;
					logger.log(values[dateIndex] + ", Deposit " + (payeeIndex >= 0 ? values[payeeIndex] : "") + ", " + values[firstAmountIndex]);
					status.appendln("Extracting: " + deposit.onCell.text + fieldSeparator + "  " + (adjustSign ? "(CR) " : "") + description + fieldSeparator + " " + deposit.forCell.text);
				}
			}
			writeSectionBreak(writer);
		}
		// All rows are visited in order. Selected rows are written as transactions, and every
		// other row may be written as a possible transaction for manual correction.
		for (Row2 row : rows) {
			String[] values = new String[width];
			if (selectedRows.contains(row)) {
				if (!row.equals(headerRow) && !row.hasBold) {
					String description = "", dateText = "", amountText = "", signLabel = "", dateValue = "", amountValue = "";
					boolean hasAmount = false, counted = false;
					// A pending section break is written before the next transaction.
					writeSectionBreak(writer);
					String sectionType = sections.guessSectionType("trans", row);
					for (TextCell cell : row.cells) {
						if (cell.columnIndex < 0)
							continue;
						Column column = columns.get(cell.columnIndex);
						int cellType = cell.isDateCell ? StatementParser.FLAG_ONE : cell.isCurrencyCell ? StatementParser.FLAG_TWO
								: cell.isDescription ? StatementParser.FLAG_FOUR : cell.isQuantityCell ? StatementParser.FLAG_EIGHT : 0;
						// format the cell only when its type matches the column type
						String text = column.dataType() == cellType ? cell.formatValue(column) : cell.text;
						if (cell.isCurrencyCell) {
							// When switchSigns is off, every comma in the amount text becomes a
							// period.
							if (!switchSigns)
								text = text.replaceAll(",", ".");
							if (cell.columnIndex != balanceIndex)
								hasAmount = true;
							// In sign-adjust mode the printed sign is dropped and rebuilt from the
							// section. Credits rows, and positive amounts in combined sections,
							// count as credits. Debits and fees rows, and negative amounts in
							// combined sections, get a minus sign. Amounts in other sections are
							// written unsigned and not counted. Each row is counted once.
							if (adjustSign) {
								text = text.replace("-", "");
								if (!sectionType.equals("credits") && (!sectionType.equals("trans") || !(cell.amount > 0.0))) {
									if (sectionType.equals("debits") || sectionType.equals("fees")
											|| sectionType.equals("trans") && cell.amount < 0.0) {
										text = "-" + text;
										signLabel = "(DB) ";
										if (!counted) {
											debitCount++;
											counted = true;
											debitTotal += Math.abs(cell.amount);
										}
									}
								} else {
									signLabel = "(CR) ";
									if (!counted) {
										creditCount++;
										counted = true;
										creditTotal += cell.amount;
									}
								}
							} else if (balanceIndex < 0 || cell.columnIndex < balanceIndex) {
								if (!text.contains("-") && (!haveDcColumns || !"Debits".equals(headers[cell.columnIndex]))) {
									if ((!haveDcColumns || "Credits".equals(headers[cell.columnIndex])) && !counted) {
										creditCount++;
										counted = true;
										creditTotal += cell.amount;
									}
								} else if (!counted) {
									debitCount++;
									counted = true;
									debitTotal += Math.abs(cell.amount);
								}
							}
						} else if (cell.isQuantityCell) {
							hasAmount = true;
						} else if (cell.isDateCell && !trackDate(cell.date)) {
							continue;
						}
						if ("Payee".equals(headers[cell.columnIndex]))
							text = stripPayee(text);
						values[cell.columnIndex] = text;
						if (cell.isDateCell && dateText.length() <= 0) {
							dateText = cell.text;
							dateValue = text;
						}
						// The description shown in the status is the longest text cell's text.
						if (!cell.isDateCell && !cell.isCurrencyCell && values[cell.columnIndex].length() > description.length())
							description = cell.text;
						if (cell.isCurrencyCell && hasAmount && amountText.length() <= 0) {
							amountText = cell.text;
							amountValue = text.replace("-", "").trim();
						}
						logger.loga(text + ", ");
					}
					// A row without any amount or quantity can still be written as a possible
					// transaction.
					if (!hasAmount && !row.equals(headerRow)) {
						if (writePossibleTransaction(ocrLines, width, row, writer)) {
							manualCount++;
							continue;
						}
						logger.log("Row was NOT used");
					} else {
						row.hasFlag = true;
						if (row.lastCell != null) {
							values[row.lastCell.columnIndex] = row.lastCell.formatValue((Column) null);
							if (dateText.length() <= 0) {
								dateText = row.lastCell.text;
								dateValue = values[row.lastCell.columnIndex];
							}
						}
						int indexOf = rows.indexOf(row);
						String memo = "";
						float bottom = row.bottomY;
						// Memo text comes from up to three following rows, taking only cells that
						// fit the widest column. It stops at a row containing "total", a font size
						// change, a gap over 2.5 font sizes, another selected row, or any cell
						// fitting a date or currency column.
						if (!leadingPayee) {
							// Collect text of up to three following rows in the widest column as memo
							int nextIndex = 1;
							memoLoop:
							while (nextIndex <= 3 && indexOf + nextIndex < rows.size()) {
								Row2 next = rows.get(indexOf + nextIndex);
								if (next.lowerText.contains("total")) {
									// A total row after an unsigned single amount column, with
									// switchSigns on, queues a section break before the next
									// transaction.
									if (unsignedSingle && next.cells.first().lowerText.startsWith("total") && switchSigns)
										sectionBreakPending = true;
									break;
								}
								if (next.fontSize - row.fontSize > 0.5 || Math.abs(row.fontSize - next.fontSize) > row.fontSize / 4.0f
										|| next.topY - bottom > row.fontSize * 2.5 || selectedRows.contains(next))
									break;
								for (TextCell cell : next.cells) {
									for (Column column : columns) {
										if ((column.isCurrency || column.isDate) && column.fitsCell(cell, -1))
											break memoLoop;
									}
									if (rightmostColumn.fitsCell(cell, 1)) {
										memo += (memo.length() > 0 ? " " : "") + cell.text.trim();
										row.hasFlag = true;
									}
								}
								if (!row.hasFlag)
									break;
								bottom = next.bottomY;
								nextIndex++;
							}
						}
						// A debit-side row takes the number of the first unused check with the
						// same formatted date and amount. The row must mention a check word or
						// match the check's row pattern. A row that shows a number label not
						// matching that pattern is skipped, and a check is used once.
						if (!sectionType.equals("credits")) {
							// Find the check number of a matching check
							for (CellCheck check : checkRecords) {
								if (!check.flagged && dateValue.equals(check.reference.formatValue((Column) null))
										&& amountValue.equals(check.target.formatValue((Column) null))
										&& (checkWordPattern.matcher(row.lowerText).find() || check.rowPattern != null && check.rowPattern.matcher(row.text).find())) {
									String fullText = row.lowerText + " " + memo;
									if (numberLabelPattern.matcher(fullText).find() && check.rowPattern != null && !check.rowPattern.matcher(fullText).find())
										continue;
									check.flagged = true;
									if (check.header != null)
										values[numberIndex] = check.header.formatValue((Column) null);
									break;
								}
							}
						}
						// With a leading payee, a marked row takes the merged text of the row
						// above as the start of its description.
						if (firstMarkedColumn >= 0 && leadingPayee && row.hasMarker) {
							Row2 above = rows.get(indexOf - 1);
							description = values[firstMarkedColumn] = stripPayee(above.mergeCells().text
									+ (values[firstMarkedColumn] == null ? "" : " " + values[firstMarkedColumn]));
						}
						if (memo.length() > 0)
							values[memoIndex] = memo;
						logger.log(memo);
						status.append("Extracting: " + dateText + fieldSeparator + "  " + signLabel + description + fieldSeparator + " " + amountText + "\n");
						writeRow(values);
						if (switchSigns && !logger.TO_UNTIL.matcher(BaseConverter.title).find() && writer.ecount > UiSettings.newlineCharCode)
							writer.endwrites();
					}
				}
				continue;
			}
			// Rows that were never selected are offered as possible transactions.
			if (writePossibleTransaction(ocrLines, width, row, writer))
				manualCount++;
		}
		boolean allChecksUsed = true;
		for (CellCheck check : checkRecords) {
			if (!check.flagged)
				allChecksUsed = false;
		}
		// Checks not matched to a written row are written on their own. They use the debit column
		// when amounts are split, otherwise the first amount column with the signed value. The
		// payee is "Check " plus the number.
		if (!allChecksUsed) {
			if (payeeIndex < 0)
				status.appendln("No description column found");
			if (dateIndex >= 0 && firstAmountIndex >= 0 && numberIndex >= 0) {
				writeSectionBreak(writer);
				int checkIndex = !singleAmount && debitIndex >= 0 ? debitIndex : firstAmountIndex;
				for (CellCheck check : checkRecords) {
					if (!check.flagged && trackDate(check.reference.date)) {
						String[] values = new String[width];
						values[dateIndex] = check.reference.formatValue((Column) null);
						if (secondDateIndex >= 0)
							values[secondDateIndex] = check.reference.formatValue((Column) null);
						values[checkIndex] = singleAmount ? check.target.signedValue() : check.target.formatValue((Column) null);
						values[numberIndex] = check.header != null ? check.header.formatValue((Column) null) : "";
						if (payeeIndex >= 0)
							values[payeeIndex] = "Check " + values[numberIndex];
						writeRow(values);
						debitCount++;
						check.target.formatValue((Column) null);
						debitTotal += Math.abs(check.target.amount);
						logger.log(values[dateIndex] + ", Check " + (payeeIndex >= 0 ? values[payeeIndex] : "") + ", " + values[checkIndex]);
						status.appendln("Extracting: " + check.reference.text + fieldSeparator
								+ (check.header != null ? " Check " + check.header.text : "") + fieldSeparator + " " + check.target.text);
					}
				}
			}
		}
		if (feeRecords.size() > 0 && dateIndex >= 0 && firstAmountIndex >= 0) {
			// Fees go to the debit column when amounts are split. Otherwise they use the first
			// amount column, signed for non-credit-card accounts.
			int feeIndex = !singleAmount && debitIndex >= 0 ? debitIndex : firstAmountIndex;
			for (Fee fee : feeRecords) {
				String[] values = new String[width];
				if (trackDate(fee.onCell.date)) {
					values[dateIndex] = fee.onCell.formatValue((Column) null);
					if (secondDateIndex >= 0)
						values[secondDateIndex] = fee.onCell.formatValue((Column) null);
					values[feeIndex] = singleAmount && !isCreditCard ? fee.forCell.signedValue() : fee.forCell.formatValue((Column) null);
					if (payeeIndex > 0)
						values[payeeIndex] = "Fee";
					if (fee.description.length() > 1)
						values[memoIndex] = fee.description;
					writeRow(values);
					debitCount++;
					debitTotal += Math.abs(fee.forCell.amount);
					logger.log(values[dateIndex] + ", Fee " + (payeeIndex >= 0 ? values[payeeIndex] : "") + ", " + values[firstAmountIndex]);
					status.appendln("Extracting: " + fee.onCell.text + fieldSeparator + "  " + (adjustSign ? "(DB) " : "") + fee.description + fieldSeparator + " " + fee.forCell.text);
				}
			}
			writeSectionBreak(writer);
		}
		// The header line counts toward tcount unless there is no header row and the column count
		// is not three.
		int headerCount = headerRow == null && columns.size() != 3 ? 0 : 1;
		status.appendlnImptEvenIfBlocked("PDF file: " + rows.size() + " Lines, " + (writer.tcount - headerCount) + " Entries found.");
		if (writer.tcount - headerCount > 0)
			status.appendlnEvenIfBlocked(logger.log("Transactions are dated from " + earliestDate.print(adjustFlag) + " to " + latestDate.print(adjustFlag) + "."));
		// The credit and debit columns, counts and totals are reconciled against the rows and
		// sections. A first result of 0 triggers the warnings below, and any other value clears
		// the manual count.
		Integer[] integers = new BalanceReconciler().reconcile(status, rows, sections, checkRecords, new Column[] { creditColumn, debitColumn },
				new int[] { creditCount, debitCount }, new double[] { creditTotal, debitTotal }, options.accountType, switchSigns, logger);
		if (integers[0].intValue() == 0) {
			if (manualCount > 0)
				status.appendlnWarnEvenIfBlocked("Found " + manualCount + " line" + (manualCount > 1 ? "s" : "") + " that need"
						+ (manualCount == 1 ? "s" : "") + " to be manually corrected.");
			if (hasPncNote)
				status.appendlnWarn("Note: for PNC it is often necessary to select option for '" + OptionLabels.statementColumnOption + "'");
			if (!hasDcSections && !haveDcColumns && !"Invst".equalsIgnoreCase(options.accountType))
				status.appendlnWarn(logger.log((singleAmount ? "No separate credit/debit sections found" : "Credit/debit columns not identified")
						+ ". Verify plus/minus sign of amounts" + (switchSigns ? "." : " and use Switch Signs option if necessary.")));
		} else
			manualCount = 0;
		status.append("\n");
		writer.closeOutput(null);
		// Check that the columns match the expected headers
		boolean headersMatch = manualCount == 0 && width == expectedHeaders.length - 1;
		if (headersMatch) {
			for (int index = 1; index < expectedHeaders.length; index++) {
				String expected = expectedHeaders[index];
				if ("Date".equals(expected) && (columns.size() <= index || !columns.get(index - 1).isDate))
					headersMatch = false;
				if (("Amount".equals(expected) || "Credits".equals(expected) || "Debits".equals(expected))
						&& (columns.size() < index || !columns.get(index - 1).isCurrency))
					headersMatch = false;
			}
		}
		// Totals become whole cents by adding 0.49 and truncating, so 12.346 becomes 1235 and
		// 12.344 becomes 1234. A negative reconciliation result swaps which total counts as money
		// in.
		int inCents = (int) ((integers[0].intValue() < 0 ? Math.abs(debitTotal) : Math.abs(creditTotal)) * 100.0 + 0.49);
		int outCents = (int) ((integers[0].intValue() < 0 ? Math.abs(creditTotal) : Math.abs(debitTotal)) * 100.0 + 0.49);
		// The third entry is 1 when reconciliation is negative, or when a credit-card account with
		// a single amount column was written without sign adjustment; otherwise it is 0.
		return new Integer[] { writer.tcount, headerCount,
				integers[0].intValue() >= 0 && (adjustSign || !singleAmount || !"CCard".equalsIgnoreCase(options.accountType)) ? 0 : 1,
				headersMatch ? 1 : 0, integers[0], inCents, outCents, creditCount, debitCount, integers[1], integers[2] };
	}

	/**
	 * Writes the message, or a default no-transactions message when null, plus a help hint unless
	 * it mentions "Unknown". It returns {0}, which callers read as no rows found.
	 */
	final Integer[] reportError(String message) {
		if (message == null)
			message = "\nNo transactions found in the PDF file.";
		status.appendlnError(message);
		if (!message.contains("Unknown"))
			status.appendln("Refer to the Help file for troubleshooting tips.\n");
		return new Integer[] { 0 };
	}

	// A row with a date cell on the left part of the page that fits a date column
	private boolean isDateRow(Row2 row) {
		if (!row.hasDate)
			return false;
		for (TextCell cell : row.cells) {
			if (cell.isDateCell && cell.start < pageWidth * 0.3) {
				for (Column column : dateColumns) {
					if (column.accepts(cell, true))
						return true;
				}
			}
		}
		return false;
	}

	// A row with a currency cell that fits a currency column
	private boolean isCurrencyRow(Row2 row) {
		if (!row.hasCurrency)
			return false;
		for (TextCell cell : row.cells) {
			if (cell.isCurrencyCell) {
				for (Column column : currencyColumns) {
					if (column.accepts(cell, true))
						return true;
				}
			}
		}
		return false;
	}

	// A text row without dates or amounts spanning most of the page width
	private boolean isWideRow(Row2 row) {
		if (!row.hasCurrency && !row.hasDate) {
			if (row.cells.size() >= 4 && row.endX - row.startX > pageWidth * 0.8)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Creates count pages and attaches every row to its page. Rows numbered past the last page are
	 * moved to the last page. Each page's width grows to the right end of its rows.
	 */
	private ArrayList<Page> buildColumns(int count) {
		ArrayList<Page> pages = new ArrayList<Page>(count);
		for (int index = 0; index < count; index++)
			pages.add(new Page(parser, index));
		for (Row2 row : rows) {
			// rows beyond the last page are put on the last page
			if (row.pageNo >= pages.size())
				row.pageNo = pages.size() - 1;
			row.page = pages.get(row.pageNo);
			Page page = pages.get(row.pageNo);
			page.width = Math.max(page.width, row.endX);
			page.minTop = Math.min(page.minTop, row.startX);
		}
		for (Page page : pages)
			logger.log(page.toString());
		return pages;
	}

	/**
	 * Writes at most one break for each time the pending flag is set.
	 */
	private void writeSectionBreak(QTWriter writer) {
		if (sectionBreakPending)
			writer.writeRow(new String[] { "Section Break" });
		sectionBreakPending = false;
	}

	// Remove prefixes matched by the payee strip patterns
	private String stripPayee(String payee) {
		for (int i = 0; i < 10; i++) {
			Matcher matcher = payeeStripPatterns[i].matcher(payee.toLowerCase());
			if (matcher.find())
				payee = payee.substring(matcher.group().length()).trim();
		}
		return payee;
	}

	// Track the date range; returns false for dates after the configured end date
	private boolean trackDate(QDate date) {
		if (date.isBefore(earliestDate))
			earliestDate = date;
		if (date.isAfter(latestDate))
			latestDate = date;
		if (date.isAfter(maxFutureDate))
			status.appendlnWarnEvenIfBlocked("Date is more than 30 days in the future");
		if (options.statementDate != null && date.isAfter(options.statementDate))
			return false;
		return true;
	}

	/**
	 * Every transaction row goes through here so the writer can end its writes once its entry
	 * count passes the setting, but only when switchSigns is on and the title does not match the
	 * logger's pattern.
	 */
	private void writeRow(String[] values) {
		writer.writeRow(values);
		if (switchSigns && !logger.TO_UNTIL.matcher(BaseConverter.title).find() && writer.ecount > UiSettings.newlineCharCode)
			writer.endwrites();
	}

	// Write a row with a date and an amount that was not recognized as a transaction, marked for manual correction
	private boolean writePossibleTransaction(ArrayList ocrLines, int width, Row2 row, QTWriter writer) {
		if (!row.hasFlag && ocrLines != null && ocrLines.contains(row.lineNumber)) {
			int found = 0;
			String[] values = new String[width + 1];
			for (TextCell cell : row.cells) {
				int colNo = 0;
				for (Column column : columns) {
					if (cell.isWithin(column)) {
						found = appendCell(values, colNo, column, cell.formatValue(column), found);
						break;
					}
					if (column.fitsCell(cell, -1)) {
						for (Word fragment : cell.words) {
							if (fragment.overlaps(column))
								found = appendCell(values, colNo, column, fragment.text, found);
						}
					}
					colNo++;
				}
			}
			if (found != 3)
				return false;
			values[width] = "??";
			status.appendlnWarn("Possible transaction: " + (values[0] != null ? " " + values[0] : "")
					+ (values[1] != null ? " " + values[1] : "") + (values[2] != null ? " " + values[2] : ""));
			logger.loga("OCR possible " + row);
			writer.writeRow(values);
			return true;
		}
		return false;
	}

	// Put text into a column; returns the found flags, 1 for a date and 2 for an amount
	private static int appendCell(String[] values, int index, Column column, String text, int found) {
		if (values[index] == null) {
			values[index] = text;
			if ((column.isDate || column.isCurrency) && text.replaceAll("[^0-9]", "").length() > 0) {
				if (column.isDate)
					found |= 1;
				if (column.isCurrency)
					found |= 2;
			}
		} else {
			String current = values[index];
			values[index] = current + " " + text;
		}
		return found;
	}

}
