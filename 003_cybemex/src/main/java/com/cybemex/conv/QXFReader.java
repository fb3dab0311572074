/*
 * Turns a QXF export into calls on a QTWriter. Convert splits the input into sections and streams
 * the first one through a StAX event reader. Each start or end tag is looked up in the schema
 * tables, and the matching public static handler is invoked by reflection. Leaf element values are
 * parsed into the shared QxfFieldType entries of elist, and the create handlers copy those values
 * into records kept in the static QXFRecords. Accounts, tags and memorized transactions are
 * written as their aggregates close, while categories and bank transactions are written when their
 * section ends, once every record they refer to has been collected. All of this state is static,
 * so only one conversion can run at a time.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.CodeLocation;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/** Reads a QXF file, collects its accounts, categories, tags and
 * transactions in QXFRecords and writes them through a QTWriter.
 *
 * <p>Aggregates and elements are recognized through the tables
 * of known aggregates and fields; handler methods named in those
 * tables are invoked by reflection at the start and end of each aggregate.
 */

public class QXFReader extends BaseConverter {

	/**
	 * Assigned from qtinput.status at the start of Convert, so that the static handlers can report
	 * progress.
	 */
	private static QTStatusText status;

	/**
	 * Taken from the inherited istream at construction and read once, by the SectionReader in
	 * Convert.
	 */
	private final InputStream idata_f;

	static final String memname = "^Memorized";

	/**
	 * A running estimate of the bytes consumed so far. It counts value lengths plus an allowance
	 * per end tag and is divided by filelength to give the percent passed to the progress
	 * callback.
	 */
	long sizeread = 0; //together with filelength allows % progress
	/**
	 * Holds one TreeMap per open aggregate that the table knows. The bottom entry is the empty map
	 * pushed by Convert, and the top entry is the map that onElement saves earlier field values
	 * into.
	 */
	static final Stack aggregateStack = new Stack();
	/**
	 * agglist maps a tag name to a QxfRecordType with optional start and end handler names. elist
	 * maps a tag name to a QxfFieldType, whose value field holds the last parsed value of that
	 * element. Both are replaced each time a reader is constructed.
	 */
	static Hashtable agglist, elist; // tables of known aggregates, fields
	static int accountID; // current Account ID
	static int pass;

	static QXFReader staticthis;
	static boolean foundinvtrans;
	static QTWriter qtw;
	/**
	 * Holds the records keyed by SID sequence number. endSection, lookupCat and lookupTag resolve
	 * references through it.
	 */
	static QXFRecords db;
	/**
	 * The split list of the bank or memorized transaction being parsed. startBank and
	 * startMemorized create a new one, createSplit adds to it, and createBank and createMemorized
	 * hand it to the record.
	 */
	static ArrayList splits;

	/**
	 * When true, startAggregate and endAggregate print a brace-nested trace indented two spaces
	 * per stack level.
	 */
	static boolean printaggs = false; //show aggregates
	/**
	 * irec counts records in the current section and is reset by startSection. trec keeps counting
	 * across sections. itag counts the end tags seen.
	 */
	private static int irec; //record counter
	private static int itag; //tag counter
	private static int trec; //total record counter
	String XMLtag; //current XML tag
	String XMLvalue = null; //current value, may be text or may have embeded element values
	/**
	 * Opened only when the marker path exists. All echo output goes through writeString.
	 */
	BufferedOutputStream odata = null;

	/**
	 * A static copy of the inherited TO_UNTIL pattern, so that the static handlers can test the
	 * title against it.
	 */
	private static Pattern THIS_TO_UNTIL;

	/**
	 * Filled with spaces in Convert. Each nesting level takes four characters, so the array covers
	 * 20 levels of indentation.
	 */
	static char[] tabs = new char[80];

	/** Constructor
	 *
	 * @param input QTInput object containing the input stream
	 * @param name file title
	 */
	public QXFReader(QTInput input, String name) {
		super(input, name);
		// The stream is captured here because Convert hands it to SectionReader only after the
		// writer is known.
		idata_f = istream;

		/* Initialize element types and aggregate types */
		QxfSchema schema = new QxfSchema();
		// These are static, so building another reader replaces the tables that every handler
		// reads.
		agglist = schema.recordTypes; //list of known aggregates, e.g. Bank
		elist = schema.fieldTypes; //list of known elements
		this.staticthis = this;
		// A new record store for each reader, so account and category SIDs from an earlier
		// conversion are not found.
		db = new QXFRecords();
		THIS_TO_UNTIL=TO_UNTIL;

	}

