/*
 * Holds one account's conversion settings (identifiers, account type, currency, two flags) and the
 * output format code given at construction. load fills the fields from Settings under the keys
 * AccountID, BankID, FID, AccountType, Currency, switchsign and launch, and save passes the
 * non-null values back under the same keys. The getters normalise what they return rather than
 * what is stored. Account types map to canonical short names. A currency that is not three
 * characters reads as USD with symbol "$". The format code maps to a display name.
 */
package com.cybemex.conv.util;

import com.cybemex.util.Settings;

import java.io.Serializable;
import java.util.Currency;

/**
 * Represent account settings
 */

final public class AccountSettings implements Serializable {
    private String accountId;
    private String bankId;
    private String accountType;
    private String currency;
    private String fid;
    /**
     * Starts as the default locale's US dollar symbol; setCurrency replaces it, and
     * getCurrencySymbol ignores it unless the stored code has three characters.
     */
    private String currencySymbol = Currency.getInstance("USD").getSymbol();
    private boolean switchSign;
    private boolean launch;
    private String remapList;
    /**
     * The only constructor uppercases this and overwrites the initial value; getFormatName
     * uppercases again because the public field can be reassigned.
     */
    public String format = "OFX";

    public AccountSettings(String format) {
        this.format = format.toUpperCase();
    }

    public void load(Settings settings) {
        if (settings != null) {
            accountId = settings.getString("AccountID", "");
            bankId = settings.getString("BankID", "");
            fid = settings.getString("FID", "");
            accountType = settings.getString("AccountType", "");
            currency = settings.getString("Currency", "");
            // Sets the currency symbol from the loaded code; a code that the platform does not
            // recognise gets "$".
            setCurrency(currency);
            switchSign = settings.getBoolean("switchsign", false);
            launch = settings.getBoolean("launch", false);
        }
    }

    public void save(Settings settings) {
        if (settings != null) {
            // Fields never set by load or a setter stay null and are skipped; the two booleans are
            // always passed.
            if (accountId != null) {
                settings.getStringOrDefault("AccountID", accountId);
            }
            if (bankId != null) {
                settings.getStringOrDefault("BankID", bankId);
            }
            if (fid != null) {
                settings.getStringOrDefault("FID", fid);
            }
            if (accountType != null) {
                settings.getStringOrDefault("AccountType", accountType);
            }
            if (currency != null) {
                settings.getStringOrDefault("Currency", currency);
            }
            settings.getBooleanOrDefault("switchsign", switchSign);
            settings.getBooleanOrDefault("launch", launch);
        }
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getAccountType() {
        // Either spelling, in any case, maps to the short form: "credit card" gives "CCard",
        // "INVESTMENT" gives "Invst" and "bank" gives "Bank". Any other value, null included, is
        // returned unchanged.
        String result = accountType;
        if ("CCard".equalsIgnoreCase(result) || "Credit Card".equalsIgnoreCase(result)) {
            result = "CCard";
        }
        if ("Invst".equalsIgnoreCase(result) || "Investment".equalsIgnoreCase(result)) {
            result = "Invst";
        }
        if ("Bank".equalsIgnoreCase(result)) {
            result = "Bank";
        }
        return result;
    }

    public String getAccountTypeLabel() {
        // Goes through the short form first, so a stored "ccard" and a stored "Credit Card" both
        // display as "Credit Card".
        return toDisplayType(getAccountType());
    }

    static public String toDisplayType(String intType) {
        // Null becomes an empty label; values other than the two short codes pass through
        // unchanged, e.g. "Bank" stays "Bank".
        String result = intType != null ? intType : "";
        if ("CCard".equalsIgnoreCase(result)) {
            result = "Credit Card";
        }
        if ("Invst".equalsIgnoreCase(result)) {
            result = "Investment";
        }
        return result;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getCurrency() {
        // An empty code, or any length other than three, reads as USD; whether a three-letter code
        // is real is not checked here.
        return (currency != null && currency.length() == 3)
                    ? currency : "USD";
    }

    public String getCurrencySymbol() {
        // The test is on the code, not the symbol: after setCurrency("EURO") this returns "$"
        // because the code has four characters.
        return (currencySymbol != null && currency != null && currency.length() == 3)
                    ? currencySymbol : "$";
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        // Null, one-character and unknown codes fall back to "$". CAD is then overridden to "C$",
        // whatever the locale's symbol.
        if (currency != null && currency.length() > 1) {
            try {
                // getSymbol depends on the default locale, so a known code such as "EUR" may give
                // a sign or the code itself.
                currencySymbol = Currency.getInstance(currency).getSymbol();
            } catch (IllegalArgumentException e) {
                currencySymbol = "$";
            }
        } else {
            currencySymbol = "$";
        }
        // Use C$ for Canadian dollars
        if ("CAD".equals(currency)) {
            currencySymbol = "C$";
        }
    }

    public void setSwitchSign(boolean switchSign) {
        this.switchSign = switchSign;
    }

    public boolean isSwitchSign() {
        return switchSign;
    }

    /** Account-name remap list that QifWriter hands on; nothing reads it. */
    public void setRemapList(String remapList) {
        this.remapList = remapList;
    }

    /** Suffixes CsvWriter appends to an investment header after "^" and "|"; no setting holds one. */
    public String getCaretSuffix() {
        return null;
    }

    public String getPipeSuffix() {
        return null;
    }

    public String getFormatName() {
        // Unrecognised codes give an empty name, e.g. "qbo" gives "QuickBooks" but "CSV" gives "".
        String result = "";
        String fmt = format.toUpperCase();
        if ("OFX".equals(fmt)) {
            result = "Application";
        } else if ("QFX".equals(fmt)) {
            result = "Quicken";
        } else if ("QBO".equals(fmt)) {
            result = "QuickBooks";
        } else if ("QIF".equals(fmt)) {
            result = "QIF";
        } else if ("QB".equals(fmt)) {
            result = "QuickBooks Online";
        }
        return result;
    }

}
