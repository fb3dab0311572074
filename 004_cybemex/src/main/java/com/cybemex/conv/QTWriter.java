/*
 * Base for output writers: it holds the shared account state, counters and number formats, and
 * gives empty defaults for the write hooks, which subclasses override. A caller opens an account
 * with startAccount, opens sections with startSection and writes rows through the hooks. It then
 * closes them with endSection and endAccount, and finally closeOutput reports counts and closes
 * the stream. In a writer built for a single account, the first endAccount makes every later
 * startAccount return false.
 */
package com.cybemex.conv;

import com.cybemex.conv.QIFInvActions.Action;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.AccountTypeNames;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;
import com.cybemex.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * base object for writing transaction and price and security activity files
 * 
 */
public abstract class QTWriter {
	protected BufferedOutputStream ostream;
	public String wsubtype;
	protected String filename, accountname, useraccountname, sectiontype = null, currentAccountType;
	protected AccountSettings account;
	protected boolean inaccount = false, insection = false, overtrialcount = false, writecusip;
	protected boolean haveOFXaccountnumber;
	/**
	 * When false, endAccount sets nomoreaccounts.
	 */
	final protected boolean multipleaccounts;
	protected boolean nomoreaccounts = false;
	protected String accountreason = "", sectionreason = "";
	/**
	 * tcount and ecount feed the closing report; the constructor resets tcount, scount and ecount,
	 * and startSection resets dupcount, dcount, ccount and scount.
	 */
	protected int ecount, scount, tcount, dupcount, dcount, ccount;
	protected QTStatusText status;
	protected boolean doesSplits = true;
	protected boolean doesDecompose = false; // should splits be broken into
													// separate transactions
	protected boolean doesCategory = true;
	protected boolean doesTags = false;
	protected boolean doesInvst = true;
	protected boolean usDates = true; // false is european dates
	protected String title;

	/**
	 * int2 pads to at least two digits, so 5 gives "05"; int4 pads to four, so 7 gives "0007".
	 */
	static java.text.DecimalFormat int2 = new java.text.DecimalFormat(
			"##00"), int4 = new java.text.DecimalFormat("0000");
	/**
	 * The df formats use US symbols, so the decimal mark is always a point, while the dl twins use
	 * the default locale; under a locale with a comma mark, 1234.5 through dl2 gives "1234,50".
	 * The number after each prefix is the fixed or maximum count of decimals: df2 gives "1234.50"
	 * and df4 gives "1234.5". The dq formats add grouping, so dq2 gives "1,234.50".
	 */
	public static java.text.DecimalFormat df2 = new java.text.DecimalFormat(
			"############0.00", new DecimalFormatSymbols(Locale.US)),
			dl2 = new java.text.DecimalFormat("############0.00"),
			df4 = new java.text.DecimalFormat("############0.0###",
					new DecimalFormatSymbols(Locale.US)),
			dl4 = new java.text.DecimalFormat("############0.0###"),
			df6 = new java.text.DecimalFormat("############0.0#####",
					new DecimalFormatSymbols(Locale.US)),
			dl6 = new java.text.DecimalFormat("############0.0#####"),
			dq2 = new java.text.DecimalFormat("#######,###,##0.00",
					new DecimalFormatSymbols(Locale.US)),
			dq4 = new java.text.DecimalFormat("#######,###,##0.0###",
					new DecimalFormatSymbols(Locale.US)),
			dq6 = new java.text.DecimalFormat("#######,###,##0.0#####",
					new DecimalFormatSymbols(Locale.US));

	/**
	 * Instance field initializers run before the constructor body, so this whole-word pattern,
	 * built from a capitalized TextUtil label, is ready when the title is checked.
	 */
	Pattern expired = Pattern.compile("\\b"
			+ TextUtil.capitalize(TextUtil.seventhLabel) + "\\b");

	public QTWriter(String title, String subtype, boolean multipleaccounts,
			boolean writecusip, boolean bUseOFXaccountNumber) {
		this.multipleaccounts = multipleaccounts;
		this.writecusip = writecusip;
		this.haveOFXaccountnumber = bUseOFXaccountNumber;
		this.wsubtype = subtype.toUpperCase();
		account = new AccountSettings(this.wsubtype);
		this.tcount = this.scount = this.ecount = 0;
		this.title = title;
		// A title containing that word sets the limited state through endwrites.
		if (expired.matcher(title).find()) {
			endwrites();
		}

	}

