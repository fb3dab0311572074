package com.cybemex.conv;

import com.cybemex.util.QDate;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Records read from a QXF file (accounts, categories, tags, bank and memorized transactions), kept
 * by the sequence number of their SID. Written from QXFReader's calls; the SID text layout follows
 * SecurityId (40 characters: 4 decimal digits of record type, hex fields of 4, 8, 8 and 16 digits,
 * the last being the sequence number). The record-type codes and the ACCTTYPE table are not in
 * the code base; the values below are assumed.
 */
public class QXFRecords {

	public static final int ACCOUNT = 1, CATEGORY = 2, SPLIT = 3;

	/**
	 * Each map is keyed by SID.seq, so iteration runs in sequence order.
	 */
	public TreeMap<Integer, Account> accounts = new TreeMap<Integer, Account>();
	public TreeMap<Integer, Category> categories = new TreeMap<Integer, Category>();
	public TreeMap<Integer, Tag> tags = new TreeMap<Integer, Tag>();
	public TreeMap<Integer, BankTransaction> bankTransactions = new TreeMap<Integer, BankTransaction>();
	public TreeMap<Integer, BankTransaction> memTransactions = new TreeMap<Integer, BankTransaction>();

	/** ACCTTYPE codes; entry 0 stands for an unknown type. */
	public ArrayList<AccountType> accounttypes = new ArrayList<AccountType>();
	{
		// The list index equals the type code; the entries must stay in code order.
		accounttypes.add(new AccountType(0, "Unknown", "Bank"));
		accounttypes.add(new AccountType(1, "Checking", "Bank"));
		accounttypes.add(new AccountType(2, "Savings", "Bank"));
		accounttypes.add(new AccountType(3, "Credit Card", "CCard"));
		accounttypes.add(new AccountType(4, "Cash", "Cash"));
		accounttypes.add(new AccountType(5, "Asset", "Oth A"));
		accounttypes.add(new AccountType(6, "Liability", "Oth L"));
		accounttypes.add(new AccountType(7, "Investment", "Invst"));
	}

	/**
	 * Both fields are zero when the text could not be parsed.
	 */
	public static class SID {
		public int rtype, seq;
	}

	public static class AccountType {
		public int type;
		public String name, qifname;

		AccountType(int type, String name, String qifname) {
			this.type = type;
			this.name = name;
			this.qifname = qifname;
		}
	}

	public static class Account {
		public String name, currency;
		public AccountType atype;
		public byte visible;
	}

	/**
	 * Not static, so getName can look up parents in this object's categories.
	 */
	public class Category {
		public String name, description;
		public int type, taxitem;
		public boolean tax;
		public SID supercategorysid;

		/** QIF name: "parent:name" for a subcategory. */
		public String getName() {
			// The parent chain must not loop back on itself, or this recursion never ends.
			Category parent = supercategorysid == null ? null : categories.get(supercategorysid.seq);
			return parent == null ? name : parent.getName() + ":" + name;
		}
	}

	public static class Tag {
		public String name;
	}

	public static class BankTransaction {
		public QDate date;
		public String payee, memo;
		public int number;
		public double amount;
		public byte status;
		public SID accountsid, categorysid, tagsid;
		public ArrayList splits;
	}

	public static class Split {
		public double amount;
		public SID categorysid, tagsid;
		public String memo;
	}

	/** Parses a 40-character SID as SecurityId does; any other text gives zero fields. */
	public SID makeSID(String text) {
		SID sid = new SID();
		// The first 4 characters are read as decimal rtype, and the last 16 as hex seq, so
		// "...00000000000000FF" gives seq 255. A value above 7FFFFFFF does not fit an int; it
		// throws and both fields become zero.
		if (text.length() == 40) {
			try {
				sid.rtype = Integer.parseInt(text.substring(0, 4));
				sid.seq = Integer.parseInt(text.substring(24), 16);
			} catch (NumberFormatException e) {
				System.out.println("SID Conversion error with " + text);
				sid.rtype = sid.seq = 0;
			}
		} else
			System.out.println("SID is wrong length " + text + " (" + text.length() + ")");
		return sid;
	}

	public Account makeAccount(String name, String desc, AccountType atype, double limit, byte use, byte visible,
			String currency) {
		Account a = new Account();
		a.name = name;
		a.atype = atype;
		a.visible = visible;
		a.currency = currency;
		return a;
	}

	public Category makeCategory(String name, int type, boolean tax, int item, String desc, SID parent) {
		Category c = new Category();
		c.name = name;
		c.type = type;
		c.tax = tax;
		c.taxitem = item;
		c.description = desc;
		c.supercategorysid = parent;
		return c;
	}

	public Tag makeTag(String name) {
		Tag t = new Tag();
		t.name = name;
		return t;
	}

	public BankTransaction makeBankTransaction(SID tag, SID cat, SID acct, QDate date, String payee, String memo,
			int num, double amount, byte status, ArrayList splits) {
		BankTransaction b = new BankTransaction();
		b.tagsid = tag;
		b.categorysid = cat;
		b.accountsid = acct;
		b.date = date;
		b.payee = payee;
		b.memo = memo;
		b.number = num;
		b.amount = amount;
		b.status = status;
		b.splits = splits;
		return b;
	}

	public BankTransaction makeMemorizedTransaction(SID tag, SID cat, SID acct, String payee, String memo,
			double amount, ArrayList splits) {
		// A memorized transaction has no date, number 0 and status 0.
		return makeBankTransaction(tag, cat, acct, null, payee, memo, 0, amount, (byte) 0, splits);
	}

	public Split makeSplit(Double amount, SID cat, SID tag, String memo) {
		Split s = new Split();
		// A null amount throws NullPointerException on unboxing.
		s.amount = amount;
		s.categorysid = cat;
		s.tagsid = tag;
		s.memo = memo;
		return s;
	}
}
