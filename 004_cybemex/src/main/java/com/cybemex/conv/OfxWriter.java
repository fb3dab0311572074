/*
 * Writes an OFX 1.02 SGML statement file, in the QFX or QBO form when the subtype begins with q,
 * from a sequence of calls made by the conversion. The constructor writes the plain-text header
 * and startAccount opens the OFX root and the sign-on block. startSection opens a bank, credit
 * card or investment statement and leaves its transaction list open. writeBank, writeSplit and
 * writeInvestment then add transactions, endSection closes the statement with a ledger balance or
 * a security list, and closeOutput closes the root. All output goes through openTag, writeElement
 * and closeTag, which share an indent counter, while the balance, latest date and split parent
 * carry over between calls.
 */
package com.cybemex.conv;

import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.AccountTypeNames;
import com.cybemex.conv.util.UiSettings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * Final subclass of QTWriter that relies on inherited state such as ostream, sectiontype,
 * wsubtype, status and the counters ecount, scount and tcount.
 */
public final class OfxWriter extends QTWriter {
	/**
	 * Header values looked up by key when the constructor writes SECURITY, OLDFILEUID and
	 * NEWFILEUID; a key with no stored value yields NONE.
	 */
	private Map headerValues = new TreeMap();
	/**
	 * Starts as the settings' account type and is replaced in startAccount, where an investment
	 * account becomes Bank if investments are not supported.
	 */
	private String accountType = null;
	/**
	 * True for any subtype starting with q, which turns on FID checking and the INTU.BID element.
	 */
	private boolean isQuicken;
	/**
	 * Whether DTSTART and DTEND have already been written in the current investment transaction
	 * list; startSection resets it.
	 */
	private boolean datesWritten;
	private QDate today;
	/**
	 * Latest transaction date seen, written as DTASOF of the ledger balance; starting at 1 January
	 * 1900 lets the first real date replace it.
	 */
	private QDate lastDate = new QDate(1, 1, 1900);
	/**
	 * splitDate, splitPayee, checkNumber, memo, transactionSource and payee hold the split parent
	 * saved by writeBank and reused by writeSplit.
	 */
	private QDate splitDate;
	private String payee;
	private String splitPayee;
	private String checkNumber;
	private String memo;
	/**
	 * Running ledger balance: each bank transaction adds its signed amount, and endSection prints
	 * it and then resets it to zero.
	 */
	private double balance;
	/**
	 * Caller's list of SymbolEntry objects; new securities are appended to this same list, which
	 * is printed as SECLIST at the end of an investment section.
	 */
	private ArrayList securities;
	/**
	 * Number of tags currently open; writeLine prefixes this many tabs.
	 */
	private int indentLevel;
	private String transactionSource;

	/**
	 * Writes the whole OFX header at construction, so the stream must be at its start before any
	 * account is opened.
	 */
	public OfxWriter(String name, OutputStream ostream, AccountSettings account,
					 String filename, String ofxType, ArrayList securityList,
					 boolean doesDecompose, double balance,
					 boolean isQuicken, boolean lessSymbolInfo) {
		super(name, ofxType, false, false, false);
		new HashSet<>();
		this.ostream = new BufferedOutputStream(ostream);
		this.account = account;
		this.balance = balance;
		this.accountType = account.getAccountType();
		this.filename = filename;
		// QFX and QBO both start with q, so both count as q subtypes; the test ignores case.
		this.isQuicken = ofxType.toLowerCase().startsWith("q");
		this.doesDecompose = doesDecompose;
		this.doesSplits = doesDecompose;
		this.doesCategory = false;
		// Only the QBO subtype cannot hold investment statements, so doesInvst is false for it
		// alone.
		this.doesInvst = !ofxType.equalsIgnoreCase("qbo");
		this.securities = securityList;
		// Today's date from joda-time is turned into a QDate in month, day, year order; it is used
		// for DTSERVER and for the DTEND of every statement.
		LocalDate lineValue = new LocalDate();
		this.today = new QDate(lineValue.getMonthOfYear(), lineValue.getDayOfMonth(), lineValue.getYear());
		// Header lines are key:value text, not SGML; indentLevel is still zero, so they carry no
		// tabs and end with CRLF.
		this.writeLine("OFXHEADER:100");
		this.writeLine("DATA:OFXSGML");
		this.writeLine("VERSION:102");
		this.writeRaw("SECURITY:");
		String headerValue;
		if ((headerValue = (String) this.headerValues.get("SECURITY")) == null) {
			headerValue = "NONE";
		}

		this.writeLine(headerValue);
		this.writeLine("ENCODING:USASCII");
		this.writeLine("CHARSET:1252");
		this.writeLine("COMPRESSION:NONE");
		this.writeRaw("OLDFILEUID:");
		if ((headerValue = (String) this.headerValues.get("OLDFILEUID")) == null) {
			headerValue = "NONE";
		}

		this.writeLine(headerValue);
		this.writeRaw("NEWFILEUID:");
		if ((headerValue = (String) this.headerValues.get("NEWFILEUID")) == null) {
			headerValue = "NONE";
		}

		this.writeLine(headerValue);
		// The blank line separates the header from the SGML body.
		this.writeLine("");
		this.indentLevel = 0;
	}

