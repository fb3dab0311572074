package com.cybemex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 * 
 */
public class MultipartPost
{
    private final String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;
    private int responseCode;

    /**
     * Instantiates a new instance of this class. This method also takes care of
     * setting proper HTTP Headers such as Content-Type and boundary.
     * 
     * @param requestURL
     *            the URL of the servlet that handles the upload
     * @param charset
     *            the charset of the content
     * @throws IOException
     */
    public MultipartPost(String requestURL, String charset) throws IOException
    {
        this.charset = charset;

        // The boundary is made from the current time in milliseconds, so two requests built in the
        // same millisecond share it.
        boundary = "---------------------------" + System.currentTimeMillis();

        URL url = new URL(requestURL);

        httpConn = (HttpURLConnection)url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
        httpConn.setRequestProperty("Test", "Bonjour");

        // Getting the output stream here fixes the request as a POST with a body. Parts must be
        // added in order and then finished with readResponse.
        outputStream = httpConn.getOutputStream();
        // Autoflush is on, but the methods below still flush explicitly before raw bytes go to
        // outputStream.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds a form field to the request
     * 
     * @param name
     *            field name
     * @param value
     *            field value
     */
    public final void addFormField(String name, String value)
    {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
            .append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset)
            .append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     * 
     * @param fieldName
     *            name attribute in <input type="file" name="..." />
     * @param uploadFile
     *            a File to be uploaded
     * @throws IOException
     */
    public final void addFilePart(String fieldName, File uploadFile)
        throws IOException
    {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName +
            "\"")
            .append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
            .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // The header text must be flushed through the writer before the file bytes are written to
        // the underlying stream, or the parts would interleave.
        writer.flush();

        // Bytes are copied unchanged in 4096-byte chunks.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     * 
     * @return a list of Strings as response in case the server returned
     *         status OK, otherwise null.
     * @throws IOException
     */
    public final List<String> readResponse() throws IOException
    {
        List<String> response = new ArrayList<String>();

        // Writes the closing boundary; closing the writer also closes the request body.
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // checks server's status code first
        responseCode = httpConn.getResponseCode();
        // Any status other than 200 yields null. The status stays available through
        // getResponseCode.
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                httpConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        }
        else
        {
            response = null;
        }

        return response;
    }

    public final int getResponseCode()
    {
        return responseCode;
    }

    /**
     * These flags are static and carry state from normalizeAmount to the parse that follows it, so
     * one parse at a time should use them.
     */
    static boolean percentMode = false;  // set true when parsing a string representing a percentage
    static boolean negative = false;     // set true when parsing a negative value

    /**
     * Accepts "(12.5%)" as -0.125 and "$1,000" as 1000.0. Empty input gives 0.0, and unparseable
     * input gives NaN.
     */
    public static double parseMoney(String parseStr)
    {
        double value;

        parseStr = normalizeAmount(parseStr);
        if (parseStr.length() <= 0)
            return 0.0d;

        try
        {
            value = Double.parseDouble(parseStr);

            // Process percent string
            if (percentMode)
            {
                // Convert percent value to fraction
                value = value / 100;
            }
            // Process accounting style
            if (negative)
                value = -value;

            return value;
        }
        catch (NumberFormatException nfex)
        {
            return Double.NaN;
        }
    }

    public static double parseMoneyOrZero(String parseStr)
    {
        double d = parseMoney(parseStr);

        if (Double.isNaN(d))
        {
            return 0d;
        }

        return d;
    }

    private static String normalizeAmount(String parseStr)
    {
        if (parseStr == null || parseStr.length() < 0)
            return "";

        parseStr = stripCurrency(parseStr);

        // Check for accounting style negative
        negative = parseStr.startsWith("(") && parseStr.endsWith(")");

        parseStr = parseStr.replaceAll("^\\(", "");
        parseStr = parseStr.replaceAll("\\)$", "");

        // Check percent
        percentMode = false;
        if (parseStr.matches(".*%$"))
        {
            percentMode = true;
            parseStr = parseStr.replaceAll("%$", "");
        }

        parseStr = parseStr.trim();
        return parseStr;
    }

    public static String stripCurrency(String currencyStr)
    {
        // A leading "--" is dropped before currency marks are removed.
        if (currencyStr.startsWith("--"))
        {
            currencyStr = currencyStr.substring(2);
        }

        // Remove commas, $, non-breaking spaces and other currency markers
        return currencyStr
            .replaceAll("[,\\$\u00A0\u0080\u00A3\u00A4\u00A5\u20AC]", "")
            .trim();
    }

    /**
     * Float version of parseMoney with the same rules. Empty input gives 0, and unparseable input
     * gives NaN.
     */
    public static float parseMoneyFloat(String parseStr)
    {
        parseStr = normalizeAmount(parseStr);
        if (parseStr.length() <= 0)
            return 0;

        try
        {
            float value = Float.parseFloat(parseStr);

            // Convert percent value to fraction
            if (percentMode)
                value = (float)(value / 100.0);

            // Process accounting style
            if (negative)
                value = -value;

            return value;
        }
        catch (NumberFormatException nfex)
        {
            return Float.NaN;
        }
    }

    public static float parseMoneyFloatOrZero(String parseStr)
    {
        float d = parseMoneyFloat(parseStr);

        if (Float.isNaN(d))
        {
            return 0f;
        }

        return d;
    }

}
