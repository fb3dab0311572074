package com.cybemex.conv.util;

import com.cybemex.conv.FieldBinding;
import com.cybemex.util.Constants;
import java.io.File;

public final class DescriptionBuilder {
	private LicenseReader licenseReader;
	private NameFormat settings2;
	private boolean settings;
	private String description;

	public DescriptionBuilder(boolean a, NameFormat b) {
		settings = a;
		settings2 = b;
	}

	public final String buildName(String a) {
		return buildNameFromFile(a, null);
	}

	public final String buildNameFromFile(String a, File b) {
		// A new reader is created on every call, so daysText and extraCode read below always come
		// from this call.
		licenseReader = new LicenseReader();
		//only the first argument is upper-cased, and only when the fourth character is "2"
		String code = licenseReader.readLicense(a.indexOf("2") == 3 ? a.toUpperCase() : a, a, b);
		// With no NameFormat, no separator is passed to the user check.
		code = LicenseFilter.checkUser(code, settings2 != null ? settings2.getSeparator() : null);
		String calcName = null;
		int count = 0;
		if (settings) {
			count = licenseReader.checksumStatus();
			// When the code is empty but a binding is active, the count is forced to 1 so the
			// checksum suffix still appears.
			if (code.length() == 0 && FieldBinding.isBound())
				count = 1;
		}

		// Without a NameFormat the result is appended to the stored description instead of being
		// built from format parts.
		if (settings2 == null) {
			String designator = "Trial";
			String[] why;
			boolean invalid = code.length() == 0;
			if (invalid == false) {
				why = code.split(" ");
				description += " " + why[0] + " " + Constants.stringTwo + Constants.pad(code.contains("@") ? Constants.stringOne : Constants.stringThree) + why[1];
			}
			else
				description += " " + designator;
			return description;

		}
		// The count is handed to the format before any of its parts are read.
		settings2.adjustCount(count);
		String prefix = settings2.getPrefix();		//prefix of proposed output
		String days = settings2.formatName(licenseReader.daysText);
		String extraCode = settings2.formatSuffix(licenseReader.extraCode);

		// The dotted suffix is only added for a positive count. The padded stringThree part is
		// always added.
		String suffix = count > 0 ? "." + Constants.pad(Constants.ten) + Constants.stringFive : ""; //only when a checksum status count is set
		suffix += Constants.pad(Constants.stringThree);
		code += extraCode;  //append the formatted extra code
		if (code.length() > 0) {
			// The extra separator is only inserted when the code contains "@" or a space.
			String sep = code.contains("@") || code.contains(" ") ? Constants.pad(Constants.stringOne) : "";

			//prefix, separator and code, followed by the days text when there is any
			calcName = prefix + Constants.space + Constants.stringTwo + sep + code
					+ (days.length() > 0 ? suffix + days : "");
		}
		else
			calcName = prefix + settings2.getDefaultSuffix();
		return calcName;

	}


}
