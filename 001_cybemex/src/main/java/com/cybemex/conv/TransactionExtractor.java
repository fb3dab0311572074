/*
 * Turns the rows of positioned text on a bank or card statement into transaction records. parse
 * finds the date and amount columns and repairs rows whose amounts sit on the wrong line. It then
 * classifies section titles through a Classifier, pulls out check, deposit and fee entries, and
 * settles the final column set, header row and list of transaction rows. writeTransactions must
 * run afterwards, because it reads that state (columns, rows, finalRows, headerRow, sections and
 * the entry lists). It writes a header line and one line per transaction through a QTWriter, then
 * reconciles counts and totals. The static patterns that depend on the account type are rebuilt by
 * every constructor, so all instances share the most recently compiled set.
 */
package com.cybemex.conv;

import com.cybemex.conv.Classifier.Section;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.OptionDescriptions;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.conv.util.TransactionSummary;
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
 * One instance handles one statement. parse must complete before writeTransactions, which indexes
 * into the columns, finalRows and amountColumns that parse leaves behind.
 */
public class TransactionExtractor {
	/**
	 * The decimal formats are used only to print positions and spacing ratios in log lines.
	 */
	static DecimalFormat oneDecimal = new DecimalFormat("##0.0");
	private static DecimalFormat twoDecimal = new DecimalFormat("##0.00"), threeDecimal = new DecimalFormat("##0.000");
    /**
     * Shared by every instance; parse sets its currency from the account's three-letter code, and
     * that setting stays for later instances.
     */
    static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    
    /**
     * tolerance is the allowed font-size difference from medianHeight: 0.95 by default, 1.3 when
     * the constructor's wide-tolerance flag is set.
     */
    private float pageWidth, pageHeight, medianHeight, tolerance = 0.95f;
	PageBuilder pageContent;
    /**
     * firstRowIndex and lastRowIndex only scale progress reports: first + (last - first) *
     * fraction, so 100 and 300 at 25% report 150.
     */
    private int firstRowIndex, lastRowIndex, sectionColumnIndex;
    private TextColumn widestColumn;
    /**
     * pendingSectionBreak is raised while memo lines are collected and cleared by
     * flushSectionBreak; leadingPayee means the payee text sits on the line above its date and
     * amounts.
     */
    private boolean dayFirst, excelOutput, isCreditCard, wideTolerance, pendingSectionBreak, hasSeparateDcSections, leadingPayee, pncNoteNeeded;
    OptionsPDF options;
    /**
     * The constructor replaces this array with the caller's; stripLeadingLabel reads indexes 0
     * through 9, so the array passed in needs at least ten patterns.
     */
    private Pattern[] balanceStripPatterns = new Pattern[10];
    private String rowSeparator;
    private String[] headerNames = new String[0];
    private TextRow headerRow;
    Converter statement;
    private QTWriter output;
    private BKProgressUpdate progress;
    QTStatusText status;
    /**
     * Only checkEntries gets a list here; the other lists are assigned during parse before they
     * are read.
     */
    ArrayList dateColumns, amountColumns, columns, rows, finalRows, checkEntries = new ArrayList();
    private ArrayList feeEntries = new ArrayList(), creditEntries = new ArrayList();
    Classifier sections;
    /**
     * Sentinels: the first date passed to trackDateRange replaces both bounds, so the reported
     * range covers only dates actually written.
     */
    private QDate earliestDate = new QDate(12, 31, 2099), latestDate = new QDate(1, 1, 1950);
    private ColumnBuilder columnFinder;

    static String creditWords[] = {"credit", "deposit", "receipt", "addition", "payment", "added", "in", "into"},
        debitWords[] = {"debit", "withdrawal", "charge", "purchase", "subtract", "out", "from"},
        balanceWords[] = {"balance", "daily"};
    /**
     * Both keyword regexes leave their group open; the constructor appends account-dependent
     * alternatives and the closing ")\\b" before compiling.
     */
    private static String creditKeywordsRegex = "\\b(credits|deposits|receipts|additions|payments credits|funds added|money\\s*in|money into your account|to your account|paid\\s*in|deposits credits|credit transactions|amount added",
        debitKeywordsRegex = "\\b(debits|withdrawals|charges|new charges|purchases|subtractions|money\\s*out|money out of your account|from your account|deductions|check cardpaid\\s*out|checks[/ ]debits|debit\\s*card\\s*transactions|debit transactions|bill pay|amount subtracted";
    /**
     * Compiled in the constructor from the open regexes, because the word "payments" counts as a
     * credit on card accounts and as a debit on others.
     */
    static Pattern creditPattern, debitPattern, creditLinePattern, debitLinePattern;
    private static Pattern creditHeaderPattern, debitHeaderPattern;
    /**
     * The word patterns below are matched against lowercased words or labels, so they contain
     * lowercase text only.
     */
    private static Pattern checkPattern = Pattern.compile("\\b(checks?|checks\\s?written|check\\s?#|numbered checks|checks cleared)\\b");
    static Pattern transactionPattern = Pattern.compile("\\b(transactions?|activity|history)\\b"), balancePattern = Pattern.compile("\\b(balance|balances)(\\b|\\()");
    private static Pattern positionsPattern = Pattern.compile("\\b(positions)\\b");
    /**
     * A row label matching totalsPattern is never taken as a section title by the keyword scan,
     * and a margin cell matching it never starts a margin title.
     */
    static Pattern totalsPattern = Pattern.compile("\\b(total|subtotal|mail|mailed|due date|minium|previous|at least|deferred|please|outstanding|instructions" +
            "|accounts|sequence|sequential|how do you|brought forward|if you would|like information|credit ca?rd|make checks payable to|image|page|account name|accout number|interest rates" +
            "|statements|\\* gap|check card number|rewards|rate|no payments|apply today|notice of|loans)\\b"),
        continuedPattern = Pattern.compile("\\b(continued|minium|deferred|please|instructions|sequence|sequential|how to|cr|how do you|brought forward|if you would|like information" +
        		"|make checks payable to|image|page|account name|accout number|interest rates|statements|\\* gap)\\b"),
		debitCreditPattern = Pattern.compile("\\b(debit|credit|transfer|charge|xfer|purchases|atm|db|cr)\\b");
    private static Pattern feesPattern = Pattern.compile("\\b(fees|charges|service)\\b"),
	    parenthesesPattern = Pattern.compile("\\(\\w* [\\w\\s]*\\)"), numberLabelPattern = Pattern.compile("\\s(number|no|numb|num|\\#)\\.?\\:?\\s"),
	    accountTypePattern = Pattern.compile("\\b(checking|savings|regular)\\b");
    static Pattern subtotalPattern = Pattern.compile("\\b(subtotal|balance)\\b"), totalPattern = Pattern.compile("\\btotal\\b");
    /**
     * checkNumberPattern is anchored at the start, so it matches a header or cell beginning "check
     * #", "check no", "serial no" and the like; checkWordPattern ignores "reverse check" and
     * "check deposit".
     */
    private static Pattern checkNumberPattern = Pattern.compile("^(check\\s?#|check no|check|number|serial no|check num.{0,3})\\.?"),
        checkWordPattern = Pattern.compile("\\b(?<!reverse\\s)(check|cheque|draft)(?!\\sdeposit)\\b");
    static Pattern datePattern = Pattern.compile("^date.*");
    private static Pattern amountPattern = Pattern.compile("^amount"), transactionIdPattern = Pattern.compile("\\b(transaction\\snumber|reference|no|id)\\b");
    static Pattern depositPattern = Pattern.compile("^deposit$");
    private static Pattern savingsPattern = Pattern.compile("^(savings|savings\\s+account|savings\\s+summary)$"),
        positionsHeaderPattern = Pattern.compile("^(acount positions|portfolio positions)$");
    /**
     * The title patterns from here on are anchored at both ends and are tested against a row's
     * titleText, so they match whole titles, not words inside longer text.
     */
    static Pattern activityPattern = Pattern.compile("^(daily\\s+transaction\\s+activity)|(transaction\\s+activity|account\\s+transactions|additions.*subtractions|credits.*debits|activity)( for .{5,25})?$");
    private static Pattern balanceSummaryPattern = Pattern.compile("^(daily\\s+ledger\\s+balances|daily\\s+balance\\s+summary|account\\s+balance\\s+summary|daily\\s+balances?|statement\\s+summary|balance by date|daily balance information|items paid)$"),
        checksHeaderPattern = Pattern.compile("^(checks .. serial number\\s?\\w*|checks|check\\s+register|check\\s+transactions|checks written|\\w* of checks written|checks paid|check information" +
				"|numbered checks|summary by check number|your checks sequenced|checks paid in check number order|checks cleared|checks checks|checks? summary|checks in number order)$");
    /**
     * These regexes are closed in the constructor with ")\\w?$", which allows optional leading
     * digits and one trailing word character; "3 deposits" and "debits" both match.
     */
    private static String creditsHeaderRegex = "^\\d*\\s?(deposits|deposits\\s*credits|deposits\\s+credits\\s+interest|credits|additions|deposits additions|payments\\s*credits|returned checks|deposit activity|credit transactions|payments\\s*credits\\s*adjustments", 
        debitsHeaderRegex = "^\\d*\\s?(withdrawals\\s*debits|charges\\s*debits|debits|withdrawals|withdrawals\\s*transfers\\s*fees|service\\s*charges|checks withdrawals|deductions|withdrawals\\s*fees|withdrawals\\s*fees|subtractions|purchases\\s*charges|purchases|purchases\\s+debits|withdrawals\\s+debits\\s+service\\s+charges|withdrawals\\s*fees\\s*charges|withdrawal activity|debit transactions|check card transactions|check card purchases|debit card withdrawals";
    private static Pattern feesHeaderPattern = Pattern.compile("^(fees|service\\s*fees|service\\s*charges|bank\\s*charges|service\\s*charge\\s*detail)$"), brokeragePattern = Pattern.compile("^(.*\\bbrokerage\\b.*)$"),
        unpaidPattern = Pattern.compile("^(items returned unpaid)$");
    static String separatorRegex = "(,|-|&|\\/|\\*|\\sand\\b|:)", punctuationRegex = "[\\'\\,\\.\\:\\-\u0095\u00b7]",
	    prefixWordsRegex = "\\b(teller|other|electronic|your|miscellaneous|misc|regular|standard|eft|atm|ach|at a glance|counter|descriptive|image|substitute|mobile|account)\\s",
	    accountTypeRegex = "\\b(interest checking|advantage|relationship|campusedge|business|market rate|checking|high\\s*yield|myaccess|visa check card|mbr)\\s";
    static Pattern balanceLabelPattern = Pattern.compile("^(new\\s*balance|balance\\s*forward|balance\\s*brought\\s*forward.*|balance\\s*carried\\s*forward.*|starting\\s*balance|.{0,10}opening\\s?balance|brought\\s*forward.*|carried\\s*forward.*|beginning\\s*balance|ending\\s*balance|.{0,10}closing balance.*|ending totals|previous\\s+balance|bal brought forward|monthly\\s+average\\s+balance|monthly aver|balance \\w{2,4} statement|balance on [^a-z]*)$"),
        endingTotalsPattern = Pattern.compile("^(ending\\s*totals?|closing\\s*totals?|transactions this cycle|statement\\s*period|net\\s*amount\\s*of.*|transaction\\s*turnover|totals at end of.*)$"),
        paymentDuePattern = Pattern.compile("\\b(payment due|available credit for cash)\\b");
    /**
     * A matching web address in any row label makes writeTransactions print a hint to choose the
     * single-currency option when reconciliation does not succeed.
     */
    private static Pattern pncUrlPattern = Pattern.compile("pnc[\\. ]com\\/"),
        capitalizedWordPattern = Pattern.compile("^([A-Z][a-z]+)$"), allCapsPattern = Pattern.compile("^[A-Z]+$");
    
    /**
     * Six slots alternating FLAG_1 and FLAG_2 split a note row into up to three pairs; pair i uses
     * slots 2i and 2i+1.
     */
    static int[] creditDebitColumnTypes = new int[] {PageBuilder.FLAG_1, PageBuilder.FLAG_2, PageBuilder.FLAG_1, PageBuilder.FLAG_2, PageBuilder.FLAG_1, PageBuilder.FLAG_2};
    /**
     * Each mask repeats one three-slot pattern, so a row can be cut into several entries side by
     * side. In the check-layout step every mask's cells are passed to Check in the same flag
     * order: the minus-FLAG_16 slot, then FLAG_1, then FLAG_2 (mask E passes its FLAG_16 slot,
     * null, then FLAG_2).
     */
    private static int[] columnTypeMaskA = new int[] {PageBuilder.FLAG_1, -(PageBuilder.FLAG_4 | PageBuilder.FLAG_16), PageBuilder.FLAG_2, PageBuilder.FLAG_1, -(PageBuilder.FLAG_4 | PageBuilder.FLAG_16), PageBuilder.FLAG_2,
    			PageBuilder.FLAG_1, -(PageBuilder.FLAG_4 | PageBuilder.FLAG_16), PageBuilder.FLAG_2},
	    	columnTypeMaskB = new int[] {PageBuilder.FLAG_1, PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1, PageBuilder.FLAG_16, PageBuilder.FLAG_2,
	    		PageBuilder.FLAG_1, PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1, PageBuilder.FLAG_16, PageBuilder.FLAG_2},
	    	columnTypeMaskC = new int[] {-PageBuilder.FLAG_16, PageBuilder.FLAG_1, PageBuilder.FLAG_2, -PageBuilder.FLAG_16, PageBuilder.FLAG_1, PageBuilder.FLAG_2,
	    		-PageBuilder.FLAG_16, PageBuilder.FLAG_1, PageBuilder.FLAG_2, -PageBuilder.FLAG_16, PageBuilder.FLAG_1, PageBuilder.FLAG_2},
	    	refAmountDateMask = new int[] {-PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1, -PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1,
	    		-PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1, -PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1},
	    	dateRefAmountMask = new int[] {PageBuilder.FLAG_1, -PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1, -PageBuilder.FLAG_16, PageBuilder.FLAG_2,
	    		PageBuilder.FLAG_1, -PageBuilder.FLAG_16, PageBuilder.FLAG_2, PageBuilder.FLAG_1, -PageBuilder.FLAG_16, PageBuilder.FLAG_2},
	    	columnTypeMaskD = new int[] {PageBuilder.FLAG_1, PageBuilder.FLAG_2, -PageBuilder.FLAG_16, PageBuilder.FLAG_1, PageBuilder.FLAG_2, -PageBuilder.FLAG_16,
	    		PageBuilder.FLAG_1, PageBuilder.FLAG_2, -PageBuilder.FLAG_16, PageBuilder.FLAG_1, PageBuilder.FLAG_2, -PageBuilder.FLAG_16},
	    	columnTypeMaskE = new int[] {PageBuilder.FLAG_16, PageBuilder.FLAG_2, 0, PageBuilder.FLAG_16, PageBuilder.FLAG_2, 0,
	    		PageBuilder.FLAG_16, PageBuilder.FLAG_2, 0, PageBuilder.FLAG_16, PageBuilder.FLAG_2, 0};
    
