package com.cybemex.conv;

import com.cybemex.conv.util.OptionsCell;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.QTStatusText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public final class YearResolver extends PageBuilder {

	public YearResolver(boolean first, boolean second, Converter converter, float factor, OptionsPDF pdfOptions, ArrayList items, OptionsCell cellOptions, QTStatusText status) {
		super(first, second, converter, factor, pdfOptions, items, cellOptions, status);
	}
	
	/**
	 * Chooses the statement year from the years found in dates and words,
	 * and from the distribution of transactions over the months.
	 * A startYear between 1960 and 2050 overrides the choice.
	 */
	public final void chooseYear(int startYear) {
		// currentYear is saved first, because pairCounts[0] is overwritten below and later
		// comparisons need the original.
		int thisYear = pairCounts[0] = currentYear;	
		if (this.dateYears.size() > 0) {
			int majority = 0, popularity = 0, popularYear = 0;
			for (int y = 1980; y < 2099; y++) {	
				// Years are counted only from 1980 to 2098; ties keep the earliest year.
				if ((popularity = Collections.frequency( this.dateYears.size() > 0 ? this.dateYears : this.wordYears, y )) > majority) {
					majority = popularity;
					popularYear = y;	
				}
			}
			// Years that appear only as words are added when they lie within one year of the most
			// frequent date year.
			for (Integer yy : (ArrayList<Integer>) this.wordYears)
				if (Math.abs(yy - popularYear) <= 1 )
					this.dateYears.add( yy );
		}  else {
			this.dateYears = this.wordYears;
		}
		// Find the two most frequent years
		int [] freq = new int [2];
		for (int gen = 0; gen < 2; gen++) {
			for (int y = 1980; y < 2099; y++) {	
				// The second pass skips the winner so that pairCounts[1] holds the runner-up year.
				if (gen == 1 && y == pairCounts[0]) continue;  
				int popularity;
				if ((popularity = Collections.frequency( dateYears.size() > 0 ? dateYears : wordYears, y)) > freq[gen]) {
					freq[gen] = popularity;
					pairCounts[gen] = y;
				}
				if (gen == 1 && (popularity > 0) && (popularity == freq[gen])) {
					// On a tie, select the year closest to the most popular year
					if (Math.abs(y - pairCounts[0]) < Math.abs(pairCounts[gen] - pairCounts[0]))
						pairCounts[gen] = y; 
				}
					
			}
		}
		if (freq[1] > 0 && Math.abs(pairCounts[0] - pairCounts[1]) > 1) {
			// A runner-up at least five times as frequent takes over; otherwise, if neither is
			// five times the other, the year nearer to the current year is used.
			if (freq[1] >= 5 * freq[0])
				pairCounts[0] = pairCounts[1];
			else if (freq[0] < 5 * freq[1]) {
				// ambiguous, which year is closer to the current year?  
				pairCounts[0] = (Math.abs(pairCounts[0] - thisYear) < Math.abs(pairCounts[1] - thisYear)) ? pairCounts[0] : pairCounts[1];
			}
			freq[1] = 0;
		} 

		// Find the busiest month
		int maxmonthfreq = 0, peakmonth = 0;
		for (int gen = 0; gen < 12; gen++) { 
			if (monthCounts[gen] > maxmonthfreq) {
				maxmonthfreq = monthCounts[gen];
				peakmonth = gen;
			}
		}
		int col1 = 0, col2 = 0, col3 = 0;
		for (int gen = 0; gen < 3; gen++) 
			col1 += monthCounts[gen];
		for (int gen = 9; gen < 12; gen++) 
			col3 += monthCounts[gen];
		for (int gen = 3; gen < 9; gen++) 
			col2 += monthCounts[gen];
		
		// A split across the calendar year is assumed when months cluster in Jan–Mar and Oct–Dec
		// over five times the middle months, when every date is in January, or when January and
		// December hold over 90 percent.
		allowSplit = (freq[1] > 0 && (col1 > 0 && col3 > 0) && (col1 + col3) > (5 * col2)) ||  // case A 
			(monthCounts[0] == col1 + col2 + col3) ||  // case B
			(monthCounts[0] >= 2 && monthCounts[11] > 2 && ((monthCounts[0] + monthCounts[11]) > (col1 + col2 + col3) * 0.90));
		logger.log("Popular years "+pairCounts[0]+", " + pairCounts[1] + ", split over calendar year "+allowSplit);
		if (allowSplit) {
			if (Math.abs(pairCounts[0] - pairCounts[1]) == 1) {
				pairCounts[0] = Math.min(pairCounts[0], pairCounts[1]);
			} else
				pairCounts[0] = pairCounts[0] - 1;  // jump back a year
		}

		// The chosen year is never after the current year, and with a split it is at least one
		// year earlier.
		pairCounts[0] = Math.min( pairCounts[0], thisYear - (allowSplit ? 1 : 0));

		// When a year's busiest month is still ahead in the current year, that year cannot be the
		// statement year, so it steps back one.
		if (pairCounts[0] == thisYear && peakmonth + 1 > new LocalDate().getMonthOfYear() ) {
			pairCounts[0] = pairCounts[0] - 1;  // jump back a year if its a month in the future!
		}
		// Only a startYear from 1961 to 2049 overrides the result.
		if (startYear > 1960 && startYear < 2050) {
			pairCounts[0] = startYear;
		}
	}
			
	/**
	 * Chooses the most frequent date pattern.
	 */
	public final Pattern findBestColumn() {
		int highfreq = 0;
		Pattern popularKey = null;
		for (Pattern p : (HashSet<Pattern>) this.seenKeys) {
			int freq;
			// Ties keep whichever pattern the HashSet yields first, so which one wins is not
			// fixed.
			if ((freq = Collections.frequency(this.pending, p)) > highfreq) {
				popularKey = p;
				highfreq = freq;
			}
		}
		logger.log("Preferred date pattern"+ (popularKey == null ? "null" : popularKey.toString()));
		return popularKey;
	}
	
	/**
	 * Identify header and footer rows on each page: rows ending at the same
	 * position with nearly the same text.
	 */
	@Override
	public final ArrayList getColumns() {
		super.getColumns();

		int lastPage = 0;
		boolean validHeader = true;  // not a credit or a debit
		for (TextRow row : (ArrayList<TextRow>) columns) {
			if (row.page2 != lastPage) {  // not a continuation
				validHeader = true;
				lastPage = row.page2;
			}
			if (StatementPatterns.creditLinePattern.matcher(row.label).find() || 
					StatementPatterns.debitLinePattern.matcher(row.label).find() ||
						StatementPatterns.activityPattern.matcher(row.label).find())
				validHeader = false;
			if (row.hasNote) continue;  // already done
			// Coordinates are reduced modulo 1000 to strip the page offset before comparing with
			// the page width.
			if ((validHeader && (row.leftX % 1000) < (pageWidth * 0.25f)) || (row.rightX % 1000) > (pageWidth - (pageWidth * 0.12f)) ) {
				int note = 0;
				for (TextRow item : (ArrayList<TextRow>) columns) {
					if (row.equals(item))  continue;
					if (Math.abs((row.rightX % 1000) - (item.rightX % 1000)) > 1)  continue;
					if (row.cells.size() != item.cells.size() || row.hasCurrency)  {
						validHeader = false;
						continue; 
					}
					note = StringUtils.getLevenshteinDistance(row.text, item.text);
					// Rows with the same right edge and text within three edits of each other are
					// marked as repeated headers or footers.
					if (note <= 3) {
						row.hasNote = true;
						item.hasNote = true;
						logger.log("Header/Footer diff "+note+", on page "+lastPage+" "+oneDecimalFormat.format(((row.rightX % 1000) / pageWidth) * 100.0)+"% : " + row.text);
					} else
						validHeader = false;
				}
				
			}
		}
		return columns;
	}
	
}
