/*
 * Builds a fixed list of 165 currency entries, each made from a label and two boolean flags. Five
 * entries come first: USD, CAD, EUR, GBP and JPY. The other 160 follow, listed by name rather than
 * by code, from Afghanistan to Zimbabwe. All entries are added in the constructor, and the class
 * declares no other members, so any later change goes through the inherited ArrayList methods.
 * Position in the list is set by the order of the add calls below.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;

/**
 * Extends the raw ArrayList, so get returns Object and callers must cast to CurrencyEntry; the
 * annotation silences the serialVersionUID warning that follows from ArrayList being Serializable.
 */
@SuppressWarnings("serial")
final class CurrencyList extends ArrayList {

	/**
	 * The constructor is package-private, so only code in this package can build the list; each
	 * call builds a fresh list with new entry objects.
	 */
	CurrencyList() {
		// Insertion order is index order: USD is index 0, CAD 1, EUR 2, GBP 3 and JPY 4.
		add(new CurrencyEntry("USD - United States Dollar", true, true));
		add(new CurrencyEntry("CAD - Canada Dollar", true, true));
		// Each label is a three-letter code, a space, a hyphen, a space and then the name, so the
		// code is always the first three characters.
		add(new CurrencyEntry("EUR - Euro", true, true));
		add(new CurrencyEntry("GBP - Britsh Pound Sterling", true, true));
		// None of these five codes appears again below, so each of them occurs once in the list.
		add(new CurrencyEntry("JPY - Japan Yen", true, true));

		// The name-ordered part starts here at index 5 and ends with ZWD at index 164.
		add(new CurrencyEntry("AFN - Afghanistan Afghani", false, true));
		add(new CurrencyEntry("ALL - Albania Lek", false, true));
		add(new CurrencyEntry("DZD - Algeria Dinar", false, true));
		add(new CurrencyEntry("AOA - Angola Kwanza", false, true));
		// From here on, the first flag is true only for some entries, such as ARS, AUD and BRL,
		// while the second flag is true for all but four.
		add(new CurrencyEntry("ARS - Argentina Peso", true, true));
		add(new CurrencyEntry("AMD - Armenia Dram", false, true));
		add(new CurrencyEntry("AWG - Aruba Guilder", false, true));
		add(new CurrencyEntry("AUD - Australia Dollar", true, true));
		add(new CurrencyEntry("AZN - Azerbaijan New Manat", false, true));
		add(new CurrencyEntry("BSD - Bahamas Dollar", true, true));
		add(new CurrencyEntry("BHD - Bahrain Dinar", false, true));
		add(new CurrencyEntry("BDT - Bangladesh Taka", false, true));
		add(new CurrencyEntry("BBD - Barbados Dollar", true, true));
		add(new CurrencyEntry("BYR - Belarus Ruble", false, true));
		add(new CurrencyEntry("BZD - Belize Dollar", false, true));
		add(new CurrencyEntry("BMD - Bermuda Dollar", true, true));
		add(new CurrencyEntry("BTN - Bhutan Ngultrum", false, true));
		add(new CurrencyEntry("BOB - Bolivia Boliviano", false, true));
		add(new CurrencyEntry("BAM - Bosnia and Herzegovina Marka", false, true));
		add(new CurrencyEntry("BWP - Botswana Pula", false, true));
		add(new CurrencyEntry("BRL - Brazil Real", true, true));
		add(new CurrencyEntry("BND - Brunei Darussalam Dollar", false, true));
		add(new CurrencyEntry("BGN - Bulgaria Lev", false, true));
		add(new CurrencyEntry("BIF - Burundi Franc", false, true));
		add(new CurrencyEntry("KHR - Cambodia Riel", false, true));
		add(new CurrencyEntry("CVE - Cape Verde Escudo", false, true));
		// The order follows the name, not the code, which is why KYD sits among the C names.
		add(new CurrencyEntry("KYD - Cayman Islands Dollar", true, true));
		add(new CurrencyEntry("XAF - Central Africa Franc", false, true));
		add(new CurrencyEntry("XPF - CFP Franc", false, true));
		add(new CurrencyEntry("CLP - Chile Peso", false, true));
		add(new CurrencyEntry("CNY - China Yuan Renminbi", true, true));
		add(new CurrencyEntry("COP - Colombia Peso", false, true));
		add(new CurrencyEntry("CYP - Cypriot Pound", false, true));
		add(new CurrencyEntry("KMF - Comoros Franc", false, true));
		add(new CurrencyEntry("CDF - Congo/Kinshasa Franc", false, true));
		add(new CurrencyEntry("CRC - Costa Rica Colon", true, true));
		add(new CurrencyEntry("HRK - Croatia Kuna", false, true));
		// CUC is the only entry with the first flag true and the second false.
		add(new CurrencyEntry("CUC - Cuba Convertible Peso", true, false));
		add(new CurrencyEntry("CUP - Cuba Peso", false, true));
		add(new CurrencyEntry("CZK - Czech Republic Koruna", false, true));
		add(new CurrencyEntry("DKK - Denmark Krone", true, true));
		add(new CurrencyEntry("DJF - Djibouti Franc", false, true));
		add(new CurrencyEntry("DOP - Dominican Republic Peso", true, true));
		add(new CurrencyEntry("XCD - East Caribbean Dollar", false, true));
		add(new CurrencyEntry("EGP - Egypt Pound", true, true));
		add(new CurrencyEntry("SVC - El Salvador Colon", false, true));
		add(new CurrencyEntry("ERN - Eritrea Nakfa", false, true));
		add(new CurrencyEntry("ETB - Ethiopia Birr", false, true));
		add(new CurrencyEntry("FKP - Falkland Islands Pound", false, true));
		add(new CurrencyEntry("FJD - Fiji Dollar", false, true));
		add(new CurrencyEntry("GMD - Gambia Dalasi", false, true));
		add(new CurrencyEntry("GEL - Georgia Lari", false, true));
		add(new CurrencyEntry("GHS - Ghana Cedi", false, true));
		add(new CurrencyEntry("GIP - Gibraltar Pound", false, true));
		add(new CurrencyEntry("GTQ - Guatemala Quetzal", false, true));
		// GGP has both flags false.
		add(new CurrencyEntry("GGP - Guernsey Pound", false, false));
		add(new CurrencyEntry("GNF - Guinea Franc", false, true));
		add(new CurrencyEntry("GYD - Guyana Dollar", false, true));
		add(new CurrencyEntry("HTG - Haiti Gourde", true, true));
		add(new CurrencyEntry("HNL - Honduras Lempira", false, true));
		add(new CurrencyEntry("HKD - Hong Kong Dollar", true, true));
		add(new CurrencyEntry("HUF - Hungary Forint", false, true));
		add(new CurrencyEntry("ISK - Iceland Krona", false, true));
		add(new CurrencyEntry("INR - India Rupee", true, true));
		add(new CurrencyEntry("IDR - Indonesia Rupiah", false, true));
		// XDR is placed by its spelled-out name, International, not by its code.
		add(new CurrencyEntry("XDR - International Monetary Fund Rights", false, true));
		add(new CurrencyEntry("IRR - Iran Rial", false, true));
		add(new CurrencyEntry("IQD - Iraq Dinar", false, true));
		// IMP keeps its second flag true, unlike GGP and JEP.
		add(new CurrencyEntry("IMP - Isle of Man Pound", false, true));
		add(new CurrencyEntry("ILS - Israel Shekel", true, true));
		add(new CurrencyEntry("JMD - Jamaica Dollar", true, true));
		add(new CurrencyEntry("JEP - Jersey Pound", false, false));
		add(new CurrencyEntry("JOD - Jordan Dinar", false, true));
		add(new CurrencyEntry("KZT - Kazakhstan Tenge", false, true));
		add(new CurrencyEntry("KES - Kenya Shilling", false, true));
		add(new CurrencyEntry("KWD - Kuwait Dinar", false, true));
		add(new CurrencyEntry("KGS - Kyrgyzstan Som", false, true));
		add(new CurrencyEntry("LAK - Laos Kip", false, true));
		add(new CurrencyEntry("LVL - Latvia Lat", false, true));
		add(new CurrencyEntry("LBP - Lebanon Pound", false, true));
		add(new CurrencyEntry("LSL - Lesotho Loti", false, true));
		add(new CurrencyEntry("LRD - Liberia Dollar", false, true));
		add(new CurrencyEntry("LYD - Libya Dinar", false, true));
		add(new CurrencyEntry("LTL - Lithuania Litas", false, true));
		add(new CurrencyEntry("MOP - Macau Pataca", false, true));
		add(new CurrencyEntry("MKD - Macedonia Denar", false, true));
		add(new CurrencyEntry("MGA - Madagascar Ariary", false, true));
		add(new CurrencyEntry("MWK - Malawi Kwacha", false, true));
		add(new CurrencyEntry("MYR - Malaysia Ringgit", false, true));
		add(new CurrencyEntry("MVR - Maldives Rufiyaa", false, true));
		add(new CurrencyEntry("MRO - Mauritania Ouguiya", false, true));
		add(new CurrencyEntry("MUR - Mauritius Rupee", false, true));
		add(new CurrencyEntry("MXN - Mexico Peso", true, true));
		add(new CurrencyEntry("MDL - Moldova Leu", false, true));
		add(new CurrencyEntry("MNT - Mongolia Tughrik", false, true));
		add(new CurrencyEntry("MAD - Morocco Dirham", false, true));
		add(new CurrencyEntry("MZN - Mozambique Metical", false, true));
		add(new CurrencyEntry("MMK - Myanmar (Burma) Kyat", false, true));
		add(new CurrencyEntry("NAD - Namibia Dollar", false, true));
		add(new CurrencyEntry("NPR - Nepal Rupee", false, true));
		add(new CurrencyEntry("ANG - Netherlands Antilles Guilder", false, true));
		add(new CurrencyEntry("NZD - New Zealand Dollar", true, true));
		add(new CurrencyEntry("NIO - Nicaragua Cordoba", false, true));
		add(new CurrencyEntry("NGN - Nigeria Naira", false, true));
		add(new CurrencyEntry("KPW - North Korea Won", false, true));
		add(new CurrencyEntry("NOK - Norway Krone", true, true));
		add(new CurrencyEntry("OMR - Oman Rial", false, true));
		add(new CurrencyEntry("PKR - Pakistan Rupee", false, true));
		add(new CurrencyEntry("PAB - Panama Balboa", true, true));
		add(new CurrencyEntry("PGK - Papua New Guinea Kina", false, true));
		add(new CurrencyEntry("PYG - Paraguay Guarani", false, true));
		add(new CurrencyEntry("PEN - Peru Nuevo Sol", false, true));
		add(new CurrencyEntry("PHP - Philippines Peso", true, true));
		add(new CurrencyEntry("PLN - Poland Zloty", true, true));
		add(new CurrencyEntry("QAR - Qatar Riyal", false, true));
		add(new CurrencyEntry("RON - Romania New Leu", false, true));
		add(new CurrencyEntry("RUB - Russia Ruble", true, true));
		add(new CurrencyEntry("RWF - Rwanda Franc", false, true));
		add(new CurrencyEntry("SHP - Saint Helena Pound", false, true));
		add(new CurrencyEntry("WST - Samoa Tala", false, true));
		// This label contains non-ASCII letters, so the source must be compiled with the encoding
		// it was saved in, or the name will be garbled.
		add(new CurrencyEntry("STD - São Tomé and Príncipe Dobra", false, true));
		add(new CurrencyEntry("SAR - Saudi Arabia Riyal", true, true));
		add(new CurrencyEntry("SPL - Seborga Luigino", false, true));
		add(new CurrencyEntry("RSD - Serbia Dinar", false, true));
		add(new CurrencyEntry("SCR - Seychelles Rupee", false, true));
		add(new CurrencyEntry("SLL - Sierra Leone Leone", false, true));
		add(new CurrencyEntry("SGD - Singapore Dollar", true, true));
		add(new CurrencyEntry("SBD - Solomon Islands Dollar", false, true));
		add(new CurrencyEntry("SOS - Somalia Shilling", false, true));
		// ZAR and KRW fall under S for South, and AED later falls under U, all by name rather than
		// code.
		add(new CurrencyEntry("ZAR - South Africa Rand", true, true));
		add(new CurrencyEntry("KRW - South Korea Won", true, true));
		add(new CurrencyEntry("LKR - Sri Lanka Rupee", false, true));
		add(new CurrencyEntry("SDG - Sudan Pound", false, true));
		add(new CurrencyEntry("SRD - Suriname Dollar", false, true));
		add(new CurrencyEntry("SZL - Swaziland Lilangeni", false, true));
		add(new CurrencyEntry("SEK - Sweden Krona", true, true));
		add(new CurrencyEntry("CHF - Switzerland Franc", true, true));
		add(new CurrencyEntry("SYP - Syria Pound", false, true));
		add(new CurrencyEntry("TWD - Taiwan New Dollar", true, true));
		add(new CurrencyEntry("TJS - Tajikistan Somoni", false, true));
		add(new CurrencyEntry("TZS - Tanzania Shilling", false, true));
		add(new CurrencyEntry("THB - Thailand Baht", false, true));
		// The apostrophe in this label needs no escaping inside a Java string literal.
		add(new CurrencyEntry("TOP - Tonga Pa'anga", false, true));
		add(new CurrencyEntry("TTD - Trinidad and Tobago Dollar", false, true));
		add(new CurrencyEntry("TND - Tunisia Dinar", false, true));
		add(new CurrencyEntry("TRY - Turkey Lira", false, true));
		add(new CurrencyEntry("TMT - Turkmenistan Manat", false, true));
		add(new CurrencyEntry("TVD - Tuvalu Dollar", false, true));
		add(new CurrencyEntry("UGX - Uganda Shilling", false, true));
		add(new CurrencyEntry("UAH - Ukraine Hryvna", false, true));
		add(new CurrencyEntry("AED - United Arab Emirates Dirham", false, true));
		add(new CurrencyEntry("UYU - Uruguay Peso", false, true));
		add(new CurrencyEntry("UZS - Uzbekistan Som", false, true));
		add(new CurrencyEntry("VUV - Vanuatu Vatu", false, true));
		add(new CurrencyEntry("VEF - Venezuela Bolivar", false, true));
		add(new CurrencyEntry("VND - Viet Nam Dong", false, true));
		// XOF has both flags false; together with CUC, GGP and JEP it is one of the four entries
		// whose second flag is false.
		add(new CurrencyEntry("XOF - West Africa CFP Franc", false, false));
		add(new CurrencyEntry("YER - Yemen Rial", false, true));
		add(new CurrencyEntry("ZMW - Zambia Kwacha", false, true));
		// This is the last add, so appending a currency after it gives index 165, while inserting
		// one elsewhere shifts the index of every entry that follows.
		add(new CurrencyEntry("ZWD - Zimbabwe Dollar", false, true));
	}
}
