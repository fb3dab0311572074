package com.cybemex.conv.util;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ElementTables;
import com.cybemex.util.Base41Codec;
import com.cybemex.util.HexEncoder;
import com.cybemex.util.ImportUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.util.Random;

import javax.crypto.Cipher;

public final class LicenseVerifier {

    private String encodedServerPath =
            "9EEADi^^D6CG6C]>@?6JE9F>3]4@>^";


    /**
     *    Contact server and exchange access code for license key
     *
     *  @return - license key if it succeeds, otherwise an error message
     */

    public final String verifyLicense(String productName, String userName, String userPass) {

        // get server encryption key

        Key key = ColumnSpec.readKey(true);
        if (key == null) return "Internal error";

        // check string lengths before encryption

        if (userName.length() > 53)
            return "&User name must be fewer than 53 characters";
        if ((productName.length() + userPass.length() + 1) > 53)
            return "&Password must be fewer than 32 characters";

        // encrypt user name and password for the URL

        String credential = encryptField(key, userName);
        String code = encryptField(key,
                productName + "\t" + userPass);

        if (credential == null || code == null)
            return "&Internal Error";

        // build URL

        URL licenseURL;
        BufferedReader reader;

        String response = "";

        try {
            licenseURL = new URL(
                    ElementTables.shiftChars(encodedServerPath) +
                            "getlicense.php?u=" + credential +
                            "&r=" + code);

            // create input stream

            URLConnection urlConn = licenseURL.openConnection();

            reader = new BufferedReader(new InputStreamReader
                    (urlConn.getInputStream()));

            response = reader.readLine();

            reader.close();
        }
        catch (NumberFormatException e1) {
        }
        catch (IOException e2) {
        }
        // return error string or license key

        if (response == null || response.length() == 0)
            return "&Server connection error, please try again later";

        if (response.length() == 1) {
            int i = ImportUtil.parseCount(response);
            if (i == 1) return"&Username/password combination could not be verified";
            if (i == 2) return "&No " + productName + " purchase record found for this user";
            if (i == 3) return "&License has expired";
            if (i == 4) return "&Server database error";
        }

        if (response.length() >= 90 && response.length() <= 100) {
            String l2 = response.trim().replaceAll("\n", "");
            return l2;
        }

        return "&Server response error, please try again later";
    }


    /**
     *    Encrypt user info
     *
     *  @return - encryption string, null if error
     */

    private static String encryptField (Key key, String field) {

        String startPad = "\u0000\u0000";

        String endPad = "\u0000\u0000";

        int padLength = 60 - field.length();

        String msgPad = "";
        Random rand = new Random();

        // padding values 0x00 - 0x07
        String[] arr = {"\u0000", "\u0001", "\u0002", "\u0003", "\u0004", "\u0005", "\u0006", "\u0007", "\u0000"};

        for (int k = 0; k < padLength; k++) {
            byte index = (byte) rand.nextInt(8);
            msgPad = msgPad + arr[index];

        }

        final String textMessage = startPad + field + msgPad + endPad;

        byte[] input = null;

        String encryptString = null;
        try {
            // encrypt message with server key
            Cipher cipher = Cipher.getInstance(
                    ColumnSpec.rot13
                            ("EFN/RPO/AbCnqqvat"));
            cipher.init(Cipher.ENCRYPT_MODE, key);
            input = cipher.doFinal(textMessage.getBytes());
            HexEncoder.toHex(input);

        } catch (Exception e) {
            System.out.println("Error on encryption" + e);
            e.printStackTrace();
            return null;
        }
        encryptString = Base41Codec.encode(input);
        return encryptString;
    }


}