	@Override
	public final boolean startAccount(String Atype, String Aaccountname, String Adescription, String Acurrency, String AstartBalance, String AasOfDate, QTStatusText status) {
		super.startAccount(Atype, Aaccountname, Adescription, Acurrency, AstartBalance, AasOfDate, status);
		if (this.inaccount) {
			String fid = this.account.getFid();
			// Cash accounts are written as bank accounts.
			if ("Cash".equals(Atype)) {
				Atype = "Bank";
			}

			if (this.isQuicken) {
				String appName = this.wsubtype.equalsIgnoreCase("QBO") ? "QuickBooks" : "Quicken";
				if (!Atype.equalsIgnoreCase(this.account.getAccountType())) {
					status.appendlnWarnEvenIfBlocked("Warning - creating a " + AccountTypeNames.toLongName(Atype) + " account but " + appName + " FID is for a " + AccountTypeNames.toLongName(this.account.getAccountType()));
				}

				String fidLabel = appName + " FID is ";
				// An FID of four or more characters is kept if it is numeric (optional minus,
				// digits, optional decimal part) and replaced otherwise; a shorter or missing FID
				// gets a default chosen by account type and by whether the subtype is QBO.
				if (fid != null && fid.length() >= 4) {
					if (!fid.matches("^-?[0-9]+(\\.[0-9]+)?$")) {
						fid = "1234";
						status.appendlnWarnEvenIfBlocked(fidLabel + " is not numeric, using default value of " + fid);
					} else {
						status.appendlnEvenIfBlocked(fidLabel + fid);
					}
				} else {
					if (Atype.equals("Invst")) {
						fid = "09999";
					} else if (Atype.equals("CCard")) {
						fid = this.wsubtype.equalsIgnoreCase("QBO") ? "07492" : "04894";
					} else {
						fid = this.wsubtype.equalsIgnoreCase("QBO") ? "02430" : "01601";
					}

					status.appendlnWarnEvenIfBlocked(fidLabel + " Not Found, using default value of " + fid);
				}
			}

			// Sign-on response: status code 0 with severity INFO, the server date set to today,
			// the language, and the financial institution block.
			this.openTag("OFX");
			this.openTag("SIGNONMSGSRSV1");
			this.openTag("SONRS");
			this.openTag("STATUS");
			String value = "0";
			String tag = "CODE";
			OfxWriter writer = this;
			this.writeElement(tag, value, 0);
			value = "INFO";
			tag = "SEVERITY";
			writer = this;
			this.writeElement(tag, value, 0);
			this.closeTag("STATUS");
			value = this.today.toOFX();
			tag = "DTSERVER";
			writer = this;
			this.writeElement(tag, value, 0);
			value = "ENG";
			tag = "LANGUAGE";
			writer = this;
			this.writeElement(tag, value, 0);
			this.openTag("FI");
			value = "FI";
			tag = "ORG";
			writer = this;
			this.writeElement(tag, value, 0);
			// For q subtypes the FID was always set above, so it can only be null here for other
			// subtypes whose settings hold no FID.
			if (fid != null) {
				value = fid;
				tag = "FID";
				writer = this;
				this.writeElement(tag, value, 0);
			}

			this.closeTag("FI");
			if (this.isQuicken) {
				// INTU.BID repeats the FID, cut to five characters.
				this.writeElement("INTU.BID", fid, 5);
			}

			this.closeTag("SONRS");
			this.closeTag("SIGNONMSGSRSV1");
			this.accountType = Atype;
			// From here on the statement kind follows accountType; an investment account on a
			// subtype without investment support becomes Bank, so startSection later writes its
			// investment sections as bank statements.
			if (Atype.equalsIgnoreCase("Invst") && !this.doesInvst) {
				status.appendlnWarn("Investment account is not supported.  Converting bank transactions to a bank account");
				this.accountType = "Bank";
			}

			this.ecount++;
		}

		return this.inaccount;
	}

