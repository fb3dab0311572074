/*
 * Holds the user name and password that OkListener2 copies from the dialog.
 */
package com.cybemex.conv.ui;

public final class LicenseInfo {

	String	userName;
	String	password;

	public LicenseInfo(LicenseDialog2 dialog) {
	}

}
