/*
 * Converts an OFX statement into accounts, bank and investment transactions and securities written
 * through a QTWriter. Convert copies the input into memory, turning non-ASCII characters into
 * spaces and bare ampersands into "&amp;", then parses that buffer with NanoXMLOFXReader, using
 * this object as the content handler. The parser callbacks store typed element values in the
 * static ElementInfo table. Through the AggregateInfo table they also call the public static
 * action methods by name when an aggregate opens or closes. A second parse runs only when the
 * first pass set foundinvtrans or foundposition; account headers, bank transactions and securities
 * are written on pass 1, investment transactions on pass 2. All of this state lives in static
 * fields, so every instance shares it.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.sf.ofx4j.io.OFXHandler;
import net.sf.ofx4j.io.OFXParseException;
import net.sf.ofx4j.io.nanoxml.NanoXMLOFXReader;

import org.joda.time.LocalDate;

/**
 * Reads OFX bank and brokerage statements with the OFX4J parser and writes
 * accounts, transactions and securities through a QTWriter.
 */

public class OFXReader extends BaseConverter implements OFXHandler {
	
	private int dateCol, actionCol, symbolCol, unitsCol, priceCol, totalCol, abbrevCol,
			commissionCol, commentCol, transferCol, uTotalCol, typeCol, lastCol,
			balanceCol, creditCol, debitCol, descCol;
	
	/**
	 * Set from qtinput.status in Convert; the static action methods report through it, so Convert
	 * must run before any of them.
	 */
	private static QTStatusText status;	

	long sizeread = 0;
	/**
	 * OFX header key/value pairs collected by onHeader.
	 */
	final Map headers = new HashMap();
	/**
	 * Stack of TreeMaps that mirrors the aggregate nesting. The top entry is the innermost open
	 * aggregate: onElement stores raw strings there, startAggregate pushes a new map and
	 * endAggregate pops it.
	 */
	final Stack aggregateStack = new Stack();
	
	/**
	 * agglist maps aggregate names to AggregateInfo (active flag, start and end method names, end
	 * argument); elist maps element names to ElementInfo (declared type and last parsed value).
	 * Both are replaced by init on each construction.
	 */
	static Hashtable agglist,elist;
	
	static final String memname = "^Memorized";
	static int accountID;
	/**
	 * Current parse pass, 1 or 2; most action methods decide from it whether to act, flag or
	 * return.
	 */
	static int pass;
	/**
	 * SymbolEntry list built by CreateSecurity on pass 1, searched on pass 2 by
	 * CreateInvTransaction and CreateInvPos, and handed to endAccount.
	 */
	static ArrayList stockSymbols;

	/**
	 * rec counts headers and elements within the current pass and is reset per pass; it prefixes
	 * status messages. sec counts securities written.
	 */
	private static int rec,sec;

	/**
	 * Set on pass 1 by EndAccount for an investment account or by CreateInvTransaction; either
	 * this flag or foundposition makes Convert run pass 2.
	 */
	static boolean foundinvtrans = false; 
	static boolean foundposition = false; 
	/**
	 * When true, a bank transaction's missing check number and memo are passed to the writer as
	 * null instead of being filled from other fields.
	 */
	static boolean writingOFX = false; 
	
	static QTWriter qtw; 
	/**
	 * Earliest transaction date of the current account; InitAccount starts it at today and each
	 * transaction can only lower it.
	 */
	static LocalDate earliest;
	/**
	 * Available cash of the current investment account, reset by InitAccount and set by
	 * CreateInvBalance, then passed to endAccount.
	 */
	static double cash;
	
	/**
	 * When null, status lines carry the record number and Convert prints the transaction total;
	 * only the second constructor sets it to a non-null value.
	 */
	static Defaults qxfdb = null;
	static String curaccountname;
	
	/**
	 * Characters appended after a bare '&' to turn it into the "&amp;" entity.
	 */
	static char [] amp = {'a','m','p',';'};

	/**
	 * Pattern from the base converter, matched against the title before each transaction is
	 * written.
	 */
	static Pattern THIS_TO_UNTIL;

	/**
	 * Constructor
	 * 
	 * @param qti: the QTInput object for input filename, charset and date style
	 * @param csvName: name passed on to the base converter
	 * @param writingOFX: when false, a missing check number and memo of a bank
	 * 		transaction are filled in from other fields
	 */	
			
	public OFXReader( QTInput qti, String csvName, boolean writingOFX ) {
		super( qti, csvName );
		// Rebuilds the shared tables before any parsing, so nothing from an earlier conversion
		// carries over.
		init();

		// The field is static, so without this reset a Defaults object left by an earlier instance
		// would still apply.
		qxfdb = null;
		THIS_TO_UNTIL = super.TO_UNTIL;
		// Assigns the static field through the instance, which changes the behaviour of every
		// instance.
		this.writingOFX = writingOFX;
	}