	@Override
	public final boolean startSection(String sectionType, QTStatusText status) {
		super.startSection(sectionType, status);
		String sectionType1;
		// Security sections write nothing themselves; they are accepted only in investment
		// accounts, so their securities can be collected for the SECLIST.
		if ((sectionType1 = AccountTypeNames.toShortName(sectionType)).equals("Security")) {
			if ("Invst".equals(this.accountType)) {
				return true;
			}

			this.sectiontype = null;
			return false;
		} else if (sectionType1.equals("Bank") || sectionType1.equals("CCard") || sectionType1.equals("Invst") || sectionType1.equals("Cash")) {
			if (!this.inaccount) {
				this.sectiontype = null;
				return false;
			} else {
				String accountId = this.account.getAccountId();
				String str1 = "Account number ";
				String str2 = ", Currency " + this.account.getCurrency();
				// Account ids shorter than three characters are replaced by a default; the warning
				// is suppressed when haveOFXaccountnumber is set.
				if (accountId == null || accountId.length() < 3) {
					accountId = "1234567890";
					if (status != null && !this.haveOFXaccountnumber) {
						status.appendlnWarnEvenIfBlocked(str1 + " not found, using default value of " + accountId + str2);
					}
				} else if (status != null) {
					status.appendlnEvenIfBlocked(str1 + accountId + str2);
				}

				// Only the QBO subtype gets the short-account-number warning, for ids under six
				// characters.
				if (status != null && this.wsubtype.equalsIgnoreCase("QBO") && accountId.length() < 6) {
					status.appendlnWarnEvenIfBlocked("Account number is very short, may generate a QuickBooks error");
				}

				// investment transactions in a bank account are written as a bank statement
				boolean isBankSection = sectionType1.equalsIgnoreCase("Bank") || this.sectiontype.equalsIgnoreCase("Cash") || this.accountType.equals("Bank") && sectionType1.equalsIgnoreCase("Invst");
				String bankId = this.account.getBankId();
				// Because && binds tighter than ||, isBankSection is true for a Bank section, for
				// a Cash sectiontype, or for an Invst section in an account reduced to Bank.
				if (isBankSection) {
					if (sectionType1.equalsIgnoreCase("Invst")) {
						// Relabelling the section as Bank makes writeInvestment write plain
						// STMTTRN entries without INVBANKTRAN, and makes endSection close a bank
						// statement.
						this.sectiontype = "Bank";
					}

					String label = "Bank routing number ";
					// A routing number under six characters is replaced silently by the default.
					// One that does not match nine digits, with the first two in 00–12, 21–32,
					// 61–72 or 80, is replaced with a warning.
					if (bankId == null || bankId.length() < 6) {
						bankId = "122000661";
						if (status != null) {
							status.appendlnEvenIfBlocked(label + "not found, using default value of " + bankId);
						}
					} else if (!bankId.matches("^((0[0-9])|(1[0-2])|(2[1-9])|(3[0-2])|(6[1-9])|(7[0-2])|80)([0-9]{7})$")) {
						bankId = "122000661";
						if (status != null) {
							status.appendlnWarnEvenIfBlocked(label + "is not valid, using default value of " + bankId);
						}
					} else if (status != null) {
						status.appendlnEvenIfBlocked(label + bankId);
					}
				}

				if (isBankSection) {
					// Each branch opens its message set, transaction response and statement with
					// TRNUID 0, and leaves the transaction list open for endSection to close.
					this.openTag("BANKMSGSRSV1");
					this.openTag("STMTTRNRS");
					String value = "0";
					String tag = "TRNUID";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					this.openTag("STATUS");
					value = "0";
					tag = "CODE";
					writer = this;
					this.writeElement(tag, value, 0);
					value = "INFO";
					tag = "SEVERITY";
					writer = this;
					this.writeElement(tag, value, 0);
					this.closeTag("STATUS");
					this.openTag("STMTRS");
					value = this.account.getCurrency();
					tag = "CURDEF";
					writer = this;
					this.writeElement(tag, value, 0);
					this.openTag("BANKACCTFROM");
					// BANKID is cut to 9 characters and ACCTID to 22, and ACCTTYPE is always
					// CHECKING.
					this.writeElement("BANKID", bankId, 9);
					this.writeElement("ACCTID", accountId, 22);
					value = "CHECKING";
					tag = "ACCTTYPE";
					writer = this;
					this.writeElement(tag, value, 0);
					this.closeTag("BANKACCTFROM");
					this.openTag("BANKTRANLIST");
					return true;
				} else if (sectionType1.equalsIgnoreCase("CCard")) {
					this.openTag("CREDITCARDMSGSRSV1");
					this.openTag("CCSTMTTRNRS");
					String value = "0";
					String tag = "TRNUID";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					this.openTag("STATUS");
					value = "0";
					tag = "CODE";
					writer = this;
					this.writeElement(tag, value, 0);
					value = "INFO";
					tag = "SEVERITY";
					writer = this;
					this.writeElement(tag, value, 0);
					this.closeTag("STATUS");
					this.openTag("CCSTMTRS");
					value = this.account.getCurrency();
					tag = "CURDEF";
					writer = this;
					this.writeElement(tag, value, 0);
					this.openTag("CCACCTFROM");
					// Credit card statements carry only the account id, with no bank id.
					this.writeElement("ACCTID", accountId, 22);
					this.closeTag("CCACCTFROM");
					this.openTag("BANKTRANLIST");
					return true;
				} else if (sectionType1.equalsIgnoreCase("Invst")) {
					this.openTag("INVSTMTMSGSRSV1");
					this.openTag("INVSTMTTRNRS");
					String value = "0";
					String tag = "TRNUID";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					this.openTag("STATUS");
					value = "0";
					tag = "CODE";
					writer = this;
					this.writeElement(tag, value, 0);
					value = "INFO";
					tag = "SEVERITY";
					writer = this;
					this.writeElement(tag, value, 0);
					this.closeTag("STATUS");
					this.openTag("INVSTMTRS");
					value = this.today.toOFX();
					tag = "DTASOF";
					writer = this;
					this.writeElement(tag, value, 0);
					value = this.account.getCurrency();
					tag = "CURDEF";
					writer = this;
					this.writeElement(tag, value, 0);
					this.openTag("INVACCTFROM");
					// BROKERID is filled from the inherited accountname, cut to 22 characters.
					this.writeElement("BROKERID", this.accountname, 22);
					this.writeElement("ACCTID", accountId, 22);
					this.closeTag("INVACCTFROM");
					this.openTag("INVTRANLIST");
					// Resetting this makes the first writeInvestment of the new list write DTSTART
					// and DTEND.
					this.datesWritten = false;
					return true;
				} else {
					return false;
				}
			}
		} else {
			// Any other section type is refused with a reason text naming the subtype.
			this.sectionreason = "Invalid Section Type for " + this.wsubtype;
			this.sectiontype = null;
			return false;
		}
	}

