package com.cybemex.stubs;

import java.util.Map;

/**
 * Stands for the update server (checkver.php?p=product, asked by UpdateChecker). It answers from its
 * own table of current versions with one line "version date"; an unknown product gets an empty line.
 */
final class UpdateServer {

	static final Map<String, String> CURRENT = Map.of(
			"qif2csv", "8.1.05 10/18/16",
			"qif2qbo", "8.1.05 10/18/16",
			"csv2qbo", "8.2.01 10/18/16",
			"qbo2csv", "7.1.01 6/15/15",
			"pdf2csv", "10.1.01 04/22/17",
			"pdf2qbo", "9.0.24 10/18/16");

	static String answer(String product) {
		return CURRENT.getOrDefault(product, "");
	}
}
