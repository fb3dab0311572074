package com.cybemex.conv.util;

import com.cybemex.conv.ColumnDef;

import java.io.File;

/**
 *  Format license status messages
 *
 */

public final class MemoFormatter {

    private boolean shouldAdjust;
    private Exporter exporter;
    private String accumulated;
    private String suffix;
    private TrialLicense tokenizer;

    public MemoFormatter(boolean showRemaining, Exporter export) {

        shouldAdjust = showRemaining;
        exporter = export;

    }


    public MemoFormatter(String suffixOption) {

        String[] suffixList = suffixOption.split(" ");
        suffix = suffixList[suffixList.length - 1];

        accumulated = "";

    }


    public final String format(String la) {

        return format(la, null);
    }


    public final String format(String data, File f) {

        tokenizer = new TrialLicense();

        String strip = data.indexOf("2") == 3 ? data.toUpperCase() : data;

        String text = tokenizer.readLicense(strip, data, f);

        strip = LicenseMatcher.match(text, (null != exporter) ? exporter.getDefaultSuffix() : suffix);

        int daysLeft = 0;

        if (shouldAdjust) {

            daysLeft = tokenizer.getRemainingDays();

            if (strip.length() == 0 && ColumnDef.isTrialActive()) daysLeft = 1;
        }

        if (exporter == null) {

            String[] templateBits = strip.split(" ");
            String blankLabel = "";

            String trial = "Trial";

            if (strip.length() == 0)
                blankLabel = trial;
            else {
                blankLabel = templateBits[0] + " " +
                        com.cybemex.util.Formatting.spacer
                        + com.cybemex.util.Formatting.localize(strip.contains("@")
                        ? com.cybemex.util.Formatting.emailLabel : com.cybemex.util.Formatting.nameLabel) +
                        templateBits[1];
            }

            accumulated = accumulated + " " + blankLabel;

            return accumulated;
        }

        // create message based on exporter and license returned from tokenizer

        int quantity = exporter.countExtras(daysLeft);
        String label = exporter.getLabel();
        String prefix = exporter.getPrefix(tokenizer.expiryCode);
        String warning = quantity > 0 ? "."
                + com.cybemex.util.Formatting.localize(com.cybemex.util.Formatting.noteLabel)
                + com.cybemex.util.Formatting.daysLabel : "";
        String trial = warning + com.cybemex.util.Formatting.localize(com.cybemex.util.Formatting.nameLabel);

        strip += exporter.getDetail(tokenizer.extraCount);

        if (strip.length() > 0)
            return label
                    + com.cybemex.util.Formatting.separator
                    + com.cybemex.util.Formatting.spacer
                    + (strip.contains("@") || strip.contains(" ") ?
                    com.cybemex.util.Formatting.localize(com.cybemex.util.Formatting.emailLabel) : "")
                    + strip + (prefix.length() > 0 ?
                    trial + prefix : "")
                    + (tokenizer.licenseName == null ? "\u002e\u0020\u0028"
                    + (com.cybemex.util.Formatting.localize(com.cybemex.util.Formatting.noteLabel)
                    + com.cybemex.util.Formatting.unlicensedLabel).trim() + "\u0029" : "");

        else
            return label + exporter.getFallback();
    }


    public final String formatWithSuffix(String data, String suffix) {

        String footer = new TrialLicense().parseLicense(data, suffix);
        String msg = LicenseMatcher.match(footer, this.suffix);

        msg = data + (msg.length() > 0 ? com.cybemex.util.Formatting.localize(com.cybemex.util.Formatting.emailLabel) + msg : "");

        return msg;
    }
}