	@Override
	public final void endSection() {
		if (this.sectiontype != null) {
			String value;
			Iterator iterator;
			if (!this.sectiontype.equalsIgnoreCase("Bank") && !this.sectiontype.equalsIgnoreCase("Cash")) {
				if (this.sectiontype.equalsIgnoreCase("CCard")) {
					this.closeTag("BANKTRANLIST");
					this.openTag("LEDGERBAL");
					// The ledger balance is the sum of the written amounts on top of any
					// setBalance value, dated by the latest transaction date; zeroing it starts
					// the next section from zero.
					value = this.df2.format(this.balance);
					String tag = "BALAMT";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					value = this.lastDate.toOFX();
					tag = "DTASOF";
					writer = this;
					this.writeElement(tag, value, 0);
					this.closeTag("LEDGERBAL");
					this.closeTag("CCSTMTRS");
					this.closeTag("CCSTMTTRNRS");
					this.closeTag("CREDITCARDMSGSRSV1");
					this.balance = 0.0D;
				} else if (this.sectiontype.equalsIgnoreCase("Invst")) {
					this.closeTag("INVTRANLIST");
					// The position list is written empty and all three balances as zero.
					this.openTag("INVPOSLIST");
					this.closeTag("INVPOSLIST");
					this.openTag("INVBAL");
					value = "0";
					String tag = "AVAILCASH";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					value = "0";
					tag = "MARGINBALANCE";
					writer = this;
					this.writeElement(tag, value, 0);
					value = "0";
					tag = "SHORTBALANCE";
					writer = this;
					this.writeElement(tag, value, 0);
					this.closeTag("INVBAL");
					this.closeTag("INVSTMTRS");
					this.closeTag("INVSTMTTRNRS");
					this.closeTag("INVSTMTMSGSRSV1");
					this.openTag("SECLISTMSGSRSV1");
					this.openTag("SECLIST");
					// Every security in the shared list is written, including those added by
					// findOrAddSecurity during this conversion.
					iterator = this.securities.iterator();

					while (iterator.hasNext()) {
						SymbolEntry security = (SymbolEntry) iterator.next();
						this.openTag("STOCKINFO");
						this.openTag("SECINFO");
						this.openTag("SECID");
						// A missing cusip is filled in on the shared entry itself, so the same
						// dummy value appears in any later listing.
						if (security.cusip == null) {
							this.status.appendlnWarn("No Cusip found for " + security.name + ", using dummy value");
							security.cusip = "123456789";
						}

						this.writeElement("UNIQUEID", security.cusip, 32);
						// Nine characters made of three digits, five letters or digits and a final
						// digit count as a CUSIP; anything else, such as MUTF:ABCDX, is labelled
						// TICKER.
						value = security.cusip.matches("[0-9]{3}[A-Z0-9]{5}[0-9]") ? "CUSIP" : "TICKER";
						tag = "UNIQUEIDTYPE";
						writer = this;
						this.writeElement(tag, value, 0);
						this.closeTag("SECID");
						this.writeElement("SECNAME", security.name, 120);
						if (security.symbol != null && security.symbol.length() > 0) {
							// The ticker is written only when present and is cut to
							// BaseConverter.MAX_SYMBOL_LENGTH.
							this.writeElement("TICKER", security.symbol, BaseConverter.MAX_SYMBOL_LENGTH);
						}

						this.closeTag("SECINFO");
						this.closeTag("STOCKINFO");
					}

					this.closeTag("SECLIST");
					this.closeTag("SECLISTMSGSRSV1");
				}
			} else {
				this.closeTag("BANKTRANLIST");
				this.openTag("LEDGERBAL");
				value = this.df2.format(this.balance);
				String tag = "BALAMT";
				OfxWriter writer = this;
				this.writeElement(tag, value, 0);
				value = this.lastDate.toOFX();
				tag = "DTASOF";
				writer = this;
				this.writeElement(tag, value, 0);
				this.closeTag("LEDGERBAL");
				this.closeTag("STMTRS");
				this.closeTag("STMTTRNRS");
				this.closeTag("BANKMSGSRSV1");
				this.balance = 0.0D;
			}
		}

		super.endSection();
	}

	@Override
	public final void writeSecurity(String name, String symbol, String cusip, String description, String type, int isin, double totalvalue, double sharequantity) {
		this.findOrAddSecurity(name, symbol, cusip, description);
	}

	/**
	 * Returns the first entry whose name (if given), symbol (if given) or cusip (if longer than
	 * five characters) matches, ignoring case; otherwise it creates and appends a new entry. With
	 * a null list it returns null and adds nothing.
	 */
	private SymbolEntry findOrAddSecurity(String name, String symbol, String cusip, String ofxSecurityType) {
		SymbolEntry foundEntry = null;
		// Null arguments become empty strings, so the length tests decide which keys take part in
		// the match.
		if (cusip == null) {
			cusip = "";
		}

		if (symbol == null) {
			symbol = "";
		}

		if (name == null) {
			name = "";
		}

		if (this.securities != null) {
			for (SymbolEntry s : (ArrayList<SymbolEntry>) this.securities) {
				if ((name.length() > 0 && s.name.equalsIgnoreCase(name)) ||
						(symbol.length() > 0 && symbol.equalsIgnoreCase(s.symbol)) ||
						(cusip.length() > 5 && cusip.equalsIgnoreCase(s.cusip))) {
					foundEntry = s;
					break;
				}
			}
			if (foundEntry == null) {
				// without a full CUSIP, build an identifier from the symbol or the name
				if (cusip.length() < 9) {
					if (symbol.length() > 0) {
						// A five-character symbol ending in X is taken as a fund, so ABCDX becomes
						// MUTF:ABCDX; other symbols get the type prefix, or OTHER when no type is
						// given, as in OTHER:ABC.
						if (symbol.length() == 5 && symbol.endsWith("X")) {
							cusip = "MUTF:" + symbol;
						} else {
							cusip = (ofxSecurityType != null && ofxSecurityType.length() != 0 ? ofxSecurityType : "OTHER") + ":" + symbol;
						}
					} else {
						// Without a symbol, the absolute hash code of the name becomes a numeric
						// id, so equal names always get the same id.
						cusip = String.valueOf(Math.abs(name.hashCode()));
						this.status.appendlnWarn("No CUSIP or ticker symbol found for " + name + ", creating dummy value");
					}
				}
				this.securities.add(foundEntry = new SymbolEntry(name, symbol, cusip, ofxSecurityType));
				// scount also feeds the sequence part of generated FITIDs.
				++this.scount;
			}
		}
		return foundEntry;
	}