    /**********************************************************************
     * Parses the QXF sections and writes the records found through the given writer.
     * Any OFX sections are handed to OFXReader when it is available.
     *
	 * @param qtwout A QTWriter object to write to
	 * @param update progress callback, may be null
	 * @return number of transactions written
	 */
	@Override
	public Integer[] Convert(QTWriter qtwout, BKProgressUpdate update) {
		// These must be stored before parsing starts, because the reflectively called static
		// handlers reach the writer and the status only through these fields.
		status=qtinput.status;
		qtw =qtwout;
		Arrays.fill(tabs,' ');
		SectionReader qfr;
		ArrayList clist;
		TreeMap bt = new TreeMap(); //Empty bank record
		// This bottom layer gives the first known aggregate a map to register itself in and
		// onElement a map to peek at.
		aggregateStack.push(bt);

		qfr = new SectionReader(idata_f);
		// Element 0 is parsed as the QXF XML. Any further element is treated below as OFX data.
		clist = qfr.readSections(); // read all sections into a Section Stream Array List

		// printOn gates the echo of the parsed tags. indent multiplies the indentation width, so
		// with indent 0 every line starts unindented.
		int printOn = 1;
		int indent = 0;
		// If opening the file fails, odata stays null: writeString then writes nothing and the
		// close below ends up in the generic catch.
		if (CodeLocation.markerPathExists()) { //write QXF/OFX stuff to TestFiles for regression testing
			try {
				odata = new BufferedOutputStream(
						new FileOutputStream(
								new File(CodeLocation.markerPath+
								"\\QXF2xxx\\testfiles\\printed.xml")), 128);
			} catch (java.io.FileNotFoundException e) {
				e.printStackTrace();
			}
			indent=1;
		}else
			printOn = 0;

		XMLInputFactory xmlfactory = XMLInputFactory.newInstance();
		// Entity references are not expanded into text, and external entities are not resolved.
		xmlfactory.setProperty(xmlfactory.IS_REPLACING_ENTITY_REFERENCES, false);
		xmlfactory.setProperty(xmlfactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLEventReader reader;
		try {
			reader = xmlfactory.createXMLEventReader(
					new ByteArrayInputStream(((ByteArrayOutputStream) clist.get(0)).toByteArray()),
					"UTF-8");
		} catch (XMLStreamException e1) {
			e1.printStackTrace();
			// Returns a count of zero when the first section cannot be opened as XML.
			return  new Integer[] {0};
		}
		int xmlnest=0;
		String oldstart = null;
		itag= irec = 0;
		while (reader.hasNext()) {
			XMLEvent event = null;
			try {
				event = reader.nextEvent();
			} catch (XMLStreamException e) {
				// A parse error ends the loop and keeps everything handled so far. Any other
				// stream error is printed, the event stays null, and that iteration does nothing.
				String m = e.getMessage();
				if (m!=null && m.startsWith("ParseError at"))
							break;
				e.printStackTrace();
			}
			if (event != null) {
				if (event.isStartElement()) { //Start of an element
					StartElement SElement = event.asStartElement();
					XMLtag = SElement.getName().getLocalPart();
					// A pending opening line means the previous start tag got a child before it
					// closed, so it was an aggregate and its opening line is written now.
					if (oldstart!=null && printOn!=0) //this detects start of current tag minus 1 or more embedded subelements
						writeString(oldstart);
					// The opening line is kept pending rather than written, because it is not yet
					// known whether this is a leaf or an aggregate. For example, at nesting 2 with
					// indent 1 the prefix is 8 spaces.
					oldstart = new String(tabs,0,(xmlnest++ << 2)*indent)+"<"+XMLtag+">\n";
					startAggregate(XMLtag);
					// Character events append to this string, so for a leaf it ends up as the text
					// between its start and end tags. For example, <NAME>Cash</NAME> gives "Cash".
					XMLvalue = ""; //Force null value until definitely have characters within element
					//// Get all the attributes for this START_ELEMENT
					Iterator attributes = SElement.getAttributes();
					while (attributes.hasNext()) { //can be any number of attributes
						Attribute attribute = (Attribute) attributes.next();
						QName name = attribute.getName();
						String value = attribute.getValue();
						System.out.println("Start Attribute name/value: " + name + "/" + value);
					}
					if (event.isCharacters()) {
						Characters eV = (Characters)event;
						System.out.println("Start Element Text: " + eV.getData());
					}
				} else if (event.isEndElement()) { //Element values have been found
					// Progress is updated at every end tag as sizeread*100/filelength, capped at
					// 100 once sizeread reaches filelength.
					if(update!=null) {
						int pctfinish = (sizeread >= filelength) ? 100
								: ((int) ((sizeread * 100) / filelength));
						update.updateProgress(pctfinish);
					}
					String v = event.asEndElement().getName().getLocalPart();
					// If the end tag names the most recent start tag, nothing was nested inside
					// it, so it is a leaf. For example, in <BANK><NAME>x</NAME></BANK>, </NAME>
					// matches, but </BANK> arrives while XMLtag is still NAME and is handled as an
					// aggregate. An aggregate with no child elements also matches here and takes
					// the leaf path.
					if(v.equals(XMLtag)) {
						if (printOn!=0){ //
							writeString(new String(tabs,0,(--xmlnest << 2)*indent)+"<"+XMLtag+">"+
									XMLvalue+"</"+XMLtag+">\n");
						}
						// Empty values are not passed to onElement, so the field keeps whatever
						// value it held before.
						if (XMLvalue.length()>0)
							onElement(XMLtag,XMLvalue);
						sizeread += XMLvalue.length();
					} else {
						if (oldstart!=null && printOn!=0)
							writeString(oldstart);
						// The handler runs before the closing line is echoed and before the layer
						// is popped inside endAggregate.
						endAggregate(v);
						if (printOn!=0){ //
							writeString(new String(tabs,0,(--xmlnest << 2)*indent)+"</"+v+">\n");
						}
					}
					// Adds the length of the end tag's name twice plus five. For "NAME" that is
					// 4*2+5=13, the length of "<NAME></NAME>".
					sizeread += (v.length() << 1) + 5;
					itag++;
					// Cleared so that the opening line of an element that has already closed is
					// not written again at the next start tag.
					oldstart=null;
				} else if (event.isCharacters()) {
					Characters eV = (Characters)event;
					// A parser may split one text run into several Characters events, and
					// appending joins them into one value.
					XMLvalue += eV.getData();
				} else System.out.println("Some other XML event "+event.toString());
				if (update != null ) {
					// itag changes only at end tags, so every event that arrives while itag is a
					// multiple of 100, including 0, sends another update.
					if (itag % 100 == 0) {
						int pctfinish = (sizeread >= filelength) ? 100
								: ((int) ((sizeread * 100) / filelength));
						update.updateProgress(pctfinish);
					}
				}
			}
		}
		/* If we have an ofxdata stream, parse it if JARs are here */

		try {
			@SuppressWarnings("unused")
			Class test=Class.forName("com.cybemex.conv.OFXReader");
			if(clist.size()>1) { // may have got OFX rec(s) as well
				byte[] ofxarray = ((ByteArrayOutputStream)
						clist.get(1)).toByteArray();

				// Decoded with the platform default charset, and encoded back the same way when it
				// is re-sectioned.
				String ofxstr = new String(ofxarray);
				// The QFX wrapper tags and the inner XML and OFX processing instructions are
				// removed, so that SectionReader sees plain OFX. The greedy .* removes everything
				// up to the last ?> on the same line.
				ofxstr=ofxstr.replaceAll("</?QFXINVTXNS>", ""); //get rid of QFX stuff around any OFX
				ofxstr=ofxstr.replaceAll("</?QFXINVACCT>", "");
				ofxstr=ofxstr.replaceAll("<\\?(xml|XML).*\\?>", ""); //get rid of inner <?xml>
				ofxstr=ofxstr.replaceAll("<\\?(ofx|OFX).*\\?>", ""); //get rid of inner OFX info
				SectionReader ofxqfr;
				ArrayList ofxlist;
				ofxqfr = new SectionReader(new ByteArrayInputStream(ofxstr.getBytes()));
				ofxlist = ofxqfr.readSections(); // read all OFX sections into a Section Stream Array List

				for (Iterator jj = ofxlist.iterator();
						jj.hasNext();) {
					ByteArrayOutputStream byos = (ByteArrayOutputStream) jj.next();
					byte[] ofxbk = byos.toByteArray();

					// Sections shorter than 100 bytes are skipped. Each remaining section gets its
					// own OFXReader writing to the same QTWriter.
					if(ofxbk.length>=100) {
						ByteArrayInputStream bstr =
								new ByteArrayInputStream(ofxbk);
						OFXReader ofxr= new OFXReader(qtinput, bstr,  ofxbk.length, title, new Defaults());
						ofxr.Convert(qtw, update);
					}

				}


			}
		} catch (ClassNotFoundException e) {}

		if (printOn!=0) {
			try {
				odata.close();

			} catch (IOException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// itag is the number of end tags seen, and trec counts the records created by the
		// handlers.
		status.appendlnImpt("Total: Processed " + itag +
				" QXF elements, " + trec + " records written.");
		status.setCaretPositionEnd();
		// Returns the writer's tcount rather than any counter kept by this class.
		return  new Integer[] {qtw.tcount};
	}

	/**
	 * Does nothing when odata is null. Text is encoded with the platform default charset.
	 */
	private void writeString(String outtext) {
		if (odata != null)
			try {
				odata.write(outtext.getBytes());
			} catch (IOException e1) {
				System.out.println("FileNotFoundExeception: "+e1.getMessage());
				e1.printStackTrace();
			}
	}

	/**  *   onElement is called when an element has been completely parsed */
	public void onElement(String name, String value) {
		// An unknown element name is reported and its value is dropped.
		QxfFieldType elm = (QxfFieldType) elist.get(name);
		if (elm == null) {
			System.out.println("Need to add element " + name);
		} else {
			// Before the field is overwritten, its current value is saved in the map of the
			// innermost open aggregate under the field's name. endAggregate copies these saved
			// values back when restore mode is on.
			if (elm.value != null) // ensure any prior value carried up to hash table
				((Map) aggregateStack.peek()).put(elm.name, elm.value);

			if (elm.valueType == String.class) {
				elm.value = value;
			} else if (elm.valueType == Double.class) {
				elm.value = new Double(getDouble0(value));
			} else if (elm.valueType == Integer.class) {
				elm.value = new Integer(getInt(value));
			} else if (elm.valueType == QDate.class) {
				// The value is read as four digits of year, then two of month, then two of day,
				// and passed to QDate as month, day, year. A string shorter than eight characters
				// throws StringIndexOutOfBoundsException.
				elm.value = new QDate(getInt(value.substring(4, 6)),
						getInt(value.substring(6, 8)),
						getInt(value.substring(0, 4)));
			} else if (elm.valueType == QXFRecords.SID.class) {
				// A SID value of one character or less is stored as null, which the handlers treat
				// as absent.
				if (value.length() > 1)
					elm.value = db.makeSID(value);
				else
					elm.value = null;
			}
		}
	}

	/**
	 * This is called when a start-tag is encountered
	 */
	public void startAggregate(String name) {
		QxfRecordType rtype = (QxfRecordType) agglist.get(name);
		// Names the table does not know return here, before any layer is pushed. endAggregate
		// returns early for the same names, so the stack stays balanced.
		if (rtype == null) { return; } else {
			if (rtype.startHandler != null) {
				try {
					// A record type with a sectionTag gets a handler taking one String, which is
					// given the tag, as startSection and endSection do. Otherwise a no-argument
					// handler is looked up.
					if (rtype.sectionTag != null) {// a parameterized method is called
						Class[] sclass = new Class[1];
						sclass[0] = String.class;
						Method m = getClass().getMethod(rtype.startHandler, sclass);
						Object[] m0Args = new Object[1];
						m0Args[0] = rtype.sectionTag;
						// The handlers are static, so the receiver passed to invoke is ignored.
						// getMethod finds only public methods.
						m.invoke(this, m0Args);
					} else {
						Method m0 = getClass().getMethod(rtype.startHandler);
						Object[] m0Args = new Object[0];
						m0.invoke(this, m0Args);
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					// A missing handler is reported and parsing goes on.
					System.out.println("Need to implement " + rtype.startHandler);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					// An exception thrown inside a handler arrives wrapped here and is printed, so
					// parsing continues with the next event.
					e.printStackTrace();
				}
			}
		} //end else
		if (printaggs) {
			char[] pchar = new char[aggregateStack.size() << 1];
			Arrays.fill(pchar, ' ');
			System.out.println(new String(pchar) + rtype.name + " {");
		}

		// Only aggregates the table knows get a layer, so only their end tags pop one.
		TreeMap layer = new TreeMap();
		((Map) aggregateStack.peek()).put(rtype.name, layer);
		aggregateStack.push(layer);
	}

	/**
	 * This is called  when an end-tag is encountered
	 */
	public void endAggregate(String name) {

		// Handler lookup and invocation follow the same rules as in startAggregate.
		QxfRecordType rtype = (QxfRecordType) agglist.get(name);
		// Returns without popping, because startAggregate pushed no layer for this name.
		if (rtype == null) { // not a defined aggregate, just a set of XML tags
			System.out.println("Need to add aggregate " + name);
			return;
		} else {
			if (rtype.endHandler != null) {
				try {
					if (rtype.sectionTag != null) {// a parameterized method is called
						Class[] sclass = new Class[1];
						sclass[0] = String.class;
						Method m = getClass().getMethod(rtype.endHandler, sclass);
						Object[] m0Args = new Object[1];
						m0Args[0] = rtype.sectionTag;
						m.invoke(this, m0Args);
					} else {
						Method m0 = getClass().getMethod(rtype.endHandler);
						Object[] m0Args = new Object[0];
						m0.invoke(this, m0Args);
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					System.out.println("Need to implement " + rtype.endHandler);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} //end else
		// After the handler has run, every saved field value in this aggregate's layer is copied
		// back into elist. Fields overwritten inside the aggregate therefore get back the values
		// they held before it. Keys that are not field names are skipped.
		if (inrestoremode) { // restore hidden Split transaction detail
			Map curr = (Map) aggregateStack.peek();
			Iterator it = curr.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				String mekey = (String) me.getKey();
				QxfFieldType clsv = (QxfFieldType)elist.get(mekey);
				if (clsv == null) {
					continue;
				}
				clsv.value = me.getValue();;
			}
		}

		// Pops the layer that startAggregate pushed for this aggregate.
		aggregateStack.pop();
		if (printaggs) {
			char[] pchar = new char[aggregateStack.size() << 1];
			Arrays.fill(pchar, ' ');
			System.out.println(new String(pchar) + "}");
		}
	}

	/**
	 * Clears the value of every field. Without this, fields from the previous record would still
	 * be non-null and picked up by the create handlers.
	 */
	public static void initRecord() {
		//clear all stored values so can restore Split detail
		Iterator it = elist.keySet().iterator();
		while (it.hasNext()) {
			QxfFieldType clsv = (QxfFieldType) elist.get((String) it.next());
			clsv.value = null;
		}

	}
	/**
	 * Set by initSplitDetail and cleared by endSplitDetail. endAggregate reads it.
	 */
	static boolean inrestoremode=false;

	public static void initSplitDetail() {
		inrestoremode=true; //set flag for restoring split detail
	}

	public static void endSplitDetail() {
		inrestoremode = false;
	}

	/**
	 * For sections other than Bank, the writer section is opened here. The Bank output opens its
	 * own account and section headers in endSection, once for each account.
	 */
	public static void startSection(String section) {
		if (section!="Bank"){
			qtw.startSection(section, status);
		}
		else {
			if(section.equals("Memorized"))
				status.appendlnImpt("Memorized Transactions");
		}
		// irec counts only this section's records, for the summary printed in endSection.
		irec=0;
	}

	public static void endSection(String section) {
		// Bank transactions were only stored while being parsed. Here they are written grouped by
		// account, now that every account and category is known for the lookups.
		if(section.equals("Bank")) {
			status.appendlnImpt("Read a total of "+irec +
					" bank transactions for all accounts.\n");
			for(Iterator acctit = db.accounts.entrySet().iterator(); acctit.hasNext();) {
				int accountseq;
				int tcount=0;
				int wcount=0;
				Map.Entry acct = (Map.Entry) acctit.next();

				QXFRecords.Account accr;
				accr = (QXFRecords.Account) acct.getValue();
				// Accounts with visible 3 are skipped, along with all their transactions.
				if (accr.visible!=3) { //not hidden
					// Every stored transaction is scanned for each account, and those whose
					// account SID sequence equals this account's key are written.
					for (Iterator it = db.bankTransactions.values().iterator(); it.hasNext();) {
						QXFRecords.BankTransaction btrans = (QXFRecords.BankTransaction) it.next();
						accountseq = ((Integer) acct.getKey());
						// tcount counts every transaction scanned, not only the matching ones. The
						// account header and section therefore start on the first scanned
						// transaction, whether or not it belongs to this account.
						if (tcount++ == 0) {
							qtw.startAccount(accr.atype.qifname, accr.name,
									null, null, null, null, status);
							qtw.startSection(accr.atype.qifname, status);
						}
						if (btrans.accountsid.seq == accountseq) {
							QXFRecords.SID catsid = btrans.categorysid;  //category info present?
							// A transaction with splits gets an empty category; each split writes
							// its own category.
							String cat = (btrans.splits.size() > 0) ? "" : lookupCat(catsid);
							String recStatus = "";

							// Status codes 2 and 5 are written as reconciled ("R"). Any other code
							// is written as blank.
							switch (btrans.status) { // set reconciled status value
								default:
									break;
								case 2:
								case 5:
									recStatus = "R";
									break;
							}
							qtw.writeBank(btrans.date, null, null, btrans.payee, cat, lookupTag(btrans.tagsid),
									recStatus, (btrans.number > 0 ? (btrans.number + "") : ""), btrans.memo, btrans.amount, (btrans.splits.size() > 0));
							status.append(btrans.date.printw() + " " +
									((btrans.payee == null) ? "(No Payee)" : btrans.payee) +
									((accr.currency.equals("USD")) ? " $" : " ") + QTWriter.df2.format(btrans.amount) +
									((btrans.splits.size() > 0) ? (" with " + btrans.splits.size() + " splits") : "") + "\n");
							wcount++;
							if (btrans.splits.size() > 0) {
								ArrayList accountsplits = btrans.splits;
								for (int i = 0; i < accountsplits.size(); i++) { //ready this split's detail
									QXFRecords.Split splr = (QXFRecords.Split) accountsplits.get(i); //get this split rec
									// The comparison is by reference. When the split's SID is the
									// same object as the transaction's, or both are null, cat
									// keeps its current value, which is the previous split's
									// category or the empty string.
									if (catsid != splr.categorysid) //cat may be for Account or for different category
										cat = lookupCat(splr.categorysid);
									qtw.writeSplit(splr.amount, cat, lookupTag(splr.tagsid), splr.memo);
								}
							}
							// Marks the end of the transaction and its splits for the writer.
							qtw.writeEOR(); // write a null record to mark end of a record
						}
						// The check uses tcount, the number of transactions scanned for this
						// account, together with the title test against the pattern.
						if (!THIS_TO_UNTIL.matcher(title).find() && tcount >= SessionPrefs.NEWLINE_CODE) {
							qtw.endwrites();
						}
					}
					status.appendlnImpt("Wrote " + wcount + " Transactions to account: " + accr.name + "\n");
					qtw.endSection();
				}
			}
			// Returns early because each account has already closed its own section. The generic
			// summary and endSection below are for the other sections.
			return;
		} else if (section.equals("Cat")) {

			// Categories are written only when their section ends, so that a subcategory's parent
			// is already stored when its type is taken.
			for (Iterator it = db.categories.entrySet().iterator(); it.hasNext();) {
				Map.Entry en = (Map.Entry) it.next();
				QXFRecords.Category cc = (QXFRecords.Category) en.getValue();
				String accountname= cc.getName();
				int type = cc.type;
				if(cc.supercategorysid !=null){ //does it have supercategory
					// A subcategory takes the type of its parent. For example, a child stored with
					// type 0 under a type 2 parent is written as Expense.
					QXFRecords.Category ccs = (QXFRecords.Category) db.categories.get(cc.supercategorysid.seq); //Get super
					type=ccs.type;  //get type from Super
				}
				String accWrite;
				// Type 1 is written as Income and type 2 as Expense. Any other type gives an empty
				// string.
				if(type==1)
					accWrite = "Income";
				else if(type==2)
					accWrite ="Expense";
				else accWrite = ""; //not clearly defined in accounts
				status.append("Creating category "+accountname +
						", tax "+cc.taxitem+"\n");
				qtw.writeCategory(accountname, accWrite, cc.tax, ""+cc.taxitem, cc.description);
				irec ++;
				trec ++;
				// The check combines the title's length and the total record count, each against a
				// SessionPrefs code.
				if ((title.length()<=SessionPrefs.SPACE_CODE) && trec >= SessionPrefs.NEWLINE_CODE)
					qtw.endwrites();
			}

		}
		// Every section other than Bank ends here, Cat included, with a count and the writer's
		// endSection.
		status.appendlnImpt("Processed " + irec +
				" records of type " + section + "\n");

		qtw.endSection();

	}

	/**
	 * Returns an empty string for a null SID, for rtype 0, and for any sequence number not stored.
	 * An account SID gives its name in brackets, for example "[Checking]", and a category SID
	 * gives the category's getName.
	 */
	private static String lookupCat(QXFRecords.SID catsid) {

		String r = "";
		if (catsid != null && catsid.rtype != 0) {
			if (catsid.rtype == db.ACCOUNT) { // find account
				int seq = catsid.seq;
				QXFRecords.Account cat = (QXFRecords.Account) db.accounts.get(seq);
				if (cat != null) {
					if (cat.name != null)
						r = "[" + cat.name + "]"; // its in brackets
					else
						System.out.println("Null name for category " + seq);
				}
			} else if (catsid.rtype == db.CATEGORY) {
				int seq = catsid.seq;
				QXFRecords.Category cat = (QXFRecords.Category) db.categories.get(seq);
				if (cat != null) {
					r = cat.getName();
				}
			} else {
				System.out.println("Unknown type for category  " +
						catsid.rtype);
			}
		}
		return r;
	}

	// Identify tag
	private static String lookupTag(QXFRecords.SID tagsid) {

		String r = "";
		if (tagsid != null && tagsid.rtype != 0) {
			QXFRecords.Tag tag = (QXFRecords.Tag) db.tags.get(tagsid.seq);
			if (tag != null) {
				if (tag.name != null)
					r = tag.name;
				else
					System.out.println("Null name for Tag " + tagsid.seq);
			}

		}
		return r;
	}


	/**
	 * When the data has been gathered, this method is called
	 */
	public static void createAccount() {
		String name = null;
		String desc = null; Object notes;
		String currency = null;
		int use = -1;
		int visible = -1;
		int out; int in; int acttype=-1; int order; int lastpr; int lastck; int txcode;
		Object cluh;
		Object baldate, clrdate, enddate, ofxdate;
		double clrbal, endbal, bal, limit, ofxbal, introte;
		int connect, billpay, intent, visibl2, sourceid, bid, ccfiid;
		QXFRecords.SID uid=null;
		// NaN marks a balance or limit that is absent. A NaN limit is written as an empty string.
		clrbal=endbal=bal=limit=introte=Double.NaN;
		Iterator qtwit = elist.keySet().iterator();
		QXFRecords.AccountType accountType = null;
		while (qtwit.hasNext()) {
			String lname = (String) qtwit.next();
			QxfFieldType clsv = (QxfFieldType) elist.get(lname);
			if (!clsv.saved && clsv.value != null) { //ignore if no value or if value already been read
				if (lname == "NAME") {
					name = (String) ((QxfFieldType) elist.get("NAME")).value;
				} else if (lname == "DESC") {
					desc = (String) ((QxfFieldType) elist.get("DESC")).value;
				} else if (lname == "NOTES") {
					notes = ((QxfFieldType) elist.get("NOTES")).value;
				} else if (lname == "CURRENCY") {
					currency = (String) ((QxfFieldType) elist.get("CURRENCY")).value;
				} else if (lname == "SID") {
					uid = (QXFRecords.SID) ((QxfFieldType) elist.get("SID")).value;
				} else if (lname == "OUT") {
					out = (Integer) ((QxfFieldType) elist.get("OUT")).value;
				} else if (lname == "IN") {
					in = (Integer) ((QxfFieldType) elist.get("IN")).value;
				} else if (lname == "ORDER") {
					order = (Integer) ((QxfFieldType) elist.get("ORDER")).value;
				} else if (lname == "BALDATE") {
					baldate = ((QxfFieldType) elist.get("BALDATE")).value;
				} else if (lname == "CLRDATE") {
					clrdate = ((QxfFieldType) elist.get("CLRDATE")).value;
				} else if (lname == "ENDDATE") {
					enddate = ((QxfFieldType) elist.get("ENDDATE")).value;
				} else if (lname == "OFXDATE") {
					ofxdate = ((QxfFieldType) elist.get("OFXDATE")).value;
				} else if (lname == "CLRBAL") {
					clrbal = (Double) ((QxfFieldType) elist.get("CLRBAL")).value;
				} else if (lname == "ENDBAL") {
					endbal = (Double) ((QxfFieldType) elist.get("ENDBAL")).value;
				} else if (lname == "BALANCE") {
					bal = (Double) ((QxfFieldType) elist.get("BALANCE")).value;
				} else if (lname == "CREDITLIMIT") {
					limit = (Double) ((QxfFieldType) elist.get("CREDITLIMIT")).value;
				} else if (lname == "OFXBAL") {
					ofxbal = (Double) ((QxfFieldType) elist.get("OFXBAL")).value;
				} else if (lname == "INTRATE") {
					introte = (Double) ((QxfFieldType) elist.get("INTRATE")).value;
				} else if (lname == "CONNECT") {
					connect = (Integer) ((QxfFieldType) elist.get("CONNECT")).value;
				} else if (lname == "BILLPAY") {
					billpay = (Integer) ((QxfFieldType) elist.get("BILLPAY")).value;
				} else if (lname == "USE") {
					use = (Integer) ((QxfFieldType) elist.get("USE")).value;
				} else if (lname == "INTENT") {
					intent = (Integer) ((QxfFieldType) elist.get("INTENT")).value;
				} else if (lname == "VISIBLE") {
					visible = (Integer) ((QxfFieldType) elist.get("VISIBLE")).value;
				} else if (lname == "REPORTVISIBLE") {
					visibl2 = (Integer) ((QxfFieldType) elist.get("REPORTVISIBLE")).value;
				} else if (lname == "ACCTTYPE") {
					acttype = (Integer) ((QxfFieldType) elist.get("ACCTTYPE")).value;
				} else if (lname == "LASTPRINTED") {
					lastpr = (Integer) ((QxfFieldType) elist.get("LASTPRINTED")).value;
				} else if (lname == "LASTCHECK") {
					lastck = (Integer) ((QxfFieldType) elist.get("LASTCHECK")).value;
				} else if (lname == "TAXDEF") {
					txcode = (Integer) ((QxfFieldType) elist.get("TAXDEF")).value;
				} else if (lname == "DCUSERID") {
					Object dcuserid = ((QxfFieldType) elist.get("DCUSERID")).value;
				} else if (lname == "WCUSERID") {
					Object wcuserid = ((QxfFieldType) elist.get("WCUSERID")).value;
				} else if (lname == "OFXBROKERID") {
					Object brkid = ((QxfFieldType) elist.get("OFXBROKERID")).value;
				} else if (lname == "OFXACCTNUM") {
					Object acctid = ((QxfFieldType) elist.get("OFXACCTNUM")).value;
				} else if (lname == "CCACCTID") {
					cluh = ((QxfFieldType) elist.get("CCACCTID")).value;
				} else if (lname == "OFXBANKID") {
					Object ofxbankid = ((QxfFieldType) elist.get("OFXBANKID")).value;
				} else if (lname == "OFXBID") {
					bid = (Integer) ((QxfFieldType) elist.get("OFXBID")).value;
				} else if (lname == "CCFIID") {
					ccfiid = (Integer) ((QxfFieldType) elist.get("CCFIID")).value;
				} else if (lname == "OFXACCTTYPE") {
					int ofxxactt = (Integer) ((QxfFieldType) elist.get("OFXACCTTYPE")).value;
				} else if (lname == "USER") {
					Object fiuser = ((QxfFieldType) elist.get("USER")).value;
				} else if (lname == "SOURCEID") {
					sourceid = (Integer) ((QxfFieldType) elist.get("SOURCEID")).value;
				} else {
					// Fields that no branch recognizes are printed with their value, so new fields
					// show up in the console.
					System.out.println("Account is not using "
							+ lname + " (" + clsv.value.toString() + ")");
				}
			}
		}
		// The ACCTTYPE code is matched against the known account types. The first match wins.
		Iterator acctypeit = db.accounttypes.iterator();
		while (acctypeit.hasNext()) {
			QXFRecords.AccountType acc = (QXFRecords.AccountType) acctypeit.next();
			if (acttype == acc.type) {
				accountType = acc;
				break; //found type on list
			}
		}
		if (accountType == null) { //must be invalid
			// With no match, element 0 of the type list is used and the code is reported.
			accountType = (QXFRecords.AccountType) db.accounttypes.get(0); //mark as unknown
			System.out.println("Need to add account type " + acttype);
		}
		// Accounts without an ACCTTYPE keep acttype -1 and are neither stored nor written.
		if (acttype>0) { //bypass for invalid accounts
			if (desc == null || desc.length() == 0) {
				// An empty description is replaced by the account type's name.
				desc = accountType.name;
			}
			// Keyed by the account SID's sequence number. endSection matches bank transactions
			// against this key, and lookupCat resolves transfer SIDs through it.
			db.accounts.put(uid.seq,  //key for this account
					db.makeAccount(name, desc, accountType, limit,
							(byte) use, (byte) visible, currency));
			// Hidden accounts (visible 3) are still stored, so transfers to them still resolve to
			// a name, but they are not written.
			if (visible != 3) {     //check if this is hidden account
				status.append("Account " + name +
						", type: " + accountType.name + ", " +
						((visible > 0) ? "visible" : "hidden") + "\n");
				qtw.writeAccount(name, null, accountType.qifname,
						(desc == null) ? "" : desc,
						(Double.isNaN(limit) ? "" :
								QTWriter.df2.format(limit)), limit, currency);
				irec++;
				trec++;
				if (!THIS_TO_UNTIL.matcher(title).find() && trec >= SessionPrefs.NEWLINE_CODE)
					qtw.endwrites();
			}
		}
	}

	/**
	 * When the data has been gathered, this method is called
	 */
	public static void createCategory() {
		String name = "";
		String desc = "";
		int type = -1;
		boolean tax = false;
		int item = 0;
		double limit = 0.0;
		QXFRecords.SID uid = null;
		QXFRecords.SID parentsid = null;
		Iterator qtwit = elist.keySet().iterator();
		while (qtwit.hasNext()) {
			String lname = (String) qtwit.next();
			QxfFieldType clsv = (QxfFieldType) elist.get(lname);
			if (!clsv.saved && clsv.value != null) {
				if (lname == "NAME") {
					name = (String) ((QxfFieldType) elist.get("NAME")).value;
				} else if (lname == "DESC") {
					desc = (String) ((QxfFieldType) elist.get("DESC")).value;
				} else if (lname == "TYPE") {
					type = (Integer) ((QxfFieldType) elist.get("TYPE")).value;
				} else if (lname == "SPEND") {
					int spend = (Integer) ((QxfFieldType) elist.get("SPEND")).value;
				} else if (lname == "TAX") {
					// Any TAX value above zero marks the category as taxable.
					tax = (Integer) ((QxfFieldType) elist.get("TAX")).value > 0;
				} else if (lname == "ITEM") {
					item = (Integer) ((QxfFieldType) elist.get("ITEM")).value;
				} else if (lname == "SYSCAT") {
					int syscat = (Integer) ((QxfFieldType) elist.get("SYSCAT")).value;
				} else if (lname == "NOEDIT") {
					int noedit = (Integer) ((QxfFieldType) elist.get("NOEDIT")).value;
				} else if (lname == "HIDDEN") {
					int hide = (Integer) ((QxfFieldType) elist.get("HIDDEN")).value;
				} else if (lname == "SID") {
					uid = (QXFRecords.SID) ((QxfFieldType) elist.get("SID")).value;
				} else if (lname == "LIMIT") {
					limit = (Double) ((QxfFieldType) elist.get("LIMIT")).value;
				} else if (lname == "PARENTSID") {
					parentsid = (QXFRecords.SID) ((QxfFieldType) elist.get("PARENTSID")).value;
				} else {
					System.out.println("Category is not using "
							+ lname);
				}
			}
		}
		// Stored under its SID's sequence number. lookupCat and the parent-type lookup in
		// endSection depend on this key.
		db.categories.put(uid.seq,
				db.makeCategory(name, type, tax, item, desc, parentsid));
	}

	/**
	 * When the data has been gathered, this method is called
	 */
	public static void createTag() {
		String name = null;
		String desc = null;
		int use = -1;
		int visible = -1;
		QXFRecords.SID uid = null;
		Iterator qtwit = elist.keySet().iterator();
		while (qtwit.hasNext()) {
			String lname = (String) qtwit.next();
			QxfFieldType clsv = (QxfFieldType) elist.get(lname);
			if (!clsv.saved && clsv.value != null) {
				if (lname == "NAME") {
					name = (String) ((QxfFieldType) elist.get("NAME")).value;
				} else if (lname == "DESC") {
					desc = (String) ((QxfFieldType) elist.get("DESC")).value;
				} else if (lname == "USE") {
					use = (Integer) ((QxfFieldType) elist.get("USE")).value;
				} else if (lname == "SID") {
					uid = (QXFRecords.SID) ((QxfFieldType) elist.get("SID")).value;
				} else if (lname == "HIDDEN") {
					visible = (Integer) ((QxfFieldType) elist.get("HIDDEN")).value;
				} else {
					System.out.println("Tag is not using "
							+ lname);
				}
			}
		}
		status.append("Creating Tag " + name + ((desc != null) ? (", Description: " + desc) : "") + "\n");
		// Keyed by the tag SID's sequence number, which lookupTag uses.
		db.tags.put(uid.seq,
				db.makeTag(name));
		qtw.writeTag(name,desc);
		irec ++;
		trec ++;
	}

	/**
	 * Runs at the start of a bank transaction, so its fields and split list start empty before the
	 * split children are parsed.
	 */
	public static void startBank() {
		QXFReader.initRecord();
		splits = new ArrayList();
	}
	/**
	 * When the data has been gathered, this method is called
	 */
	public static void createBank() {
		QDate date = null;
		String payee = null;
		String memo = null;
		double amount = Double.NaN;
		int status = -1;
		int number =-1;
		int ckno = -1;
		int txntype =-1;
		QXFRecords.SID sid = null;
		QXFRecords.SID accountsid = null;
		QXFRecords.SID categorysid = null;
		QXFRecords.SID tagsid = null;
		QXFRecords.SID xfersid = null;
		Object xfertxsid = null;
		Iterator qtwit = elist.keySet().iterator();
		while (qtwit.hasNext()) {
			String lname = (String) qtwit.next();
			QxfFieldType clsv = (QxfFieldType) elist.get(lname);
			if (!clsv.saved && clsv.value != null) {
				if (lname == "DATE") {
					date = (QDate) ((QxfFieldType) elist.get("DATE")).value;
				} else if (lname == "MEMO") {
					memo = (String) ((QxfFieldType) elist.get("MEMO")).value;
				} else if (lname == "DESC") {
					Object desc = ((QxfFieldType) elist.get("DESC")).value;
				} else if (lname == "NAME") {
					Object name = ((QxfFieldType) elist.get("NAME")).value;
				} else if (lname == "PAYEE") {
					payee = (String) ((QxfFieldType) elist.get("PAYEE")).value;
				} else if (lname == "CUSTOM") {
					Object custom = ((QxfFieldType) elist.get("CUSTOM")).value;
				} else if (lname == "NUM") {
					number = (Integer) ((QxfFieldType) elist.get("NUM")).value;
				} else if (lname == "CHECKNUM") {
					ckno = (Integer) ((QxfFieldType) elist.get("CHECKNUM")).value;
				} else if (lname == "PAYEELISTID") {
					int payeeid = (Integer) ((QxfFieldType) elist.get("PAYEELISTID")).value;
				} else if (lname == "AMOUNT") {
					amount = (Double) ((QxfFieldType) elist.get("AMOUNT")).value;
				} else if (lname == "STATUS") {
					status = (Integer) ((QxfFieldType) elist.get("STATUS")).value;
				} else if (lname == "SID") {
					sid = (QXFRecords.SID) ((QxfFieldType) elist.get("SID")).value;
				} else if (lname == "SIC") {
					int sicno = (Integer) ((QxfFieldType) elist.get("SIC")).value;
				} else if (lname == "TAGSID") {
					tagsid= (QXFRecords.SID) ((QxfFieldType) elist.get("TAGSID")).value;
				} else if (lname == "CATSID") {
					categorysid = (QXFRecords.SID) ((QxfFieldType) elist.get("CATSID")).value;
				} else if (lname == "XFERSID") {
					xfersid = (QXFRecords.SID) ((QxfFieldType) elist.get("XFERSID")).value;
				} else if (lname == "XFERTXSID") {
					xfertxsid = ((QxfFieldType) elist.get("XFERTXSID")).value;
				} else if (lname == "ACCTSID") {
					accountsid = (QXFRecords.SID) ((QxfFieldType) elist.get("ACCTSID")).value;
				} else if (lname == "SOURCE") {
					int source = (Integer) ((QxfFieldType) elist.get("SOURCE")).value;
				} else if (lname == "TYPE") {
					txntype = (Integer) ((QxfFieldType) elist.get("TYPE")).value;
				} else if (lname == "OFXID") {
					Object ofxtxnno = ((QxfFieldType) elist.get("OFXID")).value;
				} else if (lname == "EXP") {
					int epaystatus = (Integer) ((QxfFieldType) elist.get("EXP")).value;
				} else if (lname == "POST") {
					Object postdate = ((QxfFieldType) elist.get("POST")).value;
				} else if (lname == "USER") {
					Object userdate = ((QxfFieldType) elist.get("USER")).value;
				} else if (lname == "DTDUE") {
					Object pmtdue = ((QxfFieldType) elist.get("DTDUE")).value;
				} else if (lname == "DTPMTPRC") {
					Object pmtprccd = ((QxfFieldType) elist.get("DTPMTPRC")).value;
				} else if (lname == "AVAIL") {
					Object availdt = ((QxfFieldType) elist.get("AVAIL")).value;
				} else if (lname == "OFXPAYEE") {
					Object ofxpayee = ((QxfFieldType) elist.get("OFXPAYEE")).value;
				} else if (lname == "OFXNUM") {
					int ofxnum = (Integer) ((QxfFieldType) elist.get("OFXNUM")).value;
				} else if (lname == "MATCHED") {
					int matchtxn = (Integer) ((QxfFieldType) elist.get("MATCHED")).value;
				} else if (lname == "XFERSPLITSID") {
					Object xfersplitsid = ((QxfFieldType) elist.get("XFERSPLITSID")).value;
				} else if (lname == "PMTPRCCODE") {
					int ppsccode = (Integer) ((QxfFieldType) elist.get("PMTPRCCODE")).value;
				} else if (lname == "PAYACCT") {
					Object payacct = ((QxfFieldType) elist.get("PAYACCT")).value;
				} else if (lname == "ADDR1") {
					Object addr1 = ((QxfFieldType) elist.get("ADDR1")).value;
				} else if (lname == "ADDR2") {
					Object addr2 = ((QxfFieldType) elist.get("ADDR2")).value;
				} else if (lname == "CITY") {
					Object city = ((QxfFieldType) elist.get("CITY")).value;
				} else if (lname == "STATE") {
					Object state = ((QxfFieldType) elist.get("STATE")).value;
				} else if (lname == "COUNTRY") {
					Object country = ((QxfFieldType) elist.get("COUNTRY")).value;
				} else if (lname == "POSTALCODE") {
					Object postalcd = ((QxfFieldType) elist.get("POSTALCODE")).value;
				} else if (lname == "PHONE") {
					Object phone = ((QxfFieldType) elist.get("PHONE")).value;
				} else if (lname == "SRVRTID") {
					Object srvrtid = ((QxfFieldType) elist.get("SRVRTID")).value;
				} else if (lname == "OFXREF") {
					Object ofxref = ((QxfFieldType) elist.get("OFXREF")).value;
				} else if (lname == "SOURCEID") {
					int source = (Integer) ((QxfFieldType) elist.get("SOURCEID")).value;
				} else if (lname == "XFERTXSTATUS") {
					int status2 = (Integer) ((QxfFieldType) elist.get("XFERTXSTATUS")).value;
				} else {
					System.out.println("Bank is not using "
							+ lname);
				}
			}
		}
		// A transaction with splits drops its own transfer, tag and category SIDs, because the
		// splits carry them.
		if(splits.size()>0)
			xfersid=tagsid=categorysid=null;
		// The transfer account SID takes the category's place, so that lookupCat renders it as a
		// bracketed account name.
		if (xfersid != null) {
			categorysid = xfersid; //just write it out, don't process any further
		}
		// NUM is preferred. CHECKNUM is used only when NUM was not present and stayed -1.
		if (number < 0) {
			number = ckno;
		}
		// Stored only when its SID has a positive sequence number. The counters below are
		// incremented in either case.
		if (sid!=null && sid.seq >0) {
			db.bankTransactions.put(sid.seq,
					db.makeBankTransaction(tagsid, categorysid, accountsid,
							date, payee, memo, number, amount, (byte)status, splits));
		}
		irec ++;
		trec ++;
	}
	public static void initSplit() {
	}

	/**
	 * Reads the fields directly from elist without checking the saved flag. A split is built only
	 * when the current SID's record type is SPLIT.
	 */
	public static void createSplit() {
		QXFRecords.SID split=(QXFRecords.SID)((QxfFieldType)elist.get("SID")).value; // Get SID of supposed split item
		if(split!=null && split.rtype==QXFRecords.SPLIT) {
			QXFRecords.SID catsid;
			// A transfer SID takes precedence over the category SID as the split's category.
			boolean xcheck =(((QxfFieldType)elist.get("XFERSID")).value == null);
			if ( xcheck)
				catsid=(QXFRecords.SID)((QxfFieldType)elist.get("CATSID")).value;
			else {
				catsid = (QXFRecords.SID)((QxfFieldType)elist.get("XFERSID")).value;
			}
			// The DESC field becomes the split's memo.
			QXFRecords.Split spl = db.makeSplit((Double)((QxfFieldType)elist.get("AMOUNT")).value,
					catsid, (QXFRecords.SID)((QxfFieldType)elist.get("TAGSID")).value, (String)((QxfFieldType)elist.get("DESC")).value);
					// Added to the list created by startBank or startMemorized for the enclosing
					// transaction.
					splits.add(spl);
		}
	}
	/**
	 * An empty public method lets a reflective lookup by this name succeed, so no "Need to
	 * implement" message is printed.
	 */
	public static void createFIBank() {
	}

	public static void createSched() {

	}

	/**
	 * Clears the fields and starts a new split list before the memorized transaction's children
	 * are parsed.
	 */
	public static void startMemorized() {
		QXFReader.initRecord();
		splits = new ArrayList();

	}

	/**
	 * When the data has been gathered, this method is called
	 */
	public static void createMemorized() {
		String payee = null;
		String memo = null;
		double amount = Double.NaN;
		QXFRecords.SID sid = null;
		QXFRecords.SID catsid = null;
		QXFRecords.SID tagsid = null;
		QXFRecords.SID xfersid = null;
		QXFRecords.SID accountsid = null;
		String addr1 = null;
		String addr2 = null;
		String city = null;
		String state = null;
		String postalcode = null;
		String country = null;
		String phone = null;
		Iterator qtwit = elist.keySet().iterator();
		while (qtwit.hasNext()) {
			String lname = (String) qtwit.next();
			QxfFieldType clsv = (QxfFieldType) elist.get(lname);
			if (!clsv.saved && clsv.value != null) {
				if (lname == "PAYEE") {
					payee = (String) ((QxfFieldType) elist.get("PAYEE")).value;
				} else if (lname == "MEMO") {
					memo = (String) ((QxfFieldType) elist.get("MEMO")).value;
				} else if (lname == "DESC") {
					Object desc = ((QxfFieldType) elist.get("DESC")).value;
				} else if (lname == "DATE") {
					Object amt = ((QxfFieldType) elist.get("DATE")).value;
				} else if (lname == "CUSTOM") {
					Object custom = ((QxfFieldType) elist.get("CUSTOM")).value;
				} else if (lname == "AMOUNT") {
					amount = (Double) ((QxfFieldType) elist.get("AMOUNT")).value;
				} else if (lname == "SID") {
					sid = (QXFRecords.SID) ((QxfFieldType) elist.get("SID")).value;
				} else if (lname == "TAGSID") {
					tagsid= (QXFRecords.SID) ((QxfFieldType) elist.get("TAGSID")).value;
				} else if (lname == "CATSID") {
					catsid = (QXFRecords.SID) ((QxfFieldType) elist.get("CATSID")).value;
				} else if (lname == "XFERSID") {
					xfersid = (QXFRecords.SID) ((QxfFieldType) elist.get("XFERSID")).value;
				} else if (lname == "ACCTSID") {
					accountsid = (QXFRecords.SID) ((QxfFieldType) elist.get("ACCTSID")).value;
				} else if (lname == "LOCKED") {
					int locked = (Integer) ((QxfFieldType) elist.get("LOCKED")).value;
				} else if (lname == "PERCENT") {
					int percent = (Integer) ((QxfFieldType) elist.get("PERCENT")).value;
				} else if (lname == "CALENDAR") {
					int calendar = (Integer) ((QxfFieldType) elist.get("CALENDAR")).value;
				} else if (lname == "NOAUTOCAT") {
					int noautocat = (Integer) ((QxfFieldType) elist.get("NOAUTOCAT")).value;
				} else if (lname == "ADDR1") {
					addr1 = (String) ((QxfFieldType) elist.get("ADDR1")).value;
				} else if (lname == "ADDR2") {
					addr2 = (String) ((QxfFieldType) elist.get("ADDR2")).value;
				} else if (lname == "CITY") {
					city = (String) ((QxfFieldType) elist.get("CITY")).value;
				} else if (lname == "STATE") {
					state = (String) ((QxfFieldType) elist.get("STATE")).value;
				} else if (lname == "POSTALCODE") {
					postalcode = (String) ((QxfFieldType) elist.get("POSTALCODE")).value;
				} else if (lname == "COUNTRY") {
					country = (String) ((QxfFieldType) elist.get("COUNTRY")).value;
				} else if (lname == "PHONE") {
					phone = (String) ((QxfFieldType) elist.get("PHONE")).value;
				} else {
					System.out.println("Bank is not using "
							+ lname);
				}
			}
		}
		String[] addressfields = new String[7];
		if (addr1 != null && addr1.length() > 0) {
			addressfields[0] = addr1;
		}
		if (addr2 != null && addr2.length() > 0) {
			addressfields[1] = addr2;
		}
		if (city != null && city.length() > 0) {
			addressfields[2] = city;
		}
		if (state != null && state.length() > 0) {
			addressfields[3] = state;
		}
		if (postalcode != null && postalcode.length() > 0) {
			addressfields[4] = postalcode;
		}
		if (country != null && country.length() > 0) {
			addressfields[5] = country;
		}
		if (phone != null && phone.length() > 0) {
			addressfields[6] = phone;
		}
		// A transfer SID replaces the category, so the transfer account is written in brackets.
		if (xfersid != null) {
			catsid = xfersid; //just write it out, don't process any further
		}
		// With splits, the transaction itself has no category, transfer or tag; the splits carry
		// them.
		if(splits.size()>0)
			xfersid=tagsid=catsid=null;
		if (xfersid != null && catsid==null) {
			catsid = xfersid;
		}
		// Stored only when its SID has a positive sequence number, but it is written either way.
		if (sid!=null && sid.seq>0) {
			db.memTransactions.put(sid.seq,
					db.makeMemorizedTransaction(tagsid, catsid, accountsid, payee, memo, amount, splits));
		}
		// Amounts of zero or less are written with type "P" and positive amounts with "D". A NaN
		// amount also gives "D", because NaN<=0 is false.
		qtw.writeMemorized( ((amount<=0) ? "P" : "D"), payee, lookupCat(catsid), lookupTag(tagsid),
				QTWriter.df2.format(amount), memo,
				amount, addressfields);
		// Write splits
		if (splits.size() > 0) {
			ArrayList accountsplits = splits;
			for (int i = 0; i < accountsplits.size(); i++) {
				// this split's detail
				QXFRecords.Split splr =(QXFRecords.Split) accountsplits.get(i); //get this split rec
				// Null entries in the split list are skipped.
				if(splr!=null)
					qtw.writeSplit(splr.amount, lookupCat(splr.categorysid),
							lookupTag(splr.tagsid), splr.memo);
			}
		}
		// The status line says Payment only for negative amounts, and it omits the amount when the
		// amount is NaN.
		String msg = ((amount<0) ? "Payment " : "Deposit ") +((payee==null) ? "(No Payee)" : payee)  +
				((Double.isNaN(amount)) ? "" : (" $"+QTWriter.df2.format(amount))) + " with "+ splits.size() + " splits\n";
		status.append(msg);
		// Marks the end of the memorized transaction and its splits for the writer.
		qtw.writeEOR();
		irec ++;
		trec ++;
	}
	public static void createMapping() {

	}

}
