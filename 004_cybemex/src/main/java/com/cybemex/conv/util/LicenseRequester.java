package com.cybemex.conv.util;

import com.cybemex.conv.ColumnSpec;

import java.io.File;

/**
 * Gets a licence key from the licence server for a user name and password (LicenseVerifier) and
 * keeps a received key in the licence file, so that the title can be computed from it again.
 */
public final class LicenseRequester {

	/**
	 * @return the key (90 to 100 characters) or an error text
	 */
	public String requestLicense(File licenseFile, String product, String user, String password) {
		String result = new LicenseVerifier().verifyLicense(product, user, password);
		// Text of 90 or more characters counts as a key and is saved. Shorter text is an error
		// message and is returned without saving.
		if (result.length() >= 90 && licenseFile != null)
			ColumnSpec.saveTextToFile(result, licenseFile);
		return result;
	}
}