	@Override
	public final void writeInvestment(QDate day, String refnum, QIFInvActions.Action transactionaction, String security, String symbol, String cusip, String type, String investmentaccount, String transferaccount, String category, String memo, double price, double shareqty, double transactionfee, double transactionvalue, String payee) {
		if (this.sectiontype != null) {
			String value;
			// DTSTART takes the date of the first transaction written in this list, not the
			// earliest one; DTEND is always today.
			if (!this.datesWritten) {
				value = day.toOFX();
				String tag = "DTSTART";
				OfxWriter writer = this;
				this.writeElement(tag, value, 0);
				value = this.today.toOFX();
				tag = "DTEND";
				writer = this;
				this.writeElement(tag, value, 0);
				this.datesWritten = true;
			}

			// lastDate keeps the latest date, which endSection uses as the ledger balance date.
			if (this.lastDate.isBefore(day)) {
				this.lastDate = day;
			}

			if (!this.overtrialcount) {
				SymbolEntry ofxSecurityName = null;
				// The security is looked up only when a name, symbol or cusip is given. A null
				// name never matches in the first search, and a security that is not found is
				// registered through findOrAddSecurity.
				if (security != null && security.length() > 0 || symbol != null && symbol.length() > 0 || cusip != null && cusip.length() > 0) {
					SymbolEntry existingSecurities = null;
					Iterator iterator = this.securities.iterator();

					while (iterator.hasNext()) {
						if ((existingSecurities = (SymbolEntry) iterator.next()).name.equalsIgnoreCase(security) || (symbol != null && symbol.length() > 0 && symbol.equalsIgnoreCase(existingSecurities.symbol)) || (cusip != null && cusip.equalsIgnoreCase(existingSecurities.cusip))) {
							ofxSecurityName = existingSecurities;
							break;
						}
					}

					if (ofxSecurityName == null) {
						ofxSecurityName = this.findOrAddSecurity(security, symbol, cusip, type);
					}
				}

				// An action with no OFX name, or an INVEXPENSE or INCOME with no security, goes to
				// the cash branch below.
				if (transactionaction.OFX != null && (!transactionaction.OFX.equals("INVEXPENSE") && !transactionaction.OFX.equals("INCOME") || ofxSecurityName != null)) {
					if (ofxSecurityName == null && transactionaction.OFX != "MARGININTEREST") {
						this.status.appendlnWarn("  No security name found, skipping transaction\n");
					} else {
						boolean isBuySell = false;
						String securityType = null;
						// Buy, Sell, ShtSell and CvrShrt use a nested aggregate named from the OFX
						// action and the security type; for example BUY with STOCK gives BUYSTOCK
						// around INVBUY.
						if (transactionaction.action.equals("Buy") || transactionaction.action.equals("Sell") || transactionaction.action.equals("ShtSell") || transactionaction.action.equals("CvrShrt")) {
							isBuySell = true;
							// With no type, a symbol longer than four characters is treated as a
							// fund (MF) and a shorter one as STOCK; the known type names map to
							// DEBT, MF, OPT or STOCK, and all others to OTHER.
							if (type == null) {
								securityType = symbol != null && symbol.length() > 4 ? "MF" : "STOCK";
							} else if (type.equalsIgnoreCase("Bond") || type.equals("CD") || type.equals("US Savings Bond")) {
								securityType = "DEBT";
							} else if (type.equalsIgnoreCase("Money Market") || type.equals("Mutual Fund")) {
								securityType = "MF";
							} else if (!type.equalsIgnoreCase("Option") && !type.equals("Emp. Stock Opt.")) {
								if (!type.equalsIgnoreCase("Stock") && !type.equals("ESPP") && !type.equals("Market Index")) {
									securityType = "OTHER";
								} else {
									securityType = "STOCK";
								}
							} else {
								securityType = "OPT";
							}

							this.openTag(transactionaction.OFX + securityType);
							this.openTag("INV" + transactionaction.OFX);
						} else {
							this.openTag(transactionaction.OFX);
						}

						boolean isTransfer = false;
						this.openTag("INVTRAN");
						// The FITID uses scount as its sequence, so two trades with the same date,
						// security and amount still get different ids.
						String fitid = this.transactionId(refnum, day, ofxSecurityName, this.scount, transactionvalue);
						this.writeElement("FITID", fitid, 255);
						value = day.toOFX();
						String tag = "DTTRADE";
						this.writeElement(tag, value, 0);
						if (memo != null) {
							this.writeElement("MEMO", memo, 255);
						}

						this.closeTag("INVTRAN");
						// Margin interest has no security, so SECID is left out for it.
						if (transactionaction.OFX != "MARGININTEREST") {
							this.openTag("SECID");
							value = ofxSecurityName.cusip;
							tag = "UNIQUEID";
							this.writeElement(tag, value, 0);
							value = ofxSecurityName.cusip.matches("[0-9]{3}[A-Z0-9]{5}[0-9]") ? "CUSIP" : "TICKER";
							tag = "UNIQUEIDTYPE";
							this.writeElement(tag, value, 0);
							this.closeTag("SECID");
						}

						if (!transactionaction.OFX.equals("REINVEST") && !transactionaction.OFX.equals("INCOME")) {
							if (transactionaction.OFX.equals("CLOSUREOPT")) {
								value = transactionaction.action.toUpperCase();
								tag = "OPTACTION";
								this.writeElement(tag, value, 0);
							} else if (transactionaction.OFX.equals("TRANSFER")) {
								value = "CASH";
								tag = "SUBACCTSEC";
								this.writeElement(tag, value, 0);
								isTransfer = true;
							}

						} else {
							// Later checks override earlier ones: an action ending in Long that
							// contains Div gives DIV, and one containing Int gives INTEREST even
							// if it also contains Div.
							String incomeType = "MISC";
							if (transactionaction.action.endsWith("Long") || transactionaction.action.endsWith("Lg") || transactionaction.action.endsWith("Mid") || transactionaction.action.endsWith("Md")) {
								incomeType = "CGLONG";
							}

							if (transactionaction.action.endsWith("Short") || transactionaction.action.endsWith("Sh")) {
								incomeType = "CGSHORT";
							}

							if (transactionaction.action.contains("Div")) {
								incomeType = "DIV";
							}

							if (transactionaction.action.contains("Int")) {
								incomeType = "INTEREST";
							}

							value = incomeType;
							tag = "INCOMETYPE";
							this.writeElement(tag, value, 0);
						}

						if (isBuySell || transactionaction.OFX.equals("CLOSUREOPT") || transactionaction.OFX.equals("TRANSFER")) {
							// UNITS is negated for Sell, so a sale of 10 shares is written as -10.
							value = this.df4.format(transactionaction.action.equals("Sell") ? -shareqty : shareqty);
							tag = "UNITS";
							this.writeElement(tag, value, 0);
						}

						if (transactionaction.OFX.equals("TRANSFER")) {
							// TFERACTION is the action text after its first four characters, in
							// upper case; ShrsIn, for instance, would give IN.
							value = transactionaction.action.substring(4).toUpperCase();
							tag = "TFERACTION";
							this.writeElement(tag, value, 0);
							value = "LONG";
							tag = "POSTYPE";
							this.writeElement(tag, value, 0);
						}

						if (transactionaction.OFX.equals("CLOSUREOPT")) {
							value = "100";
							tag = "SHPERCTRCT";
							this.writeElement(tag, value, 0);
						}

						// Because && binds tighter than ||, buys and sells always get UNITPRICE,
						// and transfers get it only when the price is above 0.001.
						if (isBuySell || transactionaction.OFX.equals("TRANSFER") && price > 0.001D) {
							value = this.df4.format(price);
							tag = "UNITPRICE";
							this.writeElement(tag, value, 0);
						}

						// A commission under one cent is left out.
						if (transactionfee >= 0.01D) {
							value = this.df2.format(transactionfee);
							tag = "COMMISSION";
							this.writeElement(tag, value, 0);
						}

						if (!transactionaction.OFX.equals("CLOSUREOPT") && !transactionaction.OFX.equals("SPLIT") && !transactionaction.OFX.equals("TRANSFER")) {
							// TOTAL is negated only for Buy, so a buy of 100 is written as -100;
							// option closures, splits and transfers carry no TOTAL.
							value = this.df2.format(transactionaction.action.equals("Buy") ? -transactionvalue : transactionvalue);
							tag = "TOTAL";
							this.writeElement(tag, value, 0);
						}

						// Transfers already wrote SUBACCTSEC above, so it appears only once.
						if (!isTransfer) {
							value = "CASH";
							tag = "SUBACCTSEC";
							this.writeElement(tag, value, 0);
						}

						if (transactionaction.OFX.equals("REINVEST")) {
							value = this.df4.format(shareqty);
							tag = "UNITS";
							this.writeElement(tag, value, 0);
							value = this.df4.format(price);
							tag = "UNITPRICE";
							this.writeElement(tag, value, 0);
						} else if (transactionaction.OFX.equals("SPLIT")) {
							// A ratio near zero is treated as 1.
							if (shareqty < 0.001D) {
								shareqty = 1.0D;
							}

							// express the split ratio as an integer fraction
							String quantityText = Double.toString(shareqty);
							String[] parts = quantityText.split("\\.");
							// The digits of the double's text form give the fraction: 1.5 gives
							// numerator 15 over denominator 10, and 2.0 gives 20 over 10.
							BigInteger denominatorval = BigInteger.TEN.pow(parts[1].length());
							BigInteger numerator = new BigInteger(parts[0] + parts[1]);
							// OLDUNITS is fixed at 100 and NEWUNITS is the ratio times 100, so a
							// ratio of 1.5 gives 150.
							value = "100";
							tag = "OLDUNITS";
							this.writeElement(tag, value, 0);
							value = this.df4.format(shareqty * 100.0D);
							tag = "NEWUNITS";
							this.writeElement(tag, value, 0);
							value = String.valueOf(numerator);
							tag = "NUMERATOR";
							this.writeElement(tag, value, 0);
							value = String.valueOf(denominatorval);
							tag = "DENOMINATOR";
							this.writeElement(tag, value, 0);
						}

						// Actions with a non-zero cash factor name the cash sub-account that
						// funded them.
						if (transactionaction.cfactor != 0) {
							value = "CASH";
							tag = "SUBACCTFUND";
							this.writeElement(tag, value, 0);
						}

						if (isBuySell) {
							// The inner INV aggregate is closed first, and the type element goes
							// inside the outer one: a stock buy writes BUYTYPE BUY, ShtSell writes
							// SELLSHORT and CvrShrt writes BUYTOCOVER.
							this.closeTag("INV" + transactionaction.OFX);
							if (securityType == "MF" || securityType == "STOCK") {
								value = transactionaction.OFX;
								if (transactionaction.action.equals("ShtSell")) {
									value = "SELLSHORT";
								}

								if (transactionaction.action.equals("CvrShrt")) {
									value = "BUYTOCOVER";
								}

								tag = transactionaction.OFX + "TYPE";
								this.writeElement(tag, value, 0);
							} else if (securityType == "OPT") {
								// Options write the OPT-prefixed type, BUYTOOPEN for a buy, and
								// 100 shares per contract; a debt sale writes SELLREASON SELL
								// instead.
								tag = "OPT" + transactionaction.OFX + "TYPE";
								value = transactionaction.OFX.equals("BUY") ? "BUYTOOPEN" : transactionaction.OFX;
								this.writeElement(tag, value, 0);
								value = "100";
								tag = "SHPERCTRCT";
								this.writeElement(tag, value, 0);
							} else if (securityType == "DEBT" && transactionaction.OFX.equals("SELL")) {
								value = "SELL";
								tag = "SELLREASON";
								this.writeElement(tag, value, 0);
							}

							this.closeTag(transactionaction.OFX + securityType);
						} else {
							this.closeTag(transactionaction.OFX);
						}
					}
				} else {
					// cash-only activity is written as a bank transaction
					if (!this.sectiontype.equalsIgnoreCase("Bank")) {
						// In a section relabelled Bank the entry stands alone; in an investment
						// list it is wrapped in INVBANKTRAN.
						this.openTag("INVBANKTRAN");
					}

					// A negative cash factor forces the amount negative, so a positive 50 becomes
					// -50 and is typed DEBIT.
					if (transactionaction.cfactor < 0 && transactionvalue > 0.0D) {
						transactionvalue = -transactionvalue;
					}

					this.openTag("STMTTRN");
					value = transactionvalue < 0.0D ? "DEBIT" : "CREDIT";
					String tag = "TRNTYPE";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					value = day.toOFX();
					tag = "DTPOSTED";
					writer = this;
					this.writeElement(tag, value, 0);
					value = this.df2.format(transactionvalue);
					tag = "TRNAMT";
					writer = this;
					this.writeElement(tag, value, 0);
					// This FITID uses sequence 0, so uniqueness rests on the date and amount, or
					// on a reference number longer than five characters.
					this.writeElement("FITID", this.transactionId(refnum, day, null, 0, transactionvalue), 255);
					// NAME falls back from payee to investment account to the action text.
					value = payee != null && payee.length() > 0 ? payee : investmentaccount != null && investmentaccount.length() > 0 ? investmentaccount : transactionaction.action;
					tag = "NAME";
					writer = this;
					this.writeElement(tag, value, 0);
					this.writeElement("MEMO", memo, 255);
					this.closeTag("STMTTRN");
					if (!this.sectiontype.equalsIgnoreCase("Bank")) {
						value = "CASH";
						tag = "SUBACCTFUND";
						writer = this;
						this.writeElement(tag, value, 0);
						this.closeTag("INVBANKTRAN");
					}
				}
				// The counters are raised for every transaction handled past the overtrialcount
				// check.
				this.ecount++;
				this.scount++;
				this.tcount++;
			}
		}
	}

