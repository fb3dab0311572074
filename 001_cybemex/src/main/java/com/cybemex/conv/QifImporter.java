/*
 * Reads a QIF text file one line at a time and turns it into calls on a QTWriter. Field lines,
 * keyed by their first character, fill the instance fields until a '^' line ends the record. The
 * finished record is then sent to one writer call, chosen by section flags local to Convert:
 * security, category, tag, price, account list, investment, bank-like or memorized. Lines starting
 * with '!' switch sections, ending the writer's open section or account before starting the next.
 * sectionOpen remembers whether the writer accepted the current section. At end of input the
 * output is closed and the writer's tcount is returned.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypes;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.ConvLimits;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.util.QDate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/*
 * Reads a QIF file line by line and passes accounts, securities, prices, categories, tags,
 * memorized payees and transactions on to a QTWriter.
 */
public final class QifImporter extends Converter {

    /**
     * False when the writer refused the current section or account; records read while it is false
     * are only counted as skipped.
     */
    private boolean sectionOpen = false;
    /**
     * Approximate count for the progress display: each line adds its character length plus two for
     * the line terminator, so it can run past filelength and is capped at 100 percent.
     */
    private long bytesRead = 0;
    /**
     * Name of the last account read from an AutoSwitch list; when a later Type directive starts an
     * investment or bank-like account, it is used as the account name in preference to the
     * record's own name.
     */
    private String pendingAccount = null;

    // QIF import fields
    private String accountType = "", payee, number, amount, altAmount, symbol, quantity, price,
            invstAmount, description, category, taxFlag, categoryDescription, categoryType, memorizedName,
            subcategory, memo, name, address[], action, cleared, defaultType, securityName, commission;
    /**
     * First character of the current line, or a space for an empty line; the rest of the line,
     * with this character removed, is the field value.
     */
    private char recordCode;
    private double amountValue, priceValue, quantityValue, commissionValue; // usable values
    private QDate date;
    /**
     * Counts 'A' lines within a record to pick the address slot; it is set to 5 after a city,
     * state and ZIP line.
     */
    private int addressLine;
    /**
     * Records ended by '^', plus any AutoSwitch account written on a directive line; used in the
     * totals and in the missing-type check.
     */
    private int recordCount;
    private int lineNumber;
    private BufferedReader reader;
    private String balance;

