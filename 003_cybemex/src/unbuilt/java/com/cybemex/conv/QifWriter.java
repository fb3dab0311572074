/*
 * Writes financial data as QIF text lines into a buffered stream. startSection emits the section
 * header and startAccount may emit a !Account block. Each write method emits one record only while
 * insection or inaccount holds and overtrialcount is false, and it raises the ecount, scount and,
 * for transactions, tcount counters that closeOutput reads. Auto-switch state carries across
 * calls: an Account section enables it, an exported account writes the option line while it is
 * inactive, and endSection writes the clear line. All output goes through writeLine, which repeats
 * the overtrialcount gate.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypeLookup;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class QifWriter extends QTWriter {

	private boolean autoSwitchEnabled = false;
	private boolean autoSwitchActive = false;
	private boolean exportAccounts, useUserAccountName;

	
	public QifWriter(String filename, OutputStream os, boolean usdates, boolean export, 
			boolean skipcategories, String description, String useraccountnm, 
			String filenm, boolean tab,boolean bank) {
		super(filename, "QIF", true, false, false);
	    this.usDates = usdates;
		this.useraccountname = null;
		// useraccountnm must be non-null; a name of three or more characters such as "Main"
		// renames the account, and shorter ones are ignored.
		if (useraccountnm.length()>2) this.account.setName(useraccountnm);
	    this.filename=filenm;
	    this.ostream = new BufferedOutputStream(os);
	    this.exportAccounts = export;
	    this.useUserAccountName = false;
		}
	
	
	@Override
	public final boolean startAccount(String type, String n, String desc,
            String memo, String pos, String number, QTStatusText status) {
		boolean ok = super.startAccount(type, n, desc,memo,pos,number,status);
		// The !Account block is written only when the superclass accepted the account, exporting
		// is on and the type is one of the five listed types.
		if (ok && this.exportAccounts &&
				(AccountTypeLookup.isAccountType("CCard",type)
     		    ||AccountTypeLookup.isAccountType("Bank",type)
            || AccountTypeLookup.isAccountType("Invst", type)
            || AccountTypeLookup.isAccountType("Oth A", type)
            || AccountTypeLookup.isAccountType("Oth L", type)
            )
			) {
			if (autoSwitchEnabled) {
				// The option line is written once per run of accounts, because autoSwitchActive
				// stays true until endSection resets it.
				if (!this.autoSwitchActive) {
					this.writeLine("!Option:AutoSwitch\n");
				}
				this.autoSwitchActive = true;
			}
			this.writeLine("!Account\n");
			// The constructor sets useUserAccountName to false, so the && short-circuits, the null
			// useraccountname is not dereferenced, and accountname is written.
			this.writeLine("N" + ((this.useUserAccountName && (this.useraccountname.length() > 0))? this.useraccountname : this.accountname) + "\n");
			this.writeLine("T" + type + "\n^\n");
			this.ecount++;
		}
		return ok;
	}

	
	@Override
	public final void endAccount() {
		super.endAccount();
	}


	@Override
	public final boolean startSection(String s, QTStatusText status) {
		boolean ok = super.startSection(s,status);
    	// The type is normalized even if the superclass rejects the section, but headers are
    	// written only for accepted sections.
    	String type = AccountTypeLookup.normalizeAccountType(s);
    	if (ok) {
    		if (type.equals("Account")) {
    			// Setting autoSwitchEnabled makes later startAccount calls track autoSwitchActive.
    			this.writeLine("!Option:AutoSwitch\n!Account\n");
    			this.autoSwitchEnabled = true;
    		} else if (type.equals("Prices")||type.equals("Security")) {
    			// no type header is written for these sections
          } else {
    			// Any other normalized type gets one header for the whole section, so Bank gives
    			// "!Type:Bank".
    			this.writeLine("!Type:"+type+"\n");
        }
    	}
    	return ok;
	}

	@Override
	public final void endSection() {
		// Only Account sections with auto-switch enabled get the clear line; autoSwitchEnabled
		// stays set and only the active flag resets.
		if (this.sectiontype!=null && this.sectiontype.equalsIgnoreCase("Account") && this.autoSwitchEnabled) {
			this.writeLine("!Clear:AutoSwitch\n");
			this.autoSwitchActive = false;
		}
		super.endSection();
	}

	@Override
	public final void writeInvestment(QDate date, String account, QIFInvActions.Action action,
			String security, String memo, String value, String classval, String category, String tcat,
			String clearedstatus, String description, double price, double numberofshares, double comm, 
			double amount, String payee)
	{
        // Records are dropped silently outside an account or past the trial limit; clearedstatus
        // and security must be non-null because their lengths are read unguarded.
        if (!this.inaccount || this.overtrialcount) return;
      if ("Transfer".equalsIgnoreCase(category)) category = "TransferX";
           
		this.writeDate(date);
		String actionQ = action.action;
		if (actionQ.equals("Buy")) {
			// Buy amounts are written positive, so -250.00 becomes 250.00.
			if (amount<0) amount=-amount;
            }
		if (actionQ.equals("MiscExp") || actionQ.equals("MiscInc")) {
			// Without a security these become Cash entries whose sign follows the action: MiscExp
			// of 40 or -40 writes -40, and MiscInc of -40 writes 40.
			if (security.length()==0) {
				amount = Math.abs(amount) * (actionQ.equals("MiscExp") ? -1.0 : 1.0);
				actionQ = "Cash";
			} 
		}
		if (actionQ.equals("StkSplit")) {
			// The split share figure is scaled by ten, so 2 becomes 20.
			numberofshares*=10;
		}
		// The X suffix needs both a non-empty tcat and an action with xoption set, so Buy with
		// tcat "Savings" writes NBuyX.
		this.writeLine("N"+actionQ+((tcat!=null && tcat.length()>0 && action.xoption)?"X":"")+"\n");
		if (payee!=null && payee.length()>0) this.writeField("P", payee,false);
		if (clearedstatus.length()>0) this.writeLine("C"+clearedstatus+"\n");
		if (security.length()>0) this.writeLine("Y"+security+"\n");
		// Small values are left out: prices under 0.01, share counts under 0.001 (including
		// negatives) and commissions of 0.1 or less.
		if (price>=.01) this.writeLine("I" + df6.format(price) +"\n");
		if (numberofshares>=0.001) this.writeLine("Q"+ df4.format(numberofshares)+"\n");
		this.writeLine("U"+ df2.format(amount) +"\n");
		this.writeLine("T"+ df2.format(amount) +"\n");
		if (comm>.1) this.writeLine("O"+df2.format(comm)+"\n");

        if (description!=null && description.trim().length()>0) this.writeField("M", description.trim(),false);
		// A bracketed transfer account takes precedence over category for the L line.
		if (tcat!=null && tcat.length()>0) {
			this.writeField("L", "[" + tcat + "]",false);
		} else if (category!=null && category.length() > 0
				){
				this.writeField("L", category,false);
		}
		// The amount appears in the U, T and $ lines, and the ^ closes the record.
		this.writeLine("$"+df2.format(amount) +"\n^\n");
		this.ecount++;
		this.scount++;
		this.tcount++;
    }

	/**
	 * Memorized entry, written as K, T, P, M and L lines.
	 */
	@Override
	public final void writeMemorized(String classval, String account, 
			String category, String classval2,String memo, String description, 
			double creditamt, String[] splits) {
		// This method is gated on insection rather than inaccount, unlike the bank and investment
		// records.
		if (!this.insection || this.overtrialcount) return;
		// A second class is appended after a slash, so "Food" and "Home" give LFood/Home.
		if (classval2!=null && classval2.length()>0) category+="/"+classval2;
		this.writeLine("K" + classval + "\n");
		// A memo equal to the literal text "null" suppresses the T line, and memo must be
		// non-null.
		if (memo.compareTo("null")!=0) this.writeLine("T"+ memo +"\n");
		this.writeField("P", account,false);
		this.writeField("M", description,false);
		this.writeField("L", category,false);
		// No ^ terminator is written here; writeEOR writes one while in a section.
		this.ecount++;
		this.scount++;
		this.tcount++;
	}
	
	/**
	 * Bank transaction lines:
	 *           Date: D
	 *           Cleared status: C
	 *           Amount: T
	 *           Number: N
	 *           Payee: P
	 *           Category: L (category/class)
	 *           Memo: M
	 */
	@Override
	public final void writeBank(QDate date, String account, String id, String payee, 
			String category, String tcat, String memo, String taxrelated, 
			String chknum,double amount, boolean splititem) {
		if (this.inaccount && !this.overtrialcount) {
			if (tcat!=null && tcat.length()>0) category+="/"+tcat;
			this.writeDate(date);
			// The code writes memo on the C line, taxrelated on the N line (a lone "N " when it is
			// empty, and it must be non-null) and chknum on the M line.
			this.writeField("C", memo ,false);
			this.writeLine("T"+ df2.format(amount) +"\n");
			if (taxrelated.length()==0) {
				this.writeLine("N \n");
			} else {
				this.writeField("N", taxrelated, false);
			}
			this.writeField("P", payee,false);
			this.writeField("L", category,false);
			this.writeField("M", chknum,false);
			// Negative amounts count as debits, and zero or positive amounts count as credits.
			if (amount<0)
			  dcount++;
			else
			  ccount++;
			this.ecount++;
			this.scount++;
			this.tcount++;
		}
	}
	
	@Override
	public final int writeSplit(double amount, String category, String tcat, String chknum) {
		if ( this.inaccount && !this.overtrialcount) {
			if (tcat!=null && tcat.length()>0) category+="/"+tcat;
			// allowempty is true, so a blank category still produces a bare S line.
			this.writeField("S", category,true);
			if (chknum!=null && chknum.length()>0) this.writeField("E", chknum,false);
			this.writeLine("$"+df2.format(amount)+"\n");
			return 0;
		} else {
		  return 1;
		}
	}
	
	/**
	 * !Type:Prices
	 * "KGBP",1.67,"11/14/17"
	 */
	@Override
	public final void writePrice(QDate date,String id, String value, double d) {
		if (!this.insection || this.overtrialcount) return;
		// Each price carries its own !Type:Prices header, matching startSection writing none for
		// Prices; value goes in unquoted, so id "ABC" and value "12.5" give "ABC",12.5 followed by
		// the quoted date.
		this.writeLine("!Type:Prices\n\"" + id + "\"," + value + ",\"" + date.print(this.usDates)+ "\"\n^\n");
		this.ecount++;
		this.scount++;
	}

	
	/**
	    * N:  Name
	    * I:  Income category
	    * E:  Expense category
	    * T:  Tax-related (the presence of this field indicates yes)
	    * R:  Tax schedule information
	    * D:  Description
	    */
	@Override
	public final void writeCategory(String category, String id, boolean tax, String value, String copies) {
		if (!this.insection || this.overtrialcount) return;
			this.writeField("N", category,false);
			if (id.indexOf("I")==0) {
				this.writeLine("I" +"\n");
			} else if (id.indexOf("E")==0) {
				this.writeLine("E" +"\n");
			}
			if (tax) {
				this.writeLine("T" +"\n");
			}
			// R and D are written only when their trimmed values are non-empty.
			this.writeField("R", value,false);
			this.writeField("D", copies,false);
			this.writeLine("^\n");
			this.ecount++;
			this.scount++;
	}

	
	/**
	 * Account list entry, written as N, T, L and D lines.
	 */
	@Override
	public final void writeAccount(String id, String value, String value2, String value3, String value4,
			double value5, String value6) {
		if (!this.insection || this.overtrialcount) return;
			// The fields are written in the order N id, T value2, L value4, D value3, and
			// writeField drops any that are blank.
			this.writeField("N", id,false);
			this.writeField("T", value2, false);
			this.writeField("L", value4,false);
			this.writeField("D", value3,false);
			this.writeLine("^\n");
			this.ecount++;
			this.scount++;
	}


	/**
	 * Class list entry: N name, D description.
	 */
	@Override
	public final void writeTag(String value, String value2) {
		if (!this.insection || this.overtrialcount) return;
			this.writeField("N", value,false);
			this.writeField("D", value2,false); 
			this.writeLine("^\n");
			this.ecount++;
			this.scount++;
	}

	@Override
	public final void writeSecurity(String value, String value2, String value3, String value4, String value5,
			int v1, double v2, double v3) {
		if (!this.insection || this.overtrialcount) return;
			// Like writePrice, each security record repeats its own type header.
			this.writeLine("!Type:Security\n");
			this.writeField("N", value,false);
			this.writeField("S", value2,false); 
			this.writeField("T", value4,false);
			this.writeLine("^\n");
			this.ecount++;
			this.scount++;
	}

	@Override
	public final void writeEOR() {
		// Writes the ^ terminator only inside a section.
		if (this.insection) this.writeLine("^\n");
		}

	@Override
	public final void closeOutput(QTStatusText status) {
		super.closeOutput(status);
		if (status!=null) {
			// The hint is shown only if at least one investment, memorized or bank record was
			// counted.
			if (this.tcount>0) status.appendlnImptEvenIfBlocked("To import QIF files into Quicken, be sure to follow the procedure under Help.\n");
		}
	}

	private void writeDate(QDate date) {
		// usDates picks the date layout that QDate.print produces.
		String s="D" +date.print(this.usDates) + "\n";
		writeLine(s);
	}
	
	/**
	 * Writes a trimmed, shortened field line; empty values are skipped unless allowempty.
	 * @param name
	 * @param value
	 * @param allowempty
	 */
	private void writeField(String name, String value, boolean allowempty) {
		// A null value is treated as empty; after trimming, values longer than 64 characters are
		// cut to their first 63, so a 70-character payee is written as 63 characters while a
		// 64-character one is kept whole.
		if (value==null) value="";
		String s=value.trim();
		if (allowempty || s.length() > 0) {
			if (s.length()>64) s=s.substring(0,63);
		  s = name + s + "\n";
		  writeLine(s);
		}
	}
	
	
	private void writeLine(String s) {
		// Lines are dropped when no stream is set or the trial limit has passed; getBytes uses the
		// platform default charset.
		if (this.ostream!=null && !this.overtrialcount) {
			try {
				this.ostream.write(s.getBytes());
			} catch (IOException e) {
			    System.out.println("FileNotFoundExeception: " + e.getMessage());
			    e.printStackTrace();
			}
		}
	}

}
