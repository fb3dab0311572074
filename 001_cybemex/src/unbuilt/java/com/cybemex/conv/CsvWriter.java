/*
 * Writes accounts, securities, categories, tags, prices and transactions as comma-separated text
 * through a buffered output stream. startSection maps the section name to a type, writes a
 * "!Type:" line with column names, and returns false for any type it does not handle. The write
 * methods then each emit one record, and endSection closes the last line. Every record writer
 * first checks the inherited insection or inaccount flag and overtrialcount, and writes nothing
 * when they block it. writeBank and writeMemorized leave their line open so that writeSplit can
 * add split columns, and writeEOR ends the line. withSplits chooses between the wide split layout
 * and a short bank layout.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypes;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Generates CSV output.
 */
public final class CsvWriter extends QTWriter {

	/**
	 * Picks both the bank header and whether writeBank emits the extra currency, address and memo
	 * columns.
	 */
	private boolean withSplits;

	public CsvWriter(String progname, OutputStream outstream, boolean isUSDateFormat, 
			String filename, boolean allowSplits, 
			boolean eliminateZero, boolean eliminateEmpty) {
		
		super(progname, "CSV", true, eliminateZero, eliminateEmpty);
		this.filename = filename;
		// All output goes through this buffer, and emit is the only thing that writes to it.
		ostream = new BufferedOutputStream(outstream);
		doesTags = true;
		usDates = isUSDateFormat;
		withSplits = allowSplits;
	}

	
	@Override
	public final boolean startAccount(String accountname, String type,
			String creditlimit,
			String description, String taxid, String currency, QTStatusText status) {
		
		return super.startAccount(accountname, type, creditlimit, description, taxid, currency, status);
	}

	
	@Override
	public final boolean startSection(String sectionname, QTStatusText status) {
		
		// The section name is mapped through AccountTypes before the base class records it; the
		// account field is read right after, so it must already be set.
		String type = AccountTypes.lookupName(sectionname);
		super.startSection(type, status); 
		
		String taxid = account.getTaxId();
		String classid = account.getClassId();
		
		if (type.equals("Account")) {
			emit("!Type:Account\nAccount Name,Account Type,Line of Credit,Description\n");

		} else if (type.equals("Invst")) { 
			// With account Broker, tax id T1 and no class id, the header line is
			// "!Type:Invst;Broker^T1".
			emit("!Type:" + type + ";" + accountname 
					+ (taxid!=null?"^"+taxid:"")
					+ (classid!=null?"|"+classid:"")
					+ "\nDate,Action,Security Name,Cleared,Units,Price,Total,Commission,Category,Memo\n");
		} else if (type.equals("Security")) {
			// The Cusip column is present only when writecusip is set.
			emit("!Type:" + type + "\nSecurity Name,Symbol,Type" + (writecusip?",Cusip":"") + "\n");
		} else if (type.equals("Prices")) {
			emit("!Type:" + type + "\nSymbol,Price,Date\n");
		} else if (type.equals("Cat")) {	
			emit("!Type:" + type + "\nCategory Name,Type,Tax Related,Tax Line,Description\n");
		} else if (type.equals("Tag")) {
			emit("!Type:" + type + "\nTag Name,Description\n");

		} else if (type.equals("Memorized")) {
			emit("!Type:" + type + "\n"+",Type,Payee,,Total,Category,Tag,Memo,"
					+"Address1,Address2,City,State,Postal Code,Country,"
					+"Split1C,Split1M,Split1,Split2C,Split2M,Split2,Split3C,Split3M,Split3,"
					+"Split4C,Split4M,Split4,Split5C,Split5M,Split5,Split6C,Split6M,"
					+"Split6,Split7C,Split7M,Split7,Split8C,Split8M,Split8,Split9C,"
					+"Split9M,Split9,Split10C,Split10M,Split10\n");
			
		} else if (AccountTypes.matchesType("CCard", type)||AccountTypes.matchesType("Bank", type)
				||AccountTypes.matchesType("Cash", type)||AccountTypes.matchesType("Oth A", type)
				||AccountTypes.matchesType("Oth L", type)) {
			// Covers card, bank, cash and other asset or liability types; without splits no
			// "!Type" line is written, only the column names.
			emit(
					(withSplits?
							"!Type:"+type+";"+accountname
							+(taxid!=null?"^"+taxid:"")
							+(classid!=null?"|"+classid:"")
							+"\nDate,Payee,Cleared,Amount,Category,Tag,Memo,Number"
							+",Split1C,Split1M,Split1,Split2C,Split2M,Split2,Split3C"
							+",Split3M,Split3,Split4C,Split4M,Split4,Split5C,Split5M"
							+",Split5,Split6C,Split6M,Split6,Split7C,Split7M,Split7"
							+",Split8C,Split8M,Split8,Split9C,Split9M,Split9"
							+",Split10C,Split10M,Split10"
							:"Date,Payee,Amount,Memo,Number")+"\n");

		} else {
			// Unknown types write nothing and leave ecount unchanged.
			return false;
		}
		ecount++;
		return true;
	}
	
	
	@Override
	public final void endSection() {

		// Ends the last open record line only when a section type is set.
		if (sectiontype != null)
			writeEOR();

		super.endSection();
	}
	
	
	@Override
	public final void writeAccount(String accountname, String type,
			String taxid, String classs, String createdate, double balance,
			String currency) {
		
		// Like every record writer here, this does nothing outside a section or past the trial
		// count, and it adds one to the record counters for each line.
		if (!insection || overtrialcount)
			return;

		emit(csvEscape(accountname) 
				+ "," + csvEscape(taxid)
				+ "," + csvEscape(createdate)
				+ "," + csvEscape(classs)
				+ (currency != null && currency.length() == 3? "," + currency : "")
				+ "\n");
		ecount++; scount++; 
	}

	
	@Override
	public final void writeSecurity(String date, String symbol, String name, String type, String goal, 
			int taxrate, double fincost, double price) {

		if (!insection || overtrialcount)
			return;

		emit(csvEscape(date)
				+ "," + csvEscape(symbol)
				+ "," + csvEscape(type)
				+ "," + (writecusip? name : "")
				+ "\n");
		ecount++; scount++; 
	}

	
	@Override
	public final void writeCategory(String catname, String type, boolean nottax, String taxline, String bcatname) {
		
		if (!insection || overtrialcount)
			return;
		
		emit(csvEscape(catname)
				+ "," + csvEscape(type)
				+ "," + (nottax ? "Tax" : "")
				+ "," + csvEscape(taxline)
				+ "," + csvEscape(bcatname)
				+ "\n");
		ecount++; scount++; 
	}

	
	@Override
	public final void writeTag(String tagname, String description) {
		
		if (!insection || overtrialcount)
			return;
		
		emit(csvEscape(tagname)
				+ "," + csvEscape(description)
				+ "\n");
		ecount++; scount++; 
	}

	
	@Override
	public final void writePrice(QDate date, String symbol, String close, double price) {

		if (!insection || overtrialcount)
			return;

		emit(csvEscape(symbol)
				+ "," + csvEscape(close)
				+ "," + date.print(usDates) 
				+ "\n");

		ecount++; scount++; 
	}

	
	@Override
	public final void writeInvestment(QDate date, String id, QIFInvActions.Action action,
			String security, String symbol, String memo, String type, String exch,
			String tag, String memo2, String payee, double price, double qty, double comm,
			double amount, String statmnt) {
		
		if (!inaccount || overtrialcount)
			return;

		// When no exchange is given, a non-empty tag goes in brackets into that column, so tag Div
		// gives [Div].
		if ((exch==null || "".equals(exch)) && (tag!=null && !"".equals(tag))) {
			exch="["+tag+"]";
		}
		// Quantity, price and commission are written only above 0.01, and amount only when its
		// absolute value is above 0.01, so negative amounts are kept and zeros are left blank.
		emit(date.print(usDates) 
				+ "," + action.action
				+ "," + csvEscape(security)
				+ "," + (memo2!=null? memo2 : "")
				+ "," + csvEscape(qty > 0.01? dl4.format(qty) : "")
				+ "," + csvEscape(price > 0.01? dl6.format(price) : "")
				+ "," + csvEscape(Math.abs(amount) > 0.01?  dl2.format(amount) : "")
				+ "," + csvEscape(comm > 0.01? dl2.format(comm) : "")
				+ "," + csvEscape(exch!=null? exch : "")
				+ "," + csvEscape(payee!=null? payee : "")
				+ "\n");
		
		ecount++; scount++; tcount++;
	}

	
	@Override
	public final void writeBank(QDate date, String id, String t, String name, String address,
			String memo, String currency, String py1c, String cat, double amt, boolean cleared) {
		
		if (!inaccount || overtrialcount)
			return;

		// No newline is written, so splits can be added to this line before writeEOR ends it.
		emit(date.print(usDates)
				+ "," + csvEscape(name!=null? name : "")
				+ (withSplits?"," + (currency!=null? currency : "") : "")
				+ "," + dl2.format(amt)
				+ (withSplits? 
						"," + csvEscape(address!=null? address : "")
						+"," + csvEscape(memo!=null? memo : "")
				:"")
				+ "," + csvEscape(cat!=null? cat : "")
				+ (py1c != null? py1c : ""));
		
		ecount++; scount++; tcount++;
	}

	
	@Override
	public final int writeSplit(double amt, String category, String memo, String total) {
		// Splits are accepted inside an account, or inside a Memorized section.
		if ((!inaccount && (!insection || sectiontype != "Memorized")) 
				|| overtrialcount)
			return 0;

		// The leading comma adds the split to the open line; the result is 1 for a written split
		// and 0 for a skipped one.
		emit("," + csvEscape(category!=null? category : "")
				+ "," + csvEscape(total!=null? total : "")
				+ "," + dl2.format(amt));
		return 1;
	}


