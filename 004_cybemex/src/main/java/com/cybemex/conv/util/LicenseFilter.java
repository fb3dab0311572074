/*
 * Holds a fixed list of addresses that make filterName return an empty string, plus a shared
 * record count set from RecordCountWorker.
 */
package com.cybemex.conv.util;

import com.cybemex.util.DateParser;
import com.cybemex.util.QDate;

public final class LicenseFilter {

	/**
	 * Matched by exact, case-sensitive equality.
	 */
	private static String[] exemptEmails = new String[] {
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
		"user34@mail.example"
	};

	/**
	 * Returns an empty string if the address after the first space is exempt
	 * or the given date lies in the future, otherwise the name unchanged.
	 */
	public static String filterName(String name, String bday) {
		// Text after the first space is tested when that space is past index 0; for "a b@c" the
		// test string is "b@c", while a name with no space or a leading space is tested whole.
		String testName = name.indexOf(' ')>0 ? name.substring(name.indexOf(' ')+1) : name;
		for (String mail : exemptEmails) {
			if (testName.equals(mail)) {
				return "";
			}
		}
		if (DateParser.parse(bday).isAfter(new QDate().toLocalDate())) return "";
		return name;
	}

	/**
	 * Written by RecordCountWorker.done after its background check finishes; zero until then.
	 */
	public static int recordCount;

}
