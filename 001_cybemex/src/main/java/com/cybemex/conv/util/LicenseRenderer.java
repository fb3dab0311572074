/*
 * Builds license status messages from a LicenseReader result. An instance works in one of two
 * modes: with a LicenseSource and a remaining-days flag, or with a suffix option string. Each
 * renderWithFile call reads the license with a fresh reader and filters the name against the
 * source's email or the suffix. With a source, it composes a message from the source's user name,
 * prefix, suffix and company; without one, it appends a label to accumulated text.
 */
package com.cybemex.conv.util;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.util.TextUtil;

import java.io.File;

/**
 *  Format license status messages
 *
 */

public final class LicenseRenderer {

    private boolean shouldAdjust;
    private LicenseSource exporter;
    private String accumulated;
    private String suffix;
    private LicenseReader tokenizer;

    /**
     * Leaves suffix and accumulated unset; when export is non-null, renderWithFile takes the
     * source branch.
     */
    public LicenseRenderer(boolean showRemaining, LicenseSource export) {

        shouldAdjust = showRemaining;
        exporter = export;

    }


    /**
     * Keeps only the last space-separated word of the option, so "a b c" stores "c". accumulated
     * starts empty for the appending branch of renderWithFile.
     */
    public LicenseRenderer(String suffixOption) {

        String[] suffixList = suffixOption.split(" ");
        suffix = suffixList[suffixList.length - 1];

        accumulated = "";

    }


    public final String render(String la) {

        return renderWithFile(la, null);
    }


    public final String renderWithFile(String data, File f) {

        // A new reader on each call; its remaining days, expiryCode, extraCount and licenseName
        // are read later in this method.
        tokenizer = new LicenseReader();

        // Data whose first "2" is at index 3 is upper-cased before reading, and the unchanged data
        // is passed as well.
        String strip = data.indexOf("2") == 3 ? data.toUpperCase() : data;

        String text = tokenizer.readLicense(strip, data, f);

        // Filters against the source's email when there is a source, otherwise against the suffix
        // from the string constructor.
        strip = LicenseFilter.filterName(text, (null != exporter) ? exporter.getEmail() : suffix);

        int daysLeft = 0;

        if (shouldAdjust) {

            daysLeft = tokenizer.getRemainingDays();

            // An empty filtered name during an active trial counts as one day left before
            // countUsers is asked.
            if (strip.length() == 0 && ColumnSpec.isTrialActive()) daysLeft = 1;
        }

        if (exporter == null) {

            // A non-empty name is expected to hold at least two space-separated words, because
            // templateBits[1] is read.
            String[] templateBits = strip.split(" ");
            String blankLabel = "";

            String trial = "Trial";

            if (strip.length() == 0)
                blankLabel = trial;
            else {
                blankLabel = templateBits[0] + " " +
                        TextUtil.secondLabel
                        + TextUtil.wrapWithSpaces(strip.contains("@")
                        ? TextUtil.firstLabel : TextUtil.thirdLabel) +
                        templateBits[1];
            }

            // Each call appends to accumulated, so repeated renders on one instance build up a
            // space-separated list.
            accumulated = accumulated + " " + blankLabel;

            return accumulated;
        }

        // create message based on exporter and license returned from tokenizer

        int quantity = exporter.countUsers(daysLeft);
        String label = exporter.getUserName();
        String prefix = exporter.getPrefix(tokenizer.expiryCode);
        // The warning text is added only when countUsers returns more than zero.
        String warning = quantity > 0 ? "."
                + TextUtil.wrapWithSpaces(TextUtil.tenthLabel)
                + TextUtil.fifthLabel : "";
        String trial = warning + TextUtil.wrapWithSpaces(TextUtil.thirdLabel);

        strip += exporter.getSuffix(tokenizer.extraCount);

        // If the name is still empty after the source's suffix is added, the result is the user
        // name followed by the company.
        if (strip.length() > 0)
            return label
                    + TextUtil.space
                    + TextUtil.secondLabel
                    + (strip.contains("@") || strip.contains(" ") ?
                    TextUtil.wrapWithSpaces(TextUtil.firstLabel) : "")
                    + strip + (prefix.length() > 0 ?
                    trial + prefix : "")
                    + (tokenizer.licenseName == null ? "\u002e\u0020\u0028"
                    + (TextUtil.wrapWithSpaces(TextUtil.tenthLabel)).trim() + "\u0029" : "");

        else
            return label + exporter.getCompany();
    }


    /**
     * Parses with the suffix argument but filters with the suffix stored by the string
     * constructor. Any filtered text is appended to data.
     */
    public final String checkLicenseString(String data, String suffix) {

        String footer = new LicenseReader().parseLicense(data, suffix);
        String msg = LicenseFilter.filterName(footer, this.suffix);

        msg = data + (msg.length() > 0 ? TextUtil.wrapWithSpaces(TextUtil.firstLabel) + msg : "");

        return msg;
    }
}