    /**
     * Computed once when the class loads, so the 30-day limit counts from then, not from each
     * parse.
     */
    private static QDate dateLimit = new QDate().plusDays(30);
    
    
    /**
     * namez gives the expected output header names checked by writeTransactions; separator is
     * placed between the fields of each progress line; wTol widens the font tolerance.
     */
    public TransactionExtractor(Converter stmt, BKProgressUpdate progress, QTStatusText stat, OptionsPDF opts, Pattern[] pats, String[] namez, String separator,
    		boolean dd, boolean excelOutput, boolean wTol) {
    	statement = stmt;
    	this.progress = progress;
    	status = stat;
    	options = opts;
    	balanceStripPatterns = pats;
    	rowSeparator = separator;
    	headerNames = namez;
    	dayFirst = dd;
    	this.excelOutput = excelOutput;
    	// The account type decides which side the word "payments" joins in the patterns compiled
    	// below.
    	isCreditCard = "CCard".equalsIgnoreCase(opts.accountType);
    	wideTolerance = wTol;
        columnFinder = new ColumnBuilder(status, stmt, opts, isCreditCard);
        // For a non-card account the debit pattern ends "...|amount subtracted|payments)\\b" and
        // the credit pattern ends "...|amount added)\\b".
        creditPattern = Pattern.compile(creditKeywordsRegex + (isCreditCard ? "|payments" : "") + ")\\b");
        debitPattern = Pattern.compile(debitKeywordsRegex + (isCreditCard ? "" : "|payments") + ")\\b");
        creditLinePattern = Pattern.compile(creditsHeaderRegex + (isCreditCard ? "|payments" : "") + ")\\w?$");
    	debitLinePattern = Pattern.compile(debitsHeaderRegex + (isCreditCard ? "" : "|payments") + ")\\w?$");
    	// The replaceAll turns every "s|" into "s?|", so plural alternatives also accept their
    	// singular; for example "credits|" becomes "credits?|". The trailing "$" means a header
    	// has to end with the keyword.
    	creditHeaderPattern = Pattern.compile(creditKeywordsRegex.replaceAll("s\\|", "s\\?\\|") + (isCreditCard ? "|payments?" : "") + "|in)$");
    	debitHeaderPattern = Pattern.compile(debitKeywordsRegex.replaceAll("s\\|", "s\\?\\|") + (isCreditCard ? "" : "|payments?") + "|out)$");
    }

    
    /**
     * Parse the document.
     * 
     * @return a <code>TransactionSummary</code> instance
     */
    public final TransactionSummary parse(QTWriter output, long bytesTotal, YearResolver content, int start, int end) {
        // start and end only scale progress; content supplies the rows, page geometry, preferred
        // font size and page list.
        this.output = output;
    	pageContent = content;
    	rows = content.getColumns();
    	lastRowIndex = end;
    	firstRowIndex = start;
        
        // Only a three-letter code is passed to Currency.getInstance; any other length leaves the
        // formatter's currency unchanged.
        if (output.account != null && output.account.currencyCode().length() == 3)
            currencyFormat.setCurrency(Currency.getInstance(output.account.currencyCode()));
        content.chooseYear(options.year);        
        // Width is read from getPageWidth and height from getPageHeight, so every later test
        // against pageWidth uses the value the content reports as its width.
        pageWidth = content.getPageWidth(); pageHeight = content.getPageHeight();
        float halfWidth = pageWidth / 2.0f;
        // medianHeight is the reference size for the title, trailing-amount and continuation-line
        // tests that follow.
        medianHeight = content.getPreferredFontSize();
        // nd, nc and ndc count rows with a date, rows with a currency value, and rows with both.
        int nd = 0, nc = 0, ndc = 0;
        sections = new Classifier(status, statement, columnFinder, pageHeight, pageWidth);
        if (wideTolerance)
        	tolerance = 1.3f;
        
        for (TextRow row : (ArrayList<TextRow>) rows) {
            // Each row is logged with "=", "<" or ">" to show how its largest font compares with
            // medianHeight.
            statement.loga((row.maxFontSize == medianHeight ? "=" : (row.maxFontSize < medianHeight ? "<" : ">")) + row.toString());
            if (row.hasCurrency) nc++;
            if (row.hasDate) nd++;
            if (row.hasCurrency && row.hasDate) ndc++;
            if (pncUrlPattern.matcher(row.label).find())
            	pncNoteNeeded = true;		// PNC Bank statement
        }
        
		// When no row has both a date and an amount but more than two rows have amounts, the date
		// may be split into two cells; the first two cells of a row with at least four cells are
		// then joined.
		if (ndc == 0 && nc > 2) {
			for (TextRow row : (ArrayList<TextRow>) rows) {		// handle dates spread across two columns
				if (row.hasCurrency && row.hasDescription && !row.hasDate && row.cells.size() >= 4) {
					Cell2 first = (Cell2) row.cells.first(), second = (Cell2) row.cells.higher(first);
					// With monthFirst, cells "07" and "21" pass (month 01-12, then day) and become
					// "07 21"; without it the order of the two tests is reversed, so "21" then
					// "07" is joined.
					if (options.monthFirst && first.text.matches("([0][1-9]|[1][0-2])") && second.text.matches("(([0-2]\\d{1})|([3][0,1]{1}))")
						|| !options.monthFirst && first.text.matches("(([0-2]\\d{1})|([3][0,1]{1}))") && second.text.matches("([0][1-9]|[1][0-2])")) {
						first.appendCell(second, " ");
						// recalculate lets the row's date and currency flags reflect the merged
						// cell, so later counts see the row as dated.
						row.recalculate();
					}
				}
			}
		}
		// Rows with neither dates nor amounts give nothing to extract, so parsing stops with the
		// generic failure message.
		if (nd <= 0 && nc <= 0)
			return this.reportFailure(null);

		status.appendln("Found " + nd + " lines with a date, " + nc + " lines with a currency value, " + ndc + " lines with both.");
        if (progress != null)
            progress.setProgress((int)(firstRowIndex + (lastRowIndex - firstRowIndex) * 0.10d));
        
        statement.log("\nTotal length " + bytesTotal + ", Bytes got " + content.timestamp + "\n");
        ArrayList pages = content.pages;
        // iniRows lets the right-block split below run only when preprocessing and alignment did
        // not change the number of rows.
        int iniRows = rows.size();
        
        RowPreprocessor rowPreproc = new RowPreprocessor(statement, content);
        ArrayList rowCopy = null;
        // A non-null result replaces the row list, and page information is rebuilt from the new
        // rows so that pages refer to them.
        if ((rowCopy = rowPreproc.preprocess(rows)) != null) {
        	rows = rowCopy;
        	pages = content.buildPageInfos(rows);
        }
        
        // Pass 0 builds candidate columns before any sections exist; passes 1 and 2 later rebuild
        // them with section knowledge and then with only the transaction rows.
        TreeSet tol0 = columnFinder.buildColumns(content, sections, rows, leadingPayee, medianHeight, pageWidth, 0);
        statement.log("\n====> Columns found on zero pass");
        for (TextColumn cm : (TreeSet<TextColumn>) tol0)
            if (cm.cellCount() > 0)
            	statement.loga(cm.toString());
        
        // The recheck may ask for one more build with the same arguments; there is no further
        // retry.
        if (new ColumnRecheck(statement).needsRetry(rows, tol0, pages.size())) {
            tol0 = columnFinder.buildColumns(content, sections, rows, leadingPayee, medianHeight, pageWidth, 0);
            for (TextColumn cm : (TreeSet<TextColumn>) tol0)
                if (cm.cellCount() > 0)
                	statement.loga(cm.toString());
        }

        // The zero-pass date and amount columns drive row alignment, leading-payee detection and
        // the trailing-amount pass inside the branch below.
        dateColumns = ColumnBuilder.selectBestColumns(tol0, 0, pageWidth, false);
        amountColumns = ColumnBuilder.selectHeaderColumns(tol0, rows, dateColumns, options.accountType, null, false);
        
        statement.log("\nZero pass dates: " + dateColumns.size());
        for (TextColumn cm : (ArrayList<TextColumn>) dateColumns)
        	statement.loga(cm.toString());
        statement.log("Zero pass currency: " + amountColumns.size());
        for (TextColumn cm : (ArrayList<TextColumn>) amountColumns)
        	statement.loga(cm.toString());
        
        // Without both column kinds, alignment, leading-payee detection, the right-block split and
        // the trailing-amount pass are all skipped; the section scan still runs.
        if (dateColumns.size() == 0 || amountColumns.size() == 0)
            status.appendlnWarn("+Transaction columns were not found in statement.".substring(1));
        else {
        	RowAligner rowAlign = new RowAligner();
            // alignCells returns the row list that all later steps use.
            rows = rowAlign.alignCells(statement, columnFinder, rows, medianHeight, dateColumns, amountColumns);
            
            // Leading-payee layout is considered only when the first date column starts right of
            // the page's middle, which leaves the left side to the payee text.
            if (((TextColumn) dateColumns.get(0)).left > pageWidth * 0.5) {
            	TextColumn ct = null, firstDateCol = null;
            	int[] contentRows = new int[2], cellCt = new int[2];
                // ct becomes the description column with the most cells lying left of both the
                // first date and first amount columns. Currency columns are counted in two
                // buckets: those met before the first date column and those met after it.
                for (TextColumn cm : (TreeSet<TextColumn>) tol0)
                	if (cm.hasDescription && cm.cells.size() > 1 && cm.left < ((TextColumn) dateColumns.get(0)).left && cm.left < ((TextColumn) amountColumns.get(0)).left && (ct == null || cm.cells.size() > ct.cells.size()))
                        ct = cm;
                    else if (cm.hasCurrency) {
                    	contentRows[(firstDateCol == null ? 0 : 1)]++;
                    	cellCt[(firstDateCol == null ? 0 : 1)] += cm.cells.size();
                    } else if (cm.equals(dateColumns.get(0)))
                    	firstDateCol = cm;
                // Leading payee is taken when the payee column is over half the page wide, at
                // least two currency columns precede the date column and one follows it, and each
                // bucket holds at least as many cells as the payee column.
                if (ct != null && ct.width() > pageWidth * 0.5 && contentRows[0] >= 2 && contentRows[1] > 0 && cellCt[0] >= ct.cells.size() && cellCt[1] >= ct.cells.size())
    	            leadingPayee = true;
                if (leadingPayee)
                	statement.log("Using Leading Payee");
            }
            
            	// Page infos are rebuilt from the aligned rows, and each row of a date or amount
            	// column is registered in its page, so setIndexes can work out each page's bounds.
            	ArrayList pageNodes = content.buildPageInfos(rows);
            	for (int pass = 0; pass < 2; pass++)		// register the rows of the date and amount columns in their pages
            		for (TextColumn cm : (ArrayList<TextColumn>)(pass == 0 ? dateColumns : amountColumns))
            			for (TextRow row : (ArrayList<TextRow>) cm.cells)
            				row.page.addRow(row);
	            
	        	for (PageInfo pn : (ArrayList<PageInfo>) pageNodes)		// set the Indexes in the PageInfos
	        		pn.setIndexes(rows);
	        	
	        	for (PageInfo pn : (ArrayList<PageInfo>) pageNodes)
	        		statement.log(pn.toString());
        	
	        // With a 600-wide page this needs the first date column to start before 120 and the
	        // last amount column to end past 390, or past 270 when there are at most two date
	        // columns and one amount column.
	        float r1 = ((TextColumn) amountColumns.get(amountColumns.size() - 1)).right, l0 = ((TextColumn) dateColumns.get(0)).left;	// split pages that have multiple tables
	        if (l0 < pageWidth * 0.2 && (r1 > pageWidth * 0.65 || (r1 > pageWidth * 0.45 && dateColumns.size() <= 2 && amountColumns.size() == 1)) && iniRows == rows.size()) {
	        	TextColumn amount = (TextColumn) amountColumns.get(amountColumns.size() - 1);
		        // tailSet with false leaves out the amount column itself, so only columns to its
		        // right are searched for a second table's description column.
		        SortedSet beyondA = tol0.tailSet(amount, false);
		        TextColumn desc = null;
		        for (TextColumn cm : (SortedSet<TextColumn>) beyondA)
		        	if (cm.hasDescription && cm.cells.size() > 2 && (desc == null || cm.cells.size() > desc.cells.size()))
		        		desc = cm;
		        // A second table is assumed only when that description column starts right of the
		        // amount column and there are more than 12 columns beyond it or it has at least 4
		        // cells.
		        if (desc != null && desc.left > amount.right && (beyondA.size() > 12 || desc.cells.size() >= 4)) {
			        int page2Count = 0;
			        for (PageInfo pn : (ArrayList<PageInfo>) pageNodes) {
			        	ArrayList rightCol = new ArrayList();
			        	// The labelled continue adds a row to rightCol once, at its first cell
			        	// that starts within two character widths right of the description
			        	// column's left edge.
			        	topLoop:
			        	for (TextRow row : (ArrayList<TextRow>) rows)
			        		if (row.pageNumber == pn.number)
			        			for (Cell2 cl : (TreeSet<Cell2>) row.cells)
			        				if (cl.left >= desc.left && cl.left - desc.left < 2f * desc.charWidth) {
			        					rightCol.add(row);
			        					continue topLoop;
			        				}
			        	// Only pages with more than ten such rows are split; smaller groups stay
			        	// in place.
			        	if (rightCol.size() > 10) {
			        		statement.log("Removing right block on page " + pn.number + ", at " + oneDecimal.format(desc.left));
			        		// New pages are numbered after the existing ones; with 3 pages, the
			        		// first split page is number 3 and the next is 4.
			        		PageInfo pni = new PageInfo(content, pageNodes.size() + page2Count++);
			        		content.pages.add(pni);
			        		for (TextRow line : (ArrayList<TextRow>) rightCol) {
			        			// The right-hand part is cut off and moved by PAGE_OFFSET times
			        			// the page-number difference; moving page 1's block to page 3
			        			// shifts it by 2 * PAGE_OFFSET, so it sorts after the real pages.
			        			TextRow bTag = line.splitAt(desc.left - 1, 0, PageBuilder.PAGE_OFFSET * (pni.number - pn.number));
			        			bTag.page = pni;
			        			rows.add(bTag);
			        			// A row whose cells all moved to the new part is dropped, so no
			        			// empty row stays behind.
			        			if (line.cells.size() == 0)
			        				rows.remove(line);
			        		}
		        		}
		        	}
			        ArrayList pageNodes2 = content.pages;
		        }
	        }

	        // Iterating a TreeSet visits rows in TextRow's natural order, which the spacing ratios
	        // below depend on; rows is left in its own order.
	        TreeSet sortedRows = new TreeSet(rows);
	        // lastRow is the row that receives moved amounts, prevDate the last accepted row that
	        // already had its own amount, and pendingRow a text row with similar spacing that can
	        // become the target instead.
	        TextRow prevRow = null, lastRow = null, pendingRow = null, prevDate = null;
	        boolean movedAny = false, wideRow = false;
	        // s is 1 just after an amount was moved, skipYr counts rows seen since the last
	        // accepted row, and nRows counts accepted rows.
	        int s = 0, skipYr = 0, nRows = 0;
	        // pr is the spacing before the last accepted row, prr the running sum of accepted
	        // spacings (average prr / nRows), and ssr the spacing of the latest candidate text
	        // row.
	        float pr = 0, prr = 0, ssr = 0;
	        
			for (TextRow row : (TreeSet<TextRow>) sortedRows) {
				// Spacing is expressed in lines of this row's font: a top of 112 after 100 with
				// font size 10 gives 1.2.
				float dy_ratio = (prevRow == null ? 0 : (row.top - prevRow.top) / row.maxFontSize);		// row spacing, between this and the prior row
				// Spacing is not carried across pages. Before any amount has moved, a new page
				// also drops the receiving row, so amounts are never pulled back across a page
				// break at that stage.
				if (prevRow == null || prevRow.pageNumber != row.pageNumber) {
					dy_ratio = 0;
					if (!movedAny)
						lastRow = null;
				}
				prevRow = row;
				// Headers, skippable text and wide rows are passed over. Right after a move, a
				// plain text row on a new page is also passed over when its label is more than one
				// character width out of line with the receiving row's label.
				if (row.hasHeader || columnFinder.hasSkippableText(row) || isWideRow(row) || (s != 0 && row.pageNumber != lastRow.pageNumber && !row.hasCurrency && !row.hasDate && Math.abs(row.findLabelCell().left - lastRow.findLabelCell().left) > row.avgCharWidth))
					continue;

				// A row with a date in a date column, or the row just after a move, becomes the
				// new receiving row and resets the skip count and candidate.
				if (isDateRow(row) || s != 0) {
					lastRow = row;
					// prevDate is kept only when this row already has an amount of its own in an
					// amount column.
					prevDate = (matchesCurrencyRow(row) ? row : null);
					pr = dy_ratio;		// row spacing of prior valid row
					// The first sample after the start is usually 0, so the second row replaces
					// it: prr 0 then a spacing of 1.3 gives prr 2.6 over nRows 2, an average of
					// 1.3.
					prr = (nRows == 1 && dy_ratio > prr ? dy_ratio * 2 : prr + dy_ratio);
					nRows++;
    				statement.loga((s != 0 ? "Implicit Move" : "Explicit date") + " with fdy_ratio " + twoDecimal.format(dy_ratio) + " at " + row);
    				skipYr = 0;
    				pendingRow = null;
					s = 0;
					
				} else {		// possible implicit date/currency row
					// gap marks a description that starts more than two character widths right of
					// the candidate row's description, which suggests a different kind of line.
					boolean gap = row.hasDescription && pendingRow != null && pendingRow.hasDescription && row.extractLabel().left - pendingRow.extractLabel().left > 2f * row.avgCharWidth;
					if (lastRow != null) {
						// After twelve rows without an accepted row, tracking stops until the next
						// dated row.
						if (skipYr++ > 11) {
							pendingRow = null;
							prevDate = null;
							lastRow = null;
						} else if (lastRow.equals(prevDate) && matchesCurrencyRow(row) && ssr < 1.5 && !gap)
							pendingRow = null;
	    				// Any cell lying in a date column, or any non-currency cell lying in an
	    				// amount column, ends tracking, because such text belongs to a new entry
	    				// rather than a trailing amount.
	    				if (lastRow != null && (lastRow.pageNumber == row.pageNumber || row.hasCurrency))
							for (Cell2 cl : (TreeSet<Cell2>) row.cells) {
								for (TextColumn cn : (ArrayList<TextColumn>) dateColumns)
									if (cn.fitsRow(cl, -1)) {
										pendingRow = null;
										prevDate = null;
										lastRow = null;
								}
								if (!cl.isCurrency)
									for (TextColumn cn : (ArrayList<TextColumn>) amountColumns)
										if (cn.fitsRow(cl, -1)) {
											pendingRow = null;
											prevDate = null;
											lastRow = null;
										}
							}
					}
					// Amount-only rows are either chained as their own entries or have their
					// amounts moved up to the receiving row; in both cases the row is then
					// finished.
					if (matchesCurrencyRow(row)) {		// append to the last date row if consistent
						if (prevDate != null && prevDate.equals(lastRow)) {
		    				statement.loga("Potential implicit date with dy_ratio " + twoDecimal.format(dy_ratio) + " at " + row);
							// Spacing within 0.2 lines of the last accepted spacing, with no gap,
							// chains the row as a further self-contained entry; once that happens
							// after more than one skipped row, wideRow accepts all later rows of
							// this kind regardless of spacing.
							if (Math.abs(dy_ratio - pr) < 0.2 && !gap || wideRow) {
								prevDate = row;
								lastRow = row;
								if (skipYr > 1)
									wideRow = true;
								pr = dy_ratio;
								skipYr = 0;
								pendingRow = null;
								continue;
							}
							// Otherwise the amounts go to the candidate text row, if there is one,
							// rather than to the dated row.
							lastRow = pendingRow;
							pr = dy_ratio;
							prevDate = null;
						}
						if (lastRow != null && prevDate == null) {
							float avgRatio = prr / nRows;
							// With an average spacing of 1.2 the row is accepted up to 1.4 lines
							// below; a tight average under 0.9 allows up to 2.1 lines, and a row
							// on another page is always accepted.
							if (dy_ratio <= avgRatio + 0.2f || avgRatio < 0.9f && dy_ratio < 2.1 || row.pageNumber != lastRow.pageNumber) {
								boolean moved = false;
								for (Iterator ii = row.cells.iterator(); ii.hasNext();) {
									Cell2 cl = (Cell2) ii.next();
									// Only amounts in the body font size move; amounts in larger
									// or smaller fonts, such as totals, stay where they are.
									if (cl.isCurrency && Math.abs(cl.fontSize - medianHeight) < tolerance) {
										for (TextColumn cn : (ArrayList<TextColumn>) amountColumns)
											if (cn.fitsRow(cl, 1)) {
												ii.remove();
												// The cell is moved up by the difference in tops:
												// top 212, bottom 222 and a receiving top of 200
												// give top 200, bottom 210, with the baseline
												// shifted by the same -12.
												cl.baseline += lastRow.top - cl.top;
												cl.bottom += lastRow.top - cl.top;
												cl.top = lastRow.top;
												lastRow.addCell(cl);
				    							statement.loga("Moved trailing amount " + cl.text + " with dy: " + threeDecimal.format(dy_ratio) + " : " + threeDecimal.format(avgRatio) + " to row " + lastRow);
												moved = true;
				    			    			break;
											}
									}
								}
								// After a move, the next row is handled as an implicit
								// continuation, and both rows are recalculated so their flags
								// match their new cells.
								if (moved) {
									skipYr = 0;
									s = 1;
									movedAny = true;
									prevDate = lastRow;
									lastRow.recalculate();
									row.recalculate();
									// If the receiving row's starting cell does not fit the first
									// date column, its date flag is cleared so it is not counted
									// as a dated transaction.
									if (lastRow.hasDate && !((TextColumn) dateColumns.get(0)).fitsCell(lastRow.startsNearPage(), true))
										lastRow.hasDate = false;
									continue;
								}
							} else
				    			statement.log("Rejected row on dy = " + threeDecimal.format(dy_ratio) + ", avgDy " + threeDecimal.format(avgRatio) + ", " + row);
						}
						// An amount row that was neither chained nor moved ends here without
						// becoming a candidate.
						pendingRow = null;
						continue;
					}
					// A text row spaced like the last accepted row becomes the candidate only if
					// none is pending; its spacing goes to ssr.
					if ((lastRow != null) && Math.abs(dy_ratio - pr) < 0.2) {
						ssr = dy_ratio;
						if (pendingRow == null)
							pendingRow = row;
					}
				}
			}
			// Rows emptied by moving their amounts are removed from rows, so later steps never see
			// empty rows.
			Iterator row = rows.iterator();
			while (row.hasNext()) {
				TextRow contentRow = (TextRow)row.next();
				if (contentRow.cells.size() == 0)
					row.remove();
			}
        }

        
        // Progress reaches 25% before section titles are scanned.
        if (progress != null)
        	progress.setProgress((int)(firstRowIndex + (lastRowIndex - firstRowIndex) * 0.25d));
		// The section scan looks only at pure text rows and skips one whose raw text repeats the
		// last recorded section title.
		for (TextRow row : (ArrayList<TextRow>) rows) {
			if (sections.sectionCount() > 0 && sections.lastSection().row.rawText.equals(row.rawText) || !row.hasDescription || row.hasDate || row.hasCurrency)
				continue;
			boolean credit = false, debit = false, trans = false, checks = false, balance = false, pos = false, savings = false, broker = false, nsf = false, fees = false;
			// A row of six or more cells whose cell count leaves a remainder of 0 or 1 when
			// divided by 3 is tested as a repeated three-column header.
			if (row.cells.size() >= 6 && row.cells.size() % 3 != 2) {
				ArrayList cellList = new ArrayList(row.cells);
				int offset = row.cells.size() % 3;
				// With 7 cells the offset is 1, so cells 1-3 must equal cells 4-6, as in "Check
				// Date Amount Check Date Amount"; a check label, an amount label and a date label
				// together make it a checks section.
				if (((Cell2) cellList.get(offset)).text.equals(((Cell2) cellList.get(offset + 3)).text) && ((Cell2) cellList.get(offset + 1)).text.equals(((Cell2) cellList.get(offset + 4)).text)
					&& ((Cell2) cellList.get(offset + 2)).text.equals(((Cell2) cellList.get(offset + 5)).text)) {
					boolean hasAmount = false, hasDate = false, hasCheckLabel = false;
					for (Cell2 cell : (ArrayList<Cell2>) cellList) {
						if (checkNumberPattern.matcher(cell.lowerText).find())
							hasCheckLabel = true;
						if (amountPattern.matcher(cell.lowerText).find())
							hasAmount = true;
						if (datePattern.matcher(cell.lowerText).find())
							hasDate = true;
					}
					if (hasDate && hasAmount && hasCheckLabel) {
						sections.addSection(sections.new Section(row, "checks"));
						sections.hasChecks = true;
						continue;
					}
				}
			}
			// Rows that are not bold and smaller than the body font are not titles; with wide
			// tolerance they may be up to the tolerance smaller.
			if (row.fontWeight < 800 && row.maxFontSize < medianHeight - (wideTolerance ? tolerance : 0.01))
				continue;
			// String.matches needs the whole row text to match these option expressions, not just
			// a part of it.
			if (row.text.matches(options.checkPattern))
				credit = true;
			if (row.text.matches(options.debits) || row.text.matches(options.charges))
				debit = true;
			if (row.text.matches(options.trans))
				trans = true;
			if (row.text.matches(options.balances))
				balance = true;
			if (row.text.matches(options.checks))
				checks = true;
			if (row.text.matches(options.positions))
				pos = true;
			// Title-like rows are single cells, short rows whose first cell's font differs from
			// the reference cell by 2 or more, or two-cell rows with a parenthesised note, a
			// starred second cell, or cells at the far left and far right.
			if (row.cells.size() == 1 || (row.cells.size() <= 3 && Math.abs(((Cell2) row.cells.first()).fontSize - row.referenceCell().fontSize) >= 2f)
				|| (row.cells.size() == 2 && (parenthesesPattern.matcher(row.text).find() || ((Cell2) row.cells.last()).text.startsWith("*")
						|| (((Cell2) row.cells.first()).right < pageWidth * 0.33 && ((Cell2) row.cells.last()).left > pageWidth * 0.75)))) {
				String label = row.titleText;
				// A two-digit prefix and space are removed, so "02 deposits" is tested as
				// "deposits".
				if (label.matches("^(\\d\\d\\s).*"))
					label = label.substring(3);
				if (checksHeaderPattern.matcher(label).find())
					checks = true;
				if (creditLinePattern.matcher(label).find())
					credit = true;
				if (feesHeaderPattern.matcher(label).find())
					fees = true;
				if (!fees && debitLinePattern.matcher(label).find())
					debit = true;
				if (positionsHeaderPattern.matcher(label).find())
					pos = true;
				if (balanceSummaryPattern.matcher(label).find())
					balance = true;
				if (activityPattern.matcher(label).find())
					trans = true;
				if (brokeragePattern.matcher(label).find())
					broker = true;
				if (unpaidPattern.matcher(label).find())
					nsf = true;
				if (savingsPattern.matcher(label).find() && !row.text.equals("savings") && !row.text.contains("checking"))
					savings = true;
			}
			// A short single-cell title naming an account type, and matching no section kind, is
			// listed as an account; an exact repeat of the last listed account is not added again.
			if (row.cells.size() == 1 && row.rawText.length() < 40 && !checks && !credit && !debit && !pos && !balance && !savings && !trans && !fees && !nsf && accountTypePattern.matcher(row.titleText).find()
					&& (sections.accounts.size() == 0 || !row.rawText.equals(((Section) sections.accounts.get(sections.accounts.size() - 1)).row.rawText)))
				sections.accounts.add(sections.new Section(row, "acct"));
            // Rows not yet given a kind get a word-by-word keyword scan, but only if they are not
            // totals, have at most ten cells, and are bold or larger than body text.
            if (!checks && !credit && !debit && !pos && !balance && !savings && !trans && !fees && !nsf) {
            	if (totalsPattern.matcher(row.label).find() || row.fontWeight < 800 && row.maxFontSize < medianHeight + tolerance || row.cellCount > 10)
            		continue;
                Cell2 last = null;
                boolean scanned = true;
	            for (Cell2 cl : (TreeSet<Cell2>) row.cells) {
	            	// The scan is dropped for the whole row if a cell holds over 50 characters, or
	            	// a cell in the right half follows a left-half cell within half a page, which
	            	// points to two columns of text rather than one title.
	            	if (cl.text.length() > 50 || (cl.left > pageWidth / 2d && last != null && cl.left - last.right < pageWidth * 0.5f && last.right < pageWidth / 2d)) {
	            		scanned = false;
	            		break;
	            	}
	            	// Each cell is split into words on spaces, slashes, hyphens, commas and stars,
	            	// and the whole cell text is added as one more word.
	            	ArrayList<String> words = new ArrayList(Arrays.asList(cl.text.split("[ \\/\\-,*]")));
	            	words.add(cl.text);
	            	for (String word : words) {
	                    // In rows lighter than weight 700, words without a capital letter are
	                    // skipped, so ordinary sentence text does not raise section flags.
	                    if (word.length() - word.replaceAll("[A-Z]", "").length() == 0 && row.fontWeight < 700)
	                    	continue;
	            			
	                    word = word.toLowerCase();
	            		// Wide rows feed only the transaction flag; balance words count only in
	            		// cells that start in the left half.
	            		if (!isWideRow(row)) {
		            		credit |= creditPattern.matcher(word).find();
		            		debit |= debitPattern.matcher(word).find();
		            		checks |= checkPattern.matcher(word).find();
		            		pos |= positionsPattern.matcher(word).find();
		            		if (cl.left < pageWidth / 2.0f)
		            			balance |= balancePattern.matcher(word).find();
	            		}
	
		            	trans |= transactionPattern.matcher(word).find();
	            	}
	            	last = cl;
	            }
	            if (!scanned)
	            	continue;
            }
            // Credit and debit together, or a transaction word, mark the statement as having
            // combined transaction sections; otherwise the credit and debit flags build up
            // separately.
            if ((credit && debit) || trans)
                sections.hasTransactions = true;
            else {
                sections.hasCredits |= credit;
                sections.hasDebits |= debit;
            }
			// Exactly one of credit or debit gives that kind; both, or a transaction word without
			// a balance word, gives "trans"; the remaining kinds follow in a fixed order of
			// priority.
			if (credit ^ debit)
				sections.addSection(sections.new Section(row, credit ? "credits" : "debits"));
			else if ((credit && debit) || (trans && !balance)) 
				sections.addSection(sections.new Section(row, "trans"));				
			else if (!credit && !debit && !trans) {
				if (checks) {
					int q = rows.indexOf(row);
					// A checks title is confirmed by the next ten rows: the first row with an
					// amount and a date or quantity must have the label "check" or a quantity, or
					// the title is dropped.
					for (int i = q; i < q + 10 && i < rows.size(); i++) {
						TextRow next = (TextRow) rows.get(i);
						if (next.hasCurrency && (next.hasDate || next.hasQuantity)) {
							Cell2 labelCell = next.findLabelCell();
							if (labelCell != null && !labelCell.lowerText.equals("check") && !next.hasQuantity)
								checks = false;
							break;
						}
					}
					if (checks)
						sections.addSection(sections.new Section(row, "checks"));
					sections.hasChecks |= checks;
				} else if (balance)
					sections.addSection(sections.new Section(row, "balance"));
				else if (pos)
					sections.addSection(sections.new Section(row, "pos"));
				else if (savings)
					sections.addSection(sections.new Section(row, "sav"));
				else if (broker)
					sections.addSection(sections.new Section(row, "brok"));
				else if (nsf)
					sections.addSection(sections.new Section(row, "nsf"));
				else if (fees)
					sections.addSection(sections.new Section(row, "fees"));
            }
            // Once credit and debit or transaction sections are known, a savings or brokerage
            // title ends the scan, so a second account's sections are not mixed in.
            if ((sections.hasCredits && sections.hasDebits || sections.hasTransactions) && (savings || broker))
                break;
        }
        sections.finish();
    	// For each checks section, the title row becomes the row just before the first complete
    	// check line, or the one before that when the line above is a wide row.
    	if (sections.hasChecks)
    		for (Section sect : (Iterable<Section>) sections)
    			if (sect.kind.equals("checks")) {		// the title row precedes the first complete check entry
    				for (int i = rows.indexOf(sect.row); i < rows.size(); i++) {
    					TextRow next = (TextRow) rows.get(i);
    					if (next.hasDate && next.hasDescription && next.hasCurrency && !next.hasQuantity) {
    						int r = (isWideRow((TextRow) rows.get(i - 1)) ? i - 2 : i - 1);
    						sect.titleRow = (TextRow) rows.get(r);
    						break;
    					}
    				}
    			}
    	
    	sections.logStage("Section titles first pass");
        if (progress != null)
        	progress.setProgress((int)(firstRowIndex + (lastRowIndex - firstRowIndex) * 0.50d));
        statement.log("\n====> getColumnsFromRows -> first pass:");
        // Pass 1 rebuilds the columns with the sections now known, then date and amount columns
        // are chosen again from the result.
        TreeSet rows1 = columnFinder.buildColumns(content, sections, rows, leadingPayee, medianHeight, pageWidth, 1);
        statement.log("====> Columns found on first pass");
        
		for (TextColumn column1 : (TreeSet<TextColumn>)rows1)
		    if (column1.cellCount() > 0)
		    	statement.loga(column1.toString());
        
        dateColumns = ColumnBuilder.selectBestColumns(rows1, columnFinder.getRowCount(), pageWidth, true);
        amountColumns = ColumnBuilder.selectHeaderColumns(rows1, rows, dateColumns, options.accountType, null, true);
        
		statement.log("\nFirst pass dates: " + dateColumns.size());
        for (TextColumn column1 : (ArrayList<TextColumn>)dateColumns)
        	statement.loga(column1.toString());
        statement.log("First pass currency: " + amountColumns.size());
        for (TextColumn column1 : (ArrayList<TextColumn>)amountColumns)
        	statement.loga(column1.toString());

        
		// tempSecs gathers one run of consecutive margin title rows, and pageInfo collects the
		// finished runs.
		ArrayList tempSecs = new ArrayList(), pageInfo = new ArrayList();
        // Margin titles are sought only left of the first two date columns, using the leftmost of
        // the two.
        float leftTolerance = 0;
        if (dateColumns.size() > 0)
        	leftTolerance = ((TextColumn) dateColumns.get(0)).left;
        if (dateColumns.size() > 1)
        	leftTolerance = Math.min(leftTolerance, ((TextColumn) dateColumns.get(1)).left);
		// On a 600-wide page the date column must start between 50 and 180, so there is a margin
		// wide enough for labels.
		if (leftTolerance > 50f && leftTolerance < pageWidth * 0.3) {	// look for section labels in the left margin
	        TreeSet leftCol = new TreeSet(rows);
	        for (TextRow row : (TreeSet<TextRow>) leftCol) {
	        	boolean used = false;
	        	Cell2 first = (Cell2) row.cells.first();
	        	// A margin cell must end before the date column and in the left half, lie no more
	        	// than five font sizes above the first column row, be bold or near body size, and
	        	// not be a totals label.
	        	if (first.right < leftTolerance && first.right <= pageWidth / 2f && first.top > columnFinder.getFirstRow().top - first.fontSize * 5f && (first.fontWeight >= 800 || first.fontSize >= medianHeight - 0.2f) && !totalsPattern.matcher(first.lowerText).find()) {
	        		for (String word : first.text.split("[\\/ -,]"))
	        			if (tempSecs.size() != 0 || allCapsPattern.matcher(word).find() || capitalizedWordPattern.matcher(word).find()) {
	        				String lower = word.toLowerCase();
		        			if (creditPattern.matcher(lower).find() || debitPattern.matcher(lower).find() || transactionPattern.matcher(lower).find()
		        				|| feesPattern.matcher(lower).find() || checkPattern.matcher(lower).find() || balancePattern.matcher(lower).find() || savingsPattern.matcher(lower).find()) {
		        				tempSecs.add(row);
		        				used = true;
		        				break;
		        			}
	        			}
	        	}
	        	// The first row that adds nothing closes the current run.
	        	if (!used && tempSecs.size() > 0) {
	        		pageInfo.add(tempSecs);
	        		tempSecs = new ArrayList();
	        	}
	        }
	        if (pageInfo.size() > 0) {		// Lines with certain key words found in left margin.
	        	boolean rerun = false;
	        	for (ArrayList sectionLines : (ArrayList<ArrayList>) pageInfo) {
	        		String txt = "";
	        		for (TextRow row : (ArrayList<TextRow>) sectionLines) {
	        			sections.addMarginTitle(row);
		        		// The run's first cells are joined in lowercase, with separator characters
		        		// replaced by spaces, before the keyword tests.
		        		txt += (txt.length() > 0 ? txt.endsWith("/") ? "" : " " : "") + ((Cell2) row.cells.first()).lowerText.replaceAll(separatorRegex, " ").trim();
	        		}
	        		statement.log("Margin title text " + txt);
	        		// Or-ing with false leaves each match result as it is. Fee wording stops the
	        		// debit test, so a margin fees title does not also count as debits.
	        		boolean debit = false, fees = false | feesPattern.matcher(txt).find(), credit = false | creditPattern.matcher(txt).find();
	        		if (!fees)
	        			debit = false | debitPattern.matcher(txt).find();
	        		boolean trans = false | transactionPattern.matcher(txt).find(), checks = false | checkPattern.matcher(txt).find(), balance = false | balancePattern.matcher(txt).find();
	        		int sectionSize = sections.sectionCount();
	        		TextRow contentRow = (TextRow)sectionLines.get(0);
	        		sections.hasCredits |= credit;
	                sections.hasDebits |= debit;
	                sections.hasTransactions |= trans;
	    			// Unlike the row scan, a margin run that is neither credit nor debit can add
	    			// several sections at once: checks, balance and fees.
	    			if (credit ^ debit)
	    				sections.addSection(sections.new Section(contentRow, credit ? "credits" : "debits"));
	    			else if ((credit && debit) || (trans && !balance)) 
	    				sections.addSection(sections.new Section(contentRow, "trans"));				
	    			else if (!credit && !debit) {
	    				if (checks)
		    				sections.addSection(sections.new Section(contentRow, "checks"));
	    				if (balance)
		    				sections.addSection(sections.new Section(contentRow, "balance"));
	    				if (fees)
		    				sections.addSection(sections.new Section(contentRow, "fees"));
	    			}
	    			// When the run added a section, its margin cells are removed from their rows
	    			// and a column rebuild is requested, so the labels no longer distort the
	    			// columns.
	    			if (sectionSize < sections.sectionCount()) {
	    				rerun = true;
	    				for (TextRow row : (ArrayList<TextRow>) sectionLines)
		        			row.cells.remove(row.cells.first());
	    			}
	        	}
	        	if (rerun) {
		            sections.logStage("Section titles with margin titles, getColumnsFromRows -> rerun of first pass:");
	        		rows1 = columnFinder.buildColumns(content, sections, rows, leadingPayee, medianHeight, pageWidth, 1);		// recalculate columns
			        dateColumns = ColumnBuilder.selectBestColumns(rows1, columnFinder.getRowCount(), pageWidth, true);
			        amountColumns = ColumnBuilder.selectHeaderColumns(rows1, rows, dateColumns, options.accountType, null, true);
	        	}
	         } 
        }

        // finish runs again so that margin sections and classification are taken into account.
        sections.finish();
        if (progress != null)
        	progress.setProgress((int)(firstRowIndex + (lastRowIndex - firstRowIndex) * 0.75d));
		// finalRows starts as every row used by the chosen date and amount columns.
		finalRows = ColumnBuilder.collectUsedRows(dateColumns, amountColumns);
        TextRow checkTitleRow = null, lastCheckRow = null;
		// When there is no checks section, a run of rows each holding at least two dates, one
		// amount per date and some amount cells is taken as a check list, headed by the last
		// text-only row before it.
		if ((excelOutput || !isCreditCard) && !sections.hasChecks && !options.noSepDates) {
	        int rs = 0;
        	for (TextRow row : (ArrayList<TextRow>) rows) {
	    		if (sections.sectionFor("", row).equals("balance"))
                    continue;
	    		if (row.cells.size() < 4)
	    			checkTitleRow = null;
	        	// rs counts such rows in a row; any other row resets it, and a row with fewer than
	        	// four cells clears the candidate title.
	        	if (row.dateCells >= 2 && row.dateCells == row.currencyCells && row.amountCells > 0)
	        		rs++;
	        	else {
	        		rs = 0;
	        		if (row.hasDescription && !row.hasCurrency && !row.hasDate)
	        			checkTitleRow = row;
	        	}
	        	// Two such rows after a title are enough: the title becomes a checks section and
	        	// the search stops.
	        	if (rs >= 2 && checkTitleRow != null) {
	        		sections.addSection(sections.new Section(checkTitleRow, "checks"));
        			sections.hasChecks = true;
            		break;
	        	}
        	}
        }
        
        if (dateColumns.size() > 0 && amountColumns.size() > 0)
            sections.classifyRows(rows, rows1, dateColumns, amountColumns, columnFinder.getFirstRow(), leadingPayee);
        
        // For non-card accounts, rows in checks or debits sections are cut by five three-slot
        // layouts, and each three-slot group that fits becomes a Check entry.
        if (!isCreditCard) {
	        int tally[] = new int[5], maxTally = 0;
	        for (TextRow row : (ArrayList<TextRow>) rows) {
	        	if (!row.hasFooter && (!balancePattern.matcher(row.label).find() || transactionPattern.matcher(row.label).find())) {
	        		// When no checks section exists, rows outside any section default to "checks",
	        		// so loose check lists still qualify.
	        		String secKind = sections.sectionFor((sections.hasChecks ? "" : "checks"), row);		// Check column layout if not credit or debit
		        	// A row needs an amount plus a date or quantity and must not begin with a
		        	// reference-number cell.
		        	if (!"checks".equals(secKind) && !"debits".equals(secKind) || !row.hasCurrency || (!row.hasDate && !row.hasQuantity) || ((Cell2) row.cells.first()).isRefno)
		        		continue;
		        	Cell2[][] columns = new Cell2[5][];
		        	columns[0] = ColumnBuilder.splitRowByWidths(row, columnTypeMaskC);
		        	columns[1] = ColumnBuilder.splitRowByWidths(row, refAmountDateMask);
		        	columns[2] = ColumnBuilder.splitRowByWidths(row, dateRefAmountMask);
		        	columns[3] = ColumnBuilder.splitRowByWidths(row, columnTypeMaskD);
		        	columns[4] = ColumnBuilder.splitRowByWidths(row, columnTypeMaskE);
		        	int colType = 0, greatestCol = 0, n = 0;
		        	// The layout whose last filled slot is furthest right wins; on a tie, the one
		        	// with fewer empty slots before that point wins.
		        	for (int i = 0; i < 5; i++) {
		        		int nullCt = 0;
		        		for (int j = 0; j < columns[i].length; j++)
		        			if (columns[i][j] == null)
		        				nullCt++;
		        			else if (j > greatestCol || (j == greatestCol && nullCt < n)) {
		        				colType = i;
		        				greatestCol = j;
		        				n = nullCt;
		        			}
		        		// When some layout has reached slot 3 or further and layout D or E has
		        		// been tried, the remaining layouts are not tried.
		        		if (greatestCol >= 3 && i >= 3)
		        			break;
		        	}
		        	// After any layout has won five rows, a row whose best layout has never won is
		        	// skipped, which keeps one layout per statement.
		        	if (tally[colType] == 0 && maxTally >= 5)
		        		continue;
		        	if (greatestCol > 0)
		        		tally[colType]++;
		        	for (int i = 0; i < 5; i++)
		        		maxTally = Math.max(tally[i], maxTally);
		        	// greatestCol 5 gives groups at 0 and 3, so two Check entries; a group whose
		        	// last slot is empty adds nothing.
		        	for (int i = 0; i < greatestCol; i += 3) {
		        		if (colType == 0 && columns[0][i + 2] != null)
		        			checkEntries.add(new Check(content, row, columns[0][i], columns[0][i + 1], columns[0][i + 2]));
		        		else if (colType == 1 && columns[1][i + 2] != null)
		        			checkEntries.add(new Check(content, row, columns[1][i], columns[1][i + 2], columns[1][i + 1]));
		        		else if (colType == 2 && columns[2][i + 2] != null)
		        			checkEntries.add(new Check(content, row, columns[2][i + 1], columns[2][i], columns[2][i + 2]));
		        		else if (colType == 3 && columns[3][i + 2] != null)
		        			checkEntries.add(new Check(content, row, columns[3][i + 2], columns[3][i], columns[3][i + 1]));
		        		else if (colType == 4 && columns[4][i + 1] != null)
		        			checkEntries.add(new Check(content, row, columns[4][i], null, columns[4][i + 1]));
		        		// The row is marked as already used and remembered as the last check row.
		        		row.hasOther = true;
		        		lastCheckRow = row;
		        	}
		        } else if (checkEntries.size() > 0)
		        	break;
	        }
	        // Without a checks section, the entries are kept only if at least one has a non-null
	        // source; otherwise the list is cleared.
	        if (!sections.hasChecks) {
		        boolean nonRef = false;
	        	for (Check c : (ArrayList<Check>)checkEntries)
	        		if (c.source != null)
	        			nonRef = true;
	        	if (!nonRef)
	        		checkEntries = new ArrayList();
	        }
        }
    	// The check entries and the last row that produced one are passed to the Classifier.
    	sections.attachChecks(checkEntries, lastCheckRow);
        
        // Writing needs date columns, amount columns and used rows, or at least one check entry.
        if (!(dateColumns.size() == 0 || amountColumns.size() == 0 || finalRows.size() == 0) || checkEntries.size() != 0) {
	        if (finalRows.size() > 0) {
		        statement.log("\n====> getColumnsFromRows -> second pass:");
			    // Pass 2 builds columns from only the transaction rows, and the first of them
			    // helps to find the header row.
			    rows1 = columnFinder.buildColumns(content, sections, finalRows, leadingPayee, medianHeight, pageWidth, 2);
			    dateColumns = ColumnBuilder.selectBestColumns(rows1, finalRows.size(), pageWidth, true);
			    amountColumns = ColumnBuilder.selectHeaderColumns(rows1, rows, dateColumns, options.accountType, Classifier.findHeaderRow((TextRow)finalRows.get(0), rows, rows1, null), true);
		        statement.log("====> Columns found on second pass");
		        for (TextColumn column1 : (TreeSet<TextColumn>)rows1)
		        	if (column1.cellCount() > 0)
		        		statement.loga(column1.toString());

		        if (dateColumns.size() == 0 || amountColumns.size() == 0)
		            return reportFailure(null);
		        
		    	statement.loga("\nSecond pass dates " + dateColumns.get(0).toString() + (dateColumns.size() > 1 ? dateColumns.get(1).toString() : ""));
		    	statement.loga("Second pass currency(" + amountColumns.size() + ") last is: " + amountColumns.get(amountColumns.size() - 1));
		    	// Columns not chosen as date or amount lose those flags; if they had either, they
		    	// become description columns.
		    	for (TextColumn cm : (TreeSet<TextColumn>) rows1)
		    			if (!dateColumns.contains(cm) && !amountColumns.contains(cm)) {
		    				if (cm.hasDate || cm.hasCurrency)
		    					cm.hasDescription = true;
		    				cm.hasDate = false;
		    				cm.hasCurrency = false;
		    			}
	        }
	        // Deposit notes are rows in credit sections with one date and one amount lying wholly
	        // in the left half; the first footer after any found ends the scan.
	        creditLoop:
			for (TextRow row : (ArrayList<TextRow>)rows) {		// note these items have only one number in text;
				if (row.hasFooter) {
					if (creditEntries.size() > 0)
						break;
					continue;
				}
	    		String secKind = sections.sectionFor("credits", row);
				// Note rows and card accounts are skipped here, since note rows are handled by the
				// block below.
				if (!isCreditCard && !row.hasNote && "credits".equals(secKind) && row.currencyCells == 1 && row.dateCells == 1 & row.right <= halfWidth && row.lastCell == null) {
	            	String memo = "";
	            	Cell2 firstDate = null, lastAmt = null;
	            	for (Cell2 cl : (TreeSet<Cell2>) row.cells) {
		            	// An unverified reference number rejects the whole row; verified ones and
		            	// bracketed text form the memo.
		            	if (cl.isRefno && !cl.isVerified)
		            		continue creditLoop;
	            		if (cl.isRefno || cl.isBracket)
		                	memo += (memo.length() > 0 ? " " : "") + cl.text;
	            		// The last date cell and the last non-date amount cell of the row are
	            		// kept.
	            		if (cl.hasDate)
		    				firstDate = cl;
	            		else if (cl.isCurrency)
		    				lastAmt = cl;
	            	}
	            	if (firstDate != null && lastAmt != null)
	    				creditEntries.add(new DepositNote(content, row, firstDate, lastAmt, memo));
				}
				if (row.hasNote) {
					Cell2[] cells = ColumnBuilder.splitRowByWidths(row, creditDebitColumnTypes);
					// Up to three date/amount pairs per note row. Each pair's memo is taken from
					// an even share of the cells; for example, 9 cells with 3 pairs gives 3 cells
					// each. A row with no pair adds no entry.
					int tranCt = (cells[5] != null ? 3 : (cells[3] != null ? 2 : (cells[1] != null ? 1 : 0))),
						cellsPer = row.cells.size() / Math.max(tranCt, 1);
					// Cells are shared out by integer division: 7 cells with 2 pairs gives 3 cells
					// each, and the seventh cell is in no memo.
					for (int i = 0; i < tranCt; i++) {
						String memo = "";
						// Pair i takes slots 2i and 2i+1; with 3 pairs, slots 4 and 5 are the
						// last.
						Cell2 x = cells[i << 1], y = cells[(i << 1) + 1];
						ArrayList cArr = new ArrayList(row.cells);
	                    for (int j = i * cellsPer; j < (i + 1) * cellsPer; j++) {
	                    	Cell2 c = (Cell2)cArr.get(j);
	                    	if (!c.isCurrency && !c.isDate)
	                    		memo += (memo.length() > 0 ? " " : "") + c.text;
	                    }
	    				creditEntries.add(new DepositNote(content, row, x, y, memo));
					}
				}
			}
			if (creditEntries.size() > 0)
				for (DepositNote e : (ArrayList<DepositNote>)creditEntries)
		    		statement.log(e.toString());

			// lastRow is the index of the last accepted fee row, and ly the page number of the
			// previous row.
			int lastRow = -1, ly = 0;
			for (TextRow row : (ArrayList<TextRow>)rows) {
				if (row.hasFooter) {
					if (feeEntries.size() > 0)
						break;
					continue;
				}
	    		if ("fees".equals(sections.sectionFor("trans", row))) {
	        		int currRow = rows.indexOf(row);
	    			if (lastRow < 0)
	    				lastRow = currRow;
	    			// The gap allowed from the last fee row is (3 + 10 * page) - previous page: 21
	    			// rows on page 2, and 31 for the first row after moving to page 3.
	    			if (row.currencyCells > 0 && row.currencyCells <= 3 && row.dateCells == 1 && row.hasDescription && row.lastCell == null && (currRow - lastRow) <= (3 + 10 * row.pageNumber) - ly) {
	    				String memo = "";
	    				Cell2 firstDate = null, lastAmt = null;
	    				for (Cell2 c : (TreeSet<Cell2>) row.cells) {
	    					if (c.isRefno || c.isBracket || c.isQuantity)
	    						memo += ((memo.length() > 0 ? " " : "") + c.text);
	    					if (c.hasDate)
	    						firstDate = c;
		    				else if (c.isCurrency)
		    					lastAmt = c;
	    				}
	    				// A fee row needs both a date cell and an amount cell; its reference,
	    				// bracket and quantity cells make up the memo.
	    				if (firstDate != null && lastAmt != null) {
		    				feeEntries.add(new FeeNote(content, row, firstDate, lastAmt, memo));
		                	lastRow = currRow;
		                }
	    			} else if (row.hasCurrency)
	    				break;
	    		}
	        	// ly is set after each row, so the window above uses the previous row's page.
	        	ly = row.pageNumber;
			}
			if (feeEntries.size() > 0)
				for (FeeNote e : (ArrayList<FeeNote>)feeEntries)
		    		statement.log(e.toString());

			columns = new ArrayList(rows1);

	        if (dateColumns.size() > 0 && amountColumns.size() > 0) {
	    		// The description anchor is normally the first date column; when that starts past
	    		// 35% of the width, the text column with the most cells before that point is used
	    		// instead.
	    		TextColumn[] descCol = new TextColumn[] {(TextColumn) dateColumns.get(0)};
	        	if (descCol[0].left > pageWidth * 0.35) {
	        		int max = 0;
	        		for (TextColumn cm : (TreeSet<TextColumn>) rows1)
	        			if (max > 0 && cm.left > pageWidth * 0.35)
	        				break;
                    else if (!cm.hasCurrency && !cm.hasDate && cm.cells.size() > max) {
	        			max = cm.cells.size();
	        			descCol[0] = cm;
	        		}
	        	}
	        	// The column just left of the anchor replaces it when it has over half as many
	        	// cells and is less than 1.5 times as wide.
	        	TextColumn col3 = (TextColumn)rows1.lower(descCol[0]);
	        	if (col3 != null && col3.cellCount() > descCol[0].cellCount() / 2 && col3.width() < descCol[0].width() * 1.5)
	        		descCol[0] = col3;
	        	// Overlapping neighbours are merged into the date columns, and into the amount
	        	// columns too unless the layout has a leading payee.
	        	for (TextColumn cm : (ArrayList<TextColumn>)dateColumns)
	        		rows1 = ColumnBuilder.mergeOverlapping(rows1, cm);
	        	if (!leadingPayee)
		        	for (TextColumn cm : (ArrayList<TextColumn>)amountColumns)
		        		rows1 = ColumnBuilder.mergeOverlapping(rows1, cm);
		        // Columns are merged by type: first the FLAG_1 kind, then FLAG_2, then
		        // FLAG_4|FLAG_8 twice; each merge uses the previous result.
		        TreeSet rows6 = columnFinder.mergeColumnsByType(rows1, PageBuilder.FLAG_1, dateColumns, amountColumns, descCol);		// merge column options...
		        TreeSet rows8 = columnFinder.mergeColumnsByType(rows6, PageBuilder.FLAG_2, dateColumns, amountColumns, descCol);
	        	if (amountColumns.size() > 3)		// consider only the last 3 amount columns
	        		amountColumns = new ArrayList(amountColumns.subList(amountColumns.size() - 3, amountColumns.size()));
		        TreeSet rows10 = columnFinder.mergeColumnsByType(rows8, PageBuilder.FLAG_4 | PageBuilder.FLAG_8, dateColumns, amountColumns, descCol);
		        TreeSet rows12 = columnFinder.mergeColumnsByType(rows10, PageBuilder.FLAG_4 | PageBuilder.FLAG_8, dateColumns, amountColumns, descCol);
			    // Date and amount columns are chosen a final time from the merged set.
			    dateColumns = ColumnBuilder.selectBestColumns(rows12, finalRows.size(), pageWidth, true);
			    amountColumns = ColumnBuilder.selectHeaderColumns(rows12, rows, dateColumns, options.accountType, Classifier.findHeaderRow((TextRow)finalRows.get(0), rows, rows12, null), true);
		        
		        if (options.oneCurrencyColumn)		// Option to merge all the money columns into one
		        	while (amountColumns.size() > 1) {
		        		((TextColumn) amountColumns.get(0)).mergeWith((TextColumn) amountColumns.get(1));
		        		rows12.remove(amountColumns.get(1));
		        		amountColumns.remove(amountColumns.get(1));		        			
		        	}
		        // Failure is reported if merging left no date or amount column.
		        if (dateColumns == null || dateColumns.size() == 0 || amountColumns.size() == 0)
		            return reportFailure(null);

		    	statement.loga("\nDates 3rd pass: " + dateColumns.toString());
		    	statement.loga("Currency 3rd pass: " + amountColumns.size() + " Last: " + amountColumns.get(amountColumns.size() - 1).toString());
	        	// lastCol is the rightmost of the last amount column and the last date column.
	        	TextColumn lastCol = (TextColumn) amountColumns.get(amountColumns.size() - 1);
	        	if (((TextColumn) dateColumns.get(dateColumns.size() - 1)).left > lastCol.left)
	        		lastCol = (TextColumn) dateColumns.get(dateColumns.size() - 1);
			    if (lastCol.right < pageWidth * 0.6667f) {		// extend to a wide description column further right
			    	columns = new ArrayList(rows12);
			    	int lastIdx = columns.indexOf(lastCol);
			        // Every later column with a description, holding cells for at least half the
			        // transaction rows and more than ten characters wide, moves lastCol right; the
			        // last such column wins.
			        for (int j = lastIdx + 1; j < columns.size(); j++) {
			        	TextColumn cm = (TextColumn)columns.get(j);
			        	if (cm.hasDescription && cm.cells.size() >= finalRows.size() * 0.5 && cm.right - cm.left > cm.charWidth * 10)
			        		lastCol = cm;
			        }
			    }
		        // A narrow column (at most five characters wide) starting within three characters
		        // after lastCol is also kept.
		        TextColumn nextCol = (TextColumn)rows12.higher(lastCol);
		        if (nextCol != null && nextCol.right > lastCol.right && nextCol.width() <= lastCol.charWidth * 5 && nextCol.left - lastCol.right < lastCol.charWidth * 3)
		        	lastCol = nextCol;
			    TreeSet rows13 = new TreeSet(rows12.headSet(lastCol, true));		// trim columns to the right
		        statement.log("\n====> Columns after trimming");
		        for (TextColumn column1 : (TreeSet<TextColumn>)rows13)
		        	if (column1.cellCount() > 0)
		        		statement.loga(column1.toString());
		        
			    // Transaction rows are collected again from the final columns, and their amounts
			    // are recorded with the deposit notes in the Classifier.
			    finalRows = ColumnBuilder.collectUsedRows(dateColumns, amountColumns);
			    sections.recordAmounts(finalRows, creditEntries);
			    if (sections.hasCredits && sections.hasDebits)
			    	hasSeparateDcSections = true;
			    headerRow = null;
			    // A header row is sought unless there are exactly three columns with a date column
			    // first; if found, it goes first in finalRows and is given to the Classifier.
			    if (finalRows.size() > 0 && (rows13.size() != 3 || !((TextColumn)rows13.first()).hasDate)
			    		&& (headerRow = Classifier.findHeaderRow((TextRow)finalRows.get(0), rows, rows13, lastCol)) != null) {
			    	finalRows.add(0, headerRow);
			    	statement.loga("\nHeader row: " + headerRow.toString());
			    	sections.setHeader(headerRow);
			    }
			    columns = new ArrayList(rows13);

			    // Each cell of a final row gets a column index; cells left of the description
			    // anchor or right of lastCol are dropped.
			    for (TextRow row : (ArrayList<TextRow>)finalRows) {
		            Cell2 lastCell = null;
	            	Iterator cells1 = row.cells.iterator();
		            while (cells1.hasNext()) {
		            	Cell2 colCk = (Cell2)cells1.next();
		            	if (colCk.right < descCol[0].left || colCk.left > lastCol.right) {
		            		cells1.remove();
		            		continue;
		            	}
			            boolean nonColTwo = !row.equals(headerRow);
		            	int col = 0, newLoc = -1, delta = -1;
		            	boolean bCorrected = false;
		            	float fdPrev = 0, aDay = 0;
		            	// The first column that fits the cell wins (strictly for data rows);
		            	// otherwise the best type-aware overlap and the best plain overlap are
		            	// recorded.
		            	for (TextColumn cm : (TreeSet<TextColumn>)rows13) {
		    				if (cm.fitsCell(colCk, nonColTwo)) {
			            		bCorrected = true;
			            		colCk.index = col;
			            		break;
			    			}
	            			float fd = cm.overlapIf(colCk, (row == headerRow ? cm.hasDate : colCk.isDate), (row == headerRow ? cm.hasCurrency : colCk.isCurrency));
	            			if (fd > aDay) {
	            				aDay = fd;
	            				newLoc = col;
	            			}
	            			float fc = cm.overlapWith(colCk);		// find best match
	            			if (fc > fdPrev) {
	            				fdPrev = fc;
	            				delta = col;
	            			}
	            			col++;
		    			}
		    			// An unplaced text cell in a data row, or any cell with no type-aware
		    			// overlap, goes to the best plain-overlap column (0 if none) and becomes a
		    			// quantity or reference cell instead of a date or amount.
		    			if (!bCorrected) {
		    				if (!colCk.isCurrency && !colCk.isDate && row != headerRow || newLoc < 0) {
			                	colCk.index = Math.max(delta, 0);
			    				if (colCk.isCurrency && ((TextColumn) columns.get(colCk.index)).isQuantity)
			    					colCk.isQuantity = true;
			    				else
			    					colCk.isRefno = true;
			    				colCk.isDate = false;
			    				colCk.isCurrency = false;
		    					colCk.analyze();
		    					row.recalculate();
		    				} else
		    					colCk.index = newLoc;
		    				// merge duplicates
			    			if (lastCell != null && colCk.index == lastCell.index) {
					            // Two consecutive text cells placed in the same column are joined
					            // into the first.
					            lastCell.appendCell(colCk, null);
								cells1.remove();
								row.recalculate();
								continue;
							}
		    			}
		    			// Only text cells can receive a following text cell; a date or amount cell
		    			// breaks the chain.
		    			lastCell = (!colCk.isCurrency && !colCk.isDate ? colCk : null);
		    		}
	            }
		        // The widest column takes memo lines later; the first description column is
		        // recorded too.
		        widestColumn = null;
		        sectionColumnIndex = -1;
		        for (TextColumn cm : (ArrayList<TextColumn>)this.columns) {		// Find the widest column and the first description column
		        	if (widestColumn == null || cm.width() > widestColumn.width())
		        		widestColumn = cm;
	        		if (sectionColumnIndex < 0 && cm.hasDescription)
	        			sectionColumnIndex = this.columns.indexOf(cm);	        				
		        }
		        // The widest column's right edge is pushed out to five characters before the next
		        // column.
		        if (this.columns.indexOf(widestColumn) + 1 < this.columns.size()) {
		        	TextColumn next = (TextColumn) this.columns.get(this.columns.indexOf(widestColumn) + 1);
		        	widestColumn.right = Math.max(widestColumn.right, next.left - 5f * next.charWidth);
		        }
		        // When the widest column is directly after the first description column, it also
		        // takes that column's left edge.
		        if (sectionColumnIndex >= 0 && this.columns.indexOf(widestColumn) == sectionColumnIndex + 1)
		        	widestColumn.left = ((TextColumn) this.columns.get(sectionColumnIndex)).left;		        	
	            for (Iterator rowCur = finalRows.iterator(); rowCur.hasNext();) {		// keep only the header row and rows with amounts
	            	TextRow r = (TextRow)rowCur.next();
                    if (r != headerRow && !r.hasCurrency)
                    	rowCur.remove();
	            }
			    statement.log("====> Final columns after merge");
		        for (TextColumn column1 : (TreeSet<TextColumn>)rows13)
		        	if (column1.cellCount() > 0)
		        		statement.loga(column1.toString());
		    } 
	        // The count includes the header row if one was added, and the check entries.
	        return new TransactionSummary(finalRows.size() + checkEntries.size());
		} else
			return reportFailure(null);
	}

    
    /**
     * Writes the extracted transactions.
     * 
     * @param ocrRefs keys of the rows to report as possible OCR transactions
     * @return a <code>TransactionSummary</code> instance
     */
	public final TransactionSummary writeTransactions(ArrayList ocrRefs) {
        // Slot layout: one slot per column, then Memo at index dc, then Number at dc + 1 if there
        // are checks; 4 columns with checks give dc 4, db 5 and maxNdx 6.
        boolean dateFound = false, payeeFound = false, typeFound = false, separateDCcolumns = false, sectionsSubst = false;
        // amt and posAmt point to the first amount column, bal to the balance column, date and
        // dateNdx to the first and second date columns; -1 means none.
        int headerNdx = 0, amt = -1, bal = -1, date = -1, dateNdx = -1, posAmt = -1, creditsIndex = -1, debitsIndex = -1, descIdx = -1, dc;
        // With no columns, fixed slots are used: date 0, description 1, amount 2, memo 3.
        if (columns.size() == 0) {
        	date = 0;
        	descIdx = 1;
        	posAmt = 2;
        	dc = 3;
        } else
        	dc = columns.size();
        int db = checkEntries.size() > 0 ? dc + 1 : -1;
        int maxNdx = Math.max(dc, db) + 1;
        TextColumn amountCol1 = null, creditCol = null, debitCol = null;
        String[] dArr = new String[maxNdx];
        if (db > 0) dArr[db] = "Number";
        dArr[dc] = "Memo";
        // headerNdx follows the column position, and header text comes from the header row cell
        // placed in that column.
        for (TextColumn column : (ArrayList<TextColumn>)columns) {
            String headerText = "";
    		if (headerRow != null)
    			for (Cell2 c : (TreeSet<Cell2>)headerRow.cells)
    				if (c.index == headerNdx)
    					headerText = c.text.replaceAll("[($)]", "").trim();
        	// The header is lowercased and non-letters become spaces, so "Credits($)" is tested as
        	// "credits".
        	String lowerHeader = headerText.toLowerCase().replaceAll("[^a-z ]", " ").trim();
            if (column.hasDate) {
                // The first date column is named Date; the second becomes dateNdx and receives the
                // same date text.
                if (!dateFound) {
                	dArr[headerNdx] = "Date";
                    date = headerNdx;
                    dateFound = true;
                }
                else if (dateNdx < 0)
                		dateNdx = headerNdx;
            }
            else if (column.hasCurrency && !"Invst".equalsIgnoreCase(options.accountType)) {
	            if (amt < 0) {
	                // A first amount column with both signs, or the only amount column, is treated
	                // as both credits and debits.
	                if (column.positive && column.negative || amountColumns.size() == 1) {
	                    debitCol = column;
	                    creditCol = column;
	                }
	                amt = headerNdx;
	                posAmt = headerNdx;
	                amountCol1 = column;
	        		// The first amount column is named Amount unless its header reads as balance,
	        		// credits or debits, in which case its own header text is kept.
	        		if (!balancePattern.matcher(lowerHeader.toLowerCase()).find() && !debitHeaderPattern.matcher(lowerHeader).find() && !creditHeaderPattern.matcher(lowerHeader).find())
	        			dArr[headerNdx] = "Amount";
	        		else
	        			dArr[headerNdx] = headerText;
	            }

        		// A later column headed balance is the Balance column.
        		if (headerNdx != amt && bal < 0 && balancePattern.matcher(lowerHeader).find()) {
        			bal = headerNdx;
        			dArr[headerNdx] = "Balance";
        		} else if (creditHeaderPattern.matcher(lowerHeader).find()) {
		    		dArr[headerNdx] = "Credits";
		    		creditCol = column;
		    		creditsIndex = headerNdx;
	                if (headerNdx != amt && debitCol == null) {
		    			dArr[amt] = "Debits";
		                debitCol = amountCol1;
		                debitsIndex = amt;
	                }
	    			if (creditCol != null && debitCol != null)
	    				separateDCcolumns = true;
	        	} else if (debitHeaderPattern.matcher(lowerHeader).find()) {
			    	dArr[headerNdx] = "Debits";
		    		debitCol = column;
		    		debitsIndex = headerNdx;
	                if (headerNdx != amt && creditCol == null) {
		    			dArr[amt] = "Credits";
		                creditCol = amountCol1;
		                creditsIndex = amt;
	                }
	    			if (creditCol != null && debitCol != null)
	    				separateDCcolumns = true;
	        	}
        		// When not yet split, a second amount column whose cells plus the first's add up
        		// to the date column's cells is taken as the other half of a credit/debit pair.
        		if (headerNdx != amt && headerNdx != bal && !separateDCcolumns && amountCol1.cells.size() + column.cells.size() == ((TextColumn) dateColumns.get(0)).cells.size()) {
        			boolean factoredAmounts = false;
	            	// With opposite signs, a positive first column is taken as Debits. With both
	            	// unsigned, section membership decides, or else the first column with more
	            	// cells is Debits; 30 cells against 12 gives first Debits and second Credits.
	            	if (amountCol1.positive ^ column.positive && amountCol1.negative ^ column.negative) {		// Columns have opposite signs assigned
	            		if (amountCol1.positive)
	            			factoredAmounts = true;
	            	} else if (!amountCol1.positive && !column.positive) {
	            		if (hasSeparateDcSections) {		// count the credit and debit sections of the rows
		            		int creditScore = 0, debitScore = 0;
			    			for (TextRow r : (ArrayList<TextRow>)column.cells) {
			    				String secKind = sections.sectionFor("trans", r);
			    				if (secKind.equals("credits"))
			    					creditScore++;
			    				else if (secKind.equals("debits"))
			    					debitScore++;
			    			}
			    			if (creditScore > debitScore)
			    				factoredAmounts = true;
	            		} else if (amountCol1.cells.size() > column.cells.size())
	            			factoredAmounts = true;
	            	}
	            	if (factoredAmounts) {		// move columns  
		                dArr[amt] = "Debits";
		                dArr[headerNdx] = "Credits";
		                creditCol = column;
		                creditsIndex = headerNdx;
		                debitCol = amountCol1;
		                debitsIndex = amt;
		            } else {
		                dArr[amt] = "Credits";
		                dArr[headerNdx] = "Debits";
		                debitCol = column;
		                debitsIndex = headerNdx;
		                creditCol = amountCol1;
		                creditsIndex = amt;
		            }
	            	separateDCcolumns = true;
        		}
            } else if (checkNumberPattern.matcher(lowerHeader).find()) {
                // A check-number header gives a Number column, which also serves as the
                // description index.
                dArr[headerNdx] = "Number";
                descIdx = headerNdx;
            } else if (transactionIdPattern.matcher(lowerHeader).find()) {
            	dArr[headerNdx] = "Transaction ID";
            } else if ((column.right - column.left) / column.charWidth > 20 && !payeeFound) {
            	// The first column wider than 20 characters is named Payee.
            	dArr[headerNdx] = "Payee";
                payeeFound = true;
                descIdx = headerNdx;
            } else if ((float)column.amountCount / column.cells.size() > 0.66f && !typeFound) {
            	// The first column with more than 66% amount-like cells is named Type.
            	dArr[headerNdx] = "Type";
            	typeFound = true;
            } else if (headerText.length() > 4) 
            	dArr[headerNdx] = headerText.substring(0, 1).toUpperCase() + headerText.substring(1);
            // The first description column is the fallback description index.
            if (column.hasDescription && descIdx < 0)
            	descIdx = headerNdx;
            headerNdx++;
        }
        statement.loga("Balance Col " + (bal < 0 ? " none" : columns.get(bal).toString()));
        // Unnamed slots get Date, Payee or Amount if they hold those indexes, or else a generated
        // column name.
        for (int i = 0; i < dArr.length; i++) {
        	if (dArr[i] == null || dArr[i].length() == 0) {
            	if (i == date)
            		dArr[i] = "Date";
	            else if (i == descIdx)
	            	dArr[i] = "Payee";
	            else if (i == posAmt)
	            	dArr[i] = "Amount";
	            else
	            	dArr[i] = ("Column " + statement.colName(i));
        	}
        }
        output.writeRow(dArr);

        // With separate credit and debit sections and one amount column (plus any balance), signs
        // are counted per section to see whether the sections really decide the sign.
        if (hasSeparateDcSections && amountColumns.size() == 1 + (bal >= 0 ? 1 : 0)) {
        	int posCredits = 0, posDebits = 0, negDebits = 0, negCredits = 0;
        	int amountNdx = columns.indexOf(amountColumns.get(0));
        	for (TextRow r : (ArrayList<TextRow>)finalRows)
            	for (Cell2 c : (TreeSet<Cell2>)r.cells)
            		if (c.index == amountNdx) {
            			c.formatText((TextColumn) amountColumns.get(0));
              			String secKind = sections.sectionFor("trans", r);
            			if ("debits".equals(secKind) && c.amount < 0.0)
            				negDebits++;
            			if ("debits".equals(secKind) && c.amount >= 0.0)
            				posDebits++;
            			if ("credits".equals(secKind) && c.amount < 0.0)
            				negCredits++;
            			if ("credits".equals(secKind) && c.amount > 0.0)
            				posCredits++;
            		}
        	// More than ten positive debits and credits, no negative debits and exactly one
        	// negative credit: that one credit is ignored and sectionsSubst is set.
        	if (posDebits > 10 && posCredits > 10 && negDebits == 0 && negCredits == 1) {
        		negCredits = 0;
    			sectionsSubst = true;
        	}
        	// Mixed signs within debits or within credits mean the amounts already carry their
        	// sign, so the section flag is turned off.
        	if (negDebits > 0 && posDebits > 0 || negCredits > 0 && posCredits > 0)
        		hasSeparateDcSections = false;
        }
        boolean unsignedAmounts = false;
        TextColumn amountCol;
        // unsignedAmounts means one amount column, not marked positive and with no signs, and no
        // credit/debit sections.
        if (!hasSeparateDcSections && amountColumns.size() == 1 + (bal >= 0 ? 1 : 0) && !(amountCol = (TextColumn) amountColumns.get(0)).positive && !amountCol.hasSign)
            unsignedAmounts = true;
        if (progress != null)
            progress.setProgress((int)(firstRowIndex + (lastRowIndex - firstRowIndex) * 0.9d));

        int debits = 0, credits = 0, ocrRows = 0;
		statement.log("\n====> Final output ");
        double creditTotal = 0.0d, debitTotal = 0.0d;
        boolean singleAmount = amountColumns.size() == 1 + (bal >= 0 ? 1 : 0);
        // adjSign means signs are taken from the section: one unsigned amount column plus
        // sections, or check entries with debit sections.
        boolean adjSign = singleAmount && (hasSeparateDcSections || (checkEntries.size() > 0 && sections.hasDebits)) 
        		&& (!((TextColumn)amountColumns.get(0)).positive || sectionsSubst) && !((TextColumn)amountColumns.get(0)).hasSign;
        
		statement.log("haveDCsections:" + hasSeparateDcSections + "  haveDCcolumns:" + separateDCcolumns + "  adjsign:" + adjSign);
    	// Deposit notes are written first, into the Credits column when columns are split,
    	// otherwise into the amount column.
    	if (creditEntries.size() > 0 && date >= 0 && posAmt >= 0) {		// write the Deposit items
    		int depositIdx = !singleAmount && creditsIndex >= 0 ? creditsIndex : posAmt;
			for (DepositNote note : (ArrayList<DepositNote>) creditEntries) {
	            // A memo of one character or fewer is replaced by "Deposit".
	            String memo = (note.memo.length() > 1 ? note.memo : "Deposit");
	            String[] header = new String[maxNdx];
	            // Notes dated after options.startDate are not written, but they still widen the
	            // date range.
	            if (trackDateRange(note.dateCell.date)) {
		            header[date] = note.dateCell.text();
		            if (dateNdx >= 0)
		            	header[dateNdx] = note.dateCell.text();
		            header[depositIdx] = note.amountCell.text();
		            if (descIdx > 0)
		                header[descIdx] = memo;
	                writeRow(header);
	                credits++;
	                creditTotal += note.amountCell.amount;
	                statement.log(header[date] + ", Deposit " + (descIdx >= 0 ? header[descIdx] : "") + ", " + header[posAmt]);
	                status.appendrow("Extracting: " + note.dateCell.text + rowSeparator + "  " + (adjSign ? "(CR) " : "") + memo + 
	                        rowSeparator + " " + note.amountCell.text);
	            }
	        }
			flushSectionBreak(output);
        }
		// All rows are visited in order: transaction rows are written, and other rows may be
		// written as possible OCR rows.
		for (TextRow contentRow : (ArrayList<TextRow>)rows) {
			String[] header = new String[maxNdx];
			if (finalRows.contains(contentRow)) {
				if (!contentRow.equals(headerRow) && !contentRow.hasNote) {
					String PayeeLabel = "", dateText = "", amountText = "", transactionType = "", rowDate = "", rowAmount = "";
					boolean hasAmount = false, counted = false;
					flushSectionBreak(output);
					String secKind = sections.sectionFor("trans", contentRow);
					for (Cell2 z1 : (TreeSet<Cell2>)contentRow.cells)	{
						if (z1.index >= 0) {
							// Each placed cell is formatted according to its column's type.
							String str = z1.textFor(((TextColumn)columns.get(z1.index)).columnType(), (TextColumn)columns.get(z1.index));
							// Amount cells mark the row as having an amount unless they are in the
							// balance column; quantity cells also count; a date cell after
							// options.startDate is left out of the line.
							if (z1.isCurrency) {
								// Unless excelOutput is set, commas in amounts become dots.
								if (!excelOutput)
									str = str.replaceAll(",", ".");
								if (z1.index != bal)
									hasAmount = true;
								// With adjSign the minus is removed and the section decides the
								// sign: credits, or trans with a positive amount, are (CR);
								// debits, fees, or trans with a negative amount, get a leading "-"
								// and (DB).
								if (adjSign) {
									str = str.replace("-", "");
									if (secKind.equals("credits") || (secKind.equals("trans") && z1.amount > 0.0d)) {
				            			transactionType = "(CR) ";
										if (!counted) {
											credits++;
											counted = true;
					            			creditTotal += z1.amount;
										}
									} else if (secKind.equals("debits") || secKind.equals("fees") || (secKind.equals("trans") && z1.amount < 0.0d)) {
										str = "-" + str;
				            			transactionType = "(DB) ";
										if (!counted) {
											debits++;
											counted = true;
					            			debitTotal += Math.abs(z1.amount);
										}
									}
								} else if (bal < 0 || z1.index < bal) {		// the balance column is not counted
									// Without adjSign, only columns left of the balance column
									// count: no minus and not in Debits counts as a credit when in
									// Credits or when columns are not split; anything else counts
									// as a debit.
									if (!str.contains("-") && (!separateDCcolumns || !"Debits".equals(dArr[z1.index]))) { 
										if ((!separateDCcolumns || "Credits".equals(dArr[z1.index])) && !counted) {
											credits++;
											counted = true;
					            			creditTotal += z1.amount;
										}
									} else if (!counted) {
										debits++;
										counted = true;
				            			debitTotal += Math.abs(z1.amount);
									}
								}
							} else if (z1.isQuantity)
								hasAmount = true;
							else if (z1.isDate && !trackDateRange(z1.date))
								continue;

							// Leading labels are removed from Payee text.
							if ("Payee".equals(dArr[z1.index]))
								str = stripLeadingLabel(str);
				            header[z1.index] = str;
				            // The first date and the first amount become the row's date and amount
				            // for the progress line and for check matching.
				            if (z1.isDate && dateText.length() <= 0) {
				        		dateText = z1.text;
				        		rowDate = str;
				            }
				            // The longest text cell is shown as the payee in the progress line.
				            if (!z1.isDate && !z1.isCurrency && header[z1.index].length() > PayeeLabel.length())
				        		PayeeLabel = z1.text;
				            if (z1.isCurrency && hasAmount && amountText.length() <= 0) {
				        		amountText = z1.text;
				        		rowAmount = str.replace("-", "").trim();
				        	}
							statement.loga(str + ", ");
						}
					}
					// A row with no amount is tried as an OCR row; if that fails it is logged as
					// not used.
					if (!hasAmount && !contentRow.equals(headerRow)) {		// no amount implies an OCR'd item
						if (writeOcrRow(ocrRefs, maxNdx, contentRow, output)) {
							ocrRows++;
							continue;
						}
						statement.log("Row was NOT used");
					} else {
						contentRow.hasOther = true;
						// The row's lastCell is written at its own index and used as the date text
						// when no date cell was found.
						if (contentRow.lastCell != null) {
							header[contentRow.lastCell.index] = contentRow.lastCell.text();
							if (dateText.length() <= 0) {
								dateText = contentRow.lastCell.text;
								rowDate = header[contentRow.lastCell.index];
							}
						}
						int l = rows.indexOf(contentRow);
						String memo = "";
						float y0 = contentRow.bottom;
						if (!leadingPayee) {		// collect continuation lines into the memo
							nextLine:
							for (int i = 1; i <= 3 && l + i < rows.size(); i++) {
								TextRow dR = (TextRow) rows.get(l + i);
								// A following row containing "total" ends the memo; when
								// excelOutput is set, amounts are unsigned and its first cell
								// starts with "total", a section break is queued before the next
								// written line.
								if (dR.label.contains("total")) {
									if (unsignedAmounts && ((Cell2) dR.cells.first()).lowerText.startsWith("total") && excelOutput)
										pendingSectionBreak = true;
									break;
								}
								// Continuation stops on a larger font, a font differing by more
								// than a 3.5th, a gap over 2.5 font sizes (25 units for size 10),
								// or a row that is itself a transaction.
								if (dR.maxFontSize - contentRow.maxFontSize > 0.5 || Math.abs(contentRow.maxFontSize - dR.maxFontSize) > contentRow.maxFontSize / 3.5 || dR.top - y0 > contentRow.maxFontSize * 2.5 || finalRows.contains(dR))
									break;
								// A cell in a date column or a third fitting amount column ends
								// the memo, as does a cell in an amount column that is more than
								// five characters from the widest column's left edge.
								for (Cell2 c : (TreeSet<Cell2>) dR.cells) {
									int iX = 0;
									for (TextColumn cm : (ArrayList<TextColumn>)columns)
										if (cm.fitsRow(c, -1) && (cm.hasDate || (cm.hasCurrency && iX++ > 1)))
											break nextLine;
									if (iX > 0 && Math.abs(widestColumn.left - c.left) > 5f * dR.avgCharWidth)
										break nextLine;
									// Only cells lying in the widest column are added to the memo.
									if (widestColumn.fitsRow(c, 1)) {
										memo += (memo.length() > 0 ? " " : "") + c.text.trim();
					        			contentRow.hasOther = true;
									}
								}
								if (!contentRow.hasOther)
									break;
								y0 = dR.bottom;
							} 
						}
						
						if (!secKind.equals("credits")) {		// Assign transactions to matching checks
					        for (Check z3 : (ArrayList<Check>)checkEntries) {
					            // A check matches when its expected amount text equals the row's
					            // unsigned amount and at least two of these hold: a check word in
					            // the label, the check's year pattern in the row, the same date.
					            if (!z3.strict && rowAmount.equals(z3.expected.text())) {
						            int score = (checkWordPattern.matcher(contentRow.label).find() ? 1 : 0);
									if (z3.yearPattern != null && z3.yearPattern.matcher(contentRow.rawText).find())
										score++;
						        	if (z3.found != null && rowDate.equals(z3.found.text()))
						        		score++;
					        		if (score >= 2) {
					        			String s11 = contentRow.label + " " + memo;
										// A row text with a number label that does not match the
										// check's year pattern is not matched.
										if (numberLabelPattern.matcher(s11).find() && z3.yearPattern != null && !z3.yearPattern.matcher(s11).find())
											continue;
										// A matched check is marked strict so it is not matched
										// again or written on its own, and its source text goes
										// into the Number slot.
										z3.strict = true;
						                if (z3.source != null)
						                	header[db] = z3.source.text();
						                break;
					        		}
					            }
					        }
						}
						// With a leading payee, the row above is merged and placed before the
						// first description column's text.
						if (sectionColumnIndex >= 0 && leadingPayee && contentRow.hasSpan) {
							TextRow r = (TextRow) rows.get(l - 1);
	    					PayeeLabel = header[sectionColumnIndex] = stripLeadingLabel(r.mergeIntoSingle().text + (header[sectionColumnIndex] == null ? "" : " " + header[sectionColumnIndex]));
						}
						if (memo.length() > 0)
							header[dc] = memo;
						statement.log(memo);
						status.appendrow("Extracting: " + dateText + rowSeparator + "  " + transactionType + PayeeLabel + 
								rowSeparator + " " + amountText);
			            writeRow(header);
						if (excelOutput && !Converter.TO_UNTIL.matcher(Converter.title).find() && output.ecount > SessionPrefs.maxSheetEntries)		// excel pages, switch to new tab
				        	output.endwrites();
					}
				}
				continue;
			}
			if (writeOcrRow(ocrRefs, maxNdx, contentRow, output))
				ocrRows++;
		}

        // Checks left unmatched are written as separate debit lines, provided date, amount and
        // Number slots exist.
        boolean allTagged = true;
        for (Check z4 : (ArrayList<Check>) checkEntries)
            if (!z4.strict)
            	allTagged = false;
        if (!allTagged) {
	        if (descIdx < 0)
	        	status.appendln("No description column found");
	        if (date >= 0 && posAmt >= 0 && db >= 0) {
				flushSectionBreak(output);
				// Checks go into the Debits column when columns are split, otherwise into the
				// amount column with a negative sign.
				int checkIdx = !singleAmount && debitsIndex >= 0 ? debitsIndex : posAmt;
		        for (Check z5 : (ArrayList<Check>) checkEntries) {
		            // A check without a found date, or dated after options.startDate, is not
		            // written.
		            if (!z5.strict && z5.found != null && trackDateRange(z5.found.date)) {
		                String[] q2 = new String[maxNdx];
		                q2[date] = z5.found.text();
		                if (dateNdx >= 0)
		                	q2[dateNdx] = z5.found.text();
		                q2[checkIdx] = (singleAmount ? z5.expected.textNegative() : z5.expected.text());
		                q2[db] = (z5.source != null ? z5.source.text() : "");
		    			if (descIdx >= 0)
		    				q2[descIdx] = "Check " + q2[db];
		                writeRow(q2);
		                debits++;
		                z5.expected.text();
		                debitTotal += Math.abs(z5.expected.amount);
		                statement.log(q2[date] + ", Check " + (descIdx >= 0 ? q2[descIdx] : "") + ", " + q2[checkIdx]);
		                status.appendrow("Extracting: " + z5.found.text + rowSeparator + (z5.source != null ? " Check " + 
		                		z5.source.text : "") + rowSeparator + " " + z5.expected.text);
		            }
		        }
	        }
        }
        
		// Fee notes are written last as debits, negative in a single amount column except on card
		// accounts, with "Fee" as the description.
		if (feeEntries.size() > 0 && date >= 0 && posAmt >= 0) {
			int feeIdx = !singleAmount && debitsIndex >= 0 ? debitsIndex : posAmt;
	        for (FeeNote z2 : (ArrayList<FeeNote>) feeEntries) {
				String[] q2 = new String[maxNdx];
				if (trackDateRange(z2.dateCell.date)) {
					q2[date] = z2.dateCell.text();
                    if (dateNdx >= 0)
                    	q2[dateNdx] = z2.dateCell.text();
                    q2[feeIdx] = (singleAmount && !isCreditCard ? z2.amountCell.textNegative() : z2.amountCell.text());
					if (descIdx > 0)
						q2[descIdx] = "Fee";
		            if (z2.memo.length() > 1)
		                q2[dc] = z2.memo;
					writeRow(q2);
					debits++;
		            debitTotal += Math.abs(z2.amountCell.amount);
					statement.log(q2[date] + ", Fee " + (descIdx >= 0 ? q2[descIdx] : "") + ", " + q2[posAmt]);
					status.appendrow("Extracting: " + z2.dateCell.text + rowSeparator + "  " + (adjSign ? "(DB) " : "") + z2.memo + 
							rowSeparator + " " + z2.amountCell.text);
				}
				
	        }
			flushSectionBreak(output);
		}
		
        // isFail is false only when there is no header row and the column count is not three;
        // otherwise one is taken off the writer's count in the reported totals.
        boolean isFail = (headerRow == null && this.columns.size() != 3 ? false : true);
        status.appendlnImptEvenIfBlocked("PDF file: " + rows.size() + " Lines, " + (output.tcount - (isFail ? 1 : 0)) + " Entries found.");
        if (output.tcount - (isFail ? 1 : 0) > 0)
            status.appendlnEvenIfBlocked(statement.log("Transactions are dated from " + earliestDate.print(dayFirst) + " to " + latestDate.print(dayFirst) + "."));
		// The reconciler compares the counted credits and debits and their totals with the
		// statement; a non-zero direction means it reached a result.
		StatementReconciler rConciler = new StatementReconciler();
        ReconcileResult recNote = rConciler.reconcile(status, rows, sections, checkEntries,
                new TextColumn[] {creditCol, debitCol}, new int[] {credits, debits}, new double[] {creditTotal, debitTotal}, options.accountType, excelOutput, this.statement);
        // When reconciliation gives a direction, the OCR row count is dropped; otherwise warnings
        // about OCR rows, the single-currency hint and unverified signs are shown.
        if (recNote.direction != 0)
        	ocrRows = 0;
     	else {
            if (ocrRows > 0)
            	status.appendlnWarnEvenIfBlocked("Found " + ocrRows + " line" + (ocrRows > 1 ? "s" : "") +
            			" that need" + (ocrRows == 1 ? "s" : "") + " to be manually corrected.");
            if (pncNoteNeeded)
            	status.appendlnWarn("Note: for PNC it is often necessary to select option for '" + OptionDescriptions.singleCurrencyHelp + "'");
            if (!hasSeparateDcSections && !separateDCcolumns && !"Invst".equalsIgnoreCase(options.accountType))
            	status.appendlnWarn(statement.log((singleAmount ? "No separate credit/debit sections found" : "Credit/debit columns not identified") +
            			". Verify plus/minus sign of amounts" + (excelOutput ? "." : " and use Switch Signs option if necessary.")));
        }
		
    	status.appendln("");
		output.closeOutput(null);
    	// Output is valid only with no OCR rows, one more expected header name than slots used,
    	// and each named Date, Amount, Credits or Debits header at position j matching a date or
    	// currency column at j - 1.
    	boolean valid = (ocrRows == 0) && (maxNdx == headerNames.length - 1);
	    if (valid)
	    	for (int j = 1; j < headerNames.length ; j++) {
	    		String q2 = headerNames[j];
	    		if ("Date".equals(q2) && (columns.size() <= j || !((TextColumn)columns.get(j - 1)).hasDate))
	    			valid = false;
	    		if ((("Amount".equals(q2)) || ("Credits".equals(q2) || ("Debits".equals(q2)))) && (columns.size() < j || !((TextColumn)columns.get(j - 1)).hasCurrency))
	    			valid = false;
	    	}
	
		// A negative direction swaps the credit and debit totals in the summary.
		double creditSum = recNote.direction < 0 ? Math.abs(debitTotal) : Math.abs(creditTotal);
		double debitSum = recNote.direction < 0 ? Math.abs(creditTotal) : Math.abs(debitTotal);
	    
	    // The sign-switch flag is set when reconciliation gives a negative direction, or for a
	    // card account with one amount column whose signs were not taken from sections.
	    return new TransactionSummary(credits + debits, isFail,
	            recNote.direction < 0 || !adjSign && singleAmount && "CCard".equalsIgnoreCase(options.accountType), 
	            valid, recNote.direction != 0, creditSum, debitSum, credits, debits, recNote.balances);
    }

	
	/**
	 * A message beginning with "+" is shown as a warning without the "+" and then the general
	 * error; a null message shows only the general error. The help hint is left out when the
	 * message contains "Unknown".
	 */
	final TransactionSummary reportFailure(String message) {
		if (message != null && message.startsWith("+"))
			status.appendlnWarn(message.substring(1));
        status.appendlnError((message == null || message.startsWith("+") ? "\nNo transactions found in the PDF file." : message));
        if (message == null || !message.contains("Unknown"))
            status.appendln("Refer to the Help file for troubleshooting tips.\n");
	    return new TransactionSummary(0);
	}

	
	/**
	 * True only for a date cell starting in the left 30% of the page that fits one of the date
	 * columns.
	 */
	private boolean isDateRow(TextRow row) {
		if (!row.hasDate)
			return false;
		for (Cell2 c : (TreeSet<Cell2>)row.cells)
			if (c.isDate && c.left < pageWidth * 0.3)
				for (TextColumn cm : (ArrayList<TextColumn>)dateColumns)
					if (cm.fitsCell(c, true))
						return true;
		return false;
	}

	
	/**
	 * True when some amount cell fits one of the chosen amount columns.
	 */
	private boolean matchesCurrencyRow(TextRow row) {
		if (!row.hasCurrency)
			return false;
		for (Cell2 c : (TreeSet<Cell2>)row.cells)
			if (c.isCurrency)
				for (TextColumn cm : (ArrayList<TextColumn>)amountColumns)
					if (cm.fitsCell(c, true))
						return true;
		return false;
	}


