package com.cybemex.conv.util;

/**
 *
 * Interface for formatting the parts of a built description
 */

public interface NameFormat {
	//get leading component of description
	String getPrefix();

	//get component separator
	String getSeparator();

	//apply the checksum status count
	int adjustCount(int count);

	//format the days text
	String formatName(String a);

	//format the extra code
	String formatSuffix(String a);

	//get suffix of default text
	String getDefaultSuffix();

}