	/***** Constructor 
	 * Create our converter with the input stream passed to us rather than being set in the
	 * Qtinput object.
	 */
	public OFXReader( QTInput qti, InputStream istream, long size, String csvName, Defaults qxf ) {
		super( qti, istream, size, csvName );
		init();
		// Stored statically, so it also applies to any other instance until a constructor replaces
		// it.
		qxfdb = qxf;
	}
	
	/**
	 * Creates fresh element and aggregate tables and an empty symbol list; values left in the old
	 * ElementInfo objects are dropped with them.
	 */
	private void init() {

		ElementTables et = new ElementTables();
		OFXReader.agglist = et.elements;
		OFXReader.elist = et.fields;
		OFXReader.stockSymbols = new ArrayList();
		
	}

	/**
	 * Primary method for this converter class; the driver for the OFX processing logic.
	 * The file is parsed once, and a second time when investment transactions or
	 * positions were found on the first pass.
	 * 
	 * @param qfw: QTWriter object that will write our output
	 * @param j: progress updater (not used)
	 * @return: Integer array containing the number of transactions written
	 */
	@Override
	public Integer[] Convert( QTWriter qfw, BKProgressUpdate j ){

		// save the writer passed to us
		OFXReader.qtw = qfw; 
		// Taken before the size check because that check reports its error through status.
		status = qtinput.status;
		
		sec = 0;
		
		// Create a base TreeMap to hold the aggregate (summary) records in this OFX file
		Map initMap = new TreeMap();
		// Root map that stays at the bottom of the stack, so elements outside any aggregate still
		// have a map to go into and the final pop leaves it in place.
		this.aggregateStack.push(initMap);
		
		// The whole file is buffered in a byte array, whose length cannot exceed the int range.
		if( this.filelength > Integer.MAX_VALUE ) {
			status.appendlnError("OFX file is too big");
			return( new Integer[]{ 0 } );
		}	   

		try{
			
			// Holds the filtered copy; both passes parse from it because the input stream can be
			// read only once.
			ByteArrayOutputStream eout = new ByteArrayOutputStream();
			
			// InputStreamReader without a charset decodes with the platform default; read returns
			// a UTF-16 char value, so anything above 127 is non-ASCII.
			BufferedReader brb = new BufferedReader(new InputStreamReader(new BufferedInputStream( istream )) );
		
			int c;
			while( ( c = brb.read() ) != -1 ){

				if(c > 127) c = (int)' ';   // non-ASCII characters become spaces
				
				eout.write( c );				
				
				// an '&' without a ';' within the next six characters is written as "&amp;"
				if( c == '&' ) {
					// cb starts all zero and at most six slots are filled, so the unfilled slots
					// stay 0 and the write loop below skips them.
					int gotsemi = 0;
					int cin = 0;
					char [] cb = new char[10];
					
					// Read-ahead stops at end of input or at the first ';'. For "&x y" no ';'
					// follows, so "&" plus "amp;" plus "x y" is written, giving "&amp;x y".
					for( int i=0; i<6; i++) {
						// At end of input the read-ahead stops early and only the characters
						// already read are written back.
						if((cin = brb.read()) == -1 )
							break;
						
						if(cin > 127) cin = (int)' ';   // non-ASCII characters become spaces
						
						cb[i] = (char) cin;
						if( cb[i] == ';' ) {
							gotsemi = 1;
							break;
						}
					}
					
					// Without a ';' in reach, "amp;" follows the '&' already written. An '&' that
					// does start an entity such as "&lt;" is left as it was.
					if( gotsemi == 0 ) {
						for( int i=0; i < OFXReader.amp.length; i++ )
							eout.write( OFXReader.amp[i]);
					}
					
					// Read-ahead characters are written back after any "amp;", so no input is
					// lost. For "&lt;" the loop reads 'l', 't', ';', sets gotsemi and writes
					// "lt;", which gives back "&lt;".
					for( int i=0; i < 6; i++ ) {
						if( cb[i] != 0 )
							eout.write( cb[i] );
					}
				}
			}
			// Closing a ByteArrayOutputStream has no effect on toByteArray, which copies
			// everything written so far.
			eout.close();
			byte [] newbuffer = eout.toByteArray();
			
		    // Cleared before pass 1 so that flags from a previous Convert cannot force a second
		    // pass.
		    OFXReader.foundinvtrans = false;
		    OFXReader.foundposition = false;

			// One parser is used for both passes; only its input stream changes.
			NanoXMLOFXReader nr = new NanoXMLOFXReader();
	    	nr.setContentHandler( this );
			    
			OFXReader.pass = 1;
			while( OFXReader.pass <= 2 ) {
		
				// Reset on each pass, so record numbers in messages count from the start of the
				// file on both passes.
				OFXReader.rec = 0;
		    	// A new stream over the same filtered buffer, so pass 2 sees exactly the bytes
		    	// pass 1 saw.
		    	BufferedReader br1 = new BufferedReader(new InputStreamReader(new BufferedInputStream( new ByteArrayInputStream(newbuffer)) ));
			    nr.parse(br1);
			        
			    // The flags are not cleared between passes; after pass 2 pass becomes 3 and the
			    // while condition ends the loop.
			    if( !OFXReader.foundinvtrans && !OFXReader.foundposition ) {
			    	break;
			    }
			    OFXReader.pass++;
			}
		} catch (OFXParseException ex) {
			System.out.println("OFXParseException");
			status.appendlnWarn( "Unexpected OFX Parse Exception");
			if( ex.getMessage() != null )
				status.appendln(ex.getMessage());
			ex.printStackTrace();
        } catch (FileNotFoundException ex) {
        	System.out.println("FileNotFoundException");
			status.appendlnWarn( "File Not Found Exception");
			if( ex.getMessage() != null )
				status.appendln(ex.getMessage());
        } catch (IOException ex) {
        	System.out.println("IOException");
			status.appendlnWarn( "Unexpected OFX I/O Exception");
			if( ex.getMessage() != null )
				status.appendln(ex.getMessage());
			ex.printStackTrace();
		}catch ( Exception ex ) {
			System.out.println("Unexpected OFX Parse Exception");
			status.appendlnWarn( "Unexpected OFX Parse Exception");
			if( ex.getMessage() != null )
				status.appendln(ex.getMessage());
		}
        // return our count of processed transactions
		if( qtw.tcount > 0 && qxfdb == null )
			status.appendlnImpt("Total of " + qtw.tcount + " transactions processed." + "\n");
   
        // Reached on every path past the size check, including after a caught exception.
        qtw.closeOutput(null);
		return new Integer[]{ qtw.tcount };
	}

