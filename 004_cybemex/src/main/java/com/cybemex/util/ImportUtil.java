/*
 * Parses count strings that may carry money symbols or a scale suffix, and uploads a transactions
 * file as a multipart POST before opening a confirmation page in the browser. uploadTransactions
 * picks the server through AppPaths.runningFromMarkedPath and sends the licence-named filename
 * field before the file part. It then reads the reply and launches the browser only when a reply
 * line reports the upload. Every failure is reported through the status window rather than thrown.
 */
package com.cybemex.util;

import com.cybemex.conv.util.AccountSettings;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

public class ImportUtil
{
    /**
     * Days-left status of a time-limited licence name; no status can be had,
     * so -1: a licence whose date has passed is refused.
     */
    public static int getStatus(String name)
    {
        return -1;
    }

    public static int parseCount(String str)
    {
        return parseCountValue(str, 0);
    }

    /**
     * Strips $, commas and asterisks, then either scales a suffixed amount or parses a plain
     * integer; a null string ends as empty text and so yields 0.
     */
    private static int parseCountValue(String str, int def)
    {
        String countStr = "";

        if (str != null && str.length() >= 0)
        {
            countStr = str.replaceAll("[$,\\*]", "");
            countStr = countStr.trim();
        }

        // countStr contains count string digits with suffix, if any

        if (countStr.matches(AbbreviatedDecimalFormat.SUFFIX_PATTERN))
        {
            char moneySuffix = countStr.charAt(countStr.length() - 1);
            int multiply = (int)AbbreviatedDecimalFormat.suffixMultiplier(moneySuffix);
            // The suffix is cut off and the remaining text goes through parseMoney, which also
            // accepts decimals, percent and bracketed negatives; the int cast truncates the scaled
            // product toward zero.
            countStr = countStr.substring(0, countStr.length() - 1);
            countStr = countStr.trim();
            return (int)(MultipartPost.parseMoney(countStr) * multiply);
        }

        try
        {
            return Integer.parseInt(countStr.replaceAll("[$,\\*]", ""));
        }
        catch (NumberFormatException nfex)
        {
            // Text without a suffix that is not a whole number, such as 1.5, ends here as 0.
            return 0;
        }
    }

    public static void uploadTransactions(
        File qbFile, String license,
        AccountSettings settings, QTStatusText statusWnd)
    {
        String charset = "UTF-8";
        // The marked-path check selects the plain-HTTP staging host; otherwise the HTTPS service
        // is used.
        String server = AppPaths.runningFromMarkedPath()
            ? "http://staging.example"
            : "https://import-service.example";
        String requestURL = server + "/import/upload.php";

        String name = license + ".csv";
        try
        {
            boolean uploaded = false;
            MultipartPost multipart = new MultipartPost(requestURL, charset);

            // The filename field goes before the file part, and readResponse must be called last
            // because it writes the closing boundary and closes the writer.
            multipart.addFormField("filename", name);
            multipart.addFilePart("fileupload", qbFile);

            List<String> response = multipart.readResponse();
            if (response == null)
            {
                statusWnd.appendlnError("Server returned error code "
                    + multipart.getResponseCode() + ". File upload failed");
                return;
            }
            else
            {
                // Every reply line is scanned, so the success marker may appear anywhere; with no
                // matching line, uploaded stays false and the upload is reported as failed.
                for (String line : response)
                {
                    if (line.equalsIgnoreCase("Status_Return:uploaded"))
                    {
                        statusWnd.appendlnImpt("Transactions uploaded successfully to " + server
                        + ".\nLaunching your web browser to confirm the import into QuickBooks Online");
                        uploaded = true;
                    }
                }
            }

            if (uploaded)
            {
                try
                {
                    String acctType = settings.getAccountType();
                    // Values too short to use are replaced: an account type under three characters
                    // becomes bank, and an account name under two becomes Test Account.
                    if (acctType.length() < 3)
                        acctType = "bank";

                    String acctName = settings.getAccountId();
                    if (acctName.length() < 2)
                        acctName = "Test Account";

                    // Only the account name is URL-encoded; the licence and the lowercased type go
                    // into the query as they are.
                    Desktop.getDesktop().browse(
                        URI.create(server + "/import/confirm.php/?license="
                            + license
                            + "&type=" + acctType.toLowerCase()
                            + "&name=" + URLEncoder.encode(acctName, "UTF-8")));
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                    statusWnd.appendlnError("File import error");
                }
            }
            else
            {
                statusWnd.appendlnError("File upload failed");
            }
        }
        catch (IOException ex)
        {
            System.err.println(ex);
            statusWnd.appendlnError("File upload error");
        }
    }
}
