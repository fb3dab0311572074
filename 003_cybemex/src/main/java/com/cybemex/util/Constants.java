/*
 * Builds shared text constants once, at class load, by passing short strings through
 * FieldBinding.decode and ServerUrls.decode. Static fields and blocks run in source order, so
 * separator can use space and shortPrefix can use stringTwo.
 */
package com.cybemex.util;

import com.cybemex.conv.FieldBinding;
import com.cybemex.conv.ServerUrls;

public final class Constants {
	
	public static final String stringOne = FieldBinding.decode("gb");
	public static final String stringTwo = FieldBinding.decode("yvprafrq"); 
	public static final String stringThree = FieldBinding.decode("hagvy"); 

	static {
		FieldBinding.decode("hc");
		FieldBinding.decode("pbcvrf");
	}

	public static final String stringFour = FieldBinding.decode("hfre");
	public static final String stringFive = FieldBinding.decode("inyvq");

	static {
		FieldBinding.decode("sbe");
	}

	public static final String stringSix = FieldBinding.decode("gevny");
	public static final String stringSeven = FieldBinding.decode("rkcverq");
	public static final String stringEight = FieldBinding.decode("rkcerff");
	public static final String stringNine = FieldBinding.decode("jvgu");
	public static final String stringTen = ServerUrls.decode("!suZ");

	public static final String space = FieldBinding.decode(" ");
	public static final String separator = FieldBinding.decode(",") + space;
	/**
	 * Needs stringTwo to decode to at least seven characters, or class loading fails with
	 * StringIndexOutOfBoundsException.
	 */
	public static final String shortPrefix = stringTwo.substring(0, 7);

	/**
	 * Throws on an empty string, since substring(0,1) needs one character.
	 */
	public static String capitalize( String str ) {
		return str.substring(0,1).toUpperCase() + str.substring(1);
	}
	
	public static String pad( String str ) {
		return space + str + space;
	}
	
}