	// The OFXHandler interface methods.
	public void onHeader(String key, String value) {
		// rec is static, so this increment is shared by all instances.
		this.rec++;
		this.headers.put(key, value);
	}

	public void onElement(String key, String value) {
		this.rec++;
		// Typed values stay in the shared ElementInfo until an Init action resets them; the Create
		// actions read them from there. Unknown elements are only reported but are still stored as
		// raw strings below.
		ElementInfo ei = (ElementInfo)OFXReader.elist.get(key);
		if( ei == null ) {
    		System.out.println("Need to add element " + key + " at " + this.rec);
        } else {
        	if( ei.type == String.class ) {
        		ei.value = value;
        	} else if(ei.type == Double.class ) {
        		ei.value = new Double(getDouble0(value));
        	} else if(ei.type == Integer.class ) {
        		ei.value = new Integer(ImportUtil.parseCount(value));
        	} else if(ei.type == QDate.class ) {
        		// The date is read from the first eight characters as YYYYMMDD, so characters 0 to
        		// 3 give the year, 4 to 5 the month and 6 to 7 the day, and any time part that
        		// follows is ignored.
        		ei.value = new QDate(getInt(value.substring(4,6)),getInt(value.substring(6,8)),getInt(value.substring(0,4)));
        	}
        }
		((Map)this.aggregateStack.peek()).put(key, value);
	}