	/**
	 * Takes the account name from host, then useraccountname, then filename, then a fixed
	 * placeholder, skipping null or empty values. Copies the currency only when it is exactly
	 * three characters and the other identifiers only when non-empty. Returns false, with
	 * accountreason set, once nomoreaccounts is true.
	 */
	public boolean startAccount(String name, String host, String fid,
			String bid, String acctid, String coin, QTStatusText status) {
		accountreason = "";
		accountname = host;
		if (accountname == null || accountname.length() <= 0)
			accountname = useraccountname;
		if (accountname == null || accountname.length() <= 0)
			accountname = filename;
		if (accountname == null || accountname.length() <= 0)
			accountname = "Unamed Account";
		currentAccountType = AccountTypeNames.toShortName(name);
		this.status = status;
		status
				.appendImpt("Starting account " + accountname + " (" + name
						+ ").\n");
		if (coin != null && coin.length() == 3)
			account.setCurrency(coin);
		// The fid is taken only when the writer was not told to use the OFX account number.
		if (!this.haveOFXaccountnumber && fid != null && fid.length() > 0)
			account.setFid(fid);
		if (bid != null && bid.length() > 0)
			account.setBankId(bid);
		if (acctid != null && acctid.length() > 0)
			account.setAccountId(acctid);
		if (nomoreaccounts) {
			accountreason = "Only one account can be processed.\nNo more transactions will be written.";
			inaccount = false;
		}

		else
			inaccount = true;
		return inaccount;
	}

	public void writeAccount(String accountname, String type, String desc,
			String bid, String acctid, double lastbalance, String currency) {
	}

	public void endAccount(QDate opendt, QDate closedt,
			ArrayList openingbalanceamt, double lastbalance) {
		this.endAccount();
	}

	/**
	 * Clears the account name, type and user name, so the next startAccount must resolve them
	 * again.
	 */
	public void endAccount() {
		this.accountname = this.currentAccountType = useraccountname = null;
		inaccount = false;
		if (!multipleaccounts)
			nomoreaccounts = true;
	}

	public boolean startSection(String name, QTStatusText status) {
		sectionreason = "";
		this.status = status;
		sectiontype = AccountTypeNames.toShortName(name);
		dupcount = dcount = ccount = scount = 0;
		insection = true;
		return true;
	}

	public void writeCategory(String name, String desc, boolean isIncome,
			String taxref, String budget) {
	}

	public void writeTag(String name, String desc) {
	}

	public void writeMemorized(String type, String payee, String memo,
			String account, String tags, String num, double amount,
			String split[]) {
	}

	public void writePrice(QDate pdate, String sym, String cur, double price) {
	}

	public int writeSplit(double amount, String category, String memo,
			String tags) {
		return 1;
	}

	public void writeSecurity(String name, String ticker, String cusip,
			String type, String goal, int align, double cost, double qty) {

	}

	public void writeBank(QDate date, String chknum, String payee, String memo,
			String category, String tags, String stat, String transfer,
			String action, double amount, boolean category_is_account) {
	}

	public void writeInvestment(QDate date, String action, Action act,
			String sec, String memo, String stat, String transfer,
			String category, String optionx, String optiony, String tags,
			double qty, double prc, double cost, double amount, String attach) {
	}

	public boolean isHaveCategory() {
		return true;
	}

	public void setBalance(double bal) {
	}

	public void endSection() {
		sectiontype = null;
		insection = false;
	}

	public void endwrites() {
		overtrialcount = true;
	}

	/**
	 * Reports counts to s when it is given, or an error when no transactions were written. It then
	 * flushes and closes the stream, ignoring close errors, and nulls it, so a second call leaves
	 * the stream alone.
	 */
	public void closeOutput(QTStatusText s) {
		if (s != null) {
			if (tcount == 0)
				s
						.appendlnError("No transactions written.  Output file will not be valid.");
			else {
				s.appendImpt("  " + ecount + " entries, with ");
				s.appendlnImptEvenIfBlocked(tcount
						+ " transactions were processed.\n");
			}
			s.setCaretPositionEnd();
		}
		if (ostream != null) {
			try {
				ostream.flush();
				ostream.close();
			} catch (IOException io) {
			}
			ostream = null;
		}
	}

	public void writeRow(String[] line) {
	}

	public void writeEOR() {
	}

	public String getAccountname() {
		return accountname;
	}

	public String getCurrencySymbol() {
		if (account != null)
			return account.getCurrencySymbol();
		// Falls back to "$" when no account settings exist.
		return "$";
	}

}
