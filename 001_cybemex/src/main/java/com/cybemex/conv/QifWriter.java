package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypeNames;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes transactions, investments and memorized transactions in QIF format
 */
final public class QifWriter extends QTWriter {

  /**
   * autoSwitchOpen is set by an "Account" section; autoSwitchPending makes "!Option:AutoSwitch" go
   * out at most once until endSection clears it.
   */
  private boolean autoSwitchOpen = false, autoSwitchPending = false;

  private boolean writeAccountHeaders;
  private boolean useUserAccountName;

  // public methods

  /**
   * Construct QIF Writer object
   * 
   * @param tfid
   *          File identifier
   * @param fos
   *          Output stream
   * @param dousdates
   *          Print dates in US format
   * @param addheaders
   *          Add headers for each account
   */
  public QifWriter(String tfid, OutputStream fos, boolean dousdates, boolean addheaders, boolean mergequestopen, String useraccountname, String remapaccounts,
      String initial, boolean mergedupes, boolean keepid)
  {
    // The writer registers itself under the format name "QIF"; the three flags are passed on
    // unchanged to QTWriter.
    super(tfid, "QIF", true, false, false);
    usDates = dousdates; // date format - 1/1 in the US
    this.useraccountname = useraccountname;
    // Remap lists of two characters or fewer are ignored, so an empty or tiny string leaves
    // account names as they are.
    if ((remapaccounts != null) && (remapaccounts.length() > 2))
      account.setRemapList(remapaccounts);
    this.filename = initial;
    ostream = new BufferedOutputStream(fos); // create output stream
    writeAccountHeaders = addheaders;
    // This is always true here, so a non-empty useraccountname always overrides the account name
    // in headers.
    useUserAccountName = true;
  }

  /**
   * Write account start - check account type is valid
   */
  @Override
  public boolean startAccount(String type, String name, String number, String bankid, String bankname, String address, QTStatusText status)
  {
    boolean ok = super.startAccount(type, name, number, bankid, bankname, address, status);

    // Headers are written only for the six listed QIF account types; any other type still starts
    // the account but writes nothing.
    if (ok && writeAccountHeaders && (AccountTypeNames.isShortName("CCard", type) || AccountTypeNames.isShortName("Bank", type) || AccountTypeNames.isShortName("Cash", type)
        || AccountTypeNames.isShortName("Invst", type) || AccountTypeNames.isShortName("Oth A", type) || AccountTypeNames.isShortName("Oth L", type)))
    { // check if account type is known
      if (autoSwitchOpen)
      { // autoswitch is open
        if (!autoSwitchPending)
          writeRaw("!Option:AutoSwitch\n"); // write autoswitch option once
        autoSwitchPending = true; // note autoswitch option written
      }
      writeRaw("!Account\n"); // write header
      // useraccountname must not be null at this point, because only its length is tested.
      writeRaw("N" + ((useUserAccountName && useraccountname.length() > 0) ? useraccountname : accountname) + "\n"); // write account name
      writeRaw("T" + type + "\n^\n"); // write account type
      // Each account header counts as one entry in ecount, but not in scount or tcount.
      ecount++; // account processed
    }
    return ok;
  }

  /**
   * End of account
   */
  @Override
  public void endAccount()
  {
    super.endAccount();
  }

  /**
   * Write section start with autoswitch for accounts
   */
  @Override
  public boolean startSection(String type, QTStatusText status)
  {
    boolean ok = super.startSection(type, status);
    // lookupName maps the incoming type to its QIF section name; the result is used below without
    // a null check.
    String stype = AccountTypeNames.toShortName(type);
    if (ok)
    { // valid transaction type
      if (stype.equals("Account"))
      { // writing account list
        // Account lists switch on AutoSwitch so that the following "!Account" blocks are read as a
        // list rather than as a change of the current account.
        writeRaw("!Option:AutoSwitch\n!Account\n"); // turn autoswitch and
                                                             // enable accounts
        autoSwitchOpen = true; // note autoswitch is open
      }
      else if (!stype.equals("Prices") && !stype.equals("Security"))
        writeRaw("!Type:" + stype + "\n"); // write transaction type
    } // end of transaction type returned ok
    return ok;
  }

  @Override
  public void endSection()
  {
    // This must run before super.endSection(), because sectiontype is read here and the base class
    // may reset it.
    if ((sectiontype != null) && (sectiontype.equalsIgnoreCase("Account")) && autoSwitchOpen)
    { // end of autoswitch
      writeRaw("!Clear:AutoSwitch\n"); // clear autoswitch option
      autoSwitchPending = false; // autoswitch no longer pending
    }
    super.endSection();
  }