	/**
	 * A wide row is a text row of four or more cells spanning more than 80% of the page, such as a
	 * column header line.
	 */
	private boolean isWideRow(TextRow row) {
		return !row.hasCurrency && !row.hasDate && row.cells.size() >= 4 && row.right - row.left > pageWidth * 0.80;
	}

	
	/**
	 * Writes at most one "Section Break" line per queued break.
	 */
	private void flushSectionBreak(QTWriter output) {
		if (pendingSectionBreak)
			output.writeRow(new String[] {"Section Break"});
  		pendingSectionBreak = false;
	}

	
	/**
	 * The ten patterns are applied in order, each to the result of the one before.
	 */
	private String stripLeadingLabel(String desc) {
        for (int j = 0; j < 10; j++) {
        	Matcher m = null;
            // The match is found in the lowercased text, but the cut removes that many characters
            // from the start of the unchanged text.
            if ((m = balanceStripPatterns[j].matcher(desc.toLowerCase())).find())
            	desc = desc.substring(m.group().length()).trim();
        }
		return desc;
	}

	
	/**
	 * Widens the reported date range and warns for each date more than 30 days past the class-load
	 * date.
	 */
	private boolean trackDateRange(QDate dt) {
		if (dt.isBefore(earliestDate))
			earliestDate = dt;
		if (dt.isAfter(latestDate))
			latestDate = dt;
		if (dt.isAfter(dateLimit))
			status.appendlnWarnEvenIfBlocked("Date is more than 30 days in the future");
		// Returns false for dates after options.startDate, so callers leave those out.
		return !(options.startDate != null && dt.isAfter(options.startDate));
	}

	
	/**
	 * Every written line goes through here, so a new sheet starts whenever the entry count passes
	 * the limit and the title does not match TO_UNTIL.
	 */
	private void writeRow(String[] arr) {
		output.writeRow(arr);
		if (excelOutput && !Converter.TO_UNTIL.matcher(Converter.title).find() && output.ecount > SessionPrefs.maxSheetEntries)
        	output.endwrites();
	}

	
	/**
	 * Only rows not already used, whose lowercased text is in ocrRefs, are considered.
	 */
	private boolean writeOcrRow(ArrayList ocrRefs, int maxNdx, TextRow contentRow, QTWriter output) {
		if (!contentRow.hasOther && ocrRefs != null && ocrRefs.contains(contentRow.lowerText)) {
			int m1 = 0;
			// The extra last slot holds "??" to mark the line for manual checking.
			String[] r1 = new String[maxNdx + 1];
            for (Cell2 cell1 : (TreeSet<Cell2>)contentRow.cells) {
            	int ndx = 0;
        		for (TextColumn cm : (ArrayList<TextColumn>)columns) {
        			// A cell lying wholly within a column fills that column's slot.
        			if (cell1.isWithin(cm)) {
		                m1 = writeRow(r1, ndx, cm, cell1.formatText(cm), m1);
						break;
        			} else if (cm.fitsRow(cell1, -1)) {		// handle OCR of split column
        				for (Word w : (TreeSet<Word>)cell1.words) {
        					Word w1 = w;
        					if (w1.overlaps(cm))
				                m1 = writeRow(r1, ndx, cm, w1.text, m1);
        				}
        			}
        			ndx++;
	    		}
            }
            // Bit 1 marks a date and bit 2 an amount; the row is written only when both were
            // found, that is m1 equals 3.
            if (m1 != 3)
            	return false;
        	r1[maxNdx] = "??";
            status.appendlnWarn("Possible transaction: " + (r1[0] != null ? " " + r1[0] : "") + (r1[1] != null ? " " + r1[1] : "") +
            		(r1[2] != null ? " " + r1[2] : ""));
        	statement.loga("OCR possible " + contentRow);
			output.writeRow(r1);
			return true;
	    }
		return false;
	}

	
	/**
	 * Fills slot pos, or appends with a space if it is already filled. A date or currency column
	 * sets its bit in m only when the text has a digit and the slot was empty.
	 */
	private static int writeRow(String[] q, int pos, TextColumn cm, String s, int m) {
	    if (q[pos] == null) {
	        q[pos] = s;
            if ((cm.hasDate || cm.hasCurrency) && s.replaceAll("[^0-9]", "").length() > 0) {
                if (cm.hasDate)
                    m |= 1;
                if (cm.hasCurrency)
                    m |= 2;
            }
	    } else				
	        q[pos] += " " + s;
        return m;
	}

}
