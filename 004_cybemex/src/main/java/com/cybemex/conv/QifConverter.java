/*
 * Converts a QIF text stream into calls on a QTWriter in one pass over the lines. Each line's
 * first character selects a field, and the field value is stored in instance fields until a "^"
 * line closes the record. The section flags set by the last "!" header then decide which writer
 * method receives the record. Headers end the writer's current section or account and open a new
 * one, and `sectionStarted` records whether the writer accepted it; while it is false, records are
 * only counted as skipped. `parseDate` reads dates in US or European order and adds each invalid
 * one to `idcount`, which the final summary reports.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypeNames;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.WriteLimits;
import com.cybemex.util.QDate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 Reads a QIF file and passes its accounts, securities, prices, categories,
 tags, memorized transactions and transactions to a QTWriter.

 When a default type name is given it is used as the type of the first section.
 **/

public final class QifConverter
        extends BaseConverter
{
   /**
    * Date of the current record. It is not cleared when a new record starts, so it keeps the last
    * parsed value until a D line replaces it, and it becomes null when `parseDate` rejects a date.
    */
   private	QDate		date;
   /**
    * `lineNumber` counts every line read, headers included, and prefixes each status message;
    * `recordCount` counts records that reached a "^" or the short-account flush.
    */
   private	int			recordCount, lineNumber;
   /**
    * Result of the last `startAccount`/`startSection` call. While false, finished records are
    * counted as skipped instead of written.
    */
   private	boolean		sectionStarted = false;
   /**
    * Running estimate of input bytes consumed, compared with `filelength` to report progress.
    */
   private	long		bytesRead = 0;
   /**
    * Name handed to `startAccount`. It is only assigned from the short account name captured under
    * AutoSwitch; otherwise the last record's N value is used.
    */
   private	String		accountName = null;
   /**
    * Line reader over the base converter's input stream; `Convert` drains it until `readLine`
    * returns null.
    */
   private	BufferedReader	reader;
   /**
    * Section type to assume before the first header. It is set to null as soon as the first line
    * is seen, so it applies only once.
    */
   private	String		defaultType;
   
   /**
    * Short type name from the last "Type" header, "" until one is seen, and "Account" after a
    * short account list is written. Data lines and record dispatch branch on it.
    */
   private String	accountType = "";
   
   /* fields read into */
   
   private String name, memo, description;
   /**
    * Amounts, prices and quantities are held as text. Null means the field was absent from the
    * record, which the investment arithmetic depends on.
    */
   private String     action, price, unitPrice, totalAmount, amount, securityName, tradeValue, dollarAmount, category, clearedStatus;
   /**
    * Text fields of the current record; they are reset to "" at the start of each record so they
    * can be compared and concatenated without null checks.
    */
   private String checkNumber, payee, commission, memorizedType, symbol, categoryDescription, taxFlag, incomeExpenseType, className;
   /**
    * Numeric forms derived from the text fields at the end of an investment or bank record.
    */
   private double	amountValue, shares, priceValue, commissionValue;
   /**
    * Number of A lines seen in the current record, including ones that were not stored.
    */
   private int		addressLines;
   /**
    * Address lines of a memorized record, seven slots, filled by the A-line handling and passed
    * whole to `writeMemorized`.
    */
   private String   address[];
   /**
    * First character of the current line, or a blank for an empty line; it selects the field the
    * rest of the line belongs to.
    */
   private	char	lineCode;
   
   /**
    * `usDates` chooses month-first (true) or day-first (false) order in `parseDate`;
    * `defaultTypeName` may be null, meaning the file must supply its own "!Type" header.
    */
   public QifConverter(QTInput qtinput, String title, boolean usDates, String defaultTypeName)
   {
      // The base converter is given the input and title first, because it supplies the `istream`
      // that the reader below wraps.
      super(qtinput, title);
      this.usDates = usDates;
      
      // Wraps the base stream in a buffered character reader so the input can be read one line at
      // a time.
      this.reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(istream)));
      this.defaultType = defaultTypeName;
   }

   /**
    * Reads the whole input and returns a one-element array holding the writer's `tcount`. On end
    * of input or a read error the writer's output is finished or abandoned and the method returns.
    * Progress is reported every 250 lines when `progress` is not null.
    */
   @Override
   public final Integer[] Convert(QTWriter qtwriter, final BKProgressUpdate progress)
   {
      // Messages go to the status object of the input, shared with the writer calls that take
      // `this.status`.
      this.status = qtinput.status;
      // Gives `date` a non-null starting value, so records before the first D line still pass the
      // date checks.
      this.date = new QDate();
      
      // Temporary storage for split categories, amounts, memos
      String[] splitCategory = new String[50];
      // Split memos and amounts run parallel to `splitCategory`; all three are indexed by
      // `currentSplitLineIndex` and hold up to 50 splits per record.
      String[] splitMemo     = new String[50];
      double[] splitAmount   = new double[50];
      
      String line;
      // At most one list-section flag is set at a time. Each Type header clears them all and then
      // sets the one for the new section.
      boolean inMemoSection = false, inSecuritySection = false;
      boolean inCatSection = false;
      boolean inAccountSection = false, inPricesSection = false;
      // `autoSwitch` is set by "!Option:AutoSwitch"; `inCashSection` marks that a Cash or Oth
      // A/Oth L account was mapped to a bank account, so the notice is given only once.
      boolean autoSwitch = false, inCashSection = false;
      // `hasSplits` becomes true at the first S or $ line of a record; `skipping` marks a section
      // with an unrecognised type whose records are dropped without a warning.
      boolean hasSplits = false, skipping = false;
      // Latches after the first "No QIF Type" error so the error is reported once.
      boolean foundType = false;
      boolean inTag = false;
      boolean newrecord = true;  // Flag signaling we are starting a new transacton
      // Number of account records finished since the last "!Account" header. Under AutoSwitch the
      // first record is held as the short account, and the value 1 means it is still waiting to be
      // written.
      int optSwitchLines = 0;
      // Index of the last split of the current record; -1 means no split yet. For example, two S
      // lines give 1.
      int currentSplitLineIndex = -1;
      // Name (N) and balance (T) of the first record in an AutoSwitch account block.
      String shortAccountName = null, shortAccountTotal = null;
      
      // Records not written: records in unstarted sections, empty securities and investment
      // records no action matched.
      int skippedCount = 0;
      
      lineNumber = 0;
      recordCount = 0;
      
      // The outer loop runs only once, because both the end-of-input path and the read-error path
      // return.
      while (true)
      {
         try
         {
            while (true)  // loop through the records until eof
            {
               int eof = 0;  // 1 at the end of a record, -1 at the end of the input

               while (eof == 0)
               {
                  // `readLine` strips the line terminator, which is why the byte estimate below
                  // adds two.
                  line = this.reader.readLine();
                  ++ lineNumber;

                  if (line == null)
                  {
                     eof = -1;
                     break;
                  }

                  // remove a byte order mark from the first line
                  if (lineNumber == 1)
                  {
                     // The UTF-8 byte order mark arrives here as three chars, or as one on a UTF-8
                     // platform, and a UTF-16 mark as two, because the reader uses the platform
                     // charset. Removing them keeps the first "!" header recognisable.
                     if (line.startsWith("\u00ef\u00bb\u00bf"))
                        line = line.substring(3);
                     
                     // A mark decoded as U+FEFF is one character. This also covers a UTF-8 mark
                     // that the three-character test above left alone.
                     if (line.startsWith("\uFEFF"))
                        line = line.substring(1);
                     
                     // Two-character forms of the UTF-16 mark, in either byte order, when they are
                     // read as single-byte characters.
                     if (line.startsWith("\u00ff\u00fe") || line.startsWith("\u00fe\u00ff"))
                        line = line.substring(2);
                  }
                  
                  // Estimate only: characters are counted as bytes, and each line end as two. A
                  // 48-character line adds 50.
                  this.bytesRead += line.length()+2;  // count the line end as two bytes
                  if((lineNumber%250)==0 && progress!=null)
                  {
                      // Clamped to 100 because the estimate can run past the real length. For
                      // example, 5000 of 20000 bytes gives 25.
                      int pct = this.bytesRead>=this.filelength?100:(int)(this.bytesRead*100L/this.filelength);
                      progress.updateProgress(pct);
                  }
                  
                  // All per-record fields are reset before the first line of each record is
                  // parsed. This keeps values from the previous record out of the next one. A
                  // header line after an Account block keeps them, so its account gets that name.
                  if (newrecord && !(inAccountSection && line.startsWith("!")))
                  {
                     // clear the fields at the start of the next transaction
                     this.price        = null;
                     // Amount-like fields are reset to null rather than "", so the end-of-record
                     // code can tell a missing value from an empty one.
                     this.dollarAmount = null;
                     this.commission   = null;
                     this.unitPrice    = null;
                     this.totalAmount  = null;
                     this.amount       = null;
                     // Trade value is "" when absent, since it is only printed or written as text.
                     this.tradeValue   = "";
                     this.taxFlag      = "";
                     this.categoryDescription   = "";
                     this.incomeExpenseType     = "";
                     this.className             = "";
                     this.checkNumber           = "";
                     this.category              = "";
                     this.payee                 = "";
                     this.memo                  = "";
                     this.clearedStatus         = "";
                     this.action                = "";
                     this.symbol                = "";
                     this.name                  = "";
                     this.securityName          = "";
                     // Discards the previous record's splits by resetting the index. The array
                     // slots are overwritten as new splits arrive.
                     currentSplitLineIndex = -1;
                     newrecord = false;
                     hasSplits = false;
                     // A new array per record, because the previous one has already been handed to
                     // the writer.
                     this.address = new String[7];
                     this.addressLines = 0;
                  }
                  
                  // The code character is removed so `line` holds only the value. For example,
                  // "T-12.50" becomes code 'T' with value "-12.50".
                  if (line.length() > 0)
                  {
                     // An empty line gets code ' ', which no branch below handles, so it is
                     // ignored.
                     this.lineCode = line.charAt(0);
                     line = line.substring(1);
                  }
                  else
                     this.lineCode = ' ';
                  
                  // A pending default type is consumed by whatever the first line is. A data line
                  // is then read as a field after the header handling.
                  if (this.lineCode == '!' || this.defaultType != null)  // marks the start of a header line
                  {
                     // Any header or default type ends the skipping of an unrecognised section.
                     skipping = false;
                     // a default type is handled like a "Type:" header line
                     String aline = (this.lineCode == '!') ? line : "Type:" + this.defaultType;
                     this.defaultType = null;

                     // Splits "Type:Bank" into directive "Type" and argument "Bank". Without a
                     // colon after the first character, as in "Account", the argument stays "".
                     int colon = aline.indexOf(':');
                     String argument = "";
                     
                     if (colon > 0)
                     {
                        argument = aline.substring(colon+1).trim();
                        // The argument is passed through `AccountTypeNames.toShortName` before it
                        // is compared with the short type names below.
                        argument = AccountTypeNames.toShortName(argument);
                        aline = aline.substring(0, colon);
                     }
                     
                     // Under AutoSwitch, once exactly one account record has been held, an
                     // "!Option:AutoSwitch" or "!Clear:AutoSwitch" header writes it as a one-entry
                     // Account section. The header is then processed normally below.
                     if (optSwitchLines == 1 && argument.compareToIgnoreCase("AutoSwitch") == 0)
                     {
                         // The short account is written only if the writer accepts an Account
                         // section; it is counted as a record either way.
                         this.sectionStarted = qtwriter.startSection("Account", this.status);
                         if(this.sectionStarted)
                         {
                           this.status.append("Processing short account list at line " + lineNumber + "\n");
                           qtwriter.writeAccount(shortAccountName, null, shortAccountTotal, null, null, 0, "");
                           accountType = "Account";
                           this.status.append(lineNumber + ": " + shortAccountName + "  " + shortAccountTotal + "\n");
                         }
                        
                        ++recordCount;
                        optSwitchLines = 0;
                     }
                     
                     // A Type header closes whatever is open, clears every section flag and then
                     // opens the section or account for the new type.
                     if (aline.compareToIgnoreCase("Type") == 0)
                     {
                        // sort by the type name after colon      
                        accountType = argument;

                        // In a prices, security or cash-mapped section, a repeated header for the
                        // writer's current section type is skipped, so the section stays open and
                        // keeps its count.
                        if (inPricesSection || inSecuritySection || inCashSection)
                        {
                           if (accountType.equals(qtwriter.sectiontype))
                              continue;
                        }
                        
                        if (this.sectionStarted)
                        {
                           // The summary uses the writer's own counters and names before
                           // `endSection` and `endAccount` are called.
                           if (qtwriter.inaccount)
                              this.status.appendlnImpt("Finished " + qtwriter.accountname + ", created " + qtwriter.scount + " transactions\n");
                           else
                              this.status.appendlnImpt("Finished " + (qtwriter.sectiontype!=null?qtwriter.sectiontype:accountType) + " section, created " + qtwriter.scount + " entries\n");
                        }
                        
                        // The section is ended before the account it belongs to; investment and
                        // bank types open them in the opposite order.
                        qtwriter.endSection();
                        
                        if (qtwriter.inaccount)
                           qtwriter.endAccount();
                        
                        // Under AutoSwitch the account opened next is named after the captured
                        // short account.
                        if (autoSwitch && shortAccountName != null)
                           accountName = shortAccountName;
                        
                        inSecuritySection = false;
                        inPricesSection = false;
                        inCatSection = false;
                        inMemoSection = false;
                        skipping = false;
                        inAccountSection = false;
                        inTag = false;
                        
                        if (accountType.equals("Invst"))
                        {              
                           // Investment accounts open an account and then an "Invst" section
                           // inside it; the section is only tried if the account was accepted.
                           this.sectionStarted = qtwriter.startAccount("Invst", accountName, null, null, null, null, this.status);
                           if (this.sectionStarted)
                           {
                              this.sectionStarted = qtwriter.startSection("Invst", this.status);
                              
                              if (this.sectionStarted)
                                 this.status.appendlnImpt("Processing investment account " + qtwriter.getAccountname());
                           }
                        }
                        else if (accountType.equals("Security"))
                        {
                           this.sectionStarted = qtwriter.startSection("Security", this.status);
                           if (this.sectionStarted)
                              this.status.appendlnImpt("Processing security list");
                           
                           inSecuritySection = true;
                        }
                        else if (accountType.equals("Prices"))
                        {
                           this.sectionStarted = qtwriter.startSection("Prices", this.status);
                           if (this.sectionStarted)
                              this.status.appendlnImpt("Processing Prices");
                           
                           inPricesSection = true;
                        }
                        else if(accountType.equals("Cat"))
                        {
                           this.sectionStarted = qtwriter.startSection("Cat", this.status);
                           if (this.sectionStarted)
                              this.status.appendlnImpt("Processing category list");
                           
                           inCatSection = true;
                        }
                        else if(accountType.equals("Tag"))
                        {
                          this.sectionStarted = qtwriter.startSection("Tag", this.status);
                          if (this.sectionStarted)
                             this.status.appendlnImpt("Processing tag list");
                          
                          inTag = true;
                        }
                        else if(accountType.equals("Memorized"))
                        {
                           this.sectionStarted = qtwriter.startSection("Memorized", this.status);
                           if (this.sectionStarted)
                              this.status.appendlnImpt("Processing memorized payees");
                           
                           inMemoSection = true;
                        }
                        else if (accountType.equals("Bank") || accountType.equals("CCard") || accountType.equals("Cash")
                           || accountType.equals("Oth L") || accountType.equals("Oth A"))
                        {
                           // Cash, other-asset and other-liability accounts go through the same
                           // bank path but keep their own type name for `startAccount`.
                           if (accountType.equals("Cash") || accountType.equals("Oth L") || accountType.equals("Oth A"))
                           {
                              if (!inCashSection)
                                 this.status.appendlnImpt("Processing Cash, Asset or Liability account as Bank account");
                              
                              inCashSection = true;
                           }
                           else
                              accountType = accountType.equals("Bank") ? "Bank" : "CCard";

                           // Without an AutoSwitch name, the account takes the N value of the last
                           // record, which the header kept because of the reset rule above.
                           this.sectionStarted = qtwriter.startAccount(accountType, (accountName != null) ? accountName : name, null, null, null, null, this.status);
                           if (this.sectionStarted)
                           {
                              this.sectionStarted = qtwriter.startSection(accountType, this.status);
                              
                              if (this.sectionStarted)
                                 this.status.appendlnImpt((accountType.equals("CCard") ? "Processing credit card account " : "Processing bank account ") + qtwriter.getAccountname());
                           }
                        }
                        else
                        {
                           // An unrecognised type leaves `sectionStarted` as it was, clears the
                           // writer's section count and sets `skipping`, so its records produce no
                           // per-record warning.
                           this.status.appendlnWarn("Ignoring type: " + accountType);                  
                           qtwriter.scount = 0;
                           skipping = true;
                        }
                        
                        // The warning prefers the writer's account reason, then its section
                        // reason, then a generic text.
                        if (!this.sectionStarted)
                           this.status.appendlnWarn(qtwriter.accountreason != null ? qtwriter.accountreason : qtwriter.sectionreason != null ? qtwriter.sectionreason : "Transaction not writeable");
                     }
                     else if (aline.equals("Account"))
                     {
                        qtwriter.endSection();
                        
                        // Clearing the held short account lets the first record of this new block
                        // be captured.
                        if (autoSwitch)
                        {
                           shortAccountName = null;
                           shortAccountTotal = null;
                        }
                        
                        inAccountSection = true;
                        inTag = false;
                        inCatSection = false;
                        inSecuritySection = false;
                        optSwitchLines = 0;
                     }
                     else if (aline.compareToIgnoreCase("Option") == 0)
                     {
                        qtwriter.endSection();
                        
                        // Only the AutoSwitch option is acted on; other "!Option" arguments just
                        // end the current section.
                        if (argument.compareToIgnoreCase("AutoSwitch") == 0)
                        {
                           autoSwitch = true;
                           shortAccountName = null;
                           shortAccountTotal = null;
                           inTag = false;
                           inCatSection = false;
                           inSecuritySection = false;
                        }            
                     }
                     else if (aline.compareToIgnoreCase("Clear") == 0)
                     {
                        qtwriter.endSection();
                        
                        // "!Clear:AutoSwitch" forgets the held short account and leaves the
                        // account block, but `autoSwitch` itself stays set.
                        if (argument.compareToIgnoreCase("AutoSwitch") == 0)
                        {
                           shortAccountName = null;
                           shortAccountTotal = null;
                           inTag = false;
                           inCatSection = false;
                           inSecuritySection = false;
                           inAccountSection = false;
                        }            
                     }
                     else
                        this.status.appendlnWarn("Unrecognized directive: " + aline + "\n");
                     
                     // Real header lines stop here. A default-type pass falls through, so its line
                     // is also read as a field.
                     if (this.lineCode == '!')
                        continue;
                  }
                     
                  if (this.lineCode == 'A')  /* address line */
                  {
                     // The count rises for every A line, stored or not, and it chooses the slot
                     // for the next stored line.
                     ++this.addressLines;
                     // regex: street, st zzzzz
                     if (line.matches("^[\\w\\s]*, \\w{2} \\d{5}"))
                     {
                        // For "12 Main St, NY 10001", splitting at the comma and then at spaces
                        // gives ["", "NY", "10001"]. So slot 2 gets the street, slot 3 the state
                        // code and slot 4 the postal code, and the count jumps to 5 so later lines
                        // go to slots 5 and 6.
                        String aa[] = line.split(",");
                        this.address[2] = aa[0];
                        aa = aa[1].split(" ");
                        this.address[3] = aa[1];
                        this.address[4] = aa[2];
                        this.addressLines = 5;
                     }
                     else if (line.length() > 0 && this.addressLines > 1 && this.addressLines <= 7)
                     {
                        // the first address line is skipped and slot 2 is left out
                        this.address[this.addressLines <= 3 ? this.addressLines-2 : this.addressLines-1] = line;
                     }
                  }
                  else if (this.lineCode == 'C')  /* cleared status  */
                     this.clearedStatus = line;
                  else if (this.lineCode == 'D')  /* date */
                  {
                     // In category, account, tag and ignored sections a D line is a description,
                     // kept in `memo`, not a date.
                     if (inCatSection||inAccountSection||skipping||inTag)
                        this.memo = line;
                     else
                        date = parseDate(line);
                  }
                  else if (this.lineCode == 'E')  /* expense category, or split memo */
                  {
                     // In a category list, E only marks the category as an expense; otherwise it
                     // sets the memo of the latest split.
                     if (inCatSection)
                        this.incomeExpenseType = "Expense";          
                     else if (hasSplits)
                        splitMemo[currentSplitLineIndex] = line;
                  }
                  else if (this.lineCode == 'I')  /* income category, or unit price */
                  {
                     if (inCatSection)
                        this.incomeExpenseType = "Income";
                     else if (line.length() > 0 && (line.compareTo("0") != 0 && line.compareTo("0.0") != 0 && line.compareTo("0.00") != 0))
                     {
                        unitPrice = line;
                        // A price of "1" or "1.0" is stored as "1.00".
                        if (unitPrice.compareTo("1") == 0 || unitPrice.compareTo("1.0") == 0)
                           unitPrice = "1.00";
                     }
                  }
                  else if (this.lineCode == 'K')  /* memorized transaction type */
                     this.memorizedType = line;
                  else if (this.lineCode == 'L')  /* category  */
                  {
                     // In an account block the L value is stored as `amount`, which becomes the
                     // account description at the end of the record.
                     if (inAccountSection)
                        this.amount = line;
                     else
                        category = line;

                     // A non-transfer category such as "Food/Home" is split into category "Food"
                     // and class "Home". Bracketed transfer names are left whole, and the -1 limit
                     // keeps an empty class for "Food/".
                     if (!category.startsWith("[") && category.indexOf('/') > 0)
                     {
                        String aa[] = category.split("/", -1);
                        category = aa[0];
                        className = aa[1];
                     }
                  }
                  else if (this.lineCode == 'M') // memo
                  {
                     String anOrgLine = line;
                     // remove the double quoting in transaction memos
                     if (line.startsWith("\"") && anOrgLine.endsWith("\""))
                     {
                        // The quotes at both ends are removed and doubled quotes are collapsed.
                        // For example, "say ""hi""" becomes say "hi".
                        line = anOrgLine.substring(1, anOrgLine.length() - 1);
                        line = line.replaceAll("\"\"", "\"");
                        line = line.replaceAll("\\\"", "\"");
                        line = line.replaceAll("\\t", "\t");
                     }
                      
                     memo = line;
                      
                     // remove a leading minus sign from memos
                     if (memo.startsWith("-"))
                        memo = memo.substring(1);
                  }
                  else if (this.lineCode == 'N') // number 
                  {
                     // N is the action in an investment register and the check number in other
                     // registers, but a name in list and account sections.
                     if (!inSecuritySection && !inCatSection && !inAccountSection && !inTag)
                     {
                        if (accountType.equals("Invst"))  // line is an action
                        {
                           this.action = line;
                        }
                        else
                        {
                           this.checkNumber = line;
                        }
                     }
                     else // line is a security, category, tag or account name
                     {
                        this.name = line;
                        
                        // Under AutoSwitch the first account record's name is held as the short
                        // account name.
                        if (inAccountSection && autoSwitch && optSwitchLines == 0)
                           shortAccountName = line;
                     }
                  }
                  else if (this.lineCode == 'O') // commission for inv transactions
                     this.commission = line;
                  else if (this.lineCode == 'P') /* payee */
                     this.payee = line;
                  else if (this.lineCode == 'Q') // amount or stock/split quantity
                  {
                     // Q holds the share quantity; zero is ignored so the quantity stays null and
                     // is computed from amount and price.
                     if (line.length() > 0 && (line.compareTo("0") != 0 && line.compareTo("0.0") != 0 && line.compareTo("0.00") != 0))
                        price = line;
                  }
                  else if (this.lineCode == 'R') // tax line of a category
                  {
                     if (inCatSection)
                        this.categoryDescription = line;
                  }
                  else if (this.lineCode == 'S') // category in split transaction
                  {
                     // In a security list, S is the ticker symbol. Elsewhere each S line starts a
                     // new split with a zero amount and an empty memo.
                     if (inSecuritySection)  // aka symbol
                        symbol = line;
                     else
                     {
                        ++currentSplitLineIndex;
                        splitCategory[currentSplitLineIndex] = line;
                        splitAmount[currentSplitLineIndex] = 0;
                        splitMemo[currentSplitLineIndex] = "";
                        hasSplits = true;
                     }
                  }
                  else if (this.lineCode == 'T') // total
                  {
                     // In a category list, T marks the category as taxable.
                     if (inCatSection)
                        this.taxFlag = "Tax";
                     else if (!(inSecuritySection || inAccountSection))
                     {
                        // A zero total is ignored, leaving `amount` null, so bank records treat it
                        // as 0 and investment records may derive it from the memo.
                        if (line.length() > 0 && (line.compareTo("0") != 0 && line.compareTo("0.0") != 0 && line.compareTo("0.00") != 0))
                           amount = line;
                     }
                     else
                     {
                        // In security and account sections, T is kept as text in `tradeValue`;
                        // under AutoSwitch the first account's value is also held as the short
                        // account total.
                        tradeValue = line;
                        
                        if (inAccountSection && autoSwitch && optSwitchLines == 0)
                           shortAccountTotal = line;
                     }
                  }
                  else if (this.lineCode == 'U') // amount
                     totalAmount = line;
                  else if (this.lineCode == 'Y') // security name
                     securityName = line;
                  else if (this.lineCode == '$') // investment amount, or amount of the current split
                  {
                     // In investment registers, $ is the transaction amount and takes priority
                     // over T. Elsewhere it is the amount of the latest split.
                     if (accountType.equals("Invst"))
                        dollarAmount = line;
                     else
                     {
                        if (!hasSplits)
                        {
                           ++currentSplitLineIndex; // no S line before this amount, use a blank category
                           splitCategory[currentSplitLineIndex] = " ";
                           hasSplits = true;
                        }
                        
                        // The amount goes to the latest split, so an S line followed by a $ line
                        // pairs that category with that amount.
                        splitAmount[currentSplitLineIndex] = getDouble0(line);
                     }
                  }
                  else if (this.lineCode == '"') // add a stock price record
                  {
                     // A price line such as "IBM",12.50,"12/31/99" arrives as
                     // IBM",12.50,"12/31/99" once the leading quote has been taken as the code. So
                     // the last character of the symbol and the quotes around the date are cut
                     // off.
                     if (inPricesSection)
                     {
                        String as[] = line.split(",");
                        symbol = as[0].substring(0, as[0].length() - 1);
                        unitPrice = as[1];
                        date = parseDate(as[2].substring(1, as[2].length() - 1));
                        
                        // convert 5 1/4 to 5.25
                        int i, j;
                        
                        // Is there a '/'?
                        if ((i = unitPrice.indexOf('/')) > 0)
                        {
                           // Is there white space?
                           if ((j = unitPrice.indexOf(' ')) > 0)
                           {
                              // "5 1/4" gives i=3 and j=1, so 5 + 1/4 = 5.25. The first division
                              // operand is cast to double, so the fraction is not truncated.
                              priceValue = (double) getInt(unitPrice.substring(0, j)) + (double) getInt(unitPrice.substring(j+1, i))/getInt(unitPrice.substring(i+1));
                           }
                           else
                           {
                              // A bare fraction such as "3/8" gives 0.375.
                              priceValue = (double) getInt(unitPrice.substring(0, i))/getInt(unitPrice.substring(i+1));
                           }
                           
                           // Fractional prices are stored as text formatted with `df2`, and that
                           // text is also what is later passed to `writePrice`.
                           unitPrice = QTWriter.df2.format(priceValue);
                        }
                     }
                  }
                  else if (this.lineCode == '^')  /* end of record */
                     eof = 1;
               }

               // flush the writer once enough entries are pending
               if (!TO_UNTIL.matcher(this.title).find() && qtwriter.ecount > WriteLimits.maxPendingEntries)
               {
                  // Skipped when the title matches `TO_UNTIL`; otherwise pending entries are
                  // written once their count passes `WriteLimits.maxPendingEntries`.
                  qtwriter.endwrites();
               }
               
               // Checked after each record, so the error appears once more than one record has
               // been read without any Type header.
               if (accountType.equals("") && recordCount > 1)
               {
                  if (!foundType)
                     this.status.appendlnError("" + lineNumber + ": No QIF Type found, unable to process");
                  
                  foundType = true;
               }
               
               if (eof == -1)
               {
                // End of input closes the open section, reports totals and the invalid-date
                // warning when more than one date failed, and closes the output before leaving.
                qtwriter.endSection();
                this.status.appendImpt("Total: Processed " + lineNumber + " Lines, " + recordCount + " Records, " + skippedCount + " Skipped.\n");
                if(this.idcount > 1)
                    this.status.appendlnWarn("Found " + this.idcount + " invalid dates.\n   Please check the Settings for US/European Dates.\n");
                
                qtwriter.closeOutput(this.status);
                break; // break out the while loop here
               }
               
               // Every completed record is counted, whether it is written or skipped.
               ++recordCount;
	
               if (!this.sectionStarted)
               {
                  ++skippedCount;
               }
               else if (inSecuritySection)  /* write security line */
               {
                  // A security needs a non-empty name; its symbol and value are passed as read.
                  if (name != null && name.length() > 0)
                  {
                     qtwriter.writeSecurity(name, symbol, null, tradeValue, null, 0, java.lang.Double.NaN, java.lang.Double.NaN);
                     this.status.append(lineNumber + ": " + name + "  " + symbol + " " + tradeValue + "\n");
                  }
                  else
                  {
                     this.status.appendlnWarn(lineNumber + ": Skipping empty security");
                     ++skippedCount;
                  }
               }
               else if (inCatSection)
               {
                  // The category's tax flag is true only when a T line appeared; `memo` holds its
                  // D description.
                  qtwriter.writeCategory(name, incomeExpenseType, taxFlag.equals("Tax"), categoryDescription, memo);
                  this.status.append(lineNumber + ": " + name + "  " + incomeExpenseType + "\n");
               }
               else if (inTag)
               {
                 qtwriter.writeTag(name, memo);
                 this.status.append(lineNumber + ": " + name + "\n");
               }
               else if (inPricesSection && date != null)  /* write price line */
               {
                  qtwriter.writePrice(date, symbol, unitPrice, getDouble0(unitPrice));
               }      
               else if (inAccountSection)
               {
                  // The L value of the account record becomes its description and is also parsed
                  // as a number.
                  if (amount != null)
                     description = amount;
                  else
                     description = "";
                  
                  // A second account record under AutoSwitch first writes the held short account,
                  // then falls through to write this record.
                  if (autoSwitch && optSwitchLines == 1)
                  {
                     this.status.append("Processing account list\n");
                     qtwriter.startSection("Account", this.status);
                     qtwriter.writeAccount(shortAccountName, null, shortAccountTotal, memo, description, getDouble0(description), "");
                     accountType = "Account";
                     this.status.append(lineNumber + ": " + "Account" + name + "  " + tradeValue + "\n");
                  }
                  
                  // An account is written only once `optSwitchLines` is above zero; while
                  // AutoSwitch holds the first record, that record is not logged here.
                  if ((!autoSwitch || optSwitchLines > 0) && recordCount > 0)
                  {
                     if (optSwitchLines > 0)
                        qtwriter.writeAccount(name, null, tradeValue, memo, description, getDouble0(description), "");
                     
                     this.status.append(lineNumber + ": " + "Account " + name + "  " + tradeValue + "\n");
                  }

                  // Counts account records since the "!Account" header, which moves AutoSwitch
                  // from capturing to writing.
                  ++optSwitchLines;
               }
               else if (accountType.equals("Invst") && date != null)  /* inv activity */
               {
                  // A $ amount replaces any T amount in investment records.
                  if (this.dollarAmount != null)
                     amount = dollarAmount;
                  
                  if (amount != null)
                     this.amountValue = getDouble0(amount);
                  else
                     this.amountValue = 0.0;            
                     
                  if (this.unitPrice != null)
                     priceValue = getDouble0(this.unitPrice);
                  else
                     priceValue = 0.0;
                  
                  if (this.commission == null)
                  {
                     this.commissionValue = 0.0;
                     this.commission = "";
                  }
                  else
                     this.commissionValue = getDouble0(this.commission);
                  
                  // Watch for dollar amounts in the memo line
                  // i.e. Transfer of $2,444 to IRA
                  if (this.amount == null && memo.toLowerCase().contains("value of"))
                  {
                     int pos = memo.toLowerCase().indexOf("value of");
                     String[] words = memo.substring(pos + 8).split(" ");

                     for (int i = 0; i < words.length; i++)
                     {
                         this.amountValue = getDouble0(words[i]);
                         if (this.amountValue > 0)
                         {
                             this.amount = QTWriter.df2.format(this.amountValue);
                             break;
                         }
                     }
                  }

                  // Calculate missing values as best we can
                  if (this.price == null)
                  {
                     this.shares = 0.0;

                     if (this.unitPrice == null || this.amount == null)
                     {
                        // Buy, Sell and reinvest actions with no price or no amount are treated as
                        // one-unit-per-dollar trades. For example, amount 1000 with commission 10
                        // gives 990 shares at 1.00.
                        if (this.action.indexOf("Buy") == 0 || this.action.indexOf("Sell") == 0 ||
                                 this.action.compareTo("ReinvDiv") == 0 || this.action.compareTo("ReinvInt") == 0)
                        {
                           this.unitPrice = "1.00";
                           this.priceValue = 1.0;
                           this.shares = this.amountValue - this.commissionValue;
                           this.price = QTWriter.df4.format(this.shares);
                        }
                     }
                     else
                     {
                        this.shares = (this.amountValue - this.commissionValue)/this.priceValue;
                        this.price = QTWriter.df4.format(this.shares);
                     }
                  }
                  else
                     this.shares = getDouble0(this.price);

                  // Without a unit price, it is derived from the quantity. For example, 49.5
                  // shares for amount 1000 and commission 10 give 990 / 49.5 = 20.
                  if (unitPrice == null)
                  {
                     if (price != null && amount != null && Math.abs(amountValue - commissionValue) > 0.01)
                     {
                        priceValue = (amountValue - commissionValue)/this.shares;
                        unitPrice = QTWriter.df4.format(priceValue);
                     }
                     else
                        unitPrice = "";
                  }
                  else priceValue = getDouble0(unitPrice);

                  if (price == null)
                     price = "";

                  QIFInvActions.Action action;
                  boolean notwritten = true;
                  
                  // Actions of two characters or fewer are never looked up, so such records are
                  // reported as skipped below.
                  if (this.action.length() > 2 && (action = QIFInvActions.lookup(this.action)) != null)
                  {
                     // A cash action without an amount gets placeholder text so it takes the write
                     // path below with `amountValue` as computed.
                     if (action.action.compareToIgnoreCase("Cash")==0 && amount == null)
                        amount = "0.0:";
                     
                     if (action.action.compareToIgnoreCase("Sell")==0 && price != null && amount == null)
                     {
                          amount = "0.0";
                          amountValue = 0.;
                     }
                     
                     // Stock actions need a security, so "Unknown" is used when the Y line was
                     // missing.
                     if (action.stock && securityName.length() <= 0)
                        securityName = "Unknown";
                     
                     if (action.stock && action.units && unitPrice.length() <= 0)
                     {
                        unitPrice = "0.0";
                        priceValue = 1.0;
                     }
                     
                     String qifCategoryClass = "";
                     
                     // A bracketed category names a transfer account. "[Savings]" is passed as
                     // class "Savings" with an empty category.
                     if (category.startsWith("[") && category.endsWith("]"))
                     {
                        qifCategoryClass = category.substring(1, category.length()-1);
                        category = "";
                     }
                     
                     // For a stock split the quantity is divided by ten. For example, Q20 is
                     // passed as 2.0 shares.
                     if(action.action.equals("StkSplit"))
                        shares /= 10;

                     // With an amount the full trade is written. Otherwise only non-cash actions
                     // are written, with zero price and amount; the rest are reported as skipped.
                     if (amount != null)
                     {
                        notwritten = false;
                        qtwriter.writeInvestment(date, null, action, securityName, null, null, null, category, qifCategoryClass, clearedStatus, memo, priceValue, shares, commissionValue, amountValue, payee);
                        this.status.append(lineNumber + ": " + date.printw() + "  " + this.action + "  " + securityName + " " + price + " @ " + unitPrice + " = " + amount + "\n");
                     }
                     else if (action.cash == false)
                     {
                        notwritten = false;
                        qtwriter.writeInvestment(date, null, action, securityName, null, null, null, category, qifCategoryClass, clearedStatus, memo, 0, this.shares, commissionValue, 0, payee);
                        this.status.append(lineNumber + ": " + date.printw() + "  " + this.action + " " + securityName + " " + price + "\n");
                     }
                  }
                  
                  if (notwritten)
                  {
                     this.status.appendlnWarn(lineNumber + ": SKIPPED - " + date.printw() + "  " + this.action + " " + securityName + " " + price + " @ " + unitPrice + " = " + (amount == null ? "" : amount) + "\n");
                     ++skippedCount;
                  }
               }
               else if ((accountType.equals("Bank") || accountType.equals("CCard") || accountType.equals("Cash") || accountType.equals("Oth A") || accountType.equals("Oth L")) && date != null)   /* bank activity */
               {
                  if (this.amount == null)
                     this.amountValue = 0.0;
                  else
                     this.amountValue = getDouble0(this.amount);

                  String action = "";
                  
                  // A check-number field made only of letters and spaces, such as "ATM", is passed
                  // as the action, and the check number is cleared.
                  if (checkNumber.matches("[A-Za-z ]+"))
                  {
                     action = checkNumber;
                     checkNumber = "";
                  }

                  // The final flag is true when the record has two or more splits, i.e. the split
                  // index is at least 1.
                  qtwriter.writeBank(date, null, action, payee, category, className, clearedStatus, checkNumber, memo, this.amountValue, currentSplitLineIndex>0);
                  this.status.append(lineNumber + ": " + date.printw() + "  " + checkNumber + " " + payee + " " + qtwriter.getCurrencySymbol() + this.amountValue +
                                       ((qtwriter.doesCategory && category.length() > 0) ? " (" + category + ")" : "") + "\n");

                  int sc = 0;
                  
                  // Splits are written only to writers that take them; `sc` adds up the values
                  // `writeSplit` returns for the status line.
                  if (currentSplitLineIndex >= 0 && qtwriter.doesSplits)
                  {            
                      for (int i = 0; i <= currentSplitLineIndex; i++)
                      {
                          // a small negative "Fee" second split is relabelled as a transaction fee
                          if (Math.abs(splitAmount[i]) > 0.005 && (currentSplitLineIndex == 1) && (i == 1) && (splitAmount[0] > 0) && splitCategory[1].equals("Fee") && (splitAmount[1] < 0) && ((-splitAmount[1]) <= (splitAmount[0] / 10)))
                          {
                              splitMemo[i] = "Transaction Fee - " + payee;
                              splitCategory[i] = "Transaction Fee";
                          }
                          sc += qtwriter.writeSplit(splitAmount[i], splitCategory[i], null, splitMemo[i]);
                      }

                      if (sc > 1)
                          this.status.append("   .. " + (qtwriter.doesDecompose?"split into " + sc + " transactions\n" : "with " + sc + " splits\n"));
                  }

                  // Closes the bank record after its splits have been written.
                  qtwriter.writeEOR();
               }
               else if (inMemoSection)  /* write memorized rec */
               {
                  // Memorized records use the T amount, fall back to U, then to "".
                  if (amount == null)
                      amount = totalAmount;
                  if (amount == null)
                      amount = "";
                  
                  this.amountValue = getDouble0(amount);
                  qtwriter.writeMemorized(this.memorizedType, payee, category, className, amount, memo, this.amountValue, this.address);
                  this.status.append(lineNumber + ": " + memorizedType + " " + (totalAmount == null ? "-" : totalAmount) + "  " + amount + " " + payee + (qtwriter.doesCategory && category.length() > 0 ? " (" + category + ")" : "") + "\n");
                  
                  // Every split of the memorized record is written, whatever the writer's
                  // `doesSplits` setting.
                  if (currentSplitLineIndex >= 0)
                  {
                     for (int i = 0; i <= currentSplitLineIndex; i++)
                        qtwriter.writeSplit(splitAmount[i], splitCategory[i], null, splitMemo[i]);
                  }

                  qtwriter.writeEOR();
               }
               else if (!skipping)
                   this.status.appendlnWarn(lineNumber + ": Skipping invalid transaction (" + accountType + ")\n");

               // Triggers the field reset at the first line of the next record.
               newrecord = true;
            } // loop to next record
         }
         catch (IOException e)
         {
            // A read error ends conversion with the transactions written so far; the open section
            // and output are not closed here.
            System.out.println("IOExeception: " + e.getMessage());
            this.status.appendlnError("" + lineNumber + ": Read error: " + e.getMessage());
            return new Integer[]{qtwriter.tcount};
         }
         
         return new Integer[]{qtwriter.tcount};
      }
   }

   /**
    * Parses a month/day/year or day/month/year string with '-', '/' or '.' separators, or a year
    * after an apostrophe. It returns null and counts an invalid date when the month is outside
    * 1..12, the day outside 1..31 or the year outside 1960..2060. Strings that throw while being
    * cut up also return null, but are not counted.
    */
   private QDate parseDate(final String datestr)
   {
      int j, i, l=0, y, sep;
      char[] slash = { '-', '/', '.'};
      
      try
      {
         // The first separator kind found after position 0 is used for both separators. In
         // "12/31/99", '/' is found at 2.
         for (j = 0; j < slash.length; ++j)
         {
            // Find the first delimiter in the date string
            if ((l = datestr.indexOf(slash[j])) > 0)
               break;
         }
         
         i = this.getInt(datestr.substring(0, l));
         
         // a year after an apostrophe is counted from 2000
         if ((sep = datestr.indexOf("'")) > 0)
         {
            // "1/5'03" gives year 3 + 2000 = 2003; a four-digit year after the apostrophe loses
            // the added 2000 again.
            y = this.getInt(datestr.substring(sep+1)) + 2000;
            if (y >= 4000) y -= 2000;
         }
         else
         {
            // With no apostrophe the year follows the second separator. "12/31/99" gives 99, then
            // 1999; "1/1/05" gives 1905, then 2005.
            sep = datestr.indexOf(slash[j], l+1);
            y = this.getInt(datestr.substring(sep+1));

            if (y < 100) y += 1900;
            if(y < 1960) y += 100;
         }

         // The middle part lies between the two separators, or between the separator and the
         // apostrophe.
         j = this.getInt(datestr.substring(l+1, sep));
         
         // European dates give the day first
         if (!usDates)
         {
            // Swaps the first two parts, so in European order "31.12.99" ends up as month 12, day
            // 31.
            l = j;
            j = i;
            i = l;
         }
         
         // The day is checked only against 1..31, not against the length of its month.
         if (((j > 0 && j <= 31) ? (i > 0 && i <= 12 ? (y >= 1960 && y <= 2060 ? 1 : 0) : 0 ): 0) != 0)
            return new QDate(i, j, y);

          this.status.appendlnWarn(lineNumber + ": Invalid date.\n");
          this.idcount ++;
          return null;
       }
       catch (Exception e)
       {
           // Exceptions are turned into null without a warning, so the record is then treated as
           // having no date.
           return null;
       }
   }
}
