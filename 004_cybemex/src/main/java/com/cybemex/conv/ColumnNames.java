/*
 * Converts a delimited text export into bank, card, investment, price, category, tag, account,
 * security and memorized-transaction records written through a QTWriter. Convert reads the input
 * one line at a time. A section starts from a "!Type:" line, a known account header, a column list
 * supplied by the caller, or a header row whose titles are matched against the regex patterns
 * below to fill the column-index fields. After the header is validated, each later row is split by
 * parseFields, its cells are copied into per-row value fields by column index, and the row is
 * handed to the writer method for the current section type. Column indexes are per-section state
 * cleared by resetSectionState, while row values are cleared before every row; beginSection must
 * run before rows are written, and endSection closes the account and section.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypeNames;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.util.MultipartPost;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields such as istream, filelength, usDates, idcount, qtinput, stockSymbols, title and TO_UNTIL
 * are not declared here and come from BaseConverter. Helpers such as getDouble, getDouble0 and
 * getInt also come from there.
 */
public final class ColumnNames extends BaseConverter {
  /**
   * Raw text of the current row's cells. Convert clears these to "" before each row, so a column
   * that is absent from the header leaves its value empty rather than carrying over the previous
   * row.
   */
  private String dateValue;
  private String actionValue;
  private String securityValue;
  private String memoValue;
  private String memoAddOn;
  private String quantityValue;
  private String priceValue;
  private String amountValue;
  private String commissionValue;
  /**
   * cusipValue is the one row value that Convert resets to null instead of "", so writers receive
   * null when no CUSIP column or known symbol supplies one.
   */
  private String securityName = null;
  private String securityType;
  private String tagValue;
  private String payeeValue;
  private String originalPayee;
  private String numberValue;
  private String categoryValue;
  private String clearedValue;
  /**
   * Short account-type code such as "Bank", "CCard", "Invst", "Prices", "Cat", "Tag", "Account",
   * "Security" or "Memorized". Every branch of Convert dispatches on this code, and an empty
   * string means no section has been identified yet.
   */
  private String sectionType;
  private String securityAbbrev;
  private String cusipValue;
  private String transactionIdValue;
  private String ratingValue;
  /**
   * Set when the current line contains one of the fixed account header strings. resetSectionState
   * sets it to "", so its length test only passes after a match.
   */
  private String headerAccount;
  /**
   * For brokerage headers this is headerAccount plus " (Cash)". It is used as the default transfer
   * account for actions whose xoption flag is set.
   */
  private String cashAccount;
  private String transferAccount;
  /**
   * Copy of the accepted header row's titles, indexed like sline. Extra columns whose title is
   * "ignore" or "other" (in any case) are excluded from extra-column splits.
   */
  private String[] currentFields;
  /**
   * Seven slots filled from the columns listed in columnIndexes for memorized rows. A new array is
   * allocated for every row, so unfilled slots stay null.
   */
  private String[] memorizedSplits;
  private String accountName;
  private String accountSuffix;
  private String subAccount;
  private String accountHint;
  private String previewHint;
  /**
   * sectionStartLine and sectionStartSkips snapshot lineCount and skipCount when a section begins.
   * endSection subtracts them to report per-section totals.
   */
  private int sectionStartLine;
  private int lineCount;
  private int skipCount;
  private int sectionStartSkips;
  private double shares;
  private double price;
  private double totalAmount;
  private double commissionAmount;
  private boolean sectionStarted = false;
  private boolean headerFound;
  private boolean brokerageAccount = false;
  private boolean swapSigns = false;
  /**
   * Column indexes are zero-based positions in the parsed row. -1 means that no header title
   * mapped to that column.
   */
  private int numberColumn;
  private int payeeColumn;
  private int clearedColumn;
  private int categoryColumn;
  private int[] columnIndexes;
  private int splitCount;
  private int dateColumn;
  private int actionColumn;
  private int symbolColumn;
  private int quantityColumn;
  private int priceColumn;
  private int totalColumn;
  /**
   * Up to three amount columns are accepted in header order. Empty cells are skipped before
   * mapping, so for each row the last non-empty one among them supplies amountValue.
   */
  private int totalColumn2;
  private int totalColumn3;
  private int abbrevColumn;
  private int ratingColumn;
  private int cusipColumn;
  private int transactionIdColumn;
  private int tagColumn;
  private int splitFeeColumn;
  private int splitGrossColumn;
  private int splitRefundColumn;
  private int commissionColumn;
  private int memoColumn;
  private int memoAddOnColumn;
  private int transferColumn;
  private int totalSumColumn;
  private int typeColumn;
  /**
   * Index of the last mapped column. With no named split columns, non-empty bank or memorized
   * cells to its right are read as extra-column splits.
   */
  private int splitStartColumn;
  private int balanceColumn;
  private int creditColumn;
  private int debitColumn;
  private int payeeFallbackColumn;
  private int securityNameColumn;
  private int originalPayeeColumn;
  /**
   * Approximate byte position used only for the progress percentage. It adds 2 per line for the
   * line terminator.
   */
  private long bytesRead = 0;
  private QTWriter writer;
  private QDate currentDate;
  private QTStatusText status;
  private BufferedReader reader;
  /**
   * Column index of each named split. splitCount is the highest used slot and starts at -1, so the
   * first split header lands in slot 0.
   */
  private int[] splitColumns = new int[50];
  private char separator = ',';
  private TextCleaner payeeMapper;
  private DateParser dateParser;

  /**
   * The patterns from here to commissionPattern, and a few after it, classify lower-cased header
   * titles. The later action, memo and noise patterns classify investment action text and memo
   * text.
   */
  static Pattern memoPattern = Pattern.compile("\\b(memo|comment|item\\s*title)\\b");
  static Pattern datePattern2 = Pattern.compile("(date\\b|posted|^created)");
  static Pattern typePattern = Pattern.compile("^type");
  static Pattern tagPattern = Pattern.compile("^tag$");
  static Pattern refIdPattern = Pattern.compile("\\b(reference\\s*id|reference number|transaction\\s*id|fitid)\\b");
  static Pattern stockNamePattern = Pattern.compile("(stock|security)\\s*name");
  static Pattern actionPattern = Pattern.compile("action");
  static Pattern transferPattern = Pattern.compile("^transfer");
  static Pattern categoryPattern = Pattern.compile("^(category|account)");
  static Pattern memoAddOnPattern = Pattern.compile("\\bmemo\\s*add[-| ]*on\\b");
  private static Pattern addressPattern = Pattern.compile("\\b(description|descr|address)\\b");
  /**
   * The lookahead keeps a title such as "credit type" from being taken as a credit column. The
   * optional trailing "s" and punctuation allow forms like "Credits" or "Cr.".
   */
  static Pattern creditPattern = Pattern.compile("\\b(credit|deposit|payment|paid in|return|addition|cr)(s?)[ .-]*(?!type)\\b");
  static Pattern debitPattern = Pattern.compile("\\b(debit|withdrawal|charge|paid out|purchase|subtraction|db|dr)(s?)\\b");
  static Pattern totalPattern = Pattern.compile("\\b(total|^amount|net|basis|settlement\\s*amount|converted\\s*amount|deposited)\\b");
  static Pattern commissionPattern = Pattern.compile("\\b(commission|fees)\\b");
  private static Pattern balancePattern =  Pattern.compile("\\b(balance|running)\\b");
  static Pattern symbolPattern = Pattern.compile("\\b(symbol|security|stock)\\b");
  static Pattern quantityPattern = Pattern.compile("\\b(units|quantity|shares|qty)\\b");
  static Pattern pricePattern = Pattern.compile("\\b(price|quote)\\b");
  static Pattern clearedPattern = Pattern.compile("\\b(cleared|clr)\\b");
  static Pattern payeePattern = Pattern.compile("\\b(payee|name|merchant|from\\b.*\\bto|customer|vendor)\\b");
  private static Pattern payeeMemoPattern = Pattern.compile("\\bpayee\\s+.*memo\\b");
  private static Pattern origPayeePattern = Pattern.compile("\\borigpayee\\b");
  /**
   * The lookbehind rejects "phone number" and the lookahead rejects titles such as "number txn",
   * so these do not become the check-number column.
   */
  static Pattern numberRefPattern = Pattern.compile("\\b(?<!phone )(number|reference|num|numb|no\\.)(?!\\s+txn)\\b");
  private static Pattern abbrevPattern = Pattern.compile("\\b(abbrev|abbreviation)\\b");
  private static Pattern ratingPattern = Pattern.compile("\\brating\\b");
  private static Pattern failedPattern = Pattern.compile("\\bfailed\\b");
  private static Pattern creditLinePattern = Pattern.compile("\\b(line\\s*of\\s*credit|credit\\s*line)\\b");
  /**
   * Matches titles written as "Split<Name>", optionally "Split<-Name>" or "Split<+Name>", which
   * define named split columns with a forced sign.
   */
  private static Pattern splitPattern = Pattern.compile("^split<.+>");
  /**
   * inPattern and outPattern give the direction of a transfer from single words. Convert always
   * tests the out forms first, so text containing both words is treated as outgoing.
   */
  private static Pattern inPattern = Pattern.compile("\\b(in|into|xin|incoming|from|frm|fm)\\b");
  private static Pattern outPattern = Pattern.compile("\\b(out|xout|to|outgoing)\\b");
  private static Pattern transferWordPattern = Pattern.compile("\\b(transfer|transf|txfr|txf|tfr|trnsfr|wire)\\b");
  private static Pattern transferInPattern = Pattern.compile("\\b(transfer\\s*in|add|added|received|receipt)\\b");
  private static Pattern transferOutPattern = Pattern.compile("\\b(transfer\\s*out|remove|removed|delivered)\\b");
  private static Pattern journalPattern = Pattern.compile("\\b(journal|jrnl|reorganization)\\b");
  private static Pattern sellPattern = Pattern.compile("\\b(sold|sell|sale|redemption|redeem)\\b");
  private static Pattern buyPattern = Pattern.compile("\\b(buy|bought|purchase|purchased|purch|prch)\\b");
  private static Pattern reinvestPattern = Pattern.compile("\\b(reinvest|reinvested|reinvestment|reinv|reinvst|reinvdiv)\\b");
  private static Pattern dividendPattern = Pattern.compile("\\b(special\\s*div\\w*|qualified\\s*div\\w*|ordinary\\s*div\\w*|dividend|div|dvdnd|dvnd|stockdiv|dist|distribution)\\b");
  private static Pattern interestPattern = Pattern.compile("\\b(interest|int|intrst)\\b");
  private static Pattern longTermPattern = Pattern.compile("\\b(longterm|long\\s*term|lt gain|lt\\s*cap|l/t\\s*cap|l/t\\s*gains?)\\b");
  private static Pattern shortTermPattern = Pattern.compile("\\b(shorterm|shortterm|short\\s*term|st\\s*gain|st\\s*cap|s/t\\s*cap|s/t\\s*gains?)\\b");
  private static Pattern cashPattern = Pattern.compile("\\b(cash|adj|adjustment|adjust|misc|wire|wired|disburse|disbursed)\\b");
  private static Pattern expensePattern = Pattern.compile("\\b(fee|expense|charge|paid)\\b");
  private static Pattern incomePattern = Pattern.compile("\\b(adj|adjustment|adjust|refund|income|credit|rebate|reimbursement)\\b");
  private static Pattern marginPattern = Pattern.compile("\\b(margin|marg|margn|margint)\\b");
  private static Pattern contributionPattern = Pattern.compile("\\b(contribution|contribute)\\b");
  private static Pattern moneyMarketPattern = Pattern.compile("\\b(money\\s*market|cash|sweep|mm)\\b");
  /**
   * Finds numeric dates such as 1-4 digit, 1-2 digit and 1-4 digit parts separated by "-" or "/".
   * It is used only to cut or strip dates when extracting a security name from memo text.
   */
  private static Pattern datePattern = Pattern.compile("\\b\\d{1,4}[-/]\\d{1,2}[-/]\\d{1,4}\\b");
  /**
   * Because ".?" matches any character, "10 shares" matches as "10 " including the space. That
   * match is removed or used as a cut point during name extraction.
   */
  private static Pattern numberPattern = Pattern.compile("\\b[\\$#]?\\d+.?\\d*\\b");
  /**
   * Filler words that end or are stripped from a security name taken from memo text.
   */
  private static Pattern noisePattern = Pattern.compile("\\b(as|on|of|account|shs|rec|record|recorded|dist|pay|per|shares|share|cash|conf|into|in|out|at| a|type|rate|:)\\b");

