/*
 * Builds the lookup tables that describe QXF tags: the constructor fills recordTypes with
 * QxfRecordType objects and fieldTypes with QxfFieldType objects, each keyed by its upper-case tag
 * string. A record entry carries optional start and end handler names and a section tag, so a
 * caller can look up a record tag and learn which named handler goes with its opening and closing.
 * A field entry carries the Java class its text value is to be converted to and a saved flag. Both
 * tables are public Hashtables filled once here, and lookups match the key exactly, case included.
 */
package com.cybemex.conv;

import com.cybemex.util.QDate;

import java.util.Hashtable;

/**
 * QxfSchema - QXF schema used by this version.
 *
 */
public final class QxfSchema {

  /** Field tags and their attributes. */
  public Hashtable fieldTypes = new Hashtable();
  /** Record tags and their attributes. */
  public Hashtable recordTypes = new Hashtable();

  /** Creates and initializes a QxfSchema instance. */
  public QxfSchema() {
    // The three boolean arguments are not kept by QxfRecordType, which stores only the name, the
    // two handler names and the section tag; this five-argument form leaves the handlers and the
    // section tag null, so header records like this one have no handler to look up.
    recordTypes.put("QUICKENCLOUDV1", new QxfRecordType(this, "QUICKENCLOUDV1", true, true, true));
    recordTypes.put("SIGNONINFOV2", new QxfRecordType(this, "SIGNONINFOV2", true, true, true));
    // Section wrappers such as ACCTINFOV2 pair startSection and endSection with a section tag,
    // "Account" here, naming the kind of item held inside; in this list each wrapper is followed
    // by the item record type it encloses.
    recordTypes.put("ACCTINFOV2", new QxfRecordType(this, "ACCTINFOV2", true, true, false, "startSection", "endSection", "Account"));
    // Item records start with initRecord and end with a create handler named for their kind,
    // createAccount here, so changing a handler string means changing the method name it refers to
    // as well.
    recordTypes.put("ACCOUNTV2", new QxfRecordType(this, "ACCOUNTV2", true, true, false, "initRecord", "createAccount", null));
    recordTypes.put("CATINFOV2", new QxfRecordType(this, "CATINFOV2", true, true, false, "startSection", "endSection", "Cat"));
    recordTypes.put("CATEGORYV2", new QxfRecordType(this, "CATEGORYV2", true, true, false, "initRecord", "createCategory", null));
    recordTypes.put("TAGINFOV2", new QxfRecordType(this, "TAGINFOV2", true, true, false, "startSection", "endSection", "Tag"));
    recordTypes.put("TAGV2", new QxfRecordType(this, "TAGV2", true, true, false, "initRecord", "createTag", null));
    recordTypes.put("BANKTXINFOV2", new QxfRecordType(this, "BANKTXINFOV2", true, true, false, "startSection", "endSection", "Bank"));
    // BANKTXV2 and MEMBANKTXV2 are the only item records here whose start handler is not
    // initRecord; they use startBank and startMemorized instead.
    recordTypes.put("BANKTXV2", new QxfRecordType(this, "BANKTXV2", true, true, false, "startBank", "createBank", null));
    recordTypes.put("FIBANKTXINFOV2", new QxfRecordType(this, "FIBANKTXINFOV2", true, true, false, "startSection", "endSection", "FIBank"));
    recordTypes.put("FIBANKTXV2", new QxfRecordType(this, "FIBANKTXV2", true, true, false, "initRecord", "createFIBank", null));
    recordTypes.put("SCHEDBANKTXINFOV2", new QxfRecordType(this, "SCHEDBANKTXINFOV2", true, true, false, "startSection", "endSection", "Scheduled"));
    recordTypes.put("SCHEDBANKTXV2", new QxfRecordType(this, "SCHEDBANKTXV2", true, true, false, "initRecord", "createSched", null));
    recordTypes.put("MEMBANKTXINFOV2", new QxfRecordType(this, "MEMBANKTXINFOV2", true, true, false, "startSection", "endSection", "Memorized"));
    recordTypes.put("MEMBANKTXV2", new QxfRecordType(this, "MEMBANKTXV2", true, true, false, "startMemorized", "createMemorized", null));
    recordTypes.put("PAYEEMAPINFOV1", new QxfRecordType(this, "PAYEEMAPINFOV1", true, true, false, "startSection", "endSection", "Mapping"));
    recordTypes.put("PAYEEMAPV1", new QxfRecordType(this, "PAYEEMAPV1", true, true, false, "initRecord", "createMapping", null));
    // SPLIT has its own handlers and no section tag, so it is handled as a nested record rather
    // than a section; it passes false for the last flag while SPLITDETAIL passes true.
    recordTypes.put("SPLIT", new QxfRecordType(this, "SPLIT", true, true, false, "initSplit", "createSplit", null));
    // The detail and header records from here on use the short constructor, so they have null
    // handlers and a null section tag.
    recordTypes.put("DETAIL", new QxfRecordType(this, "DETAIL", true, true, true));
    recordTypes.put("TAXDETAIL", new QxfRecordType(this, "TAXDETAIL", true, true, true));
    recordTypes.put("SPLITDETAIL", new QxfRecordType(this, "SPLITDETAIL", true, true, true, "initSplitDetail", "endSplitDetail", null));
    recordTypes.put("ONLINEDETAIL", new QxfRecordType(this, "ONLINEDETAIL", true, true, true));
    recordTypes.put("SCHEDDETAIL", new QxfRecordType(this, "SCHEDDETAIL", true, true, true));
    recordTypes.put("BALDETAIL", new QxfRecordType(this, "BALDETAIL", true, true, true));
    recordTypes.put("MEMDETAIL", new QxfRecordType(this, "MEMDETAIL", true, true, true));
    recordTypes.put("CFDETAIL", new QxfRecordType(this, "CFDETAIL", true, true, true));
    recordTypes.put("BPDETAIL", new QxfRecordType(this, "BPDETAIL", true, true, true));
    // TAGINFO is a different key from TAGINFOV2, so both entries stay in the table side by side.
    recordTypes.put("TAGINFO", new QxfRecordType(this, "TAGINFO", true, true, true));
    // TIME is also a key in fieldTypes, as are PAYEE and CURRENCY; the two tables are separate, so
    // one tag can be both a record type and a field type without either entry replacing the other.
    recordTypes.put("TIME", new QxfRecordType(this, "TIME", true, true, true));
    recordTypes.put("APP", new QxfRecordType(this, "APP", true, true, true));
    recordTypes.put("FILE", new QxfRecordType(this, "FILE", true, true, true));
    recordTypes.put("FORMAT", new QxfRecordType(this, "FORMAT", true, true, true));
    recordTypes.put("NOTES", new QxfRecordType(this, "NOTES", true, true, true));
    recordTypes.put("CMMTRQ", new QxfRecordType(this, "CMMTRQ", true, true, true));
    recordTypes.put("SCHED", new QxfRecordType(this, "SCHED", true, true, true));
    recordTypes.put("PAYEE", new QxfRecordType(this, "PAYEE", true, true, true));
    recordTypes.put("CURRENCY", new QxfRecordType(this, "CURRENCY", true, true, true));
    recordTypes.put("URLDETAIL", new QxfRecordType(this, "URLDETAIL", true, true, true));

    // Only the six header fields from PRODUCT to TIME are built with saved set to true; every
    // later field uses the three-argument constructor, which passes false, and no constructor sets
    // value, so it starts null.
    fieldTypes.put("PRODUCT", new QxfFieldType(this, "PRODUCT", String.class, true));
    fieldTypes.put("INSTALL", new QxfFieldType(this, "INSTALL", String.class, true));
    fieldTypes.put("VERSION", new QxfFieldType(this, "VERSION", String.class, true));
    fieldTypes.put("CURDEF", new QxfFieldType(this, "CURDEF", String.class, true));
    fieldTypes.put("GUID", new QxfFieldType(this, "GUID", String.class, true));
    fieldTypes.put("TIME", new QxfFieldType(this, "TIME", String.class, true));
    // AMOUNT, like the balance and limit fields further down, is marked for conversion to Double.
    fieldTypes.put("AMOUNT", new QxfFieldType(this, "AMOUNT", Double.class));
    // The SID fields name the nested class QXFRecords.SID as their value type rather than a plain
    // String or Integer.
    fieldTypes.put("SID", new QxfFieldType(this, "SID", QXFRecords.SID.class));
    fieldTypes.put("PARENTSID", new QxfFieldType(this, "PARENTSID", QXFRecords.SID.class));
    fieldTypes.put("ACCTSID", new QxfFieldType(this, "ACCTSID", QXFRecords.SID.class));
    fieldTypes.put("TAGSID", new QxfFieldType(this, "TAGSID", QXFRecords.SID.class));
    fieldTypes.put("XFERSID", new QxfFieldType(this, "XFERSID", QXFRecords.SID.class));
    fieldTypes.put("XFERTXSID", new QxfFieldType(this, "XFERTXSID", QXFRecords.SID.class));
    fieldTypes.put("XFERSPLITSID", new QxfFieldType(this, "XFERSPLITSID", QXFRecords.SID.class));
    fieldTypes.put("CATSID", new QxfFieldType(this, "CATSID", QXFRecords.SID.class));
    // The String fields hold free text and identifiers whose value is used as read, with no
    // numeric or date conversion named.
    fieldTypes.put("CUSTOM", new QxfFieldType(this, "CUSTOM", String.class));
    fieldTypes.put("MEMO", new QxfFieldType(this, "MEMO", String.class));
    fieldTypes.put("PAYEE", new QxfFieldType(this, "PAYEE", String.class));
    fieldTypes.put("DESC", new QxfFieldType(this, "DESC", String.class));
    fieldTypes.put("NAME", new QxfFieldType(this, "NAME", String.class));
    fieldTypes.put("ADDR1", new QxfFieldType(this, "ADDR1", String.class));
    fieldTypes.put("ADDR2", new QxfFieldType(this, "ADDR2", String.class));
    fieldTypes.put("CITY", new QxfFieldType(this, "CITY", String.class));
    fieldTypes.put("STATE", new QxfFieldType(this, "STATE", String.class));
    fieldTypes.put("COUNTRY", new QxfFieldType(this, "COUNTRY", String.class));
    fieldTypes.put("POSTALCODE", new QxfFieldType(this, "POSTALCODE", String.class));
    fieldTypes.put("PHONE", new QxfFieldType(this, "PHONE", String.class));
    fieldTypes.put("PAYACCT", new QxfFieldType(this, "PAYACCT", String.class));
    fieldTypes.put("SRVRTID", new QxfFieldType(this, "SRVRTID", String.class));
    fieldTypes.put("OFXMEMO", new QxfFieldType(this, "OFXMEMO", String.class));
    // OFXMEMO is put a second time; Hashtable.put replaces the earlier value under the same key,
    // so the table holds one OFXMEMO entry, the object from this line.
    fieldTypes.put("OFXMEMO", new QxfFieldType(this, "OFXMEMO", String.class));
    fieldTypes.put("CURRENCY", new QxfFieldType(this, "CURRENCY", String.class));
    fieldTypes.put("OFXACCTNUM", new QxfFieldType(this, "OFXACCTNUM", String.class));
    fieldTypes.put("DCUSERID", new QxfFieldType(this, "DCUSERID", String.class));
    fieldTypes.put("WCUSERID", new QxfFieldType(this, "WCUSERID", String.class));
    fieldTypes.put("PATTERN", new QxfFieldType(this, "PATTERN", String.class));
    fieldTypes.put("RRULE", new QxfFieldType(this, "RRULE", String.class));
    fieldTypes.put("OFXID", new QxfFieldType(this, "OFXID", String.class));
    fieldTypes.put("OFXREF", new QxfFieldType(this, "OFXREF", String.class));
    fieldTypes.put("OFXPAYEE", new QxfFieldType(this, "OFXPAYEE", String.class));
    fieldTypes.put("OFXBANKID", new QxfFieldType(this, "OFXBANKID", String.class));
    fieldTypes.put("CCACCTID", new QxfFieldType(this, "CCACCTID", String.class));
    fieldTypes.put("OFXBROKERID", new QxfFieldType(this, "OFXBROKERID", String.class));
    fieldTypes.put("DATAVERSION", new QxfFieldType(this, "DATAVERSION", String.class));
    // The fields from PAYEELISTID to XFERTXSTATUS are marked for conversion to Integer.
    fieldTypes.put("PAYEELISTID", new QxfFieldType(this, "PAYEELISTID", Integer.class));
    fieldTypes.put("SYSCAT", new QxfFieldType(this, "SYSCAT", Integer.class));
    fieldTypes.put("TYPE", new QxfFieldType(this, "TYPE", Integer.class));
    fieldTypes.put("TAX", new QxfFieldType(this, "TAX", Integer.class));
    fieldTypes.put("ITEM", new QxfFieldType(this, "ITEM", Integer.class));
    fieldTypes.put("SPEND", new QxfFieldType(this, "SPEND", Integer.class));
    fieldTypes.put("NOEDIT", new QxfFieldType(this, "NOEDIT", Integer.class));
    fieldTypes.put("STATUS", new QxfFieldType(this, "STATUS", Integer.class));
    fieldTypes.put("BILLPAY", new QxfFieldType(this, "BILLPAY", Integer.class));
    fieldTypes.put("ACCTTYPE", new QxfFieldType(this, "ACCTTYPE", Integer.class));
    fieldTypes.put("OFXACCTTYPE", new QxfFieldType(this, "OFXACCTTYPE", Integer.class));
    fieldTypes.put("CONNECT", new QxfFieldType(this, "CONNECT", Integer.class));
    fieldTypes.put("HIDDEN", new QxfFieldType(this, "HIDDEN", Integer.class));
    fieldTypes.put("EXP", new QxfFieldType(this, "EXP", Integer.class));
    fieldTypes.put("INTENT", new QxfFieldType(this, "INTENT", Integer.class));
    fieldTypes.put("CHECKNUM", new QxfFieldType(this, "CHECKNUM", Integer.class));
    fieldTypes.put("LASTCHECK", new QxfFieldType(this, "LASTCHECK", Integer.class));
    fieldTypes.put("LASTPRINTED", new QxfFieldType(this, "LASTPRINTED", Integer.class));
    fieldTypes.put("ORDER", new QxfFieldType(this, "ORDER", Integer.class));
    fieldTypes.put("IN", new QxfFieldType(this, "IN", Integer.class));
    fieldTypes.put("OUT", new QxfFieldType(this, "OUT", Integer.class));
    fieldTypes.put("TAXDEF", new QxfFieldType(this, "TAXDEF", Integer.class));
    fieldTypes.put("USE", new QxfFieldType(this, "USE", Integer.class));
    fieldTypes.put("VISIBLE", new QxfFieldType(this, "VISIBLE", Integer.class));
    fieldTypes.put("REPORTVISIBLE", new QxfFieldType(this, "REPORTVISIBLE", Integer.class));
    fieldTypes.put("PERCENT", new QxfFieldType(this, "PERCENT", Integer.class));
    fieldTypes.put("LOCKED", new QxfFieldType(this, "LOCKED", Integer.class));
    fieldTypes.put("MATCHED", new QxfFieldType(this, "MATCHED", Integer.class));
    fieldTypes.put("CALENDAR", new QxfFieldType(this, "CALENDAR", Integer.class));
    fieldTypes.put("NOAUTOCAT", new QxfFieldType(this, "NOAUTOCAT", Integer.class));
    fieldTypes.put("NOREPLACE", new QxfFieldType(this, "NOREPLACE", Integer.class));
    // NOAUTOCAT is put again, and as with OFXMEMO the later object replaces the first, leaving one
    // entry for that key.
    fieldTypes.put("NOAUTOCAT", new QxfFieldType(this, "NOAUTOCAT", Integer.class));
    fieldTypes.put("RULE", new QxfFieldType(this, "RULE", Integer.class));
    fieldTypes.put("SIC", new QxfFieldType(this, "SIC", Integer.class));
    fieldTypes.put("SOURCE", new QxfFieldType(this, "SOURCE", Integer.class));
    fieldTypes.put("FIELD", new QxfFieldType(this, "FIELD", Integer.class));
    fieldTypes.put("OFXNUM", new QxfFieldType(this, "OFXNUM", Integer.class));
    fieldTypes.put("NUM", new QxfFieldType(this, "NUM", Integer.class));
    fieldTypes.put("OFXBID", new QxfFieldType(this, "OFXBID", Integer.class));
    fieldTypes.put("PMTPRCCODE", new QxfFieldType(this, "PMTPRCCODE", Integer.class));
    fieldTypes.put("CCFIID", new QxfFieldType(this, "CCFIID", Integer.class));
    fieldTypes.put("SESSION", new QxfFieldType(this, "SESSION", Integer.class));
    fieldTypes.put("CHARSET", new QxfFieldType(this, "CHARSET", Integer.class));
    fieldTypes.put("ENCODE", new QxfFieldType(this, "ENCODE", Integer.class));
    fieldTypes.put("SOURCEID", new QxfFieldType(this, "SOURCEID", Integer.class));
    fieldTypes.put("XFERTXSTATUS", new QxfFieldType(this, "XFERTXSTATUS", Integer.class));
    // BALANCE through LIMIT are marked for conversion to Double, matching AMOUNT.
    fieldTypes.put("BALANCE", new QxfFieldType(this, "BALANCE", Double.class));
    fieldTypes.put("CLRBAL", new QxfFieldType(this, "CLRBAL", Double.class));
    fieldTypes.put("OFXBAL", new QxfFieldType(this, "OFXBAL", Double.class));
    fieldTypes.put("CREDITLIMIT", new QxfFieldType(this, "CREDITLIMIT", Double.class));
    fieldTypes.put("ENDBAL", new QxfFieldType(this, "ENDBAL", Double.class));
    fieldTypes.put("INTRATE", new QxfFieldType(this, "INTRATE", Double.class));
    fieldTypes.put("LIMIT", new QxfFieldType(this, "LIMIT", Double.class));
    // The date fields name QDate as their value type, so their conversion depends on that class.
    fieldTypes.put("DATE", new QxfFieldType(this, "DATE", QDate.class));
    fieldTypes.put("OFXDATE", new QxfFieldType(this, "OFXDATE", QDate.class));
    fieldTypes.put("CLRDATE", new QxfFieldType(this, "CLRDATE", QDate.class));
    fieldTypes.put("POST", new QxfFieldType(this, "POST", QDate.class));
    fieldTypes.put("AVAIL", new QxfFieldType(this, "AVAIL", QDate.class));
    fieldTypes.put("DTDUE", new QxfFieldType(this, "DTDUE", QDate.class));
    fieldTypes.put("DTPMTPRC", new QxfFieldType(this, "DTPMTPRC", QDate.class));
    fieldTypes.put("BALDATE", new QxfFieldType(this, "BALDATE", QDate.class));
    fieldTypes.put("ENDDATE", new QxfFieldType(this, "ENDDATE", QDate.class));
    // USER is put last, but a Hashtable keeps no insertion order, so where a tag sits in this list
    // does not affect lookups or iteration order.
    fieldTypes.put("USER", new QxfFieldType(this, "USER", String.class));

  }
}