  /**
   * Write investment transaction to QIF file
   */
  @Override
  public void writeInvestment(QDate date, String number, QIFInvActions.Action action, String security, String taxclass, String account, String price, String transfer,
      String xferaccount, String status, String guid, double unitprice, double qty, double commissium, double amount, String payee)
  {
    if (inaccount && !overtrialcount)
    {
      // "Transfer" is renamed to "TransferX", which is then used as the L field when no transfer
      // account is given.
      if ("Transfer".equalsIgnoreCase(transfer))
        transfer = "TransferX";
      writeDate(date); // write date
      String party = action.action; // action to perform
      // A Buy with a negative amount is written with its sign flipped; the action name stays
      // "Buy".
      if (party.equals("Buy") && amount < 0) // negative buy is a sell
        amount = -amount;
      if (party.equals("MiscExp") || party.equals("MiscInc"))
      {
        // A MiscExp or MiscInc with no security becomes a Cash action, signed by its direction.
        // For example, MiscExp of 12.50 or -12.50 both become Cash -12.50.
        if (security.length() == 0) // if no security record as a cash transaction
        {
          double amt = Math.abs(amount) * (party.equals("MiscExp") ? -1 : +1);
          amount = amt; // overwrite amount
          party = "Cash";
        }
      }
      // The split quantity is multiplied by ten before it is written. For example, 2 becomes
      // Q20.0000.
      if (party.equals("StkSplit"))
        qty = qty * 10;
      // append 'X' for xfer
      party += ((xferaccount != null) && (xferaccount.length() > 0) && action.xoption) ? "X" : "";
      writeRaw("N" + party + "\n"); // action
      if (payee != null && payee.length() > 0)
        writeField("P", payee, false);
      // status and security must not be null here; only their length is checked.
      if (status.length() > 0)
        writeRaw("C" + status + "\n"); // clear status
      if (security.length() > 0)
        writeRaw("Y" + security + "\n"); // action applies to this
      // Prices below 0.01 and quantities below 0.001 are left out entirely rather than written as
      // zero.
      if (unitprice >= .01)
        writeRaw("I" + df6.format(unitprice) + "\n"); // price
      if (qty >= .001)
        writeRaw("Q" + df4.format(qty) + "\n"); // quantity
      // The amount is written three times, as U, T and the closing $ line, all with the same
      // value.
      writeRaw("U" + df2.format(amount) + "\n"); // amount
      writeRaw("T" + df2.format(amount) + "\n"); // amount
      // Commissions of 0.10 or less are not written.
      if (commissium > 0.1)
        writeRaw("O" + df2.format(commissium) + "\n"); // commission
      if (guid != null && guid.trim().length() > 0)
        writeField("M", guid.trim(), false); // memo
      String tdir = "";
      if (xferaccount != null && xferaccount.length() > 0)
        tdir = "[" + xferaccount + "]";
      else
        if (transfer != null && transfer.length() > 0)
          tdir = transfer;
      if (tdir.length() > 0)
        writeField("L", tdir, false); // transfer account or category
      writeRaw("$" + df2.format(amount) + "\n^\n"); // after each transaction
      ecount++; // count total
      scount++; // count section
      tcount++; // count transactions
    } // skip if trial exceeded or not in an account
  }

  /**
   * Write information about a memorized transaction
   */
  @Override
  public void writeMemorized(String kind, String payee, String category, String subcategory, String total, String guid, double dwRepItem, String[] splits)
  {
    // Memorized entries have no "^" terminator here; the caller is expected to end each one with
    // writeEOR.
    if (insection && !overtrialcount)
    {
      if (subcategory != null && subcategory.length() > 0)
        category = category + "/" + subcategory;
      writeRaw("K" + kind + "\n"); // memorized transaction type
      // The literal text "null" means there is no total; total itself must not be a null
      // reference.
      if (total.compareTo("null") != 0)
        writeRaw("T" + total + "\n"); // amount
      writeField("P", payee, false); // payee
      writeField("M", guid, false); // memo
      writeField("L", category, false); // account/category
      ecount++; // count total
      scount++; // count section
      tcount++; // count transactions
    }
  }

  /**
   * No "^" is written here either, so split lines can follow and writeEOR closes the record.
   */
  @Override
  public void writeBank(QDate date, String dwRepItem, String tax_payname, String payee, String category, String subcategory, String cleared,
      String refnum, String guid, double total, boolean split)
  {
    if (inaccount && !overtrialcount)
    {
      if (subcategory != null && subcategory.length() > 0)
        category = category + "/" + subcategory;
      writeDate(date); // write date
      writeField("C", cleared, false); // clearance status
      writeRaw("T" + df2.format(total) + "\n"); // amount
      // An empty reference number still writes an "N" line holding a single space, keeping the N
      // field present.
      if (refnum.length() == 0)
        writeRaw("N \n"); // reference number
      else
        writeField("N", refnum, false); // reference number
      writeField("P", payee, false); // payee
      writeField("L", category, false); // account/category
      writeField("M", guid, false); // memo
      // A zero total is counted as a credit.
      if (total < 0)
        dcount++; // count debits
      else
        ccount++; // or credits
      ecount++; // count total
      scount++; // count section
      tcount++; // count transactions
    }
  }

