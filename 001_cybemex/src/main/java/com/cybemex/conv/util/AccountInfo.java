/*
 * Holds the settings for one account being converted (IDs, type, currency, sign-switch and launch
 * flags) plus the output file format, and moves them to and from a PreferenceStore with load and
 * save. The type and currency getters normalise stored values: long type names map to short codes,
 * and a currency code that is not three characters reads as USD with "$". The currency symbol is
 * derived inside setCurrencyCode, which load also calls, so symbol and code change together.
 */
package com.cybemex.conv.util;

import java.io.Serializable;

public final class AccountInfo implements Serializable {

    private String accountId;
    private String bankId;
    private String accountType;
    private String currencyCode;
    private String fid;

    /**
     * Starting symbol before any currency is set; getCurrencySymbol still answers "$" until
     * currencyCode is a three-character string.
     */
    private String currencySymbol = java.util.Currency.getInstance("USD").getSymbol();

    private boolean switchSign;
    private boolean launch;

    /**
     * Upper-cased by the constructor; getFormatName compares it against OFX, QFX, QBO, QIF and QB.
     */
    public String fileFormat = "OFX";

    public AccountInfo(String type) {

        // type must not be null, since toUpperCase on null throws NullPointerException.
        fileFormat = type.toUpperCase();
    }

    public final void load(com.cybemex.util.PreferenceStore ps) {

        if (ps != null) {

            accountId = ps.loadString("AccountID", "");
            bankId = ps.loadString("BankID", "");
            fid = ps.loadString("FID", "");
            accountType = ps.loadString("AccountType", "");
            currencyCode = ps.loadString("Currency", "");

            // Goes through the setter so currencySymbol is recomputed; assigning only the field
            // would leave the previous symbol in place.
            setCurrencyCode(currencyCode);

            switchSign = ps.loadBoolean("switchsign", false);
            launch = ps.loadBoolean("launch", false);
        }
    }

    public final void save(com.cybemex.util.PreferenceStore ps) {

        if (ps != null) {

            // Null string fields are not written, while both booleans are written on every save.
            if (accountId != null) ps.storeString("AccountID", accountId);
            if (bankId != null) ps.storeString("BankID", bankId);
            if (fid != null) ps.storeString("FID", fid);
            if (accountType != null) ps.storeString("AccountType", accountType);
            if (currencyCode != null) ps.storeString("Currency", currencyCode);

            ps.storeBoolean("switchsign", switchSign);
            ps.storeBoolean("launch", launch);
        }
    }

    public final String getFid() {
        return fid;
    }

    public final void setFid(String fid) {
        this.fid = fid;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final String getBankId() {
        return bankId;
    }

    public final void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public final String getAccountType() {

        String s = accountType;

        // Maps long names back to short codes, ignoring case; for example "credit card" gives
        // "CCard". Unmatched values, null included, are returned as stored.
        if ("CCard".equalsIgnoreCase(s) || "Credit Card".equalsIgnoreCase(s))
            return "CCard";

        if ("Invst".equalsIgnoreCase(s) || "Investment".equalsIgnoreCase(s))
            return "Invst";

        if ("Bank".equalsIgnoreCase(s))
            return "Bank";

        if ("Cash".equalsIgnoreCase(s))
            return "Cash";

        return s;
    }

    public final String getAccountTypeDisplay() {

        return toDisplayAccountType(getAccountType());
    }


    /**
     * Reverses getAccountType for the two aliased codes: "ccard" becomes "Credit Card" and "Invst"
     * becomes "Investment". Null becomes "", and any other value passes through.
     */
    public static String toDisplayAccountType(String accountType) {

        if (accountType == null) accountType = "";

        if ("CCard".equalsIgnoreCase(accountType)) accountType = "Credit Card";

        if ("Invst".equalsIgnoreCase(accountType)) accountType = "Investment";

        return accountType;
    }

    public final void setAccountType(String accountType) {

        this.accountType = accountType;
    }

    public final String getCurrencyCode() {

        // Any code that is not exactly three characters, such as null or "US", reads as "USD". The
        // three letters themselves are not checked.
        return currencyCode != null && currencyCode.length() == 3 ? currencyCode : "USD";
    }

    public final void setCurrencyCode(String currencyCode) {

        this.currencyCode = currencyCode;

        try {
            // Codes of two or more characters are looked up. getInstance throws
            // IllegalArgumentException for a code it does not know, and that case falls back to
            // "$". Null and one-character codes give "$" directly.
            currencySymbol = currencyCode != null && currencyCode.length() > 1
                    ? java.util.Currency.getInstance(currencyCode).getSymbol() : "$";
        } catch (IllegalArgumentException e) {
            currencySymbol = "$";
        }

        // Replaces whatever symbol the lookup gave for Canadian dollars, because getSymbol depends
        // on the default locale.
        if ("CAD".equals(currencyCode))
            currencySymbol = "C$";
    }

    public final String getCurrencySymbol() {

        // Uses the same three-character rule as getCurrencyCode, so a two-character code with a
        // looked-up symbol still shows "$".
        return currencySymbol != null && currencyCode != null && currencyCode.length() == 3 ? currencySymbol : "$";
    }

    public final void setSwitchSign(boolean switchSign) {

        this.switchSign = switchSign;
    }

    public final boolean isSwitchSign() {

        return switchSign;
    }

    public final String getFormatName() {

        String name = "";

        // Upper-cased again because fileFormat is public and can be reassigned after construction;
        // an unmatched format yields "".
        String format = fileFormat.toUpperCase();

        if ("OFX".equals(format))
            name = "Application";

        else if ("QFX".equals(format))
            name = "Quicken";

        else if ("QBO".equals(format))
            name = "QuickBooks";

        else if ("QIF".equals(format))
            name = "QIF";

        else if ("QB".equals(format))
            name = "QuickBooks Online";

        return name;
    }
}