  /**
   * usDates comes from the base class and controls day/month order in parseDate. previewHint picks
   * its wording by whether input.length is positive, and the DateParser is created only when a
   * payee cleaner is given, because payeeMapper.clean is its only user.
   */
  public ColumnNames(QTInput input, String inputName, char separator, boolean useUssDates, boolean swapSign, ArrayList symbols, String headerHint,
                     TextCleaner cleaner) {
    super(input, inputName, symbols);
    previewHint = input.length > 0 ? "\nRe-run the conversion with Preview to configure column names.\n" : "\nDownload and run trial version with Preview to configure column names.\n";
    accountHint = headerHint;
    usDates = useUssDates;
    swapSigns = swapSign;
    // The reader wraps the base class input stream. Convert reads every line through it.
    reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(istream)));
    this.separator = separator;
    payeeMapper = cleaner;
    if (payeeMapper != null)
      dateParser = new DateParser(usDates, false);
  }

  @Override
  public final Integer[] Convert(QTWriter writer, BKProgressUpdate progress) {
    boolean bInSection = false;
    boolean headerAttempted = false;
    boolean previewHeaderLine = false;
    boolean previewMode = false;
    boolean payeeInMemo = false;
    // Holds the current row's fields as parsed by parseFields, which writes one slot per field.
    String[] sline = new String[200];
    this.writer = writer;
    status = qtinput.status;
    lineCount = 0;
    sectionStartSkips = 0;
    skipCount = 0;
    // Per-row split data for up to 50 slots. Named splits use indexes 0..splitCount, and
    // extra-column splits use 0..csc.
    String[] splitCategories = new String[50];
    String[] splitDescrip = new String[50];
    double[] values = new double[50];
    int[] splitSigns = new int[50];
    String[] splitNames = new String[50];
    String sLine;
    // Field count of the last parsed line. A negative value tells parseFields that a quoted field
    // is still open and continues on the next line.
    int lfcount = 0;
    // Highest slot used by extra-column splits in the current row, or -1 when none was found.
    int csc = 0;
    String sInput;
    // Seven column positions feeding memorizedSplits. resetSectionState sets them to -1 at each
    // new section.
    columnIndexes = new int[7];

    try {

      // Read each input line...

      while (true) {

        // reset variables at each new account..

        if (bInSection == false) resetSectionState();

        // Read the input line, checking if the input comes from user-entered column Labels (accountHint)

        if (previewHeaderLine) {
          // The row after a caller-supplied header is the first data row. previewMode keeps blank
          // lines from ending the section and starts the account lazily once a header exists.
          previewHeaderLine = false;
          previewMode = true;
        }
        // The hint has the form "Type,Title1,Title2,..." and is consumed once, as if it were the
        // file's header line. For example, "Bank,Date,Payee,Amount" sets the type from "Bank" and
        // feeds "Date,Payee,Amount" as the header. The ",OrigPayee" title is dropped, and
        // lineCount is decremented so the injected line is not counted.
        if (accountHint != null && accountHint.length() > 5) {
          sectionType = AccountTypeNames.toShortName(accountHint.substring(0, accountHint.indexOf(",")));
          bInSection = true; lineCount--;
          sInput = accountHint.substring(accountHint.indexOf(",") + 1).replace(",OrigPayee","");
          status.appendEvenIfBlocked("Account type: " + AccountTypeNames.toLongName(sectionType) + ".\n" +
                  "Using Preview column settings of: " + sInput + "\n");
          accountHint = null;
          previewHeaderLine = true;
        } else sInput = stripTrailingCommas(reader.readLine());
        // End of input ends the loop. The final section is closed after the loop.
        if (sInput == null) break;
        lineCount++;
        // Progress is reported every 100 lines and clamped at 100. For example, 5000 bytes read of
        // a 20000-byte file gives 25.
        bytesRead += sInput.length() + 2;
        sLine = sInput;
        if (lineCount % 100 == 0 && progress != null) {
          int pctdone = bytesRead >= filelength ? 100 : (int)(bytesRead * 100 / filelength);
          progress.updateProgress(pctdone);
        }

        // If this is a blank line, finish up the current section...

        if (sLine.length() == 0) {
          // A blank line closes the section only if the writer has written something in it (scount
          // > 0) and Preview settings are not in force. Otherwise it is skipped.
          if (!previewMode && bInSection && writer.scount > 0) { endSection(); bInSection = false; }
          continue;
        }
        // If this is the start of an actual QIF account record,
        // end the current section and clear all Section-specific styles...

        if (sLine.startsWith("!Type:")) {
          // An explicit "!Type:" line closes whatever section was open and clears the column
          // mapping before the new type is parsed below.
          endSection();
          bInSection = false;
          resetSectionState();
        }

        // Opening a new section - parse account type

        if (bInSection == false) {
          String section;
          int ix;

          // !Type:Cat description - categories section

          if (sLine.startsWith("!Type:")) {
            // Trace of "!Type:Bank Checking^A|Joint#x". The text after the last '#' is dropped;
            // "Joint" after the last '|' becomes subAccount; "A" after the last '^' becomes
            // accountSuffix. The rest splits at the first ';', else ',', else '-', else space,
            // giving type "Bank" and accountName "Checking".
            section = sLine.substring(6);
            subAccount = null;
            accountSuffix = null;
            if ((ix = section.lastIndexOf('#')) > 0)
              section = section.substring(0, ix);

            if ((ix = section.lastIndexOf('|')) > 0) {
              subAccount = section.substring(ix+1).trim();
              section = section.substring(0,ix);
            }

            if ((ix = section.lastIndexOf('^')) > 0) {
              accountSuffix = section.substring(ix+1).trim();
              section = section.substring(0,ix);
            }

            if ((ix = section.indexOf(';')) < 0) {
              ix = section.indexOf(',');
            }
            if (ix < 0) ix = section.indexOf('-');
            if (ix < 0) ix = section.indexOf(' ');
            if (ix > 0) {
              String rest = section.substring(ix + 1).trim();
              section = section.substring(0, ix);
              // If nothing follows the type word, accountName keeps its previous value. That value
              // is cleared by endSection.
              if (rest.length() > 0) accountName= rest;
              // Replaces ':', ']', '/', '[', '|' and '^' in the account name with '_'.
              if (accountName != null) accountName = accountName.replaceAll("[:\\]/\\[|\\^]", "_");
            }
            sectionType = AccountTypeNames.toShortName(section.trim());
            // The section only opens if AccountTypeNames recognises the type text and returns a
            // non-empty code.
            if (sectionType.length() > 0) bInSection = true;
          }

          // Known account headers map to fixed investment account names

          if (sLine.indexOf("Brokerage XXXX-3545") >= 0) {headerAccount = "Schwab Brokerage Pers\\Index";  brokerageAccount = true;}
          // Each known header substring selects a fixed investment account name. The first three
          // also mark the account as brokerage, which adds a separate cash account for transfers.
          if (sLine.indexOf("Family Trust XXXX-8804") >= 0) {headerAccount = "Schwab Family Trust\\Harper";  brokerageAccount = true;}
          if (sLine.indexOf("Charitable Trust XXXX-2608") >= 0) {headerAccount = "Schwab Charitable Trust\\Harper";  brokerageAccount = true;}
          if (sLine.indexOf("Alex Doe XXXX-1994") >= 0) headerAccount = "Schwab Alex Doe\\Harper";
          if (sLine.indexOf("Jamie Doe XXXX-7115") >= 0) headerAccount = "Schwab Jamie Doe\\Harper";
          if (sLine.indexOf("Jamie Doe Stocks XXXX-1316") >= 0) headerAccount = "Schwab Jamie Doe Stocks";

          // Start an investment section if a known account header is found

          if (headerAccount.length() > 2) {
            // A matched header forces an investment section named after the header account,
            // whatever the line's other contents.
            accountName = headerAccount;
            sectionType = "Invst";
            bInSection = true;
            if (brokerageAccount)
              cashAccount = headerAccount + " (Cash)";
          }

          // After a section is found, start it

          if (bInSection) {
            // The section-opening line itself is not parsed as data, so control returns to read
            // the next line.
            if (previewMode) status.appendln("\nNew section found, exiting Preview Mode.");
            previewMode = false;
            beginSection(0);
            continue;
          }
        }

        // Parse the input line into field values in sline[] array

        lfcount = parseFields(sLine, sline, lfcount, previewHeaderLine ? ',' : separator);
        // The line ended inside a quoted field. The partial field stays in sline, and the next
        // line is appended to it.
        if (lfcount < 0) continue;

        // Unless TO_UNTIL matches the title, the writer's endwrites is called once its ecount
        // exceeds a limit from UiSettings. The limit is chosen by whether the title starts with
        // "csv".
        if (!TO_UNTIL.matcher(title).find() && writer.ecount > (title.toLowerCase().startsWith("csv") ? UiSettings.indentWidth : UiSettings.newlineCharCode)) writer.endwrites();
        transactionIdValue = "";
        transferAccount = "";
        ratingValue = "";
        securityAbbrev = "";
        priceValue = "";
        quantityValue = "";
        memoAddOn = "";
        memoValue = "";
        securityValue = "";
        amountValue = "";
        clearedValue = "";
        tagValue = "";
        categoryValue = "";
        numberValue = "";
        securityName = "";
        originalPayee = "";
        payeeValue = "";
        commissionValue = "";
        actionValue = "";
        dateValue = "";
        shares = 0.0;
        price = 0.0;
        totalAmount = 0.0;
        commissionAmount = 0.0;
        // A fresh array for every row, so memorized split values from one row cannot appear in the
        // next.
        memorizedSplits = new String[7];
        cusipValue = null;
        // -1 means no extra-column split has been collected for this row.
        csc = -1;

        // Reset split-variables and then search for the first column that
        // maps to a QIF field

        for (int i = 0; i < 50; i++) {
          // NaN marks a split with no value, so blank split cells are skipped when summing and
          // writing.
          values[i] = Double.NaN;
          splitCategories[i] = null;
          splitDescrip[i] = null;
        }

        // Scan the line for all fields in section
        //  .. test for missing QIF header or unhandled styles at end of loop

//-----------------------------------------------------------------------------------------------------------------------------

        for (int i = 0; i < lfcount; i++) {
          // Empty cells are ignored entirely, both in header detection and in value mapping.
          String field = sline[i];
          if (field.length() > 0) {

            // In Preview mode the account is started lazily on the first non-empty cell once a
            // header is known, if the writer is not already inside an account.
            if (headerFound && previewMode) {
              if (!writer.inaccount) beginSection(1);
            }
            // A first row with exactly three fields and a date in the first one, before any
            // header, is taken as a headerless "Date, Payee, Amount" credit card file.
            if (!headerFound && !headerAttempted && lfcount == 3 && i == 0 && parseDate(field)) {
              status.appendlnWarn("No account header found.\nUsing default account header of \"Date, Payee, Amount\".\n Or..");
              reportPreviewHint();
              dateColumn = 0; payeeColumn = 1; totalColumn = 2; sectionType = "CCard";
              headerFound = true; beginSection(1);
              bInSection = true; sectionStartLine = 0;
            }
            if (headerFound == false) {
              if (!sectionType.equals("Tag") || lfcount >= 2 || lfcount >= 3) {
                // A date in the first or third cell before a header means data rows arrived
                // without a header. The warning is shown once, the line is counted as skipped, and
                // the scan of that line stops.
                if ((i == 0 || i == 2) && parseDate(field)) {
                  if (headerAttempted == false) {
                    status.appendlnWarn(lineCount + ": No account header found, unable to process.\n");
                    reportPreviewHint();
                  }
                  skipCount++; headerAttempted = true; break;
                }
                // The lower-cased title is tested in a fixed order and the first match wins. For
                // example, "Memo Add-on" is caught by the add-on test before the plain memo test,
                // and a title matching both credit and debit words, such as "Debit/Credit",
                // becomes the type column.
                String lc = field.toLowerCase();
                if (datePattern2.matcher(lc).find()) {
                  // Only the first date-like title is used as the date column.
                  if (dateColumn < 0) dateColumn = i;
                } else if (writer.doesSplits && splitPattern.matcher(lc).find()) {
                  // For "Split<-Shipping>", splitting on '<' and '>' yields "-Shipping". The split
                  // is named "Shipping" with sign -1, and the same title is also checked for
                  // gross, fee or refund words.
                  splitColumns[++splitCount] = i;
                  String[] x = field.split("[<>]");
                  splitNames[splitCount] = x[1].replaceAll("^[+-]", "");
                  if (x[1].startsWith("-")) splitSigns[splitCount] = -1;
                  else if (x[1].startsWith("+")) splitSigns[splitCount] = 1;
                  if (grossPattern.matcher(lc).find()) splitGrossColumn = i;
                  if (feePattern.matcher(lc).find()) splitFeeColumn = i;
                  if (refundPattern.matcher(lc).find()) splitRefundColumn = i;
                } else if (stockNamePattern.matcher(lc).find()) {
                  securityNameColumn = i;
                } else if (creditLinePattern.matcher(lc).find()) {
                  // A "line of credit" title is treated as the amount column. It is tested before
                  // the credit pattern, which would otherwise claim it as a credit column.
                  totalColumn = i;
                } else if (writer.doesSplits && feePattern.matcher(lc).find()) {
                  // When the writer supports splits, a fee title becomes a named split
                  // "Transaction fee" rather than an amount column.
                  splitColumns[++splitCount] = i;
                  splitNames[splitCount] = "Transaction fee";
                  splitFeeColumn = i;
                } else if (refIdPattern.matcher(lc).find()) {
                  transactionIdColumn = i;
                } else if (actionPattern.matcher(lc).find()) {
                  if (actionColumn < 0) actionColumn = i;
                } else if (symbolPattern.matcher(lc).find()) {
                  symbolColumn = i;
                } else if (quantityPattern.matcher(lc).find()) {
                  quantityColumn = i;
                } else if (pricePattern.matcher(lc).find()) {
                  priceColumn = i;
                } else if (memoAddOnPattern.matcher(lc).find()) {
                  memoAddOnColumn = i;
                } else if (creditPattern.matcher(lc).find() && debitPattern.matcher(lc).find()) {
                  typeColumn = i;
                } else if (!creditPattern.matcher(lc).find() && lc.indexOf("(+)") < 0) {
                  if (!debitPattern.matcher(lc).find() && lc.indexOf("(-)") < 0) {
                    if (totalPattern.matcher(lc).find()) {
                      // Fills the first, second and third amount slots in order. A fourth amount
                      // title is ignored.
                      if (totalColumn < 0) totalColumn = i;
                      else if (totalColumn2 < 0) totalColumn2 = i;
                      else if (totalColumn3 < 0) totalColumn3 = i;
                    } else if (commissionPattern.matcher(lc).find()) {
                      commissionColumn = i;
                    } else if (addressPattern.matcher(lc).find()) {
                      // The first description or address title is kept as a fallback for payee,
                      // memo or action.
                      if (payeeFallbackColumn < 0) payeeFallbackColumn = i;
                    } else if (payeeMemoPattern.matcher(lc).find()) {
                      // A title like "payee and memo" maps to the payee column and also causes the
                      // payee text to be prefixed to the memo.
                      payeeColumn = i; payeeInMemo = true;
                    } else if (memoPattern.matcher(lc).find()) {
                      memoColumn = i;
                    } else if (abbrevPattern.matcher(lc).find()) {
                      abbrevColumn = i;
                    } else if (ratingPattern.matcher(lc).find()) {
                      ratingColumn = i;
                    } else if (transferPattern.matcher(lc).find()) {
                      transferColumn = i;
                    } else if (lc.contains("cusip")) {
                      cusipColumn = i;
                    } else if (writer.doesSplits && refundPattern.matcher(lc).find()) {
                      splitColumns[++splitCount] = i;
                      splitNames[splitCount] = "Refund";
                      splitRefundColumn = i;
                    } else if (writer.doesSplits && grossPattern.matcher(lc).find()) {
                      splitColumns[++splitCount] = i;
                      splitNames[splitCount] = "Gross Amount";
                      splitGrossColumn = i;
                    } else if (tagPattern.matcher(lc).find()) {
                      tagColumn = i;
                    } else if (numberRefPattern.matcher(lc).find()) {
                      numberColumn = i;
                    } else if (payeePattern.matcher(lc).find()) {
                      if (payeeColumn < 0) payeeColumn = i;
                    } else if (origPayeePattern.matcher(lc).find()) {
                      originalPayeeColumn = i;
                    } else if (clearedPattern.matcher(lc).find()) {
                      clearedColumn = i;
                    } else if (categoryPattern.matcher(lc).find()) {
                      categoryColumn = i;
                    } else if (balancePattern.matcher(lc).find()) {
                      balanceColumn = i;
                    } else if (lc.startsWith("utotal")) {
                      totalSumColumn = i;
                    } else if (typePattern.matcher(lc).find()) {
                      typeColumn = i;
                    } else if (lc.startsWith("tax related")) {
                      clearedColumn = i;
                    } else if (lc.startsWith("tax line")) {
                      symbolColumn = i;
                    } else if (lc.equals("split1c")) {
                      // A "split1c" title marks the column before it as the end of the mapped
                      // columns.
                      splitStartColumn = i - 1;
                    }
                  } else {
                    debitColumn = i;
                  }
                } else {
                  creditColumn = i;
                }

                // splitStartColumn becomes the highest mapped trailing column seen so far. For
                // rows of 10 fields or fewer it is pushed to the last column, so short files never
                // produce extra-column splits. For example, with 6 fields it becomes 5.
                splitStartColumn = Math.max(splitStartColumn, memoColumn);
                splitStartColumn = Math.max(splitStartColumn, memoAddOnColumn);
                splitStartColumn = Math.max(splitStartColumn, totalColumn);
                splitStartColumn = Math.max(splitStartColumn, totalColumn2);
                splitStartColumn = Math.max(splitStartColumn, totalColumn3);
                splitStartColumn = Math.max(splitStartColumn, balanceColumn);
                splitStartColumn = Math.max(splitStartColumn, clearedColumn);
                splitStartColumn = Math.max(splitStartColumn, typeColumn);
                if (lfcount <= 10 && splitStartColumn < lfcount) splitStartColumn = lfcount - 1;
              }
              // end of Header Lookup functionality
            } else {

              // If header has been found,
              // check column settings in field values to update field variables

              boolean bExtra = false;
              // Once a header is known, each cell is copied into the value field for its column.
              // Which columns are read depends on sectionType.
              if (sectionType.equals("Invst")) {
                if (i == dateColumn) dateValue = field;
                else if (i == actionColumn) actionValue = field;
                else if (i == symbolColumn) securityValue = field;
                else if (i == securityNameColumn) securityName = field;
                else if (i == clearedColumn) clearedValue = field;
                else if (i == quantityColumn) quantityValue = field;
                else if (i == priceColumn) priceValue = MultipartPost.stripCurrency(field);
                else if (i == totalColumn || i == totalColumn2 || i == totalColumn3) amountValue = MultipartPost.stripCurrency(field);
                else if (i == commissionColumn) commissionValue = MultipartPost.stripCurrency(field);
                else if (i == categoryColumn) categoryValue = field;
                else if (i == memoColumn) memoValue = field;
                else if (i == memoAddOnColumn) memoAddOn = field;
                else if (i == transferColumn) transferAccount = field;
                else if (i == cusipColumn) cusipValue = field;
                else if (i == transactionIdColumn) transactionIdValue = field;
              } else if (sectionType.equals("Memorized")) {
                // For memorized rows the type column supplies the action. Any unmapped non-empty
                // cell past splitStartColumn is flagged as an extra-column split.
                if (i == typeColumn) actionValue = field;
                else if (i == totalSumColumn) amountValue = MultipartPost.stripCurrency(field);
                else if (i == totalColumn || i == totalColumn2 || i == totalColumn3) amountValue = MultipartPost.stripCurrency(field);
                else if (i == payeeColumn) payeeValue = field;
                else if (i == categoryColumn) categoryValue = field;
                else if (i == tagColumn) tagValue = field;
                else if (i == memoColumn) memoValue = field;
                else if (i == memoAddOnColumn) memoAddOn = field;
                else if (i == columnIndexes[0]) memorizedSplits[0] = field;
                else if (i == columnIndexes[1]) memorizedSplits[1] = field;
                else if (i == columnIndexes[2]) memorizedSplits[2] = field;
                else if (i == columnIndexes[3]) memorizedSplits[3] = field;
                else if (i == columnIndexes[4]) memorizedSplits[4] = field;
                else if (i == columnIndexes[5]) memorizedSplits[5] = field;
                else if (i == columnIndexes[6]) memorizedSplits[6] = field;
                else if (i > splitStartColumn && field.length() > 0) bExtra = true;
              } else if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Oth L") || sectionType.equals("Oth A")) {
                // Credit and debit cells count only if they contain a non-zero digit, so "0.00" in
                // one column does not replace the amount from the other. Debit text is forced
                // negative, for example "12.50" becomes "-12.50".
                if (i == dateColumn) dateValue = field;
                else if (i == numberColumn) numberValue = field;
                else if (i == payeeColumn) payeeValue = field;
                else if (i == originalPayeeColumn) originalPayee = field;
                else if (i == clearedColumn) clearedValue = field;
                else if (i == totalColumn || i == totalColumn2 || i == totalColumn3) amountValue = MultipartPost.stripCurrency(field);
                else if (i == creditColumn && field.matches(".*[1-9].*")) {
                  amountValue = MultipartPost.stripCurrency(field);
                }
                else if (i == debitColumn && field.matches(".*[1-9].*")) {
                  amountValue = MultipartPost.stripCurrency(field);
                  if (!amountValue.startsWith("-")) amountValue = "-" + amountValue;
                }
                else if (i == categoryColumn) categoryValue = field;
                else if (i == tagColumn) tagValue = field;
                else if (i == memoColumn) memoValue = field;
                else if (i == memoAddOnColumn) memoAddOn = field;
                else if (i == typeColumn) actionValue = field;
                else if (i == transactionIdColumn) transactionIdValue = field;
                else if (splitCount >= 0) {
                  // When named split columns exist, cells are matched to split slots and the
                  // header's sign is applied. For example, "3.00" under "Split<-Fee>" becomes
                  // -3.0. Extra-column splits are only collected when there are no named split
                  // columns.
                  for (int j = 0; j <= splitCount; j++) {
                    if (i == splitColumns[j] && field.length() > 0) {
                      values[j] = parseDouble(field);
                      if (splitSigns[j] != 0) values[j] = splitSigns[j] * Math.abs(values[j]);
                    }
                  }
                }
                else if (i > splitStartColumn && field.length() > 0) bExtra = true;
              } else if (sectionType.equals("Prices")) {
                if (i == dateColumn) dateValue = field;
                else if (i == symbolColumn) securityValue = field;
                else if (i == priceColumn) priceValue = field;
              } else if (sectionType.equals("Security")) {
                if (i == securityNameColumn) securityName = field;
                else if (i == symbolColumn) securityValue = field.toUpperCase();
                else if (i == typeColumn) actionValue = field;
                else if (i == abbrevColumn) securityAbbrev = field;
                else if (i == ratingColumn) ratingValue = field;
                else if (i == cusipColumn) cusipValue = field;
                else if (i == quantityColumn) quantityValue = field;
                else if (i == totalColumn) amountValue = field;
              } else if (sectionType.equals("Account")) {
                if (i == payeeColumn) payeeValue = field;
                else if (i == typeColumn) actionValue = field;
                else if (i == totalColumn) amountValue = field;
                else if (i == memoColumn) memoValue = field;
              } else if (sectionType.equals("Tag")) {
                if (i == payeeColumn) payeeValue = field;
                else if (i == memoColumn) memoValue = field;
              } else if (sectionType.equals("Cat")) {
                if (i == payeeColumn) payeeValue = field;
                else if (i == typeColumn) actionValue = field.toUpperCase();
                else if (i == symbolColumn) securityValue = field;
                else if (i == memoColumn) memoValue = field;
              }

              // Extra columns after the known ones are read as category, description, amount triples

              if (bExtra && currentFields != null) {
                // Extra cells form repeating groups of category, description and amount after
                // splitStartColumn. With splitStartColumn 5, column 6 is a category, 7 a
                // description, and 8 the amount. Category and description are written to slot
                // csc+1 before the amount advances csc, so one group fills one slot; only amounts
                // matching an optional "$", sign, digits and up to two decimals count.
                if (currentFields[i] == null || !(currentFields[i].equalsIgnoreCase("ignore") || currentFields[i].equalsIgnoreCase("other"))) {
                  int m = (i - splitStartColumn) % 3;
                  if (m == 1) splitCategories[csc+1] = field;
                  else if (m == 2) splitDescrip[csc+1] = field;
                  else if (m == 0 && field.matches("^\\$?(-?|\\+?)[\\d]*\\.?\\d{0,2}$")) {
                    csc++;
                    values[csc] = parseDouble(field);
                  }
                }
              }
            }
          }
        }
//-------------------------------------------------------------------------------------------------------------------------------

        // Continue processing if we still need to find a section
        // Check if there is a column which matches a date pattern

        if (lfcount >= 3 && bInSection == false) {
          // When no section is open yet, the header row's mapped columns decide the section type.
          String lsLine = sLine.toLowerCase();

          if (dateColumn >= 0) {
            // A date column plus either an amount column or both credit and debit columns marks a
            // transaction file.
            if (lfcount >= 3 && (totalColumn >= 0 || creditColumn >= 0 && debitColumn >= 0)) {

              // if user has selected an account type, default to that, if yes, skip the logic afterwards
              String expectedType = writer.account.getAccountType();
              // An account type chosen by the user overrides every inference below.
              if (expectedType != null) {
                sectionType = AccountTypeNames.toShortName(expectedType);
              } else if (quantityColumn >= 0 && priceColumn >= 0) {
                // Quantity and price columns mean investments. The action falls back to the type
                // column, then the description column; without any of these the type is cleared
                // and the line is skipped.
                if (actionColumn < 0) actionColumn = typeColumn;
                if (actionColumn < 0) actionColumn = payeeFallbackColumn;
                if (actionColumn < 0) { sectionType = ""; continue; }
                sectionType = "Invst";
              } else if (symbolColumn > 0 && priceColumn > 0) {
                sectionType = "Prices";
              }
              if (sectionType.length() < 2) {  // no header detected yet

                // Keywords anywhere in the header line choose the type: check or deposit/withdraw
                // words give Bank, and reference-number words give CCard. Otherwise "transaction",
                // "type" or "name" in the line gives Bank, and anything else gives CCard.
                Pattern check = Pattern.compile("\\b(check *#|check *no|check *num.*)\\b");
                Pattern ref = Pattern.compile("\\b(ref *#|ref *no|ref *num.*|reference *#|reference *no|reference *num.*)\\b");
                Pattern dep = Pattern.compile("\\b(deposit|withdraw.*)\\b");
                if (check.matcher(lsLine).find() || dep.matcher(lsLine).find())
                  sectionType = "Bank";
                else if (ref.matcher(lsLine).find()) {
                  sectionType = "CCard";
                }

                if (sectionType.length() < 2) {
                  if (!(lsLine.contains("transaction") || lsLine.contains("type") || lsLine.contains("name")))
                    sectionType = "CCard";
                  else
                    sectionType = "Bank";
                }
              }
            }
          } else {
            // Without a date column, a symbol column means a security list, an amount column means
            // memorized transactions, and "category" or "name" in the line means a category or
            // account list.
            if (symbolColumn >= 0) {
              sectionType = "Security";
              if (securityNameColumn < 0 && payeeColumn >= 0) securityNameColumn = payeeColumn;
            } else if (totalColumn >= 0)
              sectionType = "Memorized";
            else if (lsLine.contains("category"))
              sectionType = "Cat";
            else if (lsLine.contains("name"))
              sectionType = "Account";
          }
          // A recognised type opens the section. Otherwise the line is reported once as an unknown
          // header, unless a header attempt was already made.
          if (sectionType.length() > 1) {
            bInSection = true;
            beginSection(0);
          } else if (!headerAttempted)
            status.append(lineCount + ": Unknown section header type\n");
        }

        // The header is validated once. After a failed attempt, later lines with two or more
        // fields are skipped here while headerAttempted stays set.
        if (!headerFound && lfcount >= 2) {
          if (headerAttempted) continue;
          headerAttempted = true;

          if (sectionType.equals("Invst")) {
            // An investment header needs a date column and at least two of the quantity, amount
            // and price columns. For example, quantity and amount without price passes with a
            // count of 2.
            if (dateColumn < 0 || (quantityColumn >= 0 ? 1 : 0) + (totalColumn >= 0 ? 1 : 0) + (priceColumn >= 0 ? 1 : 0) < 2) {
              status.appendlnWarn("Incomplete header for investment account.\n");
              reportPreviewHint();
              continue;
            }
            if (actionColumn < 0 && typeColumn >= 0) actionColumn = typeColumn;
            if (actionColumn < 0 && payeeFallbackColumn >= 0) actionColumn = payeeFallbackColumn;
            // With no action column, the memo column is still enough, because the action can be
            // derived from memo text later.
            if (actionColumn < 0 && memoColumn < 0) {
              status.appendlnWarn(lineCount + ": Incomplete header for investment account.\n");
              reportPreviewHint();
              continue;
            }
            if (securityNameColumn < 0 && payeeColumn > 0) securityNameColumn = payeeColumn;
            // When an action column exists, the description column fills in for a missing memo.
            if (memoColumn < 0 && actionColumn >= 0 && payeeFallbackColumn >= 0) memoColumn = payeeFallbackColumn;
          }
          if (sectionType.equals("Prices")) {
            if (dateColumn < 0 || symbolColumn < 0 || priceColumn < 0) {
              status.appendlnWarn("Incomplete header for security prices.\n");
              reportPreviewHint();
              continue;
            }
          }
          if (sectionType.equals("Security")) {
            if (symbolColumn < 0 || securityNameColumn < 0) {
              status.appendlnWarn(lineCount + ": Incomplete header for security list.\n");
              reportPreviewHint();
              continue;
            }
          }
          if (sectionType.equals("Account")) {
            if (payeeColumn < 0) {
              status.appendlnWarn(lineCount + ": Incomplete header for account list.\n");
              reportPreviewHint();
              continue;
            }
          }
          if (sectionType.equals("Cat")) {
            if (payeeColumn < 0) {
              if (categoryColumn <0 ) {
                status.appendlnWarn(lineCount + ": Incomplete header for category list.\n");
                reportPreviewHint();
                continue;
              }
              payeeColumn = categoryColumn;
            }
          }
          if (sectionType.equals("Account")) {
            if (payeeColumn < 0) {
              status.appendlnWarn(lineCount + ": Incomplete header for account list.\n");
              reportPreviewHint();
              continue;
            }
          }
          if (sectionType.equals("Memorized")) {
            if (totalColumn < 0) {
              status.appendlnWarn(lineCount + ": Incomplete header for memorized transactionst.\n");
              reportPreviewHint();
              continue;
            }
          }
          // Bank-like sections need a date column. An amount column wins over credit and debit
          // columns, which are then disabled. Without one, both credit and debit columns are
          // required, unless a gross split with a fee or refund split exists or there are at least
          // three named split columns, in which case the net is computed from the splits.
          if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Oth A") || sectionType.equals("Oth L")) {
            if (dateColumn < 0) {
              status.appendlnError(lineCount + ": Do not have a date column.\n");
              reportPreviewHint();
              continue;
            }
            if (totalColumn >= 0) {
              if (creditColumn >= 0 || debitColumn >= 0)
                status.appendlnWarnEvenIfBlocked("Have amount column plus credit and/or debit column. Just using amount.\n");
              creditColumn = debitColumn = -1;
            } else if (creditColumn < 0 || debitColumn < 0) {
              if (splitGrossColumn >= 0 && (splitFeeColumn >= 0 || splitRefundColumn >= 0) || splitCount > 1) {
                status.appendlnImpt("No amount column found, will calcuate net amount from gross/splits");
              } else {
                if (creditColumn < 0 && debitColumn < 0) {
                  status.appendlnError("Do not have an amount column.\n");
                  reportPreviewHint();
                  continue;
                }
                if (creditColumn < 0 || debitColumn < 0) {
                  status.appendlnError("Do not have both credits and debits columns.\n");
                  reportPreviewHint();
                  continue;
                }
              }
            }
          }

          // Clearing headerAttempted here lets a later header in a new section be validated again.
          headerFound = true;
          headerAttempted = false;

          // Compress and update columns to similar or empty fields..

          if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Memorized")) {
            // Payee falls back to the description column. If that is missing and there is no memo
            // add-on column, the memo column is moved to payee.
            if (payeeColumn < 0) {
              payeeColumn = payeeFallbackColumn;
              payeeFallbackColumn = -1;
              if (payeeColumn < 0 && memoAddOnColumn < 0) {
                payeeColumn = memoColumn;
                memoColumn = -1;
              }
              if (payeeColumn < 0)
                status.appendlnWarnEvenIfBlocked("Warning: No Payee column found, Payee names will be 'Credit' or 'Debit'.");
            }
            if (typeColumn < 0 && actionColumn > 0)
              typeColumn = actionColumn;
          }

          // A missing memo takes the description column, or for credit cards the number column,
          // which is then no longer read as a number.
          if (memoColumn < 0) {
            if (payeeFallbackColumn > 0) {
              memoColumn = payeeFallbackColumn; payeeFallbackColumn = -1;
            } else if (sectionType.equals("CCard") && numberColumn > 0) {
              memoColumn = numberColumn; numberColumn = -1;
            }
          }

          if (headerFound == false) continue;

          // The header titles are copied because sline is overwritten by every later row.
          currentFields = sline.clone();

          // Lists every amount column by letter, for example "C or E" when the first and second
          // amount columns are C and E.
          String total = (totalColumn >= 0) ? columnLetter(totalColumn) : "";
          total += (totalColumn2 >= 0) ? " or " + columnLetter(totalColumn2) : "";
          total += (totalColumn3 >= 0) ? " or " + columnLetter(totalColumn3) : "";
          if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Memorized") || sectionType.equals("Oth A") || sectionType.equals("Oth L")) {
            if (dateColumn >= 0) status.append("    Using column " + columnLetter(dateColumn) + " (" + sline[dateColumn] + ") for Date\n");
            if (typeColumn >= 0) status.append("    Using column " + columnLetter(typeColumn) + " (" + sline[typeColumn] + ") for Type\n");
            if (numberColumn >= 0) status.append("    Using column " + columnLetter(numberColumn) + " (" + sline[numberColumn] + ") for Number\n");
            if (payeeColumn >= 0) status.append("    Using column " + columnLetter(payeeColumn) + " (" + sline[payeeColumn] + ") for Payee\n");
            if (categoryColumn >= 0) status.append("    Using column " + columnLetter(categoryColumn) + " (" + sline[categoryColumn] + ") for " + (writer.wsubtype.equals("QB") ? "Account" : "Category") + "\n");
            if (tagColumn >= 0) status.append("    Using column " + columnLetter(tagColumn) + " (" + sline[tagColumn] + ") for Tag\n");
            if (totalColumn >= 0) status.append("    Using column " + total + " (" + sline[totalColumn] + ") for Amount\n");
            if (creditColumn >= 0) status.append("    Using column " + columnLetter(creditColumn) + " (" + sline[creditColumn] + ") for Credits\n");
            if (debitColumn >= 0) status.append("    Using column " + columnLetter(debitColumn) + " (" + sline[debitColumn] + ") for Debits\n");
            if (clearedColumn >= 0) status.append("    Using column " + columnLetter(clearedColumn) + " (" + sline[clearedColumn] + ") for Cleared\n");
            if (memoColumn >= 0) status.append("    Using column " + columnLetter(memoColumn) + " (" + sline[memoColumn] + ") for Memo\n");
            if (memoAddOnColumn >= 0) status.append("    Using column " + columnLetter(memoAddOnColumn) + " (" + sline[memoAddOnColumn] + ") for Memo Add-on\n");
            if (transactionIdColumn >= 0) status.append("    Using column " + columnLetter(transactionIdColumn) + " (" + sline[transactionIdColumn] + ") for Transaction ID\n");
            if (splitCount > 0) {
              for (int j = 0; j <= splitCount; j++)
                status.append("    Using column " + columnLetter(splitColumns[j]) + " (" + sline[splitColumns[j]] + ") for Split " + splitNames[j] + "\n");
            } else {
              status.append("    Using column " + columnLetter(splitStartColumn + 1) + " as the start of any Splits\n");
            }
          } else if (sectionType.equals("Invst")) {
            status.append("    Using column " + columnLetter(dateColumn) + " (" + sline[dateColumn] + ") for Date\n");
            if (actionColumn >= 0)
              status.append("    Using column " + columnLetter(actionColumn) + " (" + sline[actionColumn] + ") for Action\n");
            if (securityNameColumn >= 0)
              status.append("    Using column " + columnLetter(securityNameColumn) + " (" + sline[securityNameColumn] + ") for Security Name\n");
            if (symbolColumn >= 0)
              status.append("    Using column " + columnLetter(symbolColumn) + " (" + sline[symbolColumn] + ") for Symbol\n");
            if (quantityColumn >= 0)
              status.append("    Using column " + columnLetter(quantityColumn) + " (" + sline[quantityColumn] + ") for Quantity\n");
            if (priceColumn >= 0)
              status.append("    Using column " + columnLetter(priceColumn) + " (" + sline[priceColumn] + ") for Price\n");
            if (commissionColumn >= 0)
              status.append("    Using column " + columnLetter(commissionColumn) + " (" + sline[commissionColumn] + ") for Commission\n");
            if (totalColumn >= 0)
              status.append("    Using column " + total + " (" + sline[totalColumn] + ") for Total\n");
            if (memoColumn >= 0)
              status.append("    Using column " + columnLetter(memoColumn) + " (" + sline[memoColumn] + ") for Memo\n");
            if (memoAddOnColumn >= 0)
              status.append("    Using column " + columnLetter(memoAddOnColumn) + " (" + sline[memoAddOnColumn] + ") for Memo Add-on\n");
          }
          if (swapSigns) status.appendlnImptEvenIfBlocked("Switching signs - changing all positive amounts to negative and visa versa\n");
          // The header row itself is never written as a transaction.
          continue;
        }

        // Process a transaction or list record once the header is known

        if (headerFound) {
          if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Invst") || sectionType.equals("Prices")
                  || sectionType.equals("Oth L") || sectionType.equals("Oth A")) {
            // parseDate also sets currentDate, which the status messages and writer calls below
            // use for this row.
            if (!parseDate(dateValue)) {
              // In Preview mode the file's own header row fails the date test, so it is reported
              // as replaced by the Preview settings rather than as a missing date.
              if (previewMode && lineCount <= 1)
                status.appendlnImpt(lineCount + " SKIPPED - Using Preview settings instead of header");
              else
                status.appendlnWarn(lineCount + " SKIPPED - No transaction date found");
              skipCount++;
              continue;
            }
            // Rows whose amount text does not parse to a number are skipped. Rows in list sections
            // do not go through this check and keep a totalAmount of 0.
            totalAmount = parseDouble(amountValue);
            if (Double.isNaN(totalAmount)) {
              status.appendlnWarn(lineCount + " SKIPPED - No valid amount found");
              skipCount++;
              continue;
            }
          }
          // If the writer refused the section, rows are silently dropped and are not counted as
          // skipped.
          if (!sectionStarted) continue;
          // The uncleaned payee is kept in originalPayee so the memo prefix can show the text as
          // it appeared in the file.
          if (payeeMapper != null) {
            originalPayee = payeeValue;
            payeeValue = payeeMapper.clean(payeeValue, dateParser);
          }
          if (payeeInMemo) memoValue = (originalPayee.length() > 0 ? originalPayee : payeeValue) + " " + memoValue;
          if (memoAddOn.length() > 0) memoValue = memoValue + " " + memoAddOn;
          memoValue = memoValue.trim();

          if (sectionType.equals("Invst")) {
            shares = parseAmount(quantityValue);
            // A purely numeric action cell is discarded, so the action is derived from the memo
            // instead.
            if (actionValue.matches("^\\d+$")) actionValue = "";
            memoValue = memoValue.replaceAll("^\\*+", "");
            String lcMemo = memoValue.toLowerCase();
            // Reinvestment is flagged by reinvest words in the memo or an action of exactly
            // "reinv". The flag picks the Reinv variants below.
            boolean reinvest = reinvestPattern.matcher(lcMemo).find() || actionValue.toLowerCase().equals("reinv");

            // Derive the action from the memo when no usable action is given
            if (actionValue.length() < 3 || actionValue.toLowerCase().equals("other")) {
              // Without a usable action, memo keywords are tried in order: buy, sell, dividend,
              // expense, income. Memos without journal or transfer words become ReinvDiv or Cash;
              // a journal memo with no symbol becomes Cash; transfer memos take their direction
              // from out words first, then in words, and are skipped if neither appears. Capital
              // gain words then override the result.
              actionValue = "";
              if (buyPattern.matcher(lcMemo).find()) actionValue = "Buy";
              else if (sellPattern.matcher(lcMemo).find()) actionValue = "Sell";
              else if (dividendPattern.matcher(lcMemo).find()) actionValue = reinvest ? "ReinvDiv" : "Div";
              else if (expensePattern.matcher(lcMemo).find()) actionValue = "MiscExp";
              else if (incomePattern.matcher(lcMemo).find()) actionValue = "MiscInc";
              else if (!journalPattern.matcher(lcMemo).find() && !transferWordPattern.matcher(lcMemo).find()) {
                if (reinvest) actionValue = "ReinvDiv";
                else if (cashPattern.matcher(lcMemo).find() || marginPattern.matcher(lcMemo).find() || expensePattern.matcher(lcMemo).find()
                        || incomePattern.matcher(lcMemo).find()) actionValue = "Cash";
              } else if (journalPattern.matcher(lcMemo).find() && securityValue.length() == 0) {
                actionValue = "Cash";
              } else if (!outPattern.matcher(lcMemo).find() && !transferOutPattern.matcher(lcMemo).find()) {
                if (!inPattern.matcher(lcMemo).find() && !transferInPattern.matcher(lcMemo).find()) {
                  status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - No transfer direction found");
                  skipCount++;
                  continue;
                }
                actionValue = securityValue.length() == 0 ? "XIn" : "ShrsIn";
              } else {
                actionValue = securityValue.length() == 0 ? "XOut" : "ShrsOut";
              }
              if (longTermPattern.matcher(lcMemo).find()) actionValue = reinvest ? "ReinvLG" : "CGLong";
              else if (shortTermPattern.matcher(lcMemo).find()) actionValue = reinvest ? "ReinvSh" : "CGShort";
              // No keyword matched, so actionValue is still empty and the row is skipped.
              if (actionValue.length() < 3) {
                status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - No investment action found");
                skipCount++;
                continue;
              }
            }

            // Normalize the action name
            String lcAction = actionValue.toLowerCase();
            boolean hasSecurity = securityName.length() > 0 || securityValue.length() > 0;
            // Free-form action text is mapped to the writer's action names, for example "Bought"
            // to Buy. The order matters: buy before sell, dividend before interest, and out words
            // before in words. Anything unmatched keeps its text and must pass the lookup below.
            if (buyPattern.matcher(lcAction).find()) actionValue = "Buy";
            else if (sellPattern.matcher(lcAction).find()) actionValue = "Sell";
            else if (dividendPattern.matcher(lcAction).find()) actionValue = reinvest ? "ReinvDiv" : "Div";
            else if (interestPattern.matcher(lcAction).find()) actionValue = reinvest ? "ReinvInt" : "IntInc";
            else if (!outPattern.matcher(lcAction).find() && !transferOutPattern.matcher(lcAction).find()) {
              if (!inPattern.matcher(lcAction).find() && !transferInPattern.matcher(lcAction).find()) {
                if (cashPattern.matcher(lcAction).find()) actionValue = "Cash";
                else if (marginPattern.matcher(lcAction).find()) actionValue = "MargInt";
                else if (incomePattern.matcher(lcAction).find()) actionValue = "MiscInc";
                else if (shortTermPattern.matcher(lcAction).find()) actionValue = "CGShort";
                else if (longTermPattern.matcher(lcAction).find()) actionValue = "CGLong";
                else if (expensePattern.matcher(lcAction).find()) actionValue = "MiscExp";
                else if (contributionPattern.matcher(lcAction).find()) actionValue = "Contrib";
                else if (journalPattern.matcher(lcAction).find() || transferWordPattern.matcher(lcAction).find()) {
                  // For journal or transfer actions the memo gives the direction. Failing that,
                  // with a non-cash security the sign of shares decides, so negative shares give
                  // ShrsOut, and zero shares skip the row.
                  if (outPattern.matcher(lcMemo).find()) actionValue = hasSecurity ? "ShrsOut" : "XOut";
                  else if (inPattern.matcher(lcMemo).find()) actionValue = hasSecurity ? "ShrsIn" : "XIn";
                  else if (incomePattern.matcher(lcMemo).find()) actionValue = "MiscInc";
                  else if (expensePattern.matcher(lcMemo).find()) actionValue = "MiscExp";
                  else if (hasSecurity && !securityValue.equalsIgnoreCase("cash")) {
                    if (shares == 0.0 || !hasSecurity) {
                      status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - No transfer direction found");
                      skipCount++;
                      continue;
                    }
                    actionValue = shares < 0.0 ? "ShrsOut" : "ShrsIn";
                  } else actionValue = "Cash";
                }
              } else {
                actionValue = hasSecurity ? "ShrsIn" : "XIn";
              }
            } else {
              actionValue = hasSecurity ? "ShrsOut" : "XOut";
            }
            // A Cash action is refined to MiscExp or MiscInc when the memo shows an expense or
            // income word.
            if (actionValue.equals("Cash")) {
              if (expensePattern.matcher(lcMemo).find()) actionValue = "MiscExp";
              else if (incomePattern.matcher(lcMemo).find()) actionValue = "MiscInc";
            }
            // Dividends mentioning long- or short-term gains become capital gain actions. A
            // non-reinvest dividend with shares but zero amount becomes ReinvDiv, for example 2.5
            // shares with a total of 0.
            if (actionValue.indexOf("Div") >= 0) {
              if (longTermPattern.matcher(lcAction).find() || longTermPattern.matcher(lcMemo).find()) {
                actionValue = reinvest ? "ReinvLG" : "CGLong";
              } else if (shortTermPattern.matcher(lcAction).find() || shortTermPattern.matcher(lcMemo).find()) {
                actionValue = reinvest ? "ReinvSh" : "CGShort";
              } else if (!reinvest && shares >= 0.001 && totalAmount == 0.0) {
                actionValue = "ReinvDiv";
              }
            }
            String actionLc = actionValue.toLowerCase();
            // A buy or sell with no symbol but money market words is booked against a security
            // named "Money Market".
            if ((actionLc.indexOf("buy") == 0 || actionLc.indexOf("sell") == 0)
                    && securityValue.length() == 0 && (moneyMarketPattern.matcher(lcMemo).find() || moneyMarketPattern.matcher(lcAction).find())) {
              securityValue = "Money Market";
            }
            // Amounts are stored positive for every action except Cash, because the action itself
            // carries the direction.
            if (totalAmount < 0.0 && !actionValue.equals("Cash")) totalAmount = -totalAmount;
            // Without a price cell, money market wording implies a unit price of 1.0, and
            // otherwise the price is left at 0 to be derived below.
            if (priceValue.length() > 0) price = parseAmount(priceValue);
            else if (!moneyMarketPattern.matcher(actionLc).find() && !moneyMarketPattern.matcher(lcMemo).find()) price = 0.0;
            else price = 1.0;
            // An explicit commission is taken as absolute. Otherwise it is inferred as shares ×
            // price − total: 10 × 25.00 − 245.00 gives 5.00, while a negative or sub-cent result
            // becomes 0.
            if (commissionValue.length() > 0) {
              commissionAmount = Math.abs(parseAmount(commissionValue));
            } else if (shares > 0.05 && price > 0.01 && totalAmount > 1.0) {
              commissionAmount = shares * price - totalAmount;
              if (commissionAmount < 0.01) commissionAmount = 0.0;
            }
            QIFInvActions.Action action = null;
            if (actionLc.length() > 2) action = QIFInvActions.lookup(actionLc);
            // Actions unknown to QIFInvActions, or shorter than three characters, skip the row.
            if (action == null) {
              status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - Invalid investment action '" + actionValue + "'");
              skipCount++;
              continue;
            }
            if (shares < 0.0 && action.sfactor < 0) shares = -shares;
            // Each missing value among price, shares and total is derived from the other two. For
            // example, total 1005, commission 5 and 10 shares give a price of 100.
            if (price <= 0.0 && shares > 0.0 && totalAmount > 0.0) price = (totalAmount - commissionAmount) / shares;
            if (shares <= 0.0 && price > 0.0 && totalAmount > 0.0) shares = (totalAmount - commissionAmount) / price;
            if (totalAmount <= 0.0 && shares > 0.0 && price > 0.0) totalAmount = shares * price;
            SymbolEntry info;
            // A symbol found in stockSymbols supplies the canonical security name.
            if (securityValue.length() > 0 && (info = SymbolEntry.findBySymbol(stockSymbols, securityValue)) != null) {
              securityName = info.name;
            }

            // Extract the security name from the memo text
            if (action.stock && securityName.length() <= 0 && memoValue.length() >= MAX_SYMBOL_LENGTH) {
              Matcher matcher = null;
              int actionPos = -1;
              if (actionValue.equalsIgnoreCase("Buy") && (matcher = buyPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if (actionValue.equalsIgnoreCase("Sell") && (matcher = sellPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if ((actionValue.equalsIgnoreCase("Div") || actionValue.equalsIgnoreCase("ReinvDiv"))
                      && (matcher = dividendPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if (actionValue.equalsIgnoreCase("ReinvDiv") && (matcher = reinvestPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if ((actionValue.equalsIgnoreCase("ShrsIn") || actionValue.equalsIgnoreCase("ShrsOut"))
                      && (matcher = transferWordPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if (actionValue.equalsIgnoreCase("ShrsIn") && (matcher = transferInPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if (actionValue.equalsIgnoreCase("ShrsOut") && (matcher = transferOutPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if ((actionValue.equalsIgnoreCase("CGShort") || actionValue.equalsIgnoreCase("ReinvSh"))
                      && (matcher = shortTermPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              } else if ((actionValue.equalsIgnoreCase("CGLong") || actionValue.equalsIgnoreCase("ReinvLg"))
                      && (matcher = longTermPattern.matcher(lcMemo)).find()) {
                actionPos = matcher.start();
              }
              Matcher dateMatcher = datePattern.matcher(lcMemo);
              int datePos = dateMatcher.find() ? dateMatcher.start() : -1;
              Matcher numberMatcher = numberPattern.matcher(lcMemo);
              int numberPos = numberMatcher.find() ? numberMatcher.start() : -1;
              Matcher noiseMatcher = noisePattern.matcher(lcMemo);
              int noisePos = noiseMatcher.find() ? noiseMatcher.start() : -1;
              if (actionPos == 0) {
                securityName = matcher.replaceAll("");
                Matcher cleanup;
                if ((cleanup = reinvestPattern.matcher(securityName)).find()) securityName = cleanup.replaceAll("");
                if ((cleanup = datePattern.matcher(securityName)).find()) securityName = cleanup.replaceAll("");
                if ((cleanup = numberPattern.matcher(securityName)).find()) securityName = cleanup.replaceAll("");
                if ((cleanup = noisePattern.matcher(securityName)).find()) securityName = cleanup.replaceAll("");
                securityName = securityName.toUpperCase();
              } else if ((actionPos < 0 || actionPos > 2) && (datePos < 0 || datePos > 2) && (numberPos < 0 || numberPos > 2)) {
                int length = memoValue.length();
                if (actionPos > 0) length = Math.min(length, actionPos);
                if (datePos > 0) length = Math.min(length, datePos);
                if (numberPos > 0) length = Math.min(length, numberPos);
                if (noisePos > 0) length = Math.min(length, noisePos);
                securityName = memoValue.substring(0, length);
              }
              securityName = securityName.replaceAll("[:;\\(\\)]", "").trim();
            }
            // Stock actions need a name or a symbol. A symbol longer than MAX_SYMBOL_LENGTH is
            // dropped, a name short enough is reused as the symbol, and a row with neither is
            // skipped.
            if (action.stock) {
              if (securityName.length() == 0) securityName = securityValue;
              if (securityValue.length() > MAX_SYMBOL_LENGTH) securityValue = "";
              if (securityValue.length() == 0 && securityName.length() <= MAX_SYMBOL_LENGTH) securityValue = securityName;
              if (securityName.length() == 0 && securityValue.length() == 0) {
                status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - No security name found");
                skipCount++;
                continue;
              }
            }
            SymbolEntry known;
            // A known symbol overrides the name and supplies the CUSIP and the security type from
            // the symbol list.
            if ((known = SymbolEntry.findBySymbol(stockSymbols, securityValue)) != null) {
              securityName = known.name;
              cusipValue = known.cusip;
              securityType = known.alias;
            }
            // Two specific money fund symbols always receive fixed display names.
            if (securityValue.equals("SWZXX")) securityName = "Schwab Adv Csh Resrv Prem";
            if (securityValue.equals("SWCXX")) securityName = "Schwab CA Muni Money Fund";
            // Actions whose quantity flag is set need a positive share count.
            if (action.quantity && shares <= 0.0) {
              status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - No share quantity found");
              skipCount++;
              continue;
            }
            status.append(lineCount + ": " + currentDate.printw() + " " + actionValue + " " + securityName + "\n");
            // A bracketed category such as "[Savings]" is a transfer. It becomes the transfer
            // account "Savings", and the category is cleared; brackets on an explicit transfer
            // value are also removed.
            if ("".equals(transferAccount) && categoryValue.startsWith("[") && categoryValue.endsWith("]")) {
              transferAccount = categoryValue.substring(1, categoryValue.length() - 1);
              categoryValue = "";
            } else if (transferAccount.startsWith("[") && transferAccount.endsWith("]")) {
              transferAccount = transferAccount.substring(1, transferAccount.length() - 1);
            }
            // In brokerage accounts, actions with the xoption flag and no transfer account are
            // routed to the matching cash account.
            if (action.xoption && "".equals(transferAccount) && brokerageAccount) transferAccount = cashAccount;
            writer.writeInvestment(currentDate, transactionIdValue, action, securityName, securityValue, cusipValue, securityType, categoryValue,
                    transferAccount, clearedValue, memoValue, price, shares, commissionAmount, totalAmount, payeeValue);
          } else if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Memorized")
                  || sectionType.equals("Oth L") || sectionType.equals("Oth A")) {
            // Rows whose type text contains "failed" are dropped without counting as skipped.
            if (failedPattern.matcher(actionValue.toLowerCase()).find()) {
              status.appendlnWarn(lineCount + ": " + currentDate.printw() + " Skipping 'Failed' transaction");
              continue;
            }
            // Credit is tested after debit, so type text matching both patterns ends up as Credit.
            if (debitPattern.matcher(actionValue.toLowerCase()).find()) actionValue = "Debit";
            if (creditPattern.matcher(actionValue.toLowerCase()).find()) actionValue = "Credit";
            // An action other than Debit or "-", or an amount already carrying a minus sign, keeps
            // its sign and is only flipped when swapSigns is set. A Debit or "-" row with an
            // unsigned amount is forced negative, so "(20.00)" becomes "-20.00" and a positive
            // totalAmount is negated.
            if (!actionValue.equals("Debit") && !actionValue.equals("-") || amountValue.indexOf("-") >= 0) {
              if (swapSigns) {
                totalAmount = -totalAmount;
                amountValue = amountValue.startsWith("-") ? amountValue.substring(1) : "-" + amountValue;
              }
            } else {
              amountValue = "-" + amountValue.replaceAll("(\\(|\\))", "");
              if (totalAmount > 0.0) totalAmount = -totalAmount;
            }
            // Named splits with a magnitude over half a cent are counted and summed. A single
            // split equal to the total becomes the category instead, for example one "Shipping"
            // split of 4.99 on a 4.99 total. A zero total takes the split sum, and a mismatch of
            // more than half a cent only warns.
            int splitsUsed = 0;
            if (splitCount > 0) {
              double sum = 0.0;
              int lastSplit = 0;
              for (int j = 0; j <= splitCount; j++) {
                if (!Double.isNaN(values[j]) && Math.abs(values[j]) > 0.005) {
                  splitsUsed++;
                  lastSplit = j;
                  sum += values[j];
                }
              }
              if (splitsUsed == 1 && Math.abs(values[lastSplit] - totalAmount) < 0.005) {
                if (categoryValue.length() <= 0) categoryValue = splitNames[lastSplit];
                splitsUsed = 0;
              }
              if (totalAmount == 0.0 && splitsUsed > 0) {
                totalAmount = sum;
                amountValue = QTWriter.df2.format(totalAmount);
              }
              if (writer.doesSplits && splitsUsed > 0 && Math.abs(totalAmount - sum) > 0.005) {
                status.appendlnWarn(lineCount + ": " + currentDate.printw() + " Warning - Split amounts do not add up to total amount");
              }
            }
            if (sectionType.equals("Memorized")) {
              status.append(lineCount + ": " + payeeValue + " --> " + categoryValue + "  " + writer.getCurrencySymbol() + amountValue);
              // Memorized rows go to writeMemorized. Other bank-like rows go to writeBank, whose
              // last argument tells the writer that split records will follow.
              writer.writeMemorized(actionValue, payeeValue, categoryValue, tagValue, amountValue, memoValue, totalAmount, memorizedSplits);
            } else {
              status.append(lineCount + ": " + currentDate.printw() + " " + payeeValue + "  " + writer.getCurrencySymbol() + amountValue);
              writer.writeBank(currentDate, transactionIdValue, actionValue, payeeValue, categoryValue, tagValue, clearedValue, numberValue,
                      memoValue, totalAmount, splitsUsed > 0 || csc >= 0);
            }
            // Splits are written after the main record and before writeEOR. writeSplit returns how
            // many entries it produced, which is used only for the status line.
            if (writer.doesSplits) {
              int written = 0;
              if (splitsUsed > 0) {
                for (int j = 0; j <= splitCount; j++) {
                  if (!Double.isNaN(values[j]) && Math.abs(values[j]) > 0.005)
                    written += writer.writeSplit(values[j], splitNames[j], null, "");
                }
              } else if (csc >= 0) {
                for (int j = 0; j <= csc; j++) {
                  if (!Double.isNaN(values[j]))
                    written += writer.writeSplit(values[j], splitCategories[j], null, splitDescrip[j]);
                }
              }
              if (written > 1) {
                status.append("\n   .. " + (writer.doesDecompose ? "split into " + written + " transactions" : "with " + written + " splits"));
              }
            }
            // Ends the record, after any splits have been written.
            writer.writeEOR();
            status.append("\n");
          }
          if (sectionType.equals("Prices")) {
            // A price that is zero, negative or NaN fails the greater-than test, so the row is
            // skipped.
            if (!((price = parseDouble(priceValue)) > 0.0)) {
              status.appendlnWarn(lineCount + ": " + currentDate.printw() + " SKIPPED - Invalid security price");
              skipCount++;
              continue;
            }
            writer.writePrice(currentDate, securityValue, priceValue, price);
          }
          if (sectionType.equals("Cat")) {
            // The row counts as tax related if the cleared column, which a "tax related" title
            // also maps to, starts with "T", or if the symbol or memo column holds more than two
            // characters.
            boolean taxRelated = clearedValue.indexOf("T") == 0 || securityValue.length() > 2 || memoValue.length() > 2;
            writer.writeCategory(payeeValue, actionValue, taxRelated, securityValue, memoValue);
            status.append(lineCount + ": Created category " + payeeValue + "\n");
          }
          if (sectionType.equals("Tag")) {
            writer.writeTag(payeeValue, memoValue);
            status.append(lineCount + ": Created tag " + payeeValue + "\n");
          }
          if (sectionType.equals("Account")) {
            writer.writeAccount(payeeValue, null, actionValue, memoValue, amountValue, totalAmount, "");
            status.append(lineCount + ": Created account " + payeeValue + "\n");
          }
          if (sectionType.equals("Security")) {
            // Ratings outside 0..5 and abbreviations longer than two characters are cleared before
            // writing.
            int rating = 0;
            if (quantityValue.length() > 0) shares = parseDouble(quantityValue);
            if (amountValue.length() > 0) totalAmount = parseDouble(amountValue);
            if (ratingValue.length() > 0) rating = getInt(ratingValue);
            if (rating > 5 || rating < 0) rating = 0;
            if (securityAbbrev.length() > 2) securityAbbrev = "";
            writer.writeSecurity(securityName, securityValue, cusipValue, actionValue, securityAbbrev, rating, shares, totalAmount);
            status.append(lineCount + ": Created security " + securityName + "\n");
            // New symbols are added to stockSymbols, so investment rows later in the same run can
            // resolve their names.
            if (stockSymbols != null) {
              boolean found = false;
              for (SymbolEntry info : (ArrayList<SymbolEntry>) stockSymbols) {
                if (info.symbol.equals(securityValue)) {
                  found = true;
                  break;
                }
              }
              if (!found) stockSymbols.add(new SymbolEntry(securityName, securityValue, cusipValue, actionValue));
            }
          }
        }
      }

      // Closes the last section, reports totals and closes the writer output. The warning about
      // date settings appears only when more than one invalid date was found.
      endSection();
      status.appendlnImpt("Total: Processed " + lineCount + " Lines, " + skipCount + " Skipped.");
      if (idcount > 1) status.appendlnWarn("Found " + idcount + " invalid dates.\n   Please check the Settings for US/European Dates.\n");
      writer.closeOutput(status);
      return new Integer[]{writer.tcount, idcount};

    } catch (IOException ex) {
      // I/O failures are printed to standard output and end the conversion with a result of {0}.
      System.out.println("IOExeception: " + ex.getMessage());
      ex.printStackTrace();
    }
    return new Integer[]{0};
  }

  /**
   * Clears the column mapping and header state for a new section. A value of -1 marks a column as
   * absent, and currentDate starts as a new QDate.
   */
  private void resetSectionState() {
    transactionIdColumn = -1;
    securityNameColumn = -1;
    cusipColumn = -1;
    memoAddOnColumn = -1;
    memoColumn = -1;
    commissionColumn = -1;
    totalColumn3 = -1;
    totalColumn2 = -1;
    totalColumn = -1;
    priceColumn = -1;
    quantityColumn = -1;
    symbolColumn = -1;
    actionColumn = -1;
    dateColumn = -1;
    splitCount = -1;
    ratingColumn = -1;
    abbrevColumn = -1;
    debitColumn = -1;
    creditColumn = -1;
    payeeFallbackColumn = -1;
    balanceColumn = -1;
    transferColumn = -1;
    tagColumn = -1;
    categoryColumn = -1;
    clearedColumn = -1;
    payeeColumn = -1;
    typeColumn = -1;
    numberColumn = -1;
    for (int i = 0; i < columnIndexes.length; i++) columnIndexes[i] = -1;
    for (int i = 0; i < splitColumns.length; i++) splitColumns[i] = -1;
    brokerageAccount = false;
    headerFound = false;
    headerAccount = "";
    sectionType = "";
    // Starting at 0 means any unmapped column after the first can hold extra-column splits until
    // mapped columns raise the value.
    splitStartColumn = 0;
    sectionStartLine = lineCount;
    sectionStartSkips = skipCount;
    currentDate = new QDate();
  }

  /**
   * Account-type sections first open an account with writer.startAccount and log its reason on
   * refusal. startSection is then called for every type, and its result replaces sectionStarted.
   * linesback moves sectionStartLine back when the triggering line was already counted.
   */
  private void beginSection(int linesback) {
    if (sectionType.equals("CCard") || sectionType.equals("Bank") || sectionType.equals("Invst") || sectionType.equals("Oth A") || sectionType.equals("Oth L") ||
            sectionType.equals("Memorized")) {
      sectionStarted = writer.startAccount(sectionType, accountName, accountSuffix, null, subAccount, null, status);
      if (!sectionStarted)
        status.appendlnError("Account not processed.\n" + ((writer.accountreason.length() > 0) ? ("   " + writer.accountreason + "\n") : ""));
    }

    sectionStarted = writer.startSection(sectionType, status);
    if (sectionStarted) {
      String name = writer.getAccountname();
      if (name == null) name = "";
      if (headerFound) {
        if (sectionType.equals("Prices")) status.append("Starting Price Data at line " + lineCount + "\n");
        else if (sectionType.equals("Cat")) status.append("Starting Category List at line " + lineCount + "\n");
        else if (sectionType.equals("Security")) status.append("Starting Security List at line " + lineCount + "\n");
        else if (sectionType.equals("Account")) status.append("Starting Account List at line " + lineCount + "\n");
        else status.append("Starting section " + sectionType + ":" + name + " at line " + lineCount + "\n");
      } else status.append(lineCount + ": Starting section " + sectionType + ":" + name + " at line " + lineCount + "\n");
      sectionStartLine = lineCount - linesback;
      sectionStartSkips = skipCount;
    } else status.append(lineCount + ": Section " + sectionType + " not processed.\n" + ((writer.sectionreason.length() > 0) ? ("   " + writer.sectionreason + "\n") : ""));
  }

  /**
   * The summary is only printed for a section that started with a known header. accountName is
   * cleared there so the next section cannot reuse it. Any open account and the writer's section
   * are always closed.
   */
  private void endSection() {
    if (sectionStarted && headerFound) {
      String name = writer.getAccountname();
      if (name == null) name = "";
      if (sectionType.equals("Prices"))
        status.appendlnImpt("Finished Prices: " + (lineCount - sectionStartLine) + " Lines, " + writer.scount + " prices, " + (skipCount - sectionStartSkips) + " Skipped.");
      else if (sectionType.equals("Cat"))
        status.appendlnImpt("Finished Categories: " + (lineCount - sectionStartLine) + " Lines, " + writer.scount + " categories, " + (skipCount - sectionStartSkips) + " Skipped.");
      else if (sectionType.equals("Tag"))
        status.appendlnImpt("Finished Tags: " + (lineCount - sectionStartLine) + " Lines, " + writer.scount + " tags, " + (skipCount - sectionStartSkips) + " Skipped.\n\n");
      else if (sectionType.equals("Security"))
        status.appendlnImpt("Finished Securities: " + (lineCount - sectionStartLine) + " Lines, " + writer.scount + " securities, " + (skipCount - sectionStartSkips) + " Skipped.");
      else if (sectionType.equals("Account"))
        status.appendlnImpt("Finished Accounts: " + (lineCount - sectionStartLine) + " Lines, " + writer.scount + " accounts, " + (skipCount - sectionStartSkips) + " Skipped.");
      else if (sectionType.equals("Memorized"))
        status.appendlnImpt("Finished Memorized Transactions " + (lineCount - sectionStartLine) + " Lines, " + writer.scount + " Transactions, " + (skipCount - sectionStartSkips) + " Skipped.");
      else
        status.appendlnImpt("Finished Account " + name + ": " + (lineCount - sectionStartLine) + " Lines, " + (skipCount - sectionStartSkips) + " Skipped.");
      if (writer.ccount > 0 || writer.dcount > 0)
        status.appendlnImpt("Created " + writer.ccount + " credit(s) and " + writer.dcount + " debit(s).");
      status.appendln("");
      accountName = null;
    }
    if (writer.inaccount) writer.endAccount();
    writer.endSection();
  }

  /**
   * Convert treats a NaN from this as an unparseable amount or split value.
   */
  private double parseDouble(String arg) {
    return getDouble(arg);
  }

  private double parseAmount(String arg) {
    return getDouble0(arg);
  }

  /**
   * Returns true and sets currentDate for a valid date, and otherwise returns false. A value that
   * parses but is out of range is logged and counted in idcount.
   */
  private boolean parseDate(String sDate) {

    // Parses numeric dates (month/day order per the US date setting, or year first)
    // and alpha month forms like "apr 4, 2012"

    int p = -1;
    char[] sep = new char[] {'-','/','.'};
    int mn = 0;
    if (sDate == null) return false;
    sDate.trim();
    // Text shorter than 6 characters is never a date, and text longer than 13 characters is cut to
    // 12.
    if (sDate.length() < 6) return false;
    if (sDate.length() > 13) sDate = sDate.substring(0, 12);
    int ix = sDate.indexOf(' ');
    int ic = sDate.indexOf(',');
    String token;
    String yearPart;
    int dy;

    try {
      String dayPart;
      // The numeric branch is used when there is no space before index 3, or no comma at least two
      // characters after the space. A space at index 6 or later cuts off any time part.
      if (ix < 3 || ic < ix + 2) {
        if (ix >= 6) sDate = sDate.substring(0, ix);

        int i;
        // Takes the first of '-', '/' or '.' that appears past index 0. A separator at index 4
        // means the year comes first, as in YYYY-MM-DD; otherwise the first part must be one or
        // two digits.
        for (i = 0; i < 3 && (p = sDate.indexOf(sep[i])) <= 0; i++) {}
        if (p != 4) {
          if (p <= 0 || p > 2) return false;
          dayPart = sDate.substring(0, p);
          int q;
          if ((q = sDate.indexOf(sep[i], p + 1)) < 0) return false;
          // With a numeric middle part, the first part is the month and the middle part the day
          // (US order). A middle part of three or more characters is a month name, as in
          // DD-MON-YY.
          if ((token = sDate.substring(p + 1, q).toLowerCase()).length() < 3) {
            mn = getInt(dayPart);
            dayPart = token;
          }
          yearPart = sDate.substring(q + 1);
        } else {
          yearPart = sDate.substring(0, p);
          int q = sDate.indexOf(sep[i], p + 1);
          token = sDate.substring(p + 1, q);
          mn = getInt(token);
          dayPart = sDate.substring(q + 1);
        }
      } else {

        // Alpha month forms

        token = sDate.substring(0, 3).toLowerCase();
        dayPart = sDate.substring(ix + 1, ic);
        yearPart = sDate.substring(ic + 1).trim();
        int iy;
        if ((iy = yearPart.indexOf(' ')) >= 2) yearPart = yearPart.substring(0, iy);
      }
      dy = getInt(dayPart);
    } catch (Exception ee) {
      return false;
    }

    // A three-letter token is looked up as an English month abbreviation. Otherwise, when usDates
    // is false and the year is not first, day and month are swapped, so "04/05" is read as the 4th
    // of May.
    if (token != null && token.length() == 3) {
      if (token.equals("jan")) mn = 1;
      else if (token.equals("feb")) mn = 2;
      else if (token.equals("mar")) mn = 3;
      else if (token.equals("apr")) mn = 4;
      else if (token.equals("may")) mn = 5;
      else if (token.equals("jun")) mn = 6;
      else if (token.equals("jul")) mn = 7;
      else if (token.equals("aug")) mn = 8;
      else if (token.equals("sep")) mn = 9;
      else if (token.equals("oct")) mn = 10;
      else if (token.equals("nov")) mn = 11;
      else if (token.equals("dec")) mn = 12;
    } else if (usDates == false && p != 4) {
      int t = dy;
      dy = mn;
      mn = t;
    }
    int yr;
    // Two-digit years below 60 become 20xx and the rest 19xx, so 59 gives 2059 and 60 gives 1960.
    // The result must fall within 1960 to 2060.
    if ((yr = getInt(yearPart)) < 60) yr += 2000;
    else if (yr < 100) yr += 1900;

    if (dy > 0 && dy <= 31 && mn > 0 && mn <= 12 && yr >= 1960 && yr <= 2060) {
      currentDate = new QDate(mn, dy, yr);
      return true;
    }

    // Diagnose invalid values

    status.append(lineCount + ": Invalid date.\n");
    idcount++;
    return false;
  }

  /**
   * Removes trailing commas, so "a,b,," becomes "a,b". A line made only of commas, such as ",,,",
   * becomes "", and null or one-character lines are returned unchanged.
   */
  private static String stripTrailingCommas(String sLine2) {

    // Removes trailing empty comma fields

    if (sLine2 != null && sLine2.length() > 1) {
      do {
        if (!sLine2.substring(sLine2.length() - 1).equals(",")) return sLine2;
      } while (!(sLine2 = sLine2.substring(0, sLine2.length() - 1)).equals(","));
      sLine2 = "";
    }
    return sLine2;
  }

  /**
   * Splits a line into trimmed fields in sline and returns the field count. It returns the negated
   * count when a quoted field has no closing quote. Text between a closing quote and the next
   * separator is discarded.
   */
  private static int parseFields(String sLine, String[] sline, int lfcount, char fieldSeparator) {
    int count = 0;
    int pp = 0;
    String trimmed = sLine;

    // A negative count continues a quoted field that started on the previous line
    if (lfcount < 0) {
      // Resumes an open quoted field by prefixing the stored partial text and a quote to the new
      // line. For example, `a,"hello` returns -2, and a next line of `world",b` gives fields "a",
      // "helloworld" and "b".
      count = -lfcount - 1;
      sLine = "\"" + sline[count] + sLine;
    }
    for (; sLine.length() > 0; sLine = trimmed.substring(pp)) {
      boolean quoted = false;
      trimmed = sLine.trim();
      int ln = trimmed.length();
      if (ln == 0) return count;
      int qs;
      int lp;
      int cp = trimmed.indexOf('"');
      if (cp == 0) {
        boolean inquote = true;
        int from = qs = cp + 1;
        while (inquote) {
          cp = trimmed.indexOf('"', from);
          if (cp > 0) {
            // A doubled quote inside a quoted field is an escaped quote, so the search for the
            // closing quote continues past it.
            if (cp + 1 < ln && trimmed.charAt(cp + 1) == '"') {
              from = cp + 2;
              continue;
            }
            inquote = false;
          } else inquote = false;
        }

        if (cp > 0) {
          lp = cp;
          quoted = true;
          int sp = trimmed.indexOf(fieldSeparator, cp);
          if (sp > 0) {
            pp = sp + 1;
          } else {
            pp = -1;
          }
        } else {
          // No closing quote: the rest of the line is the field, and pp of -2 makes the method
          // return a negative count.
          lp = ln;
          pp = -2;
        }

      } else {
        qs = 0;
        int sp = trimmed.indexOf(fieldSeparator);
        if (sp >= 0) {
          lp = sp;
          pp = sp + 1;
        } else {
          lp = ln;
          pp = -1;
        }
      }

      String value = trimmed.substring(qs, lp).trim();
      // Inside quotes, doubled quotes, backslash-quote, backslash-t and double backslashes are
      // unescaped.
      if (quoted) {
        value = value.replace("\"\"", "\"");
        value = value.replace("\\\"", "\"");
        value = value.replace("\\t", "\t");
        value = value.replace("\\\\", "\\");
      }

      sline[count] = value;
      count++;
      if (pp <= 0) break;
    }

    if (pp < -1) return -count;
    else return count;
  }

  private void reportPreviewHint() {
    status.appendlnImpt(previewHint);
  }

  private String[] columnLetters = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

  /**
   * Turns a zero-based column index into a spreadsheet letter: 0 gives A, 25 gives Z, 26 gives AA,
   * 27 gives AB and 52 gives BA.
   */
  private String columnLetter(int colnum) {
    String ccol = "";
    if (colnum >= 26) ccol += columnLetters[colnum / 26 - 1];
    ccol += columnLetters[colnum % 26];
    return ccol;
  }

  /**
   * Returns the columnName of the first ColumnSpec in cleanupRules whose pattern is found in the
   * lower-cased line. If none matches, it returns the lower-cased line itself.
   */
  public static String accountTypeOf(String line) {
    String lc = line.toLowerCase();
    Iterator iterator = cleanupRules.iterator();
    while (iterator.hasNext()) {
      ColumnSpec c = (ColumnSpec) iterator.next();
      if (c.pattern.matcher(lc).find())
        return c.columnName;
    }
    return lc;
  }

  /**
   * grossPattern, feePattern and refundPattern classify split-related header titles. Convert uses
   * them only when the writer supports splits.
   */
  static Pattern grossPattern = Pattern.compile("\\b(gross|gross\\s*amount|collected|gross\\s*receipts)\\b");
  static Pattern feePattern = Pattern.compile("\\b(transaction\\s*fee|fee|fees)\\b");
  static Pattern refundPattern = Pattern.compile("\\b(refund)\\b");
  // Built after the patterns above, which ColumnList reads.
  private static List cleanupRules = new ColumnList();
}