	public void startAggregate(String key) {
		// An unknown aggregate is only reported, but a map is still pushed so the pop in
		// endAggregate keeps the stack balanced.
		AggregateInfo ai = (AggregateInfo)OFXReader.agglist.get(key);
		if( ai == null ) {
    		System.out.println("Need to add aggregate " + key + " at " + this.rec);
        } else {
        	
        	// Set before the start method runs, and it stays true until the matching endAggregate,
        	// so actions for nested aggregates can test which enclosing aggregates are open.
        	ai.active = true;
        	// the aggregate's start method is called by name
	        if ( ai.startMethod != null ) {
				try {
					Method method;
	
					// getMethod finds only public methods; the action methods are static, so the
					// instance passed to invoke is ignored. Reflection failures are printed and
					// parsing continues.
					method = this.getClass().getMethod(ai.startMethod);
					method.invoke(this);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
		        	System.out.println("Need to implement " + ai.startMethod);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
	        }
        }
        
		// Stored under its name in the parent map; a later aggregate with the same name under the
		// same parent replaces the earlier map there.
		Map m = new TreeMap();
		((Map)this.aggregateStack.peek()).put(key , m);
		this.aggregateStack.push(m);
	}

	public void endAggregate(String key) {
		// Unknown aggregates skip straight to the pop.
		AggregateInfo ai = (AggregateInfo)OFXReader.agglist.get(key);
		if( ai != null ) {
			// the aggregate's end method is called by name, with its argument if it has one
			if ( ai.endMethod != null ) {
				try {
					Method method;
					// endArgument is passed as the single String parameter, for example the
					// account kind that CreateAccount and EndAccount test for "Invst".
					if (ai.endArgument != null) {
						@SuppressWarnings("rawtypes")
						Class[] cl = new Class[1];
						cl[0] = String.class;
						method = this.getClass().getMethod(ai.endMethod, cl); 
						method.invoke(this, ai.endArgument);
					} else {
						method = this.getClass().getMethod(ai.endMethod);
						method.invoke(this);
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
		        	System.out.println("Need to implement " + ai.endMethod);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
	        }
			// Cleared only after the end method has run, so that method still sees its own
			// aggregate as active, as CreateInvTransaction does when it picks the security type.
			ai.active = false;
		}
		this.aggregateStack.pop();
	}

    //  Actions for aggregates
	public static void InitAccount() {
		// Starting at today means any transaction dated before today lowers it; an account with no
		// transactions ends with today's date.
		OFXReader.earliest = new LocalDate();
		OFXReader.cash = 0;
	}

	public static void CreateAccount(String kind) {
		
		// The account name defaults to the ACCTID value.
		String s = (String)((ElementInfo)OFXReader.elist.get("ACCTID")).value;
		String intusid;
		if ((intusid = (String)((ElementInfo)OFXReader.elist.get("INTU.SID")).value) != null && OFXReader.qxfdb != null) {        	
			SecurityId si = new SecurityId(OFXReader.qxfdb, intusid);
			HashMap intusidlookup = null;
			String defaultAccount = "";
			if( si != null && si.middle == Defaults.initialValue && intusidlookup != null ) 
				defaultAccount = (String)intusidlookup.get(si.last);
			if (defaultAccount.length() > 0)
				s = defaultAccount;
		}
		OFXReader.curaccountname = s;
	
		// Account headers are written on pass 1 only, so a file parsed twice writes each account
		// once.
		if (OFXReader.pass == 1) {
			qtw.writeAccount(qtw.filename, curaccountname, kind, null, null, 0, (String)((ElementInfo)OFXReader.elist.get("CURDEF")).value);
		}

		// non-investment accounts are started on the first pass, investment accounts on the second
		if ((OFXReader.pass == 1 && kind.equalsIgnoreCase("Invst") == false)
				|| (OFXReader.pass == 2 && kind.equalsIgnoreCase("Invst") == true)) {
			status.appendImpt( (OFXReader.qxfdb == null ? rec + ": " : "") + "Processing Account " + s + "\n");
			qtw.startAccount( kind, curaccountname, null, (String)((ElementInfo)OFXReader.elist.get("BANKID")).value, 
					s, (String)((ElementInfo)OFXReader.elist.get("CURDEF")).value, status );
			qtw.startSection( kind, status);
		}
	}
	
	public static void EndAccount( String kind ) {

		// investment accounts are ended on the second pass
		if( kind.equalsIgnoreCase("Invst") && OFXReader.pass == 1) {
			// Setting the flag here makes pass 2 run for every investment account, so its
			// startAccount and endAccount run as a pair on that pass even when it has no
			// transactions.
			OFXReader.foundinvtrans = true;
			return;
		}
		// non-investment accounts are ended on the first pass only
		if( !kind.equalsIgnoreCase("Invst") && OFXReader.pass == 2)
			return;
		
		// DTEND comes from the statement's transaction list and becomes the account's end date.
		QDate enddate = (QDate)((ElementInfo)OFXReader.elist.get("DTEND")).value;
		qtw.endSection();
        qtw.endAccount(new QDate(OFXReader.earliest), enddate, OFXReader.stockSymbols, OFXReader.cash);
		// The writer's per-account counts are reported only when at least one transaction was
		// counted.
		if( qtw.scount > 0 )
			status.appendImpt("Account " + curaccountname + ": " + qtw.scount + "  transactions processed"
					+ (qtw.dupcount > 0 ? ", " + qtw.dupcount + " previously created" : "") + ".\n\n");	
	}

	/**
	 * Clears the per-transaction fields at the start of each bank transaction, so a field missing
	 * from this transaction reads null rather than the previous transaction's value.
	 */
	public static void InitBanktrans() {
		((ElementInfo)OFXReader.elist.get("DTUSER")).value = null;
		((ElementInfo)OFXReader.elist.get("DTPOSTED")).value = null;
		((ElementInfo)OFXReader.elist.get("TRNTYPE")).value = null;
		((ElementInfo)OFXReader.elist.get("NAME")).value = null;
		((ElementInfo)OFXReader.elist.get("TRNAMT")).value = null;
		((ElementInfo)OFXReader.elist.get("FITID")).value = null;
		((ElementInfo)OFXReader.elist.get("CHECKNUM")).value = null;
		((ElementInfo)OFXReader.elist.get("REFNUM")).value = null;
		((ElementInfo)OFXReader.elist.get("MEMO")).value = null;
		((ElementInfo)OFXReader.elist.get("INTU.CATEGORY")).value = null;
	}

	public static void CreateBankTransaction() {
		
		// Bank transactions are written on pass 1 only, so they are not written again when pass 2
		// runs.
		if( OFXReader.pass != 1 )
			return;

		// bank transactions inside an investment statement are skipped
		if (((AggregateInfo)OFXReader.agglist.get("INVBANKTRAN")).active)
			return;
				 
		if ( THIS_TO_UNTIL.matcher(title).find()  == false && qtw.ecount > UiSettings.newlineCharCode) {
			qtw.endwrites();
		}

		// DTPOSTED is preferred and DTUSER is the fallback; a transaction with neither is skipped
		// and nothing is written.
		QDate d = (QDate)((ElementInfo)OFXReader.elist.get("DTPOSTED")).value;
		if (d == null)
			d = (QDate)((ElementInfo)OFXReader.elist.get("DTUSER")).value;
		if (d == null) {
			System.out.println("No date on transaction");
			return;
		}
		if (d.toLocalDate().isBefore(OFXReader.earliest))
			OFXReader.earliest = d.toLocalDate();
		
		String type = (String)((ElementInfo)OFXReader.elist.get("TRNTYPE")).value;
		// A transaction without TRNTYPE is skipped, after it has already been allowed to lower the
		// earliest date.
		if (type == null)
			return;
		String payee = (String)((ElementInfo)OFXReader.elist.get("NAME")).value;
		double amount = (Double)((ElementInfo)OFXReader.elist.get("TRNAMT")).value;
		String id = (String)((ElementInfo)OFXReader.elist.get("FITID")).value;
		String tag = (String)((ElementInfo)OFXReader.elist.get("CHECKNUM")).value;
		String ref = (String)((ElementInfo)OFXReader.elist.get("MEMO")).value;
			
		// The tag falls back from CHECKNUM to REFNUM to TRNTYPE, and the memo from MEMO to FITID.
		// With no CHECKNUM, REFNUM "77" gives tag "77"; with neither, a "DEBIT" transaction gets
		// tag "DEBIT".
		if (!writingOFX) {
			if (tag == null)
				tag = (String)((ElementInfo)OFXReader.elist.get("REFNUM")).value;
			if (tag == null)
				tag = type;
        	if (ref == null)
				ref = id;
        }
		// write the transaction
		status.append( (qxfdb == null ? rec + ": " : "") + d.getMonth() + "-" + d.getDay() + "-" + d.getYear() + " " + payee + "   " + "$" + amount + "\n");
		qtw.writeBank( d , id, type, payee, null, null, "C", tag, ref, amount, false);
		// Each bank transaction is closed as its own record right after it is written.
		qtw.writeEOR();
	}

	public static void CreateBalance() {
		// The BALAMT value is unboxed, so the element must have been parsed as a Double before
		// this end action runs.
		double b = (Double)((ElementInfo)OFXReader.elist.get("BALAMT")).value;
		qtw.setBalance( b );
	}

	/**
	 * The numeric fields are reset to 0 rather than null, so CreateInvTransaction can unbox them
	 * even when the transaction omits them.
	 */
	public static void InitInvtrans() {
		((ElementInfo)OFXReader.elist.get("DTTRADE")).value = null;     //date
		((ElementInfo)OFXReader.elist.get("MEMO")).value = null;
		((ElementInfo)OFXReader.elist.get("FITID")).value = null;
		((ElementInfo)OFXReader.elist.get("UNIQUEID")).value = null;
		((ElementInfo)OFXReader.elist.get("UNIQUEIDTYPE")).value = null;
		((ElementInfo)OFXReader.elist.get("INCOMETYPE")).value = null;
		((ElementInfo)OFXReader.elist.get("TFERACTION")).value = null;  // in/out (used with Shrs)
		((ElementInfo)OFXReader.elist.get("TOTAL")).value = new Double(0);     //amount
		((ElementInfo)OFXReader.elist.get("UNITS")).value = new Double(0);     //quantity
		((ElementInfo)OFXReader.elist.get("UNITPRICE")).value = new Double(0); //price
		((ElementInfo)OFXReader.elist.get("COMMISSION")).value = new Double(0);//commission
		((ElementInfo)OFXReader.elist.get("INTU.CATEGORY")).value = null;
	}
	
	public static void CreateInvTransaction(String ofxaction ) {
		
		// On pass 1 an investment transaction is only noted, which forces pass 2, where the
		// account section it belongs to has been started.
		if (OFXReader.pass == 1) {
			OFXReader.foundinvtrans = true;
			return;
		}
        
		if ( THIS_TO_UNTIL.matcher(title).find()  == false && qtw.ecount > UiSettings.newlineCharCode) {
			qtw.endwrites();			
		}
        
		// DTTRADE is preferred and DTPOSTED is the fallback; with neither, the transaction is
		// skipped.
		QDate d = (QDate)((ElementInfo)OFXReader.elist.get("DTTRADE")).value;
		if (d == null)
			d = (QDate)((ElementInfo)OFXReader.elist.get("DTPOSTED")).value;
		if (d == null) {
			System.out.println("No date on transaction");
			return;
		}
		if (d.toLocalDate().isBefore(OFXReader.earliest))
			OFXReader.earliest = d.toLocalDate();
		
		// Investment transactions are written only while an INVSTMTTRNRS aggregate is open.
		if (!((AggregateInfo)OFXReader.agglist.get("INVSTMTTRNRS")).active) {
			System.out.println("Not in INVSTMTTRNRS " + d.toString() + " at " + rec);
			return;
		}
        
        String uniqueid = null;
        String id = (String)((ElementInfo)OFXReader.elist.get("FITID")).value; 
        String memo = (String)((ElementInfo)OFXReader.elist.get("NAME")).value;
        String secType = null;
        if (ofxaction.equals("Shrs")) {
        	String shrmove = (String)((ElementInfo)OFXReader.elist.get("TFERACTION")).value;
        	// The transfer direction is appended in capitalised form: TFERACTION "IN" gives
        	// "ShrsIn" and "OUT" gives "ShrsOut".
        	ofxaction += shrmove.substring(0,1) + shrmove.substring(1).toLowerCase();
        }
        
        String investmentCategory = (String)((ElementInfo)OFXReader.elist.get("INCOMETYPE")).value;
        // Reinvestments and income are refined by INCOMETYPE. For example "Inc" with "DIV" becomes
        // "Div", "Reinv" with "CGLONG" becomes "ReinvLg", and an unlisted income type gives
        // "ReinvDiv" or "MiscInc".
        if (ofxaction.equals("Reinv")) {
            if (investmentCategory.equals("CGLONG")) {
            	ofxaction = "ReinvLg"; 
        	} else if (investmentCategory.equals("CGSHORT")) {
            	ofxaction = "ReinvSh"; 
            } else if (investmentCategory.equals("INTEREST")) {
            	ofxaction = "ReinvInt"; 
            } else {
            	ofxaction = "ReinvDiv";
            }
        } else if (ofxaction.equals("Inc")) {
            if (investmentCategory.equals("CGLONG")) {
            	ofxaction = "CGSLong"; 
        	} else if (investmentCategory.equals("CGSHORT")) {
            	ofxaction = "CGShort"; 
            } else if (investmentCategory.equals("DIV")) {
            	ofxaction = "Div"; 
            } else if (investmentCategory.equals("INTEREST")) {
            	ofxaction = "IntInc"; 
            } else {
            	ofxaction = "MiscInc"; 
            }
        	
        }

        // An action name with no QIFInvActions entry is reported and the transaction is skipped.
        QIFInvActions.Action action = QIFInvActions.lookup(ofxaction);
        if (action == null) {
        	System.out.println("Action '" + ofxaction + "'not found in list");
        	return;
        }
        
        double qty = (Double)((ElementInfo)OFXReader.elist.get("UNITS")).value;
        double price = (Double)((ElementInfo)OFXReader.elist.get("UNITPRICE")).value;
        // Only the magnitude of TOTAL is kept, so a negative total in the statement is written as
        // positive.
        double total = Math.abs((Double)((ElementInfo)OFXReader.elist.get("TOTAL")).value);
        double commission = (Double)((ElementInfo)OFXReader.elist.get("COMMISSION")).value;
        String descr = (String)((ElementInfo)OFXReader.elist.get("MEMO")).value;   
        
        // Cash actions use the signed TRNAMT instead and negate it for a debit: TRNAMT 50.0 with
        // TRNTYPE "DEBIT" gives total -50.0. The description then comes from NAME.
        if (ofxaction.equals("Cash")) {
        	total = (Double)((ElementInfo)OFXReader.elist.get("TRNAMT")).value;
        	if (((String)((ElementInfo)OFXReader.elist.get("TRNTYPE")).value).equals("DEBIT"))
        		total = -total;
        	descr = (String)((ElementInfo)OFXReader.elist.get("NAME")).value;
        }
        
        if (action.stock) { 
        	uniqueid = (String)((ElementInfo)OFXReader.elist.get("UNIQUEIDTYPE")).value;
        	// Security actions accept only CUSIP or TICKER identifiers; any other type skips the
        	// transaction.
        	if (!uniqueid.equals("CUSIP") && !uniqueid.equals("TICKER")) {
        		System.out.println("UniqueID is not Recognized");
        		return;
        	}
    		uniqueid = (String)((ElementInfo)OFXReader.elist.get("UNIQUEID")).value; // this is the CUSIP or ticker
    		if (uniqueid == null) {
    			System.out.println("No Stock found");
    			return;
    		}
        	// The checks run in order and each match overwrites the last, so if two of these
        	// aggregates were active the later one wins; secType stays null when none is active.
        	if (((AggregateInfo)OFXReader.agglist.get("BUYMF")).active || ((AggregateInfo)OFXReader.agglist.get("SELLMF")).active) {
        		secType = "Mutual Fund";
        	}
        	if (((AggregateInfo)OFXReader.agglist.get("BUYOPT")).active || ((AggregateInfo)OFXReader.agglist.get("SELLOPT")).active) {
        		secType = "Option";
        	}
        	if (((AggregateInfo)OFXReader.agglist.get("BUYDEBT")).active || ((AggregateInfo)OFXReader.agglist.get("SELLDEBT")).active) {
        		secType = "Bond";
        	}
        	if (((AggregateInfo)OFXReader.agglist.get("BUYSTOCK")).active || ((AggregateInfo)OFXReader.agglist.get("SELLSTOCK")).active) {
        		secType = "Stock";
        	}
        	if (((AggregateInfo)OFXReader.agglist.get("BUYOTHER")).active || ((AggregateInfo)OFXReader.agglist.get("SELLOTHER")).active) {
        		secType = "Other";
        	}
        	if (ofxaction.equals("StkSplit")) {
        		double n = (Double)((ElementInfo)OFXReader.elist.get("NUMERATOR")).value;
        		double denom = (Double)((ElementInfo)OFXReader.elist.get("DENOMINATOR")).value;
        		// The split ratio becomes the quantity: NUMERATOR 2 and DENOMINATOR 1 give qty
        		// 2.0; if either is 0.1 or less, qty is 1.
        		if( n>0.1 && denom>0.1 ) {
        			qty = n/denom;
        		} else {
        			qty = 1;
        		}
        	}        	
        }
        
        SymbolEntry se = null;
        if (uniqueid != null) {
        	SymbolEntry sesearch = new SymbolEntry(null, null, uniqueid);
        	int sIdx;
        	// The match is found with indexOf and a probe holding only the identifier, so it
        	// depends on SymbolEntry.equals; without a match, the name and symbol are written as
        	// empty strings.
        	if ((sIdx = stockSymbols.indexOf(sesearch)) >= 0) {
            	se = (SymbolEntry) stockSymbols.get(sIdx);
        	}
        }

		// The status line shows the quantity when it is positive and otherwise the total, then
		// writes the transaction.
		status.append(rec + ": " + d.getMonth() + "-" + d.getDay() + "-" + d.getYear() + " " + action.action + " " +
				(qty > 0 ? QTWriter.df2.format(qty) : QTWriter.df2.format(total)) + 			
				(action.stock == false || se == null ? "" : " of " + se.name) 
				+ "\n");
		
		// write the transaction 
		qtw.writeInvestment(d, id, action, (se != null ? se.name : ""), (se != null ? se.symbol : ""), uniqueid, secType, 
				(String)((ElementInfo)OFXReader.elist.get("INTU.CATEGORY")).value, null, "C", 
				descr, price, qty, commission, total,	memo);
	}

	public static void CreateInvBalance() {
		// Kept until EndAccount passes it to endAccount as the account's cash balance.
		OFXReader.cash = (Double)((ElementInfo)OFXReader.elist.get("AVAILCASH")).value;
	}

	public static void InitSecurityList() {
		// Securities are written on pass 1 only, inside their own writer section.
		if (OFXReader.pass != 1)
			return;
		qtw.startSection( "Security", status );
	}

	public static void SecurityCount() {
		if (OFXReader.pass != 1)
			return;
		// The writer's counts here are those of the security section that InitSecurityList
		// started.
		status.appendImpt( "Total of " + qtw.scount + " securities processed, " + qtw.dupcount + "  previously created\n");
		qtw.endSection();
	}

	/**
	 * Clears the identifier, name and ticker so each security starts without values from the
	 * previous one.
	 */
	public static void InitSecurity() {
		((ElementInfo)OFXReader.elist.get("UNIQUEIDTYPE")).value = null;
		((ElementInfo)OFXReader.elist.get("UNIQUEID")).value = null;
		((ElementInfo)OFXReader.elist.get("SECNAME")).value = null;
		((ElementInfo)OFXReader.elist.get("TICKER")).value = null;
	}

	
	public static void CreateSecurity( String secType ) {
		
		if (OFXReader.pass != 1)
			return;
		String idtype = (String)((ElementInfo)OFXReader.elist.get("UNIQUEIDTYPE")).value;
		String id = (String)((ElementInfo)OFXReader.elist.get("UNIQUEID")).value;
		String name = (String)((ElementInfo)OFXReader.elist.get("SECNAME")).value;
		String symbol = (String)((ElementInfo)OFXReader.elist.get("TICKER")).value;
		// A security needs an identifier and at least one of a name or a ticker, otherwise it is
		// skipped.
		if (id == null || (symbol == null && name == null))
			return;
		String desc;
		if (name != null)
			// the identifier is removed from the security name
			desc = name.replaceAll(id,"");
		else 
			desc = id;

		SymbolEntry se = new SymbolEntry(desc, symbol, id);
		// contains uses SymbolEntry.equals, so an equal entry is listed once, but the security is
		// still written each time.
		if (!stockSymbols.contains(se)) stockSymbols.add(se);
		// For ticker-identified securities no separate identifier is passed to the writer; the
		// symbol list still keeps it.
		if (idtype.equals("TICKER") ) id = null;
		// write the security
		qtw.writeSecurity(desc, symbol, id, secType, null, 0, Double.NaN, Double.NaN);
		
		sec++;
		status.append("Found security " + desc + "(" + symbol + ")\n");
	}

	/**
	 * Clears the position fields so values from the previous position cannot carry over.
	 */
	public static void InitInvPos() {
		((ElementInfo)OFXReader.elist.get("UNIQUEID")).value = null;
		((ElementInfo)OFXReader.elist.get("UNITS")).value = null;
		((ElementInfo)OFXReader.elist.get("UNITPRICE")).value = null;
		((ElementInfo)OFXReader.elist.get("MKTVAL")).value = null;
		((ElementInfo)OFXReader.elist.get("DTPRICEASOF")).value = null;  // day the market was priced
		((ElementInfo)OFXReader.elist.get("POSTYPE")).value = null;
	}

	public static void CreateInvPos( String s ) {  
		// On pass 1 a position only sets the flag that causes the second pass.
		if (OFXReader.pass == 1) {
			OFXReader.foundposition = true;
			return;
		}
		
		// Only mutual fund, stock and debt positions are considered, and only long ones.
		if ((!((AggregateInfo)OFXReader.agglist.get("POSMF")).active)
				&& (!((AggregateInfo)OFXReader.agglist.get("POSSTOCK")).active)
				&& (!((AggregateInfo)OFXReader.agglist.get("POSDEBT")).active) )
			return;
		
		String type = (String)((ElementInfo)OFXReader.elist.get("POSTYPE")).value;
		if (type == null || !type.equalsIgnoreCase("LONG"))
			return;
		String uniqueid = (String)((ElementInfo)OFXReader.elist.get("UNIQUEID")).value; // this should be a cusip
		Double d = (Double)((ElementInfo)OFXReader.elist.get("UNITS")).value;
		if (uniqueid == null || d.isNaN() )
			return;

		SymbolEntry se = null;
		// Linear search comparing the stored identifier with the position's UNIQUEID
		// case-insensitively; the first match wins.
		for (Iterator iterator = stockSymbols.iterator(); iterator.hasNext();) {
			SymbolEntry sym = (SymbolEntry) iterator.next();
			if( sym.cusip.equalsIgnoreCase(uniqueid) ) {
				se = sym;
				break;
			}
		}
		if( se == null ) {
			System.out.println("Could not find security " + uniqueid);
			return;
		}
		// the position values are read but nothing is written
		double units = d.doubleValue();
		Object asof = OFXReader.elist.get("DTPRICEASOF");
		double sprice = (Double)((ElementInfo)OFXReader.elist.get("UNITPRICE")).value;
		double mktval = (Double)((ElementInfo)OFXReader.elist.get("MKTVAL")).value;
	}

}