	@Override
	public final void writeBank(QDate day, String refnum, String transactiontype, String payee, String payeefirst, String payeesecond, String split, String checknum, String memo, double shareqty, boolean isSplit) {
		if (this.sectiontype != null) {
			String value;
			if (this.lastDate.isBefore(day)) {
				this.lastDate = day;
			}

			String checkTypeFound;
			if (isSplit && this.doesSplits) {
				// keep the parent transaction's details; the splits are written by writeSplit
				this.splitDate = day;
				this.splitPayee = split;
				this.checkNumber = checknum;
				this.memo = memo;
				this.transactionSource = refnum;
				this.payee = payee;
				// Returning here keeps the parent amount out of the balance, because each split
				// adds its own amount.
				return;
			} else {
				// While scount is still zero, that is, before the first transaction, DTSTART gets
				// this transaction's date and DTEND gets today.
				if (this.scount == 0) {
					value = day.toOFX();
					checkTypeFound = "DTSTART";
					QTWriter writer = this;
					this.writeElement(checkTypeFound, value, 0);
					value = this.today.toOFX();
					checkTypeFound = "DTEND";
					writer = this;
					this.writeElement(checkTypeFound, value, 0);
				}

				if (!this.overtrialcount) {
					this.openTag("STMTTRN");
					checkTypeFound = null;
					if (transactiontype != null) {
						String upperType;
						// Known OFX transaction types are kept in upper case, DEPOSIT becomes DEP
						// and TXFR becomes XFER; any other type, or no type, is decided by the
						// amount's sign.
						if ((upperType = transactiontype.toUpperCase()).equals("CREDIT") || upperType.equals("DEBIT") || upperType.equals("INT") || upperType.equals("DIV") || upperType.equals("FEE") || upperType.equals("SRVCHG") || upperType.equals("DEP") || upperType.equals("ATM") || upperType.equals("POS") || upperType.equals("XFER") || upperType.equals("CHECK") || upperType.equals("PAYMENT") || upperType.equals("CASH") || upperType.equals("DIRECTDEP") || upperType.equals("DIRECTDEBIT") || upperType.equals("REPEATPMT") || upperType.equals("OTHER")) {
							checkTypeFound = upperType;
						}

						if (upperType.equals("DEPOSIT")) {
							checkTypeFound = "DEP";
						}

						if (upperType.equals("TXFR")) {
							checkTypeFound = "XFER";
						}
					}

					if (checkTypeFound == null) {
						checkTypeFound = shareqty < 0.0D ? "DEBIT" : "CREDIT";
					}

					// DEBIT and CREDIT fix the sign, so a DEBIT of 25 is written as -25 and a
					// CREDIT of -25 as 25; every other type keeps the amount's own sign.
					if (checkTypeFound.equals("DEBIT")) {
						++this.dcount;
						shareqty = -Math.abs(shareqty);
					}

					if (checkTypeFound.equals("CREDIT")) {
						++this.ccount;
						shareqty = Math.abs(shareqty);
					}

					value = checkTypeFound;
					String tag = "TRNTYPE";
					OfxWriter writer = this;
					this.writeElement(tag, value, 0);
					value = day.toOFX();
					tag = "DTPOSTED";
					writer = this;
					this.writeElement(tag, value, 0);
					value = this.df2.format(shareqty);
					tag = "TRNAMT";
					writer = this;
					this.writeElement(tag, value, 0);
					String fitid = this.transactionId(refnum, day, null, this.scount, shareqty);
					this.writeElement("FITID", fitid, 255);
					// CHECKNUM appears only in bank sections, cut to 12 characters, and a null or
					// empty number writes nothing.
					if (this.sectiontype.equalsIgnoreCase("Bank")) {
						this.writeElement("CHECKNUM", checknum, 12);
					}

					// NAME is the trimmed payee cut to 32 characters, or the transaction type when
					// the payee is blank.
					this.writeElement("NAME", payee.trim().length() > 0 ? payee.trim() : checkTypeFound, 32);
					this.writeElement("MEMO", memo, 255);
					this.closeTag("STMTTRN");
					this.ecount++;
					this.scount++;
					this.tcount++;
				}
			}

			// The balance grows even when overtrialcount suppressed the entry, so the ledger
			// balance covers every transaction.
			this.balance += shareqty;
		}
	}