	@Override
	public final void writeMemorized(String t, String name, String total, String cat,
			String py1c, String address, double amt, String[] items) {
		
		if (!insection || overtrialcount)
			return;
		
		emit("," + csvEscape(t)
				+ "," + csvEscape(name!=null? name : "")
				+ "," + ","
				+ csvEscape(py1c)
				+ "," + csvEscape(total!=null? total : "")
				+ "," + csvEscape(cat!=null? cat : "")
				+ "," + csvEscape(address!=null? address : ""));
		
		// only the first seven items are written
		for(int i=0;i<7;i++)
			emit("," + csvEscape(items[i]!=null? items[i] : ""));
		
		ecount++; scount++; tcount++;
	}

	@Override
	public final void writeEOR() {
		emit("\n");
	}
	
	
	@Override
	public final void writeRow(String[] fields) {

		if (overtrialcount) return;

		// Null or empty fields leave an empty slot but keep their separator, so {"a", null, "c"}
		// becomes "a,,c".
		int count=0;
		for(String field : fields) {
			if (field!=null && field.length()>0) {
				emit(csvEscape(field));
			}
			if (count++ < fields.length - 1) {
				emit(",");
			}
		}
		ecount++; scount++; tcount++;
		
		writeEOR();
	}


	/**
	 * Escape text for CSV output.
	 */
	public static String csvEscape(String s) {
		
		if (s == null)
			return "";

		int x;
		// A leading newline is dropped, and the text is then cut at the next newline: "\nx\ny"
		// gives "x" and "a\nb" gives "a".
		if ((x = s.indexOf("\n")) == 0) {
			s = s.substring(1);
			x = s.indexOf("\n");
		}
		if (x > 0) {
			s = s.substring(0,x);
		}
		
		// Values containing a comma or starting with a quote are wrapped in quotes, with inner
		// quotes doubled and tabs written as a backslash and t.
		if (s.contains(",") || s.startsWith("\"")) {
			s = s.replace("\"", "\"\"");
			s = s.replace("\t", "\\t");
			s = "\"" + s + "\"";
		}
		
		return s;
	}

	
	private void emit(final String s) {
		// Nothing is written without a stream or past the trial count; text is encoded with the
		// platform default charset.
		if (ostream == null || overtrialcount)
			return;
		try {
			ostream.write(s.getBytes());
		} catch (IOException e) {
			System.out.println("FileNotFoundExeception: "+e.getMessage());
			e.printStackTrace();
		}
	}
}
