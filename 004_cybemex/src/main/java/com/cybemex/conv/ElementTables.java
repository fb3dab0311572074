/*
 * Builds the tag lookup tables for OFX input. elements maps each aggregate tag to an AggregateInfo
 * holding an optional start method name, end method name and category string. fields maps each
 * leaf tag to an ElementInfo whose type is String, Double, Integer or QDate. Both maps are filled
 * once in the constructor and exposed as public Hashtable fields, so a caller looks a tag up with
 * get and gets null for any tag not listed. Keys match exactly and case-sensitively. shiftChars is
 * a separate static helper that shares no state with the tables.
 */
package com.cybemex.conv;

import com.cybemex.util.QDate;

import java.util.Hashtable;

// Class ElementTables is used to contain in two separate hash tables
// the names of all types of OFX Element and Field.
//
// The tables are used as a lookup system to find which Element
// or Field to handle.
//

public class ElementTables {

    /**
     * When a key is put twice, Hashtable.put replaces the earlier value, so the last entry for
     * that key wins. Every AggregateInfo and ElementInfo is created fresh here, so two
     * ElementTables instances never share entries or ElementInfo value slots.
     */
    public ElementTables() {

	// Hashtable rejects null keys and values and synchronizes each call, so every put below must
	// pass a non-null tag and object.
	elements = new Hashtable();
	fields = new Hashtable();

	// ai is a scratch reference. Each new AggregateInfo is stored in the map before ai is
	// reassigned, so no entry is lost by reusing it.
	AggregateInfo ai;

	// The five-argument constructor leaves startMethod, endMethod and endArgument null and active
	// false, so this tag and the others built this way carry no method names.
	ai = new AggregateInfo(this, "FI", true, true,true);
    	elements.put(  "FI",  ai);

	ai = new AggregateInfo(this, "OFX",true,true,true);
	        elements.put(  "OFX",  ai);
        ai = new AggregateInfo(this, "SIGNONMSGSRSV1",true,true,true);
	    	elements.put(  "SIGNONMSGSRSV1",  ai);
	ai = new AggregateInfo(this, "SONRS",true,true,true);
	    	elements.put(  "SONRS",  ai);
        ai = new AggregateInfo(this, "STATUS",true,true,true);
		elements.put(  "STATUS",  ai);
	ai = new AggregateInfo(this, "CURRENCY",true,true,true);
	    	elements.put(  "CURRENCY",  ai);
	// Leaf tags whose text is kept as String. Keys are the tag exactly as written, including
	// dotted extension names such as INTU.BID.
	fields.put(  "SEVERITY",new ElementInfo(this,"SEVERITY",String.class));
	fields.put(  "LANGUAGE",new ElementInfo(this,"LANGUAGE",String.class));
	fields.put(  "CODE",new ElementInfo(this,"CODE",String.class));
	fields.put(  "FID",new ElementInfo(this,"FID",String.class));
	fields.put(  "FITID",new ElementInfo(this,"FITID",String.class));
	fields.put(  "CORRECTFITID",new ElementInfo(this,"CORRECTFITID",String.class));
	fields.put(  "INTU.BID",new ElementInfo(this,"INTU.BID",String.class));
	fields.put(  "INTU.USERID",new ElementInfo(this,"INTU.USERID",String.class));
	fields.put(  "ORG",new ElementInfo(this,"ORG",String.class));
	fields.put(  "TRNUID",new ElementInfo(this,"TRNUID",String.class));
	fields.put(  "CURDEF",new ElementInfo(this,"CURDEF",String.class));
	fields.put(  "CURSYM",new ElementInfo(this,"CURSYM",String.class));
	fields.put(  "BROKERID",new ElementInfo(this,"BROKERID",String.class));
	fields.put(  "ACCTID",new ElementInfo(this,"ACCTID",String.class));
	fields.put(  "NAME",new ElementInfo(this,"NAME",String.class));
	fields.put(  "MESSAGE",new ElementInfo(this,"MESSAGE",String.class));
	fields.put(  "CLTCOOKIE",new ElementInfo(this,"CLTCOOKIE",String.class));
	// Date tags register QDate.class as their type, so any value stored for these keys is typed as
	// a QDate rather than raw text.
	fields.put(  "DTSTART",new ElementInfo(this,"DTSTART",QDate.class));
	fields.put(  "DTEND",new ElementInfo(this,"DTEND",QDate.class));
	fields.put(  "DTSERVER",new ElementInfo(this,"DTSERVER",QDate.class));
	fields.put(  "DTPOSTED",new ElementInfo(this,"DTPOSTED",QDate.class));
	fields.put(  "DTACCTUP",new ElementInfo(this,"DTACCTUP",QDate.class));
	// CURRATE is the one numeric field in this first group, typed Double.
	fields.put(  "CURRATE",new ElementInfo(this,"CURRATE",Double.class));

	ai = new AggregateInfo(this, "BANKMSGSRSV1", true,false,false);
		elements.put(  "BANKMSGSRSV1",  ai);
    ai = new AggregateInfo(this, "CREDITCARDMSGSRSV1", false,true,false);
		elements.put(  "CREDITCARDMSGSRSV1", ai);
	// STMTTRNRS and CCSTMTTRNRS share the method pair InitAccount then EndAccount. Their
	// categories differ: Bank here, CCard for the credit-card tag.
	ai = new AggregateInfo(this, "STMTTRNRS",true,true,false, "InitAccount", "EndAccount", "Bank");
	elements.put(  "STMTTRNRS",  ai);

    ai = new AggregateInfo(this, "CCSTMTTRNRS",false,true,false, "InitAccount", "EndAccount", "CCard");
		elements.put(  "CCSTMTTRNRS",  ai);
	ai = new AggregateInfo(this, "STMTRS",true,true,false);
		elements.put(  "STMTRS",  ai);
    ai = new AggregateInfo(this, "CCSTMTENDTRNRS",false,true,false);
        elements.put(  "CCSTMTENDTRNRS",  ai);

	// Account-from tags pair InitAccount with CreateAccount rather than EndAccount. The category
	// matches the statement tag on the same side, Bank here and CCard for CCACCTFROM.
	ai = new AggregateInfo(this, "BANKACCTFROM",true,false,false, "InitAccount", "CreateAccount", "Bank");
	elements.put(  "BANKACCTFROM",  ai);
	ai = new AggregateInfo(this, "BANKACCTTO",true,false,false);
	    	elements.put(  "BANKACCTTO",  ai);
	    ai = new AggregateInfo(this, "XFERINFO",true,true,false);
	    	elements.put(  "XFERINFO",  ai);

	ai = new AggregateInfo(this, "BANKACCTINFO",true,false,false);
		elements.put(  "BANKACCTINFO",  ai);

	// LEDGERBAL has a create method but a null start method and a null category, so code reading
	// startMethod or endArgument must handle null for this entry.
	ai = new AggregateInfo(this, "LEDGERBAL",true,true,false, null, "CreateBalance", null);
		elements.put(  "LEDGERBAL",  ai);
	ai = new AggregateInfo(this, "AVAILBAL",true,true,false);
	    	elements.put(  "AVAILBAL",  ai);
    ai = new AggregateInfo(this, "BALLIST",true,true,false);
	    	elements.put(  "BALLIST",  ai);

	ai = new AggregateInfo(this, "CCACCTFROM",false,true,false, "InitAccount", "CreateAccount", "CCard");
		elements.put(  "CCACCTFROM",  ai);
    ai = new AggregateInfo(this, "CCACCTTO",false,true,false);
		elements.put(  "CCACCTTO",  ai);
	ai = new AggregateInfo(this, "CCSTMTRS",false,true,false);
		elements.put(  "CCSTMTRS",  ai);
	// STMTTRN names InitBanktrans as start and CreateBankTransaction as end, with a null category.
	ai = new AggregateInfo(this, "STMTTRN",true,true,false, "InitBanktrans","CreateBankTransaction",null);
		elements.put(  "STMTTRN",  ai);
	ai = new AggregateInfo(this, "PAYEE",true,true,false);
		elements.put(  "PAYEE",  ai);
	ai = new AggregateInfo(this, "STMTENDRS",true,true,false);
		elements.put(  "STMTENDRS",  ai);

	ai = new AggregateInfo(this, "BANKTRANLIST",true,true,false);
		elements.put(  "BANKTRANLIST",  ai);

	// Bank-specific leaf fields. BALAMT and TRNAMT are the numeric ones, typed Double; the rest
	// are String.
	fields.put(  "BANKID",new ElementInfo(this,"BANKID",String.class));
	fields.put(  "ACCTTYPE",new ElementInfo(this,"ACCTTYPE",String.class));
	fields.put(  "CHECKNUM",new ElementInfo(this,"CHECKNUM",String.class));
	fields.put(  "REFNUM",new ElementInfo(this,"REFNUM",String.class));
	fields.put(  "TRNTYPE",new ElementInfo(this,"TRNTYPE",String.class));
	fields.put(  "BALAMT",new ElementInfo(this,"BALAMT",Double.class));
	fields.put(  "TRNAMT",new ElementInfo(this,"TRNAMT",Double.class));
	fields.put(  "PAYEEID",new ElementInfo(this,"PAYEEID",String.class));
	fields.put(  "SRVRTID",new ElementInfo(this,"SRVRTID",String.class));
	// DTUSER, DTAVAIL and DTPROFUP are registered with type QDate.
	fields.put(  "DTUSER",new ElementInfo(this,"DTUSER",QDate.class));
	fields.put(  "DTAVAIL",new ElementInfo(this,"DTAVAIL",QDate.class));
	fields.put(  "DTPROFUP",new ElementInfo(this,"DTAVAIL",QDate.class));


// Investment OFXs

ai = new AggregateInfo(this, "INVSTMTMSGSRSV1",false,false,true);
	elements.put(  "INVSTMTMSGSRSV1",  ai);
ai = new AggregateInfo(this, "INVSTMTTRNRS",false,false,true);
	elements.put(  "INVSTMTTRNRS",  ai);

// INVACCTFROM and INVSTMTRS both start with InitAccount under category Invst. The first ends with
// CreateAccount and the second with EndAccount, the same split as the bank and credit-card pairs.
ai = new AggregateInfo(this, "INVACCTFROM",false,false,true, "InitAccount", "CreateAccount", "Invst");
	elements.put(  "INVACCTFROM",  ai);
ai = new AggregateInfo(this, "INVSTMTRS",false,false,true, "InitAccount", "EndAccount", "Invst");
	elements.put(  "INVSTMTRS",  ai);
ai = new AggregateInfo(this, "INVTRANLIST",false,false,true);
	elements.put(  "INVTRANLIST",  ai);

// Investment transaction tags use InitInvtrans and CreateInvTransaction and differ only in
// category. INVBANKTRAN gives Cash and each BUY tag below gives Buy, so endArgument is what tells
// the kinds apart.
ai = new AggregateInfo(this, "INVBANKTRAN",false,false,true, "InitInvtrans","CreateInvTransaction","Cash");
	elements.put(  "INVBANKTRAN",  ai);

ai = new AggregateInfo(this, "BUYSTOCK",false,false,true, "InitInvtrans","CreateInvTransaction","Buy");
	elements.put(  "BUYSTOCK",  ai);
ai = new AggregateInfo(this, "BUYMF",false,false,true, "InitInvtrans","CreateInvTransaction","Buy");
	elements.put(  "BUYMF",  ai);
ai = new AggregateInfo(this, "BUYOPT",false,false,true, "InitInvtrans","CreateInvTransaction","Buy");
        elements.put(  "BUYOPT",  ai);
ai = new AggregateInfo(this, "BUYDEBT",false,false,true, "InitInvtrans","CreateInvTransaction","Buy");
	elements.put(  "BUYDEBT",  ai);
ai = new AggregateInfo(this, "BUYOTHER",false,false,true, "InitInvtrans","CreateInvTransaction","Buy");
	elements.put(  "BUYOTHER",  ai);

// INCOME uses the same method pair with category Inc.
ai = new AggregateInfo(this, "INCOME",false,false,true, "InitInvtrans","CreateInvTransaction","Inc");
	elements.put(  "INCOME",  ai);

// The five SELL tags mirror the BUY tags with category Sell.
ai = new AggregateInfo(this, "SELLSTOCK",false,false,true, "InitInvtrans","CreateInvTransaction","Sell");
	elements.put(  "SELLSTOCK",  ai);
ai = new AggregateInfo(this, "SELLMF",false,false,true, "InitInvtrans","CreateInvTransaction","Sell");
	elements.put(  "SELLMF",  ai);
ai = new AggregateInfo(this, "SELLOPT",false,false,true, "InitInvtrans","CreateInvTransaction","Sell");
	elements.put(  "SELLOPT",  ai);
ai = new AggregateInfo(this, "SELLDEBT",false,false,true, "InitInvtrans","CreateInvTransaction","Sell");
	elements.put(  "SELLDEBT",  ai);
ai = new AggregateInfo(this, "SELLOTHER",false,false,true, "InitInvtrans","CreateInvTransaction","Sell");
	elements.put(  "SELLOTHER",  ai);

// INVBUY and INVSELL are registered with no methods, so a lookup finds them but gets null method
// names.
ai = new AggregateInfo(this, "INVBUY",false,false,true);
	elements.put(  "INVBUY",  ai);
ai = new AggregateInfo(this, "INVSELL",false,false,true);
	elements.put(  "INVSELL",  ai);


// And this is the start up method for Positions

ai = new AggregateInfo(this, "INVPOS",false,false,true, "InitInvPos", "CreateInvPos", "");
	// INVPOS uses its own pair, InitInvPos then CreateInvPos. The position container and detail
	// tags that follow carry no methods.
	elements.put(  "INVPOS",  ai);

ai = new AggregateInfo(this, "INVPOSLIST",false,false,true);
	elements.put(  "INVPOSLIST",  ai);

ai = new AggregateInfo(this, "POSMF",false,false,true);
	elements.put(  "POSMF",  ai);

ai = new AggregateInfo(this, "INVTRAN",false,false,true);
	elements.put(  "INVTRAN",  ai);
// Replaces the bank BALLIST entry put above
ai = new AggregateInfo(this, "BALLIST",false,false,true);
	elements.put(  "BALLIST",  ai);

ai = new AggregateInfo(this, "BAL",false,false,true);
	elements.put(  "BAL",  ai);

// INVBAL, like LEDGERBAL on the bank side, has only a create method, with null start method and
// category.
ai = new AggregateInfo(this, "INVBAL",false,false,true,null, "CreateInvBalance", null);
	elements.put(  "INVBAL",  ai);

ai = new AggregateInfo(this, "INVACCTINFO",false,false,true);
	elements.put(  "INVACCTINFO",  ai);
ai = new AggregateInfo(this, "POSSTOCK",false,false,true);
	elements.put(  "POSSTOCK",  ai);
ai = new AggregateInfo(this, "POSDEBT",false,false,true);
	elements.put(  "POSDEBT",  ai);
ai = new AggregateInfo(this, "POSOTHER",false,false,true);
	elements.put(  "POSOTHER",  ai);
ai = new AggregateInfo(this, "CLOSUREOPT",false,false,true);
        elements.put(  "CLOSUREOPT",  ai);


ai = new AggregateInfo(this, "JRNLFUND",false,false,true);
	elements.put(  "JRNLFUND",  ai);
ai = new AggregateInfo(this, "JRNLSEC",false,false,true);
	elements.put(  "JRNLSEC",  ai);

// INV Transactions
ai = new AggregateInfo(this, "MARGININTEREST",false,false,true, "InitInvtrans","CreateInvTransaction","MargInt");
	// More investment transaction kinds reuse InitInvtrans and CreateInvTransaction, each with its
	// own category. For example, REINVEST gives Reinv, SPLIT gives StkSplit and TRANSFER gives
	// Shrs.
	elements.put(  "MARGININTEREST",  ai);
ai = new AggregateInfo(this, "REINVEST",false,false,true, "InitInvtrans","CreateInvTransaction","Reinv");
	elements.put(  "REINVEST",  ai);
ai = new AggregateInfo(this, "RETOFCAP",false,false,true, "InitInvtrans","CreateInvTransaction","RtrnCap");
	elements.put(  "RETOFCAP",  ai);
ai = new AggregateInfo(this, "SPLIT",false,false,true, "InitInvtrans","CreateInvTransaction","StkSplit");
	elements.put(  "SPLIT",  ai);
ai = new AggregateInfo(this, "TRANSFER",false,false,true, "InitInvtrans","CreateInvTransaction","Shrs");
	elements.put(  "TRANSFER",  ai);
ai = new AggregateInfo(this, "INVEXPENSE",false,false,true, "InitInvtrans","CreateInvTransaction","MiscExp");
	elements.put(  "INVEXPENSE",  ai);


// INV type field tags
fields.put(  "HELDINACCT",  new ElementInfo(this,"HELDINACCT",String.class));
fields.put(  "POSTYPE",  new ElementInfo(this,"POSTYPE",String.class));
fields.put(  "MEMO",  new ElementInfo(this,"MEMO",String.class));
fields.put(  "INCOMETYPE",  new ElementInfo(this,"INCOMETYPE",String.class));
fields.put(  "TFERACTION",  new ElementInfo(this,"TFERACTION",String.class));
// TRNTYPE was already put in the bank section with the same String type. This put replaces that
// entry, so lookups still see a String field.
fields.put(  "TRNTYPE", new ElementInfo(this,"TRNTYPE",String.class));
fields.put(  "DESC",  new ElementInfo(this,"DESC",String.class));
fields.put(  "BALTYPE",  new ElementInfo(this,"BALTYPE",String.class));
fields.put(  "BUYTYPE",  new ElementInfo(this,"BUYTYPE",String.class));
fields.put(  "SELLTYPE", new ElementInfo(this,"SELLTYPE",String.class));
fields.put(  "SUBACCTSEC",  new ElementInfo(this,"SUBACCTSEC",String.class));
// DESC is put a second time here with the same String type, so the earlier entry is replaced with
// an equivalent one.
fields.put(  "DESC",  new ElementInfo(this,"DESC",String.class));
fields.put(  "MFTYPE",  new ElementInfo(this,"MFTYPE",String.class));
fields.put(  "SUBACCTFUND", new ElementInfo(this,"SUBACCTFUND",String.class));
fields.put(  "CORRECTACTION", new ElementInfo(this,"CORRECTACTION",String.class));
fields.put(  "STOCKTYPE", new ElementInfo(this,"STOCKTYPE",String.class));
fields.put(  "DEBTTYPE", new ElementInfo(this,"DEBTTYPE",String.class));
fields.put(  "DEBTCLASS", new ElementInfo(this,"DEBTCLASS",String.class));
fields.put(  "TYPEDESC", new ElementInfo(this,"TYPEDESC",String.class));
fields.put(  "INTU.CATEGORY", new ElementInfo(this,"INTU.CATEGORY",String.class));

// INV NUMERIC field tags
fields.put(  "UNITPRICE",  new ElementInfo(this,"UNITPRICE",Double.class));
fields.put(  "YIELD",  new ElementInfo(this,"YIELD",Double.class));
fields.put(  "COMMISSION",  new ElementInfo(this,"COMMISSION",Double.class));
fields.put(  "FEES", new ElementInfo(this,"FEES",Double.class));
fields.put(  "TOTAL", new ElementInfo(this,"TOAL",Double.class));
fields.put(  "UNITS", new ElementInfo(this,"UNITS",Double.class));
fields.put(  "MKTVAL", new ElementInfo(this,"MKTVAL",Double.class));
fields.put(  "VALUE", new ElementInfo(this,"VALUE",Double.class));
// TRNAMT replaces the bank-section entry with another Double-typed one, so its type is unchanged.
fields.put(  "TRNAMT",   new ElementInfo(this,"TRNAMT",Double.class));
fields.put(  "AVAILCASH",  new ElementInfo(this,"AVAILCASH",Double.class));
fields.put(  "MARGINBALANCE",  new ElementInfo(this,"MARGINBALANCE",Double.class));
fields.put(  "SHORTBALANCE",  new ElementInfo(this,"SHORTBALANCE",Double.class));
fields.put(  "BUYPOWER",  new ElementInfo(this,"BUYPOWER",Double.class));
fields.put(  "AVGCOSTBASIS",   new ElementInfo(this,"AVGCOSTBASIS",Double.class));
fields.put(  "NUMERATOR",  new ElementInfo(this,"NUMERATOR",Double.class));
fields.put(  "DENOMINATOR", new ElementInfo(this,"DENOMINATOR",Double.class));
fields.put(  "NEWUNITS",  new ElementInfo(this,"NEWUNITS",Double.class));
fields.put(  "OLDUNITS",  new ElementInfo(this,"OLDUNITS",Double.class));
fields.put(  "PARVALUE",  new ElementInfo(this,"PARVALUE",Double.class));

// Investment date fields, all typed QDate.
fields.put(  "DTPRICEASOF", new ElementInfo(this,"DTPRICEASOF",QDate.class));
fields.put(  "DTASOF", new ElementInfo(this,"DTASOF",QDate.class));
fields.put(  "DTTRADE", new ElementInfo(this,"DTTRADE",QDate.class));
fields.put(  "DTSETTLE", new ElementInfo(this,"DTSETTLE",QDate.class));
fields.put(  "DTPURCHASE", new ElementInfo(this,"DTPURCHASE",QDate.class));


// SECURITY LIST
//

ai = new AggregateInfo(this, "SECLISTMSGSRSV1",false,false,true);
	elements.put(  "SECLISTMSGSRSV1",  ai);

// SECLIST names InitSecurityList as start and SecurityCount as end, with a null category.
ai = new AggregateInfo(this, "SECLIST",false,false,true, "InitSecurityList", "SecurityCount", null);
	elements.put(  "SECLIST",  ai);

ai = new AggregateInfo(this, "SECID",false,false,true);
	elements.put(  "SECID",  ai);

ai = new AggregateInfo(this, "SECINFO",false,false,true);
	elements.put(  "SECINFO",  ai);
// Aggregate of asset class info
ai = new AggregateInfo(this, "MFASSETCLASS",false,false,true);
	elements.put(  "MFASSETCLASS",  ai);
ai = new AggregateInfo(this, "PORTION",false,false,true);
	elements.put(  "PORTION",  ai);

// Security-info tags start with InitSecurity and end with CreateSecurity. The category names the
// security kind: Stock, Mutual Fund (with a space), Other, Option or Bond.
ai = new AggregateInfo(this, "STOCKINFO",false,false,true, "InitSecurity", "CreateSecurity","Stock");
elements.put("STOCKINFO",ai);
ai = new AggregateInfo(this, "MFINFO",false,false,true, "InitSecurity", "CreateSecurity","Mutual Fund");
elements.put("MFINFO",ai);
ai = new AggregateInfo(this, "OTHERINFO",false,false,true, "InitSecurity", "CreateSecurity","Other");
elements.put("OTHERINFO",ai);

ai = new AggregateInfo(this, "OPTINFO",false,false,true, "InitSecurity", "CreateSecurity","Option");
	elements.put(  "OPTINFO",  ai);
ai = new AggregateInfo(this, "DEBTINFO",false,false,true, "InitSecurity", "CreateSecurity","Bond");
	elements.put(  "DEBTINFO",  ai);


fields.put(  "TICKER",  new ElementInfo(this,"TICKER",String.class));
fields.put(  "SECNAME",  new ElementInfo(this,"SECNAME",String.class));
fields.put(  "UNIQUEID",  new ElementInfo(this,"UNIQUEID",String.class));
fields.put(  "UNIQUEIDTYPE",  new ElementInfo(this,"UNIQUEIDTYPE",String.class));
fields.put(  "ASSETCLASS",  new ElementInfo(this,"ASSETCLASS",String.class));

// PERCENT and INITIALUNITS are Double, and RELFITID between them is String.
fields.put(  "PERCENT",  new ElementInfo(this,"PERCENT",Double.class));
fields.put(  "RELFITID",  new ElementInfo(this,"RELFITID",String.class));
fields.put(  "INITIALUNITS",  new ElementInfo(this,"INITIALUNITS",Double.class));

// INTU extensions
fields.put(  "INTU.SID",  new ElementInfo(this,"INTU.SID",String.class));
// INTU.RECON and INTU.SOURCEID are the only Integer-typed fields in either table.
fields.put(  "INTU.RECON",  new ElementInfo(this,"INTU.RECON",Integer.class));
fields.put(  "INTU.SOURCEID",  new ElementInfo(this,"INTU.SOURCEID",Integer.class));
fields.put(  "INTU.TAXFREE",  new ElementInfo(this,"INTU.TAXFREE",String.class));
fields.put(  "INTU.AVGCOSTSECURITY",  new ElementInfo(this,"INTU.AVGCOSTSECURITY",String.class));
// Lot

ai = new AggregateInfo(this, "INTU.LOTNFO",false,false,true);
	elements.put(  "INTU.LOTINFO",  ai);

ai = new AggregateInfo(this, "INTU.LOT",false,false,true);
	// INTU.LOT is registered with no methods, like the other container tags.
	elements.put(  "INTU.LOT",  ai);



	}


