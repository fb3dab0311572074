/*
 * Writes accounts, securities, prices, categories, tags, memorized items and account transactions
 * as comma-separated text, grouped into sections that each open with a "!Type:" header line.
 * startSection maps the type to its short name, writes the header and column names for that
 * section, and returns false for a type it does not handle. The write methods then add rows whose
 * column order matches that header. Bank rows are left open so that writeSplit can append split
 * columns, and writeEOR or endSection ends the row. Each write is skipped when overtrialcount is
 * set, and every completed row adds to the inherited counters.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountTypeNames;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CsvWriter extends QTWriter {

    /**
     * When true, bank-style sections get the "!Type" line and the full column set, including the
     * Split1C to Split10 columns. When false, they get only Date,Payee,Amount,Memo,Number, and
     * writeBank drops the cleared, category and tag columns to match.
     */
    private boolean extendedHeaders;

    public CsvWriter(String title, OutputStream output, boolean usDates, String exportfile,
                     boolean extendedHeaders, boolean overtrialmode, boolean writecsv) {
        // The output stream is wrapped in a BufferedOutputStream, so bytes reach the caller's
        // stream only when the base class flushes or closes it.
        super(title, "CSV", true, overtrialmode, writecsv);
        this.filename = exportfile;
        this.ostream = new BufferedOutputStream(output);
        this.doesTags = true;
        this.usDates = usDates;
        this.extendedHeaders = extendedHeaders;
    }

    public final boolean startAccount(
        final String name, final String number, final String desc, final String creditLine,
        final String bank, final String bankAddr, final QTStatusText status
    ) {
        return super.startAccount(name, number, desc, creditLine, bank, bankAddr, status);
    }

    /**
     * The "!Type:" line carries the account name, a "^" suffix and a "|" suffix, each only when it
     * is non-null. For example, accountname "Savings" with caret suffix "x" and a null pipe suffix
     * gives "!Type:Invst;Savings^x". An unknown type returns false after the base section has
     * already been started, and it does not add to ecount.
     */
    public final boolean startSection(final String type, final QTStatusText status) {
        String atype = AccountTypeNames.toShortName(type);
        super.startSection(atype, status);
        String tslash = account.getCaretSuffix();
        String cslash = account.getPipeSuffix();
        if (atype.equals("Account")) {
            writeText("!Type:Account\nAccount Name,Account Type,Line of Credit,Description\n");
        } else if (atype.equals("Invst")) {
            writeText("!Type:" + atype + ";" +
                      this.accountname + (tslash != null ? "^" + tslash : "") +
                      (cslash != null ? "|" + cslash : "") +
                      "\nDate,Action,Security Name,Cleared,Units,Price,Total,Commission,Category,Memo\n");
        } else if (atype.equals("Security")) {
            // The Cusip column is only named when writecusip is set, and writeSecurity fills it
            // from desc.
            writeText("!Type:" + atype + "\nSecurity Name,Symbol,Type" + (writecusip?",Cusip":"") + "\n");
        } else if (atype.equals("Prices")) {
            writeText("!Type:" + atype + "\nSymbol,Price,Date\n");
        } else if (atype.equals("Cat")) {
            writeText("!Type:" + atype + "\nCategory Name,Type,Tax Related,Tax Line,Description\n");
        } else if (atype.equals("Tag")) {
            writeText("!Type:" + atype + "\nTag Name,Description\n");
        } else if (atype.equals("Memorized")) {
            // The first and fourth columns have empty names, which matches writeMemorized's
            // leading comma and its blank field after Payee.
            writeText("!Type:" + atype + "\n,Type,Payee,,Total,Category,Tag,Memo,Address1,Address2,City,State,Postal Code,Country," +
                      "Split1C,Split1M,Split1,Split2C,Split2M,Split2,Split3C,Split3M,Split3,Split4C,Split4M,Split4," +
                      "Split5C,Split5M,Split5,Split6C,Split6M,Split6,Split7C,Split7M,Split7,Split8C,Split8M,Split8," +
                      "Split9C,Split9M,Split9,Split10C,Split10M,Split10\n");
        } else if (AccountTypeNames.isShortName("CCard", atype) || AccountTypeNames.isShortName("Bank", atype) ||
                   AccountTypeNames.isShortName("Cash", atype) || AccountTypeNames.isShortName("Oth A", atype) ||
                   AccountTypeNames.isShortName("Oth L", atype)) {
            writeText(
                (extendedHeaders ? ("!Type:" + atype + ";" +
                                    this.accountname +
                                    (tslash != null ? "^" + tslash : "") +
                                    (cslash != null ? "|" + cslash : "") +
                                    "\nDate,Payee,Cleared,Amount,Category,Tag,Memo,Number," +
                                    "Split1C,Split1M,Split1,Split2C,Split2M,Split2,Split3C,Split3M,Split3,Split4C,Split4M,Split4," +
                                    "Split5C,Split5M,Split5,Split6C,Split6M,Split6,Split7C,Split7M,Split7,Split8C,Split8M,Split8," +
                                    "Split9C,Split9M,Split9,Split10C,Split10M,Split10"
                                   ) : ("Date,Payee,Amount,Memo,Number")) + "\n"
            );
        } else {
            return false;
        }
        ecount++;
        return true;
    }

    public final void endSection() {
        // The section's rows are closed with one blank line before the base class ends the
        // section. A call with no open section (sectiontype null) writes nothing.
        if (sectiontype != null) writeEOR();
        super.endSection();
    }

    public final void writeAccount(
        String name, String number, String type, String desc, String creditLine,
        double balance, String balanceDate
    ) {
        // The balance column is added only when balanceDate is exactly three characters long, and
        // it is written unescaped.
        if (insection && !overtrialcount) {
            writeText(
                csvEscape(name) + "," +
                csvEscape(type)  + "," +
                csvEscape(creditLine)  + "," +
                csvEscape(desc) +
                ((balanceDate!=null && balanceDate.length()==3) ? ("," + balanceDate) : "") +
                "\n"
            );
            ecount++;
            scount++;
        }
    }

    public final void writeSecurity(
        String name, String symbol, String desc, String type, String aplhacode,
        int decimals, double goalAmount, double alarmChange
    ) {
        // desc is written unescaped into the Cusip column. Without writecusip the row still ends
        // with a comma after Type.
        if (insection && !overtrialcount) {
            writeText(
                csvEscape(name) + "," +
                csvEscape(symbol) + "," +
                csvEscape(type) + "," +
                (writecusip?desc:"") +
                "\n"
            );
            ecount++;
            scount++;
        }
    }

    public final void writeCategory(String name, String type, boolean taxrelated, String taxline, String desc) {
        if (insection && !overtrialcount) {
            writeText(
                csvEscape(name) + "," +
                csvEscape(type) + "," +
                (taxrelated ? "Tax" : "") + "," +
                csvEscape(taxline) + "," +
                csvEscape(desc) +
                "\n"
            );
            ecount++;
            scount++;
        }
    }

    public final void writeTag(String name,
                               String desc) {
        if (insection && !overtrialcount) {
            writeText(
                csvEscape(name) + "," +
                csvEscape(desc) +
                "\n"
            );
            ecount++;
            scount++;
        }
    }

    /**
     * qty is not written. The date is printed in US or other order according to usDates.
     */
    public final void writePrice(QDate date, String symbol, String price, double qty) {
        if (insection && !overtrialcount) {
            writeText(
                csvEscape(symbol) + "," +
                csvEscape(price) + "," +
                date.print(usDates) +
                "\n"
            );
            ecount++;
            scount++;
        }
    }

    public final void writeInvestment(QDate date, String number, QIFInvActions.Action action,
                                      String security, String code, String asymbol, String addr, String category,
                                      String xferacct, String cleared, String memo,
                                      double price, double qty, double commission, double xferamount,
                                      String subSection) {
        // This runs only inside an account rather than a section. A missing category falls back to
        // the transfer account in brackets, so xferacct "Checking" gives "[Checking]".
        if (inaccount && !overtrialcount) {
            if ((category == null || "".equals(category)) &&
                xferacct != null && !"".equals(xferacct)) {
                category = "[" + xferacct + "]";
            }
            writeText(
                date.print(usDates) + "," +
                action.action + "," +
                csvEscape(security) + "," +
                (cleared != null?cleared:"") + "," +
                csvEscape(qty > 0.01 ? dl4.format(qty) : "") + "," +
                csvEscape(price > 0.01 ? dl6.format(price) : "") + "," +
                csvEscape(Math.abs(xferamount)>0.01 ? dl2.format(xferamount) : "") + "," +
                csvEscape(commission > 0.01 ? dl2.format(commission) : "") + "," +
                csvEscape((category!=null)?category:"") + "," +
                csvEscape((memo!=null)?memo:"") + "\n"
            );
            ecount++;
            scount++;
            tcount++;
        }
    }

    public final void writeBank(
        QDate date, String id, String addr, String payee, String category,
        String tags, String cleared, String number, String memo, double amount, boolean istemplate
    ) {
        // The row has no line break, so split triples from writeSplit can follow on the same line.
        // The column order follows the header chosen by extendedHeaders in startSection.
        if (inaccount && !overtrialcount) {
            writeText(
                date.print(usDates) + "," +
                csvEscape((payee != null)?payee:"") +
                (extendedHeaders ? ("," + (cleared!=null?cleared:"")) : "") + "," +
                dl2.format(amount) +
                (extendedHeaders ? ("," + csvEscape((category !=null)?category:"") +
                       "," + csvEscape((tags!=null)?tags:"")) : "") + "," +
                csvEscape((memo != null)?memo:"") + "," + (number!=null?number:"")
            );
            ecount++;
            scount++;
            tcount++;
        }
    }

    public final int writeSplit(double amount, String category, String content, String memo) {
        // Each split adds three fields, category, memo and amount, for one SplitNC,SplitNM,SplitN
        // group. The method returns 1 when it writes and 0 otherwise, so callers can count the
        // splits written.
        if ( (inaccount || (insection && sectiontype=="Memorized")) && !overtrialcount) {
            writeText("," +
                csvEscape((category != null)?category:"") + "," +
                csvEscape((memo != null)?memo:"") + "," +
                dl2.format(amount));
            return 1;
        }
        return 0;
    }

    /**
     * splits must hold at least seven entries, and any null entry becomes an empty field. The
     * leading comma fills the unnamed first header column. The row is not ended here.
     */
    public final void writeMemorized(String txtype, String payee, String acat, String atags, String total, String amemo, double taxamount, String[] splits) {
        if (insection && !overtrialcount) {
            writeText("," +
                csvEscape(txtype) + "," +
                csvEscape((payee != null)?payee:"") + "," + "," +
                csvEscape(total) + "," +
                csvEscape((acat != null)?acat:"") + "," +
                csvEscape((atags!=null)?atags:"") + "," +
                csvEscape((amemo!=null)?amemo:"") + "," +
                csvEscape((splits[0]!=null)?splits[0]:"") + "," +
                csvEscape((splits[1]!=null)?splits[1]:"") + "," +
                csvEscape((splits[2]!=null)?splits[2]:"") + "," +
                csvEscape((splits[3]!=null)?splits[3]:"") + "," +
                csvEscape((splits[4]!=null)?splits[4]:"") + "," +
                csvEscape((splits[5]!=null)?splits[5]:"") + "," +
                csvEscape((splits[6]!=null)?splits[6]:"")
            );
            ecount++;
            scount++;
            tcount++;
        }
    }

    public final void writeEOR() {
        writeText("\n");
    }

    /**
     * Null or empty cells produce empty fields, so {"a", null, "b"} gives "a,,b" followed by a
     * line break. Each call counts as one row.
     */
    public final void writeRow(String[] row) {
        if (overtrialcount) return;
        int i = 0;
        for (String cval : row) {
            if (cval != null && cval.length() > 0) {
                writeText(csvEscape(cval));
            }
            if (i++ < row.length - 1) writeText(",");
        }
        ecount++;
        scount++;
        tcount++;
        writeEOR();
    }

    /**
     * Tabs become a backslash followed by t, but only in values that get quoted for another
     * reason. Embedded quotes are doubled, so a"b,c becomes "a""b,c".
     */
    public static String csvEscape(String s) {
        if (s == null) return "";
        // Quoting happens for embedded commas, quotes or line breaks. Any other value is passed
        // through as it is.
        if (!s.contains(",") && !s.contains("\"") && !s.contains("\n") && !s.contains("\r")) return s;
        return "\"" + s.replace("\"", "\"\"").replace("\t", "\\t") + "\"";
    }

    private void writeText(String mem) {
        if (ostream == null || overtrialcount) return;
        try {
            // getBytes uses the platform default charset. Write failures are printed and not
            // rethrown, so callers cannot tell whether output was lost.
            ostream.write(mem.getBytes());
        } catch (IOException e) {
            System.out.println("FileNotFoundExeception: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