    /**
     * Wraps the inherited istream in a buffered reader using the platform default charset. A
     * non-null type makes the first non-'!' line act as a "Type:" directive for that type, and the
     * line itself is not stored as a field.
     */
    public QifImporter(QTInput qtinput, String filename, boolean usDates, String type) {
        super(qtinput, filename);
        this.usDates = usDates;
        reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(istream)));
        defaultType = type;
    }

    @Override
    public final TransactionSummary Convert(QTWriter writer, BKProgressUpdate bkpu) {
        this.status = qtinput.status;
        date = new QDate();
        // Parallel arrays for one record's splits, holding up to 50 entries; splitcount is the
        // index of the last used slot, and -1 means the record has no splits.
        double[] splitAmounts = new double[50];
        String[] splitCategories = new String[50];
        String[] splitMemos = new String[50];
        // Section flags: exactly which one is set decides how field letters are read and which
        // writer method gets the record.
        boolean newrecord = true, // start a new record with the next line
                securitylist = false, inpricelist = false, incat = false, inaccount = false,
                intag = false, inshortlist = false;
        boolean inmemorized = false, cashfound = false, insplit = false, notypereported = false, ignored = false;
        // The first account of an AutoSwitch list is held here and only written once a second
        // record or a directive shows what follows it.
        String shortlistname = null, shortlistdesc = null;
        int shortlistcount = 0, splitcount = -1, skipped = 0;
        lineNumber = 0;
        recordCount = 0;
        // The body of this loop always ends in the return, so it runs once.
        while (true) {
            try {
                while (true) {
                    int ret = 0;
                    // ret stays 0 while lines are being read, becomes 1 on a '^' record end and -1
                    // at end of input.
                    while (ret == 0) {
                        String line = reader.readLine();
                        lineNumber++;
                        if (line == null) {
                            ret = -1;
                            break;
                        }
                        // Strips a byte-order mark that the default charset turned into leading
                        // characters, three for the UTF-8 form and two for either UTF-16 form.
                        if (lineNumber == 1) {
                            if (line.startsWith("" + ((char) 239) + ((char) 187) + ((char) 191))) { // 0xEF, 0xBB, 0xBF
                                line = line.substring(3);
                            }
                            if (line.startsWith("" + ((char) 255) + ((char) 254)) || line.startsWith("" + ((char) 254) + ((char) 255))) {
                                line = line.substring(2);
                            }
                            if (line.length() == 0) {
                                lineNumber--;
                                continue;
                            }
                        }
                        bytesRead += (line.length() + 2);
                        // Reports progress every 250 lines, as a percentage of filelength capped
                        // at 100.
                        if (lineNumber % 250 == 0 && bkpu != null) {
                            bkpu.a(bytesRead >= filelength ? 100 : (int) (bytesRead * 100 / filelength));
                        }
                        // Start of a new record: numeric fields go back to null to mean "not
                        // given" and text fields to empty strings. The address array gets a fresh
                        // 7-slot array, so the array passed to a writer earlier is not
                        // overwritten.
                        if (newrecord) {
                            price = null;
                            invstAmount = null;
                            commission = null;
                            quantity = null;
                            altAmount = null;
                            amount = null;
                            description = "";
                            taxFlag = "";
                            categoryDescription = "";
                            categoryType = "";
                            subcategory = "";
                            number = "";
                            category = "";
                            payee = "";
                            memo = "";
                            cleared = "";
                            action = "";
                            symbol = "";
                            name = "";
                            securityName = "";
                            splitcount = -1;
                            newrecord = false;
                            insplit = false;
                            address = new String[7];
                            addressLine = 0;
                        }
                        if (line.length() > 0) {
                            recordCode = line.charAt(0);
                            line = line.substring(1);
                        } else {
                            recordCode = ' ';
                        }
                        // Lines other than '!' are field lines, unless a default type is still
                        // pending; in that case the line falls through and is handled as a Type
                        // directive.
                        if (recordCode != '!') {
                            if (this.defaultType == null) {
                                if (recordCode == 'D') {
                                    // In category, account, tag and ignored sections a 'D' line is
                                    // a description and goes into memo. Elsewhere it is parsed as
                                    // a date, and a failed parse leaves date null so the record is
                                    // skipped later.
                                    if (incat || inaccount || ignored || intag) {
                                        memo = line;
                                    } else {
                                        date = parseDate(line);
                                    }
                                } else if (recordCode == 'T' ||
                                        (recordCode == '$' && !insplit && amount == null)) {
                                    if (incat) {
                                        taxFlag = "Tax";
                                    } else if (securitylist || inaccount) {
                                        // In security and account lists this letter carries the
                                        // type or description text, not an amount.
                                        description = line;
                                        if (inaccount && inshortlist && shortlistcount == 0) {
                                            shortlistdesc = line;
                                        }
                                    } else {
                                        // The texts "0", "0.0" and "0.00" are ignored, so amount
                                        // stays null rather than zero and later code treats it as
                                        // absent.
                                        if (line.length() > 0 && line.compareTo("0") != 0 && line.compareTo("0.0") != 0 && line.compareTo("0.00") != 0) {
                                            amount = line;
                                        }
                                    }
                                } else if (recordCode == 'N') {
                                    // In list sections 'N' is the item name. In an investment
                                    // account it is the action, for example "Buy". Otherwise it is
                                    // the check number.
                                    if (securitylist || incat || inaccount || intag) {
                                        name = line;
                                        if (inaccount && inshortlist && shortlistcount == 0) {
                                            shortlistname = line;
                                        }
                                    } else if (accountType.equals("Invst")) {
                                        action = line;
                                    } else {
                                        number = line;
                                    }
                                } else if (recordCode == 'P') {
                                    payee = line;
                                } else if (recordCode == 'M') {
                                    String lineTmp = line;
                                    // A fully quoted memo has its outer quotes removed and doubled
                                    // quotes collapsed. A single leading '-' is then removed from
                                    // any memo.
                                    if (line.startsWith("\"") && lineTmp.endsWith("\"")) {
                                        lineTmp = line.substring(1, lineTmp.length() - 1).replaceAll("\"\"", "\"").replaceAll("\\\"", "\"").replaceAll("\\t", "\t");
                                        memo = lineTmp;
                                    } else {
                                        memo = lineTmp;
                                    }
                                    if (memo.startsWith("-")) {
                                        memo = memo.substring(1);
                                    }
                                } else if (recordCode == 'R') {
                                    if (incat) {
                                        categoryDescription = line;
                                    }
                                } else if (recordCode == 'C') {
                                    cleared = line;
                                } else if (recordCode == 'L') {
                                    // In an account list the 'L' value is kept in amount and
                                    // becomes the account balance. Otherwise it is the category.
                                    if (inaccount) {
                                        amount = line;
                                    } else {
                                        category = line;
                                    }
                                    // Splits off text after the first '/': "Food/Home" gives
                                    // category "Food" and subcategory "Home", and parts after a
                                    // second '/' are dropped. In account lists category stays
                                    // empty, so this does nothing there.
                                    if (category.indexOf('/') > 0) {
                                        String[] lx = category.split("/");
                                        category = lx[0];
                                        if (lx.length > 1) {
                                            subcategory = lx[1];
                                        }
                                    }
                                } else if (recordCode == 'Q') {
                                    // Price from a 'Q' line; zero texts are ignored so price can
                                    // be derived later.
                                    if (line.length() > 0 && line.compareTo("0") != 0 && line.compareTo("0.0") != 0 && line.compareTo("0.00") != 0) {
                                        price = line;
                                    }
                                } else if (recordCode == 'I') {
                                    // Outside category lists 'I' is a quantity; "1" and "1.0" are
                                    // stored as "1.00", and zero texts are ignored.
                                    if (incat) {
                                        categoryType = "Income";
                                    } else {
                                        if (line.length() > 0 && line.compareTo("0") != 0 && line.compareTo("0.0") != 0 && line.compareTo("0.00") != 0) {
                                            quantity = line;
                                            if (quantity.compareTo("1") == 0 || quantity.compareTo("1.0") == 0) {
                                                quantity = "1.00";
                                            }
                                        }
                                    }
                                } else if (recordCode == 'O') {
                                    commission = line;
                                } else if (recordCode == 'U') {
                                    altAmount = line;
                                } else if (recordCode == 'Y') {
                                    securityName = line;
                                } else if (recordCode == 'K') {
                                    memorizedName = line;
                                } else if (recordCode == '"') {
                                    // A price line such as "ABC",12 1/2,"3/14/05" arrives without
                                    // its leading quote. Splitting on commas gives the symbol ABC
                                    // with its trailing quote cut, the price text "12 1/2" kept in
                                    // quantity, and the date text without its quotes.
                                    if (inpricelist) {
                                        // price line: symbol, price (possibly a fraction), date
                                        String[] priceItems = line.split(",");
                                        symbol = priceItems[0].substring(0, priceItems[0].length() - 1);
                                        quantity = priceItems[1];
                                        date = parseDate(priceItems[2].substring(1, priceItems[2].length() - 1));
                                        int slPos;
                                        // Turns a fractional price into a decimal. "12 1/2" has a
                                        // space before the slash and gives 12 + 1/2 = 12.5, while
                                        // "3/4" has none and gives 0.75. The result is reformatted
                                        // with QTWriter.df2.
                                        if ((slPos = quantity.indexOf('/')) > 0) {
                                            int spacePos;
                                            if ((spacePos = quantity.indexOf(' ')) <= 0) {
                                                quantityValue = getInt(quantity.substring(0, slPos)) / (double) getInt(quantity.substring(slPos + 1));
                                            } else {
                                                quantityValue = getInt(quantity.substring(0, spacePos)) + getInt(quantity.substring(spacePos + 1, slPos)) / (double) getInt(quantity.substring(slPos + 1));
                                            }
                                            quantity = QTWriter.df2.format(quantityValue);
                                        }
                                    }
                                } else if (recordCode == '^') {
                                    // A '^' line ends the record and hands it to the dispatch code
                                    // below the line loop.
                                    ret = 1;
                                } else if (recordCode == 'A') {
                                    addressLine++;
                                    // A "City, ST 12345" line fills slots 2 to 4. For example,
                                    // "Springfield, NJ 07481" splits into "Springfield" and " NJ
                                    // 07481". The second part splits on spaces into an empty
                                    // string, "NJ" and "07481". Later lines then go from slot 5
                                    // on.
                                    if (line.matches("^[\\w\\s]*, \\w{2} \\d{5}")) {
                                        String[] addressTmp = line.split(",");
                                        address[2] = addressTmp[0];
                                        addressTmp = addressTmp[1].split(" "); // e.g. “ NJ 07481”
                                        address[3] = addressTmp[1]; //NJ
                                        address[4] = addressTmp[2]; //07481
                                        addressLine = 5;
                                    } else if (line.length() > 0) {
                                        // Other address lines: the first 'A' line of a record is
                                        // not stored. The second and third go to slots 0 and 1,
                                        // and the fourth to seventh go to slots 3 to 6, leaving
                                        // slot 2 for a city line. Lines beyond the seventh are
                                        // dropped.
                                        if (addressLine > 1 && addressLine <= 7) {
                                            address[addressLine <= 3 ? addressLine - 2 : addressLine - 1] = line;
                                        }
                                    }
                                } else if (recordCode == 'E') {
                                    if (incat) {
                                        categoryType = "Expense";
                                    } else {
                                        // Outside category lists, 'E' is the memo of the split
                                        // opened by the latest 'S' line, and is ignored when no
                                        // split is open.
                                        if (insplit) {
                                            splitMemos[splitcount] = line;
                                        }
                                    }
                                } else if (recordCode == 'S') {
                                    if (securitylist) {
                                        symbol = line;
                                    } else {
                                        // Each 'S' line opens the next split slot with a zero
                                        // amount and an empty memo; the following '$' and 'E'
                                        // lines fill it.
                                        insplit = true;
                                        splitcount++;
                                        splitCategories[splitcount] = line;
                                        splitAmounts[splitcount] = 0.0;
                                        splitMemos[splitcount] = "";
                                    }
                                } else if (recordCode == '$') {
                                    // In investment accounts '$' is the transaction amount and
                                    // overrides the 'T' amount when the record is dispatched.
                                    if (accountType.equals("Invst")) {
                                        invstAmount = line;
                                    } else {
                                        // A '$' line with no split open yet opens a split with the
                                        // category " ", so the amount still has a slot.
                                        if (!insplit) {
                                            insplit = true;
                                            splitcount++;
                                            splitCategories[splitcount] = " ";
                                        }
                                        splitAmounts[splitcount] = getDouble0(line);
                                    }
                                }
                                // Field lines stop here; only directives, or a pending default
                                // type, reach the directive handling below.
                                continue;
                            }
                        }
                        // any of the following includes either !Account; Type:${accountType}; ![Option:]AutoSwitch; !Clear:AutoSwitch
                        String qdat = null, t = "";
                        ignored = false;
                        if (recordCode == '!') {
                            qdat = line;
                        } else {
                            // A pending default type becomes a synthetic "Type:" directive and is
                            // cleared right after, so it applies once.
                            qdat = "Type:" + defaultType;
                        }
                        defaultType = null;
                        // Splits a directive such as "Type:Bank" into the keyword "Type" and t,
                        // the result of AccountTypes.lookupName on "Bank". A directive with no
                        // colon, such as "Account", leaves t empty.
                        int colon = qdat.indexOf(':');
                        if (colon > 0) {
                            t = AccountTypes.lookupName(qdat.substring(colon + 1).trim());
                            qdat = qdat.substring(0, colon);
                        }
                        // shortlistcount equal to 1 means exactly one AutoSwitch account record
                        // has been read and is still held.
                        if (shortlistcount == 1 && recordCode == '!' && line.indexOf("AutoSwitch") > 0) {
                            // we've gone from an autoswitch account list directly
                            // into the account list, so fire it and everything
                            // since is an account list
                            sectionOpen = writer.startSection("Account", status);
                            if (sectionOpen) {
                                status.append("Processing short account list at line " + lineNumber + "\n");
                                writer.writeAccount(shortlistname, null, shortlistdesc, null, null, 0.0, "");
                                accountType = "Account";
                                status.append(lineNumber + ": " + shortlistname + "  " + shortlistdesc + "\n");
                            }
                            shortlistcount = 0;
                            recordCount++;
                        }
                        // A Type directive normally closes the current section and account and
                        // opens the one for the new type. It does not when a security, price or
                        // cash-like section is active and the new type equals the writer's current
                        // section type. That lets repeated blocks of the same list continue one
                        // section.
                        if (qdat.compareToIgnoreCase("Type") == 0) {
                            accountType = t;
                            if ((!securitylist && !inpricelist && !cashfound) || !accountType.equals(writer.sectiontype)) {
                                // The "Finished" summary is built from the writer's counts before
                                // endSection runs.
                                if (sectionOpen) {
                                    if (writer.inaccount) {
                                        status.appendlnImpt("Finished " + writer.accountname + ", created " + writer.scount + " transactions\n");
                                    } else {
                                        status.appendlnImpt("Finished " + (writer.sectiontype == null ? accountType : writer.sectiontype) + " section, created " + writer.scount + " entries\n");
                                    }
                                }
                                writer.endSection();
                                // All section flags are cleared first, so exactly one is set again
                                // below for the new type, or none for investment, bank-like and
                                // unknown types.
                                securitylist = inpricelist = incat = intag = inmemorized = inaccount = ignored = false;
                                if (writer.inaccount) {
                                    writer.endAccount();
                                }
                                if (inshortlist && shortlistname != null) {
                                    pendingAccount = shortlistname;
                                }
                                if (accountType.equals("Invst")) {
                                    // Investment accounts need both startAccount and startSection
                                    // to succeed; if either refuses, sectionOpen is false and the
                                    // account's records are skipped.
                                    sectionOpen = writer.startAccount("Invst", pendingAccount, null, null, null, null, status);
                                    if (sectionOpen) {
                                        sectionOpen = writer.startSection("Invst", status);
                                        if (sectionOpen) {
                                            status.appendlnImpt("Processing investment account " + writer.getAccountname());
                                        }
                                    }
                                } else if (accountType.equals("Security")) {
                                    sectionOpen = writer.startSection("Security", status);
                                    if (sectionOpen) {
                                        status.appendlnImpt("Processing security list");
                                    }
                                    securitylist = true;
                                } else if (accountType.equals("Prices")) {
                                    sectionOpen = writer.startSection("Prices", status);
                                    if (sectionOpen) {
                                        status.appendlnImpt("Processing Prices");
                                    }
                                    inpricelist = true;
                                } else if (accountType.equals("Cat")) {
                                    sectionOpen = writer.startSection("Cat", status);
                                    if (sectionOpen) {
                                        status.appendlnImpt("Processing category list");
                                    }
                                    incat = true;
                                } else if (accountType.equals("Tag")) {
                                    sectionOpen = writer.startSection("Tag", status);
                                    if (sectionOpen) {
                                        status.appendlnImpt("Processing tag list");
                                    }
                                    intag = true;
                                } else if (accountType.equals("Memorized")) {
                                    sectionOpen = writer.startSection("Memorized", status);
                                    if (sectionOpen) {
                                        status.appendlnImpt("Processing memorized payees");
                                    }
                                    inmemorized = true;
                                } else if (accountType.equals("Bank") || accountType.equals("CCard") || accountType.equals("Cash") ||
                                        accountType.equals("Oth L") || accountType.equals("Oth A")) {
                                    // Cash, asset and liability accounts keep their own type name
                                    // but are reported as bank accounts; the notice is shown only
                                    // for the first such account.
                                    if (accountType.equals("Cash") || accountType.equals("Oth L") || accountType.equals("Oth A")) {
                                        if (!cashfound) {
                                            status.appendlnImpt("Processing Cash, Asset or Liability account as Bank account");
                                        }
                                        cashfound = true;
                                    } else {
                                        accountType = accountType.equals("Bank") ? "Bank" : "CCard";
                                    }
                                    // The account name is the pending AutoSwitch name if one was
                                    // seen, otherwise the current name field.
                                    sectionOpen = writer.startAccount(accountType, pendingAccount != null ? pendingAccount : name, null, null, null, null, status);
                                    if (sectionOpen) {
                                        sectionOpen = writer.startSection(accountType, status);
                                        if (sectionOpen) {
                                            status.appendlnImpt("Processing " + (accountType.equals("CCard") ? "credit card account " : "bank account ") + writer.getAccountname());
                                        }
                                    }
                                } else {
                                    // Unknown types set ignored, which quiets the per-record
                                    // warning and makes 'D' lines go to memo for the rest of the
                                    // section.
                                    status.appendlnWarn("Ignoring type: " + accountType);
                                    writer.scount = 0;
                                    ignored = true;
                                }
                                // Reports the writer's account reason first, then its section
                                // reason, then a generic message.
                                if (!sectionOpen) {
                                    status.appendlnWarn(writer.accountreason != null ? writer.accountreason : (writer.sectionreason != null ? writer.sectionreason : "Transaction not writeable"));
                                }
                            }
                        } else
                            // start of one account
                            if (qdat.equals("Account")) {
                                // An Account directive enters account-list mode. Inside an
                                // AutoSwitch list it also drops the held first account, and it
                                // restarts shortlistcount.
                                writer.endSection();
                                if (inshortlist) {
                                    shortlistname = shortlistdesc = null;
                                }
                                inaccount = true;
                                intag = incat = securitylist = false;
                                shortlistcount = 0;
                            } else
                                // start of an option list
                                if (qdat.compareToIgnoreCase("Option") == 0) {
                                    writer.endSection();
                                    // Option:AutoSwitch starts a list of accounts whose first
                                    // entry is held back until its role is known.
                                    if (t.compareToIgnoreCase("AutoSwitch") == 0) {
                                        // entering auto switch list
                                        inshortlist = true;
                                        shortlistname = shortlistdesc = null;
                                        intag = incat = securitylist = false;
                                    }
                                } else
                                    // end of an option list
                                    if (qdat.compareToIgnoreCase("Clear") == 0) {
                                        writer.endSection();
                                        // Clear:AutoSwitch ends the list, dropping any held
                                        // account and leaving account-list mode; inshortlist
                                        // itself is not cleared here.
                                        if (t.compareToIgnoreCase("AutoSwitch") == 0) {
                                            // end of auto switch list
                                            shortlistname = shortlistdesc = null;
                                            intag = incat = securitylist = inaccount = false;
                                        }
                                    } else {
                                        // Any other directive is reported and otherwise has no
                                        // effect.
                                        status.appendlnWarn("Unrecognized directive: " + qdat + "\n");
                                    }
                    }
                    // Checked after each record and at end of input: if the title does not match
                    // TO_UNTIL and the writer's ecount is over ConvLimits.writeLimit, the writer's
                    // endwrites is called.
                    if (!TO_UNTIL.matcher(title).find() && writer.ecount > ConvLimits.writeLimit) {
                        writer.endwrites();
                    }
                    // More than one record with no Type directive seen is reported as an error
                    // once, using notypereported to keep it from repeating.
                    if (accountType.equals("") && recordCount > 1) {
                        if (!notypereported) {
                            status.appendlnError(lineNumber + ": No QIF Type found, unable to process");
                        }
                        notypereported = true;
                    }
                    // At end of input the section is ended and totals are reported. The
                    // invalid-date hint appears only when idcount is above one. The output is then
                    // closed and the loop is left.
                    if (ret == -1) {
                        writer.endSection();
                        status.appendImpt("Total: Processed " + lineNumber + " Lines, " + recordCount + " Records, " + skipped + " Skipped.\n");
                        if (idcount > 1) {
                            status.appendlnWarn("Found " + idcount + " invalid dates.\n   Please check the Settings for US/European Dates.\n");
                        }
                        writer.closeOutput(status);
                        break;
                    }
                    // The record is counted before dispatch. A record in a section the writer
                    // refused counts as skipped and is otherwise dropped.
                    recordCount++;
                    if (!sectionOpen) {
                        skipped++;
                    } else {
                        // The flags are tested in this order and the first match takes the record.
                        if (securitylist) {
                            // A security is written only when it has a name; otherwise it counts
                            // as skipped.
                            if (name != null && name.length() > 0) {
                                writer.writeSecurity(name, symbol, null, description, null, 0, Double.NaN, Double.NaN);
                                status.appendrow(lineNumber + ": " + name + "  " + symbol + " " + description);
                            } else {
                                status.appendlnWarn(lineNumber + ": Skipping empty security");
                                skipped++;
                            }
                        } else if (incat) {
                            writer.writeCategory(name, categoryType, taxFlag.equals("Tax"), categoryDescription, memo);
                            status.appendrow(lineNumber + ": " + name + "  " + categoryType);
                        } else if (intag) {
                            writer.writeTag(name, memo);
                            status.appendrow(lineNumber + ": " + name);
                        } else if (inpricelist && date != null) {
                            writer.writePrice(date, symbol, quantity, getDouble0(quantity));
                        } else if (inaccount) {
                            if (amount != null) {
                                // The 'L' value collected in amount becomes the balance, or an
                                // empty string when there was none.
                                balance = amount;
                            } else {
                                balance = "";
                            }
                            // In an AutoSwitch list the first account is held while shortlistcount
                            // is 0. The second record, seen at count 1, opens an Account section
                            // and writes the held one before handling itself.
                            if (inshortlist && shortlistcount == 1) {
                                status.append("Processing account list\n");
                                writer.startSection("Account", status);
                                writer.writeAccount(shortlistname, null, shortlistdesc, memo, balance, getDouble0(balance), "");
                                accountType = "Account";
                                status.appendrow(lineNumber + ": Account" + name + "  " + description);
                            }
                            // writeAccount for the current record runs only once shortlistcount is
                            // above zero. The first account after a list start is logged but not
                            // written here.
                            if (!inshortlist || shortlistcount > 0) {
                                if (recordCount > 0) {
                                    if (shortlistcount > 0) {
                                        writer.writeAccount(name, null, description, memo, balance, getDouble0(balance), "");
                                    }
                                    status.appendrow(lineNumber + ": Account " + name + "  " + description);
                                }
                            }
                            shortlistcount++;
                        } else if (accountType.equals("Invst") && date != null) {
                            // A '$' investment amount takes precedence over the 'T' amount.
                            if (invstAmount != null) {
                                amount = invstAmount;
                            }
                            if (amount != null) {
                                amountValue = getDouble0(amount);
                            } else {
                                amountValue = 0.0;
                            }
                            if (quantity != null) {
                                quantityValue = getDouble0(quantity);
                            } else {
                                quantityValue = 0.0;
                            }
                            if (commission == null) {
                                commissionValue = 0.0;
                                commission = "";
                            } else {
                                commissionValue = getDouble0(commission);
                            }
                            // without an amount, take the first positive number after "value of" in the memo
                            if (amount == null && memo.toLowerCase().contains("value of")) {
                                // Searches the words after "value of"; for " 125.40 USD" they are
                                // "", "125.40" and "USD". The first word for which getDouble0
                                // gives a positive value becomes the amount.
                                int valOf = memo.toLowerCase().indexOf("value of");
                                String[] words = memo.substring(valOf + 8).split(" ");
                                for (int x = 0; x < words.length; x++) {
                                    if ((amountValue = getDouble0(words[x])) > 0.0) {
                                        amount = QTWriter.df2.format(amountValue);
                                        break;
                                    }
                                }
                            }
                            if (price == null) {
                                priceValue = 0.0;
                                // With no price, price is derived as net amount over quantity:
                                // amount 1010, commission 10 and quantity 100 give 10. If quantity
                                // is missing for a Buy, Sell, ReinvDiv or ReinvInt, quantity
                                // becomes 1 and price becomes the net amount, so Buy 500 with
                                // commission 5 gives price 495.
                                if (quantity != null && amount != null) {
                                    priceValue = (amountValue - commissionValue) / quantityValue;
                                    price = QTWriter.df4.format(priceValue);
                                } else if (action.indexOf("Buy") == 0 || action.indexOf("Sell") == 0 ||
                                        action.compareTo("ReinvDiv") == 0 || action.compareTo("ReinvInt") == 0) {
                                    quantity = "1.00";
                                    quantityValue = 1.0;
                                    priceValue = (amountValue - commissionValue);
                                    price = QTWriter.df4.format(priceValue);
                                }
                            } else {
                                priceValue = getDouble0(price);
                            }
                            if (quantity == null) {
                                // With no quantity, quantity is derived as net amount over price
                                // when the net is more than 0.01 in size: amount 1010, commission
                                // 10 and price 20 give 50. Otherwise quantity stays empty text.
                                if (price != null && amount != null && Math.abs(amountValue - commissionValue) > 0.01) {
                                    quantityValue = (amountValue - commissionValue) / priceValue;
                                    quantity = QTWriter.df4.format(quantityValue);
                                } else {
                                    quantity = "";
                                }
                            } else {
                                quantityValue = getDouble0(quantity);
                            }
                            // From here on price is never null; empty text stands for "unknown" in
                            // the status lines.
                            if (price == null) {
                                price = "";
                            }
                            boolean skipit = true;
                            QIFInvActions.Action invAction;
                            // Only actions longer than two characters that QIFInvActions.lookup
                            // recognises can be written; all others are reported as skipped.
                            if (action.length() > 2 && (invAction = QIFInvActions.lookup(action)) != null) {
                                // For Cash actions the string only has to make amount non-null so
                                // the record is written below; the value passed is amountValue.
                                if (invAction.action.compareToIgnoreCase("Cash") == 0 && amount == null) {
                                    // no amount was set, so assume 0
                                    amount = "0.0:";
                                }
                                if (invAction.action.compareToIgnoreCase("Sell") == 0 && price != null && amount == null) {
                                    // even if there was no amount, still consider it possible
                                    amount = "0.0";
                                    amountValue = 0.0;
                                }
                                // Stock actions need a security name, so "Unknown" is used when
                                // there is none. Unit-based actions with no quantity get the text
                                // "0.0" but a quantityValue of 1.0.
                                if (invAction.stock) {
                                    if (securityName.length() <= 0) {
                                        securityName = "Unknown";
                                    }
                                    if (invAction.units && quantity.length() <= 0) {
                                        quantity = "0.0";
                                        quantityValue = 1.0;
                                    }
                                }
                                String bucket = "";
                                // A bracketed category such as "[Checking]" is passed as the
                                // bucket "Checking" and the category is cleared.
                                if (category.startsWith("[") && category.endsWith("]")) {
                                    // a bracketed category is passed on separately
                                    bucket = category.substring(1, category.length() - 1);
                                    category = "";
                                }
                                // For stock splits the price figure is divided by ten before
                                // writing, so a 'Q' value of 20 is passed as 2.
                                if (invAction.action.equals("StkSplit")) {
                                    priceValue /= 10.0;
                                }
                                // Records with an amount are written with all computed values.
                                // Non-cash actions without an amount are still written, but with
                                // zero quantity and amount.
                                if (amount != null) {
                                    skipit = false;
                                    writer.writeInvestment(date, null, invAction, securityName, null, null, null, category, bucket, cleared, memo, quantityValue, priceValue, commissionValue, amountValue, payee);
                                    status.appendrow(lineNumber + ": " + date.printw() + "  " + action + "  " + securityName + " " + price + " @ " + quantity + " = " + amount);
                                } else if (!invAction.cash) {
                                    skipit = false;
                                    writer.writeInvestment(date, null, invAction, securityName, null, null, null, category, bucket, cleared, memo, 0.0, priceValue, commissionValue, 0.0, payee);
                                    status.appendrow(lineNumber + ": " + date.printw() + "  " + action + " " + securityName + " " + price);
                                }
                            }
                            // Reached for unrecognised actions and for cash actions that still
                            // have no amount.
                            if (skipit) {
                                status.appendlnWarn(lineNumber + ": SKIPPED - " + date.printw() + "  " + action + " " +
                                        securityName + " " + price + " @ " + quantity + " = " + (amount == null ? "" : amount) + "\n");
                                skipped++;
                            }
                        } else if ((accountType.equals("Bank") || accountType.equals("CCard") || accountType.equals("Cash") || accountType.equals("Oth A") || accountType.equals("Oth L")) && date != null) {
                            if (amount == null) {
                                amountValue = 0.0;
                            } else {
                                amountValue = getDouble0(amount);
                            }
                            // a number made of letters only (e.g. ATM or Fee) is passed on as text
                            String memotxt = "";
                            // A check number made only of letters and spaces moves into the text
                            // passed as memotxt, and the number itself is cleared.
                            if (number.matches("[A-Za-z ]+")) {
                                memotxt = number;
                                number = "";
                            }
                            // The last argument is true only when the record has two or more
                            // splits, since splitcount holds the last index.
                            writer.writeBank(date, null, memotxt, payee, category,
                                    subcategory, cleared, number, memo, amountValue, splitcount > 0);
                            status.appendrow(lineNumber + ": " + date.printw() + "  " + number + " " + payee + " " +
                                    writer.getCurrencySymbol() + amountValue + (!writer.doesCategory || category.length() <= 0 ? "" : " (" + category + ")"));
                            // Splits are written only when the writer supports them.
                            if (splitcount >= 0 && writer.doesSplits) {
                                int scount = 0;
                                for (int i = 0; i <= splitcount; i++) {
                                    if (Math.abs(splitAmounts[i]) > 0.005) {
                                        // Fee rule: with exactly two splits, a positive first one
                                        // and a negative second one categorised "Fee" no larger
                                        // than a tenth of the first, the second is relabelled. For
                                        // example, 100 and -5 relabel it, because 5 ≤ 10. The new
                                        // category is "Transaction Fee" and the memo names the
                                        // payee.
                                        if (splitcount == 1 && i == 1 && splitAmounts[0] > 0) {
                                            if (splitCategories[1].equals("Fee") && splitAmounts[1] < 0 && (-splitAmounts[1]) <= splitAmounts[0] / 10) {
                                                splitMemos[i] = "Transaction Fee - " + payee;
                                                splitCategories[i] = "Transaction Fee";
                                            }
                                        }
                                    }
                                    // Every split slot is passed to writeSplit, including those of
                                    // 0.005 or less in size, and the returned counts are summed.
                                    scount += writer.writeSplit(splitAmounts[i], splitCategories[i], null, splitMemos[i]);
                                }
                                // The decomposition or split count is logged only when more than
                                // one was produced.
                                if (scount > 1) {
                                    status.appendrowx("   .. " + (writer.doesDecompose ? "split into " + scount + " transactions\n" : "with " + scount + " splits"));
                                }
                            }
                            // Marks the end of the transaction after its splits.
                            writer.writeEOR();
                        } else if (inmemorized) {
                            // A memorized payee with no 'T' amount falls back to 'U'. amountValue
                            // is then read from the resulting amount.
                            if (amount == null) {
                                amount = altAmount;
                            }
                            // With neither amount given, the empty string is what getDouble0 gets.
                            if (amount == null) {
                                amount = "";
                            }
                            amountValue = getDouble0(amount);
                            writer.writeMemorized(memorizedName, payee, category, subcategory, amount, memo, amountValue, address);
                            status.appendrow(lineNumber + ": " + memorizedName + " " +
                                    (altAmount == null ? "-" : altAmount) + "  " + amount + " " + payee +
                                    (!writer.doesCategory || category.length() <= 0 ? "" : " (" + category + ")"));
                            // Memorized splits are written whether or not the writer supports
                            // splits, and their counts are not checked.
                            if (splitcount >= 0) {
                                for (int i = 0; i <= splitcount; i++) {
                                    writer.writeSplit(splitAmounts[i], splitCategories[i], null, splitMemos[i]);
                                }
                            }
                            writer.writeEOR();
                        } else if (!ignored) {
                            status.appendlnWarn(lineNumber + ": Skipping invalid transaction (" + accountType + ")\n");
                        }
                    }
                    // Makes the next line read clear all the per-record fields first.
                    newrecord = true;
                }
            } catch (IOException e) {
                // A read error stops the import. The error is noted in status, and the summary
                // below still reports the writer's tcount so far.
                System.out.println("IOExeception: " + e.getMessage());
                status.appendlnError(lineNumber + ": Unable to read input: " + e.getMessage());
            }
            return new TransactionSummary(writer.tcount);
        }
    }

    /**
     * Parses month, separator, day, separator, year, taking the first of '-', '/', '.' found after
     * the first character as the separator. "12/25/05" gives year 5, then 1905, which is below
     * 1960 and becomes 2005, while "12/25/75" gives 1975. Four-digit years are kept unless below
     * 1960. A year after an apostrophe, as in "12/25'05", gets 2000 added, and 4000 or more means
     * a full year was given and has 2000 removed again. When usDates is false, day and month swap,
     * so "25.12.05" is 25 December. Results outside 1960 to 2060 are counted in idcount and give
     * null. Any exception also gives null, without counting.
     */
    private QDate parseDate(String line) {
        char[] seps = {'-', '/', '.'};
        int sepPos = 0, sp = 0, yr;
        try {
            while (sp < 3) {
                if ((sepPos = line.indexOf(seps[sp])) > 0) {
                    break;
                }
                sp++;
            }
            int month, day;
            month = getInt(line.substring(0, sepPos));
            int yrPos;
            if ((yrPos = line.indexOf("'")) > 0) {
                if ((yr = 2000 + getInt(line.substring(yrPos + 1))) >= 4000) {
                    yr -= 2000;
                }
            } else {
                yrPos = line.indexOf(seps[sp], sepPos + 1);
                if ((yr = getInt(line.substring(yrPos + 1))) < 100) {
                    yr += 1900;
                }
                if (yr < 1960) {
                    yr += 100;
                }
            }
            day = getInt(line.substring(sepPos + 1, yrPos));
            if (!usDates) {
                int sd = day;
                day = month;
                month = sd;
            }
            if (day > 0 && day <= 31 && month > 0 && month <= 12 && yr >= 1960 && yr <= 2060) {
                return new QDate(month, day, yr);
            } else {
                status.appendlnWarn(lineNumber + ": Invalid date.\n");
                idcount++;
            }
        } catch (Exception ie) {
            return null;
        }
        return null;
    }
}