 /**
  * Raw Hashtable from tag to AggregateInfo. get returns Object, which callers must cast. The field
  * is public and non-final, so any holder of this object can add, replace or swap entries after
  * construction.
  */
 public Hashtable  elements;

 /**
  * Raw Hashtable from tag to ElementInfo. The same ElementInfo object is returned on every lookup
  * of a tag, so a value stored in it stays visible to later lookups on this instance.
  */
 public Hashtable  fields;


    // ROT47-style shift: every non-space character moves 47 places,
    // wrapping back by 94 once it passes '~'
    public static String shiftChars(String ts){
	// A null argument throws NullPointerException here. An empty string skips the loop and returns
	// an empty string.
	int tsl = ts.length();
	// Each input character appends exactly one output character, so the result always has the
	// input's length.
	StringBuilder buf = new StringBuilder();
	char ci;
	for (int i = 0 ; i < tsl;i++){
	    ci = ts.charAt(i);
	    // Only the space character is copied unchanged. Every other character is shifted,
	    // including tabs and other control characters.
	    if (ci != ' ')
	    	{ci +='/';
		// Worked example: 'A' (65) becomes 112, 'p', with no wrap. 'p' becomes 159, which is above
		// '~' (126), so it drops by 94 to 65, 'A'. For characters from '!' (33) to '~' (126),
		// applying the method twice returns the input. A tab does not round-trip: 9 becomes 56,
		// then 103.
		if (ci >'~'){
	    	ci -= 94;
	    	}}
	    buf.append(ci);
	}
	return buf.toString();

    }



}
