package com.cybemex.stubs;

/**
 * Stands for the licence server (getlicense.php, savelic.php, upgradelic.php; its address is hidden
 * in LicenseVerifier and LicenseChecker). It knows no licence and always refuses, with the codes
 * the callers read: getlicense 1 (user/password combination not verified), savelic 2 (no purchase
 * record), upgradelic 0 (no key, so the local licence file is kept).
 */
final class LicenseServer {

	static String answer(String page) {
		switch (page) {
		case "getlicense.php":
			return "1";
		case "savelic.php":
			return "2";
		case "upgradelic.php":
			return "0";
		default:
			return null;
		}
	}
}
