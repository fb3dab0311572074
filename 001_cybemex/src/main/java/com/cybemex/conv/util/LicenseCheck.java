/*
 * Takes a license string and an expiry date string and returns the license unchanged, an empty
 * string, or Formatting.defaultLicense. Which one it returns depends on whether the license's user
 * part is in the blocked list and on how the parsed expiry compares with today.
 */
package com.cybemex.conv.util;

import com.cybemex.util.DateParser;
import com.cybemex.util.DebugFlags;
import com.cybemex.util.Formatting;
import com.cybemex.util.QDate;

/**
 * Check a license against blocked users and its date.
 */

public final class LicenseCheck {
    public static int checkCount = 0;
    
    
    private static String[] blackList = {
        "user01@mail.example",
        "user02@mail.example",
        "user03@mail.example",
        "user04@mail.example",
        "user05@mail.example",
        "user06@mail.example",
        "user07@mail.example",
        "user08@mail.example",
        "user09@mail.example",
        "user10@mail.example",
        "user11@mail.example",
        "user12@mail.example",
        "user13@mail.example",
        "user14@mail.example",
        "user15@mail.example",
        "user16@mail.example",
        "user17@mail.example",
        "user18@mail.example",
        "user19@mail.example",
        "user20@mail.example",
        "user21@mail.example",
        "user22@mail.example",
        "user23@mail.example",
        "user24@mail.example",
        "user25@mail.example",
        "user26@mail.example",
        "user27@mail.example",
        "user28@mail.example",
        "user29@mail.example",
        "user30@mail.example",
        "user31@mail.example",
        "user32@mail.example",
        "user33@mail.example",
        "user34@mail.example",
        "user35@mail.example",
        "user36@mail.example",
        "user37@mail.example",
        "user38@mail.example",
        "user39@mail.example",
        "user40@mail.example",
        "user41@mail.example",
        "user42@mail.example",
        "user43@mail.example",
        "user44@mail.example",
    };

    public static String checkLicense(String lic, String expiry) {
    	// Text after the first space is taken as the user, e.g. "KEY1 name@host" gives
    	// "name@host". A space at index 0 is not treated this way, because the check is indexOf >
    	// 0.
    	String user = lic;
        if (user.indexOf(' ') > 0)
            user = user.substring(user.indexOf(' ') + 1);
        // Matching is exact and case-sensitive, and any hit returns at once, before the date is
        // parsed.
        for (String b : blackList)
        	if (user.equals(b))
        		return "";
        if (DateParser.parse(expiry).isAfter(new QDate().toLocalDate())) {
            if (DebugFlags.isEnabled())
                return Formatting.defaultLicense;
            return "";
        }
        return lic;
    }
}