  /**
   * Write bank transaction split
   */
  @Override
  public int writeSplit(double total, String summary, String subcategory, String guid)
  {
    if (inaccount && !overtrialcount)
    {
      if (subcategory != null && subcategory.length() > 0)
        summary = summary + "/" + subcategory;
      // The category field is forced, so a split with no category still writes an empty "S" line.
      writeField("S", summary, true); // category
      if (guid != null && guid.length() > 0)
        writeField("E", guid, false); // memo
      writeRaw("$" + df2.format(total) + "\n"); // must always be output
      // Returns 0 when the split was written and 1 when it was skipped because no account is open
      // or the trial limit was reached.
      return 0;
    }
    else
      return 1;
  }

  /**
   * Each price repeats its own "!Type:Prices" header. The line has the form "symbol",price,"date".
   */
  @Override
  public void writePrice(QDate date, String symbol, String price, double unknpown)
  {
    if (insection && !overtrialcount)
    {
      // date must not be null, and the price string is written exactly as given.
      writeRaw("!Type:Prices\n\"" + symbol + "\"," + price + ",\"" + date.print(usDates) + "\"\n^\n");
      ecount++; // count total
      scount++; // count section
    }
  }

  /**
   * Only a type beginning with "I" or "E" writes an income or expense flag; any other type writes
   * neither.
   */
  @Override
  public void writeCategory(String name, String type, boolean tax, String unusedtaxid, String memo)
  {
    if (insection && !overtrialcount)
    { // writing section
      writeField("N", name, false); // name
      // type must not be null here.
      if (type.indexOf("I") == 0)
        writeRaw("I\n"); // income
      else
        if (type.indexOf("E") == 0)
          writeRaw("E\n"); // or expense
      if (tax)
        writeRaw("T\n"); // tax related
      writeField("R", unusedtaxid, false); // tax class
      writeField("D", memo, false); // description
      writeRaw("^\n"); // and end
      ecount++; // increase count
      scount++;
    }
  }

  /**
   * The number and date arguments are not written.
   */
  @Override
  public void writeAccount(String name, String unusedno, String type, String memo, String limit, double dwDate, String fiid)
  {
    if (insection && !overtrialcount)
    { // writing section
      writeField("N", name, false); // name
      writeField("T", type, false); // type
      writeField("L", limit, false); // credit limit
      writeField("D", memo, false); // memo
      writeRaw("^\n"); // and end
      ecount++; // increase count
      scount++;
    }
  }

  @Override
  public void writeTag(String mode, String desc)
  {
    if (insection && !overtrialcount)
    { // writing section
      writeField("N", mode, false); // mode
      writeField("D", desc, false); // description
      writeRaw("^\n"); // and end
      ecount++; // increase count
      scount++;
    }
  }

  /**
   * Every security gets its own "!Type:Security" header, which is why startSection writes none for
   * this section.
   */
  @Override
  public void writeSecurity(String name, String symbol, String unusedSiName, String type, String unusedIsin, int unusedSacSubTo, double unusedyld, double unusedDtYld)
  {
    if (insection && !overtrialcount)
    { // writing section
      writeRaw("!Type:Security\n");
      writeField("N", name, false); // name
      writeField("S", symbol, false); // symbol
      writeField("T", type, false); // type
      writeRaw("^\n"); // and end
      ecount++; // increase count
      scount++;
    }
  }

  /**
   * Write end of record
   */
  @Override
  public void writeEOR()
  {
    // The record terminator is written whenever a section is open, even when the trial limit has
    // been reached.
    if (insection)
      writeRaw("^\n"); // write end of transaction
  }

  /**
   * Close QIF output
   */
  @Override
  public void closeOutput(QTStatusText status)
  {
    super.closeOutput(status); // do normal tidyup
    // The import hint is shown only when at least one transaction was counted.
    if (status != null && tcount > 0)
    { // writing message to imports
      status.appendlnImptEvenIfBlocked("To import QIF files into Quicken, be sure to follow the procedure under Help.\n");
    }
  }

  private void writeDate(QDate date)
  {
    writeRaw("D" + date.print(usDates) + "\n"); // write date to QIF file
  }
  
  // writes a trimmed field, cut to 63 characters when longer than 64; empty fields only when forced
  private void writeField(String code, String value, boolean force)
  {
    if (value == null)
      value = "";
    value = value.trim();
    if (force || value.length() > 0)
    {
      if (value.length() > 64)
        value = value.substring(0, 63);
      writeRaw(code + value + "\n");
    }
  }
  
  /**
   * Output stops silently once the trial count is exceeded. IO errors are printed and not
   * rethrown, so writing simply carries on.
   */
  private void writeRaw(String line)
  {
    // writes raw to buffered output stream
    if (ostream != null && !overtrialcount)
      try
      {
        // getBytes uses the platform default charset, so non-ASCII text depends on the JVM
        // settings.
        ostream.write(line.getBytes());
      }
      catch (IOException ex)
      {
        // IO error, report it
        System.out.println("FileNotFoundExeception: " + ex.getMessage());
        ex.printStackTrace(); // and display trace
      }
  }

} // end of class