	@Override
	public final int writeSplit(double splitValue, String categorycode, String categorymodifier, String memotext) {
		if (Math.abs(splitValue) > 0.005D) {
			// NAME comes from the parent payee, or from the category code once the payee has been
			// cleared; an empty memo text falls back to the parent memo.
			this.writeBank(this.splitDate, this.transactionSource, null, this.payee != null && this.payee.length() > 0 ? this.payee : categorycode, "", "", this.splitPayee, this.checkNumber, memotext.length() > 0 ? memotext : this.memo, splitValue, false);
			// Clearing these leaves payee, check number and reference on the first split only;
			// later splits get generated FITIDs, since an empty reference is not longer than five
			// characters.
			this.payee = "";
			this.checkNumber = "";
			this.transactionSource = "";
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public final void setBalance(double amount) {
		this.balance = amount;
	}

	@Override
	public final void closeOutput(QTStatusText status) {
		this.closeTag("OFX");
		super.closeOutput(status);
		if (status != null && this.tcount > 0) {
			if ("QFX".equalsIgnoreCase(this.wsubtype)) {
				status.appendlnImptEvenIfBlocked("Open QFX file by selecting Import or opening in Quicken as a Web Connect File\n");
			} else if ("QBO".equalsIgnoreCase(this.wsubtype)) {
				status.appendlnImptEvenIfBlocked("Open QBO file in QuickBooks as a Web Connect File\n");
			}
		}

	}

	@Override
	public final boolean isHaveCategory() {
		return false;
	}

	/**
	 * Writes the opening tag at the current indent, then moves what follows one tab deeper.
	 */
	private void openTag(String tagname) {
		this.writeLine("<" + tagname + ">");
		++this.indentLevel;
	}

	// builds the FITID from the reference number, or else from date, security, sequence and amount
	private String transactionId(String prefix, QDate date, SymbolEntry security, int sequence, double value) {
		// The marker is empty when title is longer than UiSettings.spaceCharCode characters and T
		// otherwise, and it begins every id.
		String marker = this.title != null && this.title.length() > UiSettings.spaceCharCode ? "" : "T";
		// A reference over five characters is used with spaces and non-word characters removed, so
		// REF-00123 becomes REF00123. Otherwise the date, cusip, int4 sequence and df2 amount are
		// joined and stripped of minus signs, commas, spaces, dots and colons. The trailing M
		// keeps a debit apart from a credit of the same amount, whose digits would otherwise be
		// equal.
		return prefix != null && prefix.length() > 5 ? marker + prefix.replaceAll("[ \\W]", "") : marker + (date.toOFX() + (security != null ? security.cusip : "") + this.int4.format(sequence) + this.df2.format(value)).replaceAll("[-, .:]", "") + (value < 0.0D ? "M" : "");
	}

	/**
	 * A null or empty value writes nothing, so optional elements simply vanish. A positive
	 * maxlength truncates before escaping, and zero means no limit. Leaf elements get no end tag,
	 * as OFX 1.x SGML allows.
	 */
	private void writeElement(String tagname, String value, int maxlength) {
		if (value != null && value.length() > 0) {
			if (maxlength > 0 && value.length() > maxlength) {
				value = value.substring(0, maxlength);
			}

			// The ampersand must be escaped before the angle brackets, or the "&" inside "&lt;"
			// and "&gt;" would be escaped a second time.
			String escaped = value.replaceAll("\\&", "&amp;");
			escaped = escaped.replaceAll("<", "&lt;");
			escaped = escaped.replaceAll(">", "&gt;");
			this.writeLine("<" + tagname + ">" + escaped);
		}
	}

	private void closeTag(String tagname) {
		// The indent is lowered before writing, so the end tag lines up with its opening tag; it
		// never goes below zero.
		if (this.indentLevel > 0) {
			--this.indentLevel;
		}

		this.writeLine("</" + tagname + ">");
	}

	/**
	 * Bytes use the platform default charset; an IOException is printed and swallowed, so writing
	 * goes on and the caller is not told.
	 */
	private void writeRaw(String s) {
		if (this.ostream != null) {
			try {
				this.ostream.write(s.getBytes());
			} catch (IOException e) {
				System.out.println("IOExeception: " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Each line gets one tab per open tag and ends with CRLF.
	 */
	private void writeLine(String s) {
		this.writeRaw("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t".substring(0, this.indentLevel) + s + "\r\n");
	}
}
