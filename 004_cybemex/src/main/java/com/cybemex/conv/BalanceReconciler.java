/*
 * Reconciles a parsed statement's credit and debit totals against figures printed on the
 * statement, to decide whether the two columns are in the given order or swapped. reconcile first
 * flags section start rows and check cells, then works on a sorted list of the remaining rows. It
 * searches that list for starting and ending balances and tests both orientations against the
 * totals. It then looks for cells equal to each total and reads the nearby credit or debit
 * wording. A balance match wins over the column evidence, a negative result swaps the caller's
 * counts and totals in place, and each line of the result message is sent to the status. The
 * summary helpers read transactionCounts, totals and additionWording, which reconcile sets first.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountSettings;
import com.cybemex.util.QTStatusText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class BalanceReconciler {

	private static Pattern feesPattern = Pattern.compile("\\b(fees|fees and interest charged)\\b");
	/**
	 * Index 0 holds credit wording and index 1 debit wording; the code finds the opposite side's
	 * pattern with 1-index.
	 */
	private static Pattern[] creditDebitPatterns  = {StatementExtractor.creditPattern, StatementExtractor.debitPattern, feesPattern};
	/**
	 * The lookbehind rejects labels preceded by "interim ", and \s* also accepts the words run
	 * together. Index 0 of balancePatterns is this start pattern and index 1 is the end pattern.
	 */
	private static Pattern startBalancePattern = Pattern.compile("\\b(?<!interim\\s)(starting\\s*balance|beginning\\s*balance|previous\\s*balance|balance\\s*brought\\s*forward|balance\\s*last\\s*statement)\\b");
	private static Pattern endBalancePattern = Pattern.compile("\\b(?<!interim\\s)(ending\\s*balance|new\\s*balance|current\\s*balance|balance\\s*carried\\s*forward|balance\\s*this\\s*statement)\\b");
	/**
	 * Single words used when "starting" and "ending" sit as headings above one shared "balance"
	 * label.
	 */
	private static Pattern startWordPattern = Pattern.compile("\\b(starting|beginning|previous)\\b");
	private static Pattern endWordPattern = Pattern.compile("\\b(ending|new|current)\\b");
	private static Pattern[] balancePatterns = { startBalancePattern, endBalancePattern };

	/**
	 * additionWording picks sideNames instead of these in the summary lines.
	 */
	private static String[] columnNames = {"credit", "debit"};
	private static String[] sideNames = {"addition", "subtraction"};

	private static String BALANCE = "balance";

	/**
	 * Holds the report built by reconcile; an empty value is treated as "no result yet" before
	 * each fallback message.
	 */
	private String message = "";

	/**
	 * Set only when the starting and ending balances reconcile, and then copied into message.
	 */
	private String matchMessage = "";
	    
	private String unverifiedAmountText = "an amount but the description needs to be verified";

	private NumberFormat amountFormat = StatementExtractor.currencyFormat;

	private int[] transactionCounts;
	private double[] totals;
	private boolean additionWording;

	/**
	 * Returns {sign, starting balance in cents, ending balance in cents}. Sign 1 keeps the columns
	 * as given, -1 means credit and debit are reversed, and 0 means undetermined. When the sign is
	 * negative, counts and accountTotals are swapped in the caller's arrays.
	 */
	public final Integer[] reconcile(QTStatusText status, ArrayList rows, SectionBuilder sections, ArrayList checks, Column[] cols, int[] counts, double[] accountTotals, 
			String accountType, boolean isAdditionSummary, BaseConverter currencyManager ) {

		// Investment accounts return all zeros without writing any status text.
		if ( "Invst".equalsIgnoreCase(accountType) ) {
			return new Integer[] {0,0,0};
		}

		transactionCounts = counts;
		totals = accountTotals;
		additionWording = isAdditionSummary;
		String prefixMessage = "Statement reconciliation: ";
		// Only types longer than three characters get a display name; "CCard" qualifies, so its
		// prefix names the account type.
		if ( accountType != null && accountType.length() > 3 )
			prefixMessage = "Reconciled as a " + AccountSettings.toDisplayType(accountType) + " statement. ";

		Iterator sit = sections.iterator();
		Section section;
		while ( sit.hasNext() ) {
			section = (Section)sit.next();
			// Flagged rows are excluded when rows2 is built below.
			section.startRow.hasFlag = true;
		}

		Iterator cellCheckIt = checks.iterator();
		CellCheck cellCheck;
		while ( cellCheckIt.hasNext() ) {
			cellCheck = (CellCheck)cellCheckIt.next();
			cellCheck.columns.hasFlag = true;
		}

		// The TreeSet orders rows by Row2's natural ordering and drops any row that compares equal
		// to one already added.
		TreeSet<Row2> treeTemp = new TreeSet<Row2>();
		Iterator rowTreeIt = rows.iterator();
		Row2 row;
		while ( rowTreeIt.hasNext() ) {
			row = (Row2)rowTreeIt.next();
			if ( ! row.hasFlag ) treeTemp.add(row);
		}
		ArrayList<Row2> rows2 = new ArrayList<Row2>(treeTemp); // sorted by row#

		// info for finding balances
		TextCell[] balancePromptCells = new TextCell[2];
		// Slot 0 is the start side and slot 1 the end side in each of these arrays. Sub-label
		// cells hold single "starting"/"ending" heading words from the row above a shared
		// "balance" row.
		TextCell[] balanceSubLabelCells = new TextCell[2];
		TreeSet<TextCell> balanceWordCells;
		Row2[] balanceRows = new Row2[2];
		TextCell[] balanceCells = new TextCell[2];
		double[] balances = {0,0};
		int balanceSign = 0;
			
		// check for STARTING/ENDING balances
		int bp = 0;
		// Labelled so that a shared start/end balance row can end the whole scan at once.
		balanceSearch:
		for ( Row2 cmpRow : rows2 ) {
			for ( bp = 0; bp < 2; bp++ ) {
				// Once a side has its amount, that side is not searched again.
				if ( balanceCells[bp] != null ) continue;
				// Sub-labels from the previous row are tried against this row's "balance" cells.
				// If both align, both balances share this row; otherwise they are cleared so they
				// apply only to the row right after them.
				if ( balanceSubLabelCells[0] != null && balanceSubLabelCells[1] != null ) {
					balanceWordCells = cmpRow.cells;
					for ( TextCell cmpCell : balanceWordCells ) {
						if ( cmpCell.lowerText.equals(BALANCE) ) {
							if ( cmpCell.overlapsMostly(balanceSubLabelCells[0]) ) balancePromptCells[0] = cmpCell;
							if ( cmpCell.overlapsMostly(balanceSubLabelCells[1]) ) balancePromptCells[1] = cmpCell;
						}
					}
					if (    balancePromptCells[0] != null && balancePromptCells[1] != null ) {
						// both balances share this row
						balanceRows[1] = cmpRow;
						balanceRows[0] = cmpRow;
						break balanceSearch;
					} else {
						balanceSubLabelCells[0] = null;
						balanceSubLabelCells[1] = null;
					}
				}
				// An ending label is accepted only after a starting-balance row has been found, so
				// an ending balance printed first is ignored.
				if( balancePatterns[bp].matcher(cmpRow.lowerText).find() && !(bp == 1 && balanceRows[0] == null) ) {
					balanceWordCells = cmpRow.cells;
					for ( TextCell cmpCell : balanceWordCells ) {
						if ( cmpCell.isDescription ) {
							// Short description cells (under 40 characters) that match become the
							// prompt; continue stops that same cell from being taken as the
							// amount.
							if ( cmpCell.lowerText.length() < 40 && balancePatterns[bp].matcher(cmpCell.lowerText).find() ) {
								balanceRows[bp] = cmpRow;
								balancePromptCells[bp] = cmpCell;
								continue;
							}
						}
						// The first currency cell reached while this side has a prompt but no
						// amount becomes the balance amount. The prompt may come from an earlier
						// row.
						if ( balancePromptCells[bp] != null && cmpCell.isCurrencyCell && balanceCells[bp] == null ) {
							balanceCells[bp] = cmpCell;
						}
					}
				}
			}
			// single-word start/end labels which sit above a shared "balance" label
			if ( balancePromptCells[0] == null && balancePromptCells[1] == null && startWordPattern.matcher(cmpRow.lowerText).find() && endWordPattern.matcher(cmpRow.lowerText).find() ) {
				balanceWordCells = cmpRow.cells;
				for ( TextCell cell : balanceWordCells ) {
					// Multi-word cells are skipped, so only standalone heading words count.
					if ( cell.words.size() > 1 ) continue;
					if ( startWordPattern.matcher(cell.lowerText).find() ) balanceSubLabelCells[0] = cell;
					if (   endWordPattern.matcher(cell.lowerText).find() ) balanceSubLabelCells[1] = cell;
				}
				// Both headings must be present, otherwise neither is kept.
				if ( balanceSubLabelCells[0] == null || balanceSubLabelCells[1] == null ) {
					balanceSubLabelCells[0] = null;
					balanceSubLabelCells[1] = null;
				}
			}
		}
		if ( balanceRows[0] != null && balanceRows[1] != null ) {
			// When both labels share a row, a missing amount is taken from that row or the next
			// two rows, using the cell nearest each prompt.
			if ( balanceRows[0].equals(balanceRows[1]) ) {
				if ( balanceCells[0] == null || balanceCells[1] == null ) {
					int startIndex = rows2.indexOf(balanceRows[0]);
					Row2 sRow = null;
					for ( int ix = startIndex; ix < rows2.size() && ix < startIndex + 3; ix++ ) {
						for ( int bix = 0; bix < 2; bix++ ) {
							if ( balanceCells[bix] == null ) {
								sRow = (Row2)rows2.get(ix);
								balanceCells[bix] = sRow.findNearestCell(balancePromptCells[bix], StatementParser.FLAG_TWO);
							}
						}
					}
				}
			}
			if ( balanceCells[0] != null && balanceCells[1] != null ) {
				for ( int bix = 0; bix < 2; bix++ ) {
					balanceCells[bix].formatValue(null);
					// The amount is read after formatValue, the same way amounts are read in the
					// total search below.
					balances[bix] = balanceCells[bix].amount;
				}
				currencyManager.log("Found balances "+balances[0]+", "+balances[1] );
				// The first test is start + credits - debits = end, with balances negated for
				// credit cards. Bank example: start 100, credits 50, debits 30, end 120 gives
				// 100+50-30-120 = 0, so the sign is 1. With totals 30 and 50 instead, the first
				// test gives -40 but the second gives 100-30+50-120 = 0, so the sign is -1.
				int rawBias = "CCard".equalsIgnoreCase(accountType) ? -1 : 1;
				double rawBalanceTest = rawBias*balances[0] + Math.abs(totals[0]) - Math.abs(totals[1]) - rawBias*balances[1];
				// amountsMatch compares absolute values, so a result within half a cent of zero
				// either way passes.
				if ( amountsMatch(rawBalanceTest, 0) ) {
					balanceSign = 1;
				} else {
					rawBalanceTest = rawBias*balances[0] - Math.abs(totals[0]) + Math.abs(totals[1]) - rawBias*balances[1];
					if ( amountsMatch(rawBalanceTest, 0) ) balanceSign = -1;
				}
				if ( balanceSign != 0 ) {
					matchMessage = prefixMessage+"\n Starting Balance of "+amountFormat.format(balances[0])+"\n"+balanceSummary(balanceSign)+" matched statement Ending Balance of "+amountFormat.format(balances[1])+".  OK!";
				}
			}
		}

		// CONSOLIDATE and get ready to search for other key info
		int sign = 0;
		// sign collects evidence from columns and labels, and labelSign records whether the
		// nearest label names the side itself (1) or the other side (-1).
		int labelSign = 0;
		Row2 bestAmountRow = null;
		Row2[] amountRows = new Row2[2];
		TextCell lastMatch = null;
		TextCell match1 = null;
		TextCell lastDescription = null;
		TextCell[] amountCells = new TextCell[2];
		TextCell[] labelCells = new TextCell[2];
		TreeSet<TextCell> textCells;
		// Finds the first nonzero currency or quantity cell equal to each side's total, scanning
		// rows in order. If both totals are equal, one cell can satisfy both sides.
		for ( Row2 cmpRow : rows2 ) {
			if ( cmpRow.hasCurrency || cmpRow.hasQuantity ) {
				textCells = cmpRow.cells;
				for ( TextCell cmpCell : textCells ) {
					if ( cmpCell.isCurrencyCell || cmpCell.isQuantityCell ) {
						cmpCell.formatValue(null);   // always format so totals / check are sure to match
						for ( int credDeb = 0; credDeb < 2; credDeb++ ) {
							if ( amountRows[credDeb] == null ) {
								if ( ! amountsMatch(cmpCell.amount, 0) && amountsMatch(cmpCell.amount, totals[credDeb])) {
									amountRows[credDeb] = cmpRow;
									amountCells[credDeb] = cmpCell;
								}
							}
						}
					}
				}
			}
		}

		// Both totals were found in the same row.
		if ( amountRows[0] != null && amountRows[0].equals(amountRows[1]) ) {
			// When both totals are positive and both column positions are known, the column each
			// amount falls in decides the sign.
			if ( totals[0] > 0 && totals[1] > 0 && cols[0] != null && cols[1] != null ) {
				if ( cols[0].fitsCell(amountCells[0], 1) && cols[1].fitsCell(amountCells[1], 1)  ) {
					sign = 1;
				} else if ( cols[1].fitsCell(amountCells[0], 1) && cols[0].fitsCell(amountCells[1], 1)  ) {
					sign = -1;
				}
			}
			if ( sign == 0 ) {
				int[] matchCount = {0,0};
				int[] matchTransaction = {0,0};
				match1 = null;
				lastDescription = null;
				// Each amount is checked against the description cell just to its left.
				// lastDescription is cleared by any amount, date or quantity cell, so only a label
				// directly before the amount counts. matchCount is 1 for the side's own wording
				// and -1 for the opposite wording.
				for ( TextCell cmpCell : amountRows[0].cells ) {
					for ( int ix = 0; ix < 2; ix++ ) {
						if ( cmpCell.equals(amountCells[ix]) && lastDescription != null ) {
							if ( creditDebitPatterns[ix].matcher(lastDescription.lowerText).find() ) {
								// found label in same row
								matchCount[ix] = 1;
								labelCells[ix] = lastDescription;
							} else if ( creditDebitPatterns[1-ix].matcher(lastDescription.lowerText).find() ) {
								// found opposite label in same row
								matchCount[ix] = -1;
								labelCells[1-ix] = lastDescription;
							}
						}
					}
					if ( cmpCell.isCurrencyCell || cmpCell.isDateCell || cmpCell.isQuantityCell )
						lastDescription = null;
					if ( cmpCell.isDescription ) {
						lastDescription = cmpCell;
					}
				}
				// If either side is still unconfirmed and a row exists above, the nearest row
				// above with at least three cells (or the first row) is checked. Only cells
				// overlapping each amount by 3 are used.
				if ( ( matchCount[0] <= 0 || matchCount[1] <= 0 ) && rows2.indexOf(amountRows[0]) > 0 ) {
					// check row above original amount row for label text (including transaction? flag)
					int prevIndex = rows2.indexOf(amountRows[0]);
					Row2 prevRow = null;
					do { 
						prevRow = (Row2)rows2.get(--prevIndex); 
					} while ( prevIndex > 0 && prevRow.cells.size() < 3 );
					for ( TextCell cmpCell : prevRow.cells ) {
						for ( int ix = 0; ix < 2; ix++ ) {
							if ( cmpCell.overlapsBy(amountCells[ix], 3) ) {
								if ( creditDebitPatterns[ix].matcher(cmpCell.lowerText).find() ) {
									// found label in row above
									matchCount[ix] = 1;
									labelCells[ix] = cmpCell;
								} else if ( creditDebitPatterns[1-ix].matcher(cmpCell.lowerText).find() ) {
									// found opposite label in row above
									matchCount[ix] = -1;
									labelCells[1-ix] = cmpCell;
								} else if ( StatementExtractor.transactionsPattern.matcher(cmpCell.lowerText).find() ) {
									// Transaction wording supports either orientation for that
									// side.
									matchTransaction[ix] = 1;
									match1 = cmpCell;
								}
							}
						}
					}
				}
				// Sign 1 needs each side confirmed by its own label or by transaction wording, and
				// sign -1 needs the opposite label or transaction wording. If both sides match
				// only on transaction wording, the first test wins with 1.
				if ( ( matchCount[0] > 0 || matchTransaction[0] > 0 ) && ( matchCount[1] > 0 || matchTransaction[1] > 0 ) ) {      
					sign = 1;
				} else if ( ( matchCount[0] < 0 || matchTransaction[0] > 0 ) && ( matchCount[1] < 0 || matchTransaction[1] > 0 ) ) {    
					sign = -1;
				}
				// An unlabelled side takes the transaction cell as its label, placed in the slot
				// that fits the other side's direction.
				if ( matchCount[0] == 0 && matchTransaction[0] == 1 ) {
					labelCells[ matchCount[1] < 0 ? 1 : 0 ] = match1;
				}
				if ( matchCount[1] == 0 && matchTransaction[1] == 1 ) {
					labelCells[ matchCount[0] < 0 ? 0 : 1 ] = match1;
				}
			} else {
				message = prefixMessage+"Credit and Debit column totals matched \n"+balanceSummary(sign)+" OK!";
			}
			// Reached whenever the column-fit branch did not already write a message.
			if ( message.length() == 0 ) {         
				message = prefixMessage+"\n"+creditSummary(sign)+" matched "+ (
							labelCells[0] == null ? unverifiedAmountText
									: ("'"+labelCells[0].text+"'"))+"\n"+
						debitSummary(sign)+" matched "+ ( 
								labelCells[1] == null ? unverifiedAmountText
										: ("'"+labelCells[1].text+"'") 
								)+
						"\n "+ (sign != 0?"OK!":"Descriptions need verification");  
			}
		} else if ( amountRows[0] != null && amountRows[1] != null ) {
			// Credit wording in the credit-total row and debit wording in the debit-total row give
			// sign 1; the last matching cell in each row wins.
			for ( TextCell cmpCell : amountRows[0].cells ) {
				if ( creditDebitPatterns[0].matcher(cmpCell.lowerText).find() ) {
					labelCells[0] = cmpCell;
				}
			}
			for ( TextCell cmpCell : amountRows[1].cells ) {
				if ( creditDebitPatterns[1].matcher(cmpCell.lowerText).find() ) {
					labelCells[1] = cmpCell;
				}
			}
			// Otherwise the reverse pairing is tried, and sign -1 is set only if both reversed
			// labels are present.
			if ( labelCells[0] == null || labelCells[1] == null ) {
				labelCells[1] = null;
				labelCells[0] = null;
				for ( TextCell cmpCell : amountRows[0].cells ) {
					if ( creditDebitPatterns[1].matcher(cmpCell.lowerText).find() ) {
						labelCells[1] = cmpCell;
					}
				}
				for ( TextCell cmpCell : amountRows[1].cells ) {
					if ( creditDebitPatterns[0].matcher(cmpCell.lowerText).find() ) {
						labelCells[0] = cmpCell;
					}
				}
				if ( labelCells[0] != null && labelCells[1] != null ) sign  = -1;
			} else {
				sign = 1;
			}
			if ( sign != 0 ) {
				// A nonzero sign here means both label cells were set.
				message = prefixMessage+"\n"+creditSummary(sign)+" matched '"+labelCells[0].text+"'\n"+debitSummary(sign)+" matched '"+labelCells[1].text+"'\n OK!";
			} else {         
				// can't find a side/description match , so report a label cell from each row
				labelCells[0] = amountRows[0].findLabelCell();
				labelCells[1] = amountRows[1].findLabelCell();
				message = prefixMessage+"\n"+creditSummary(sign)+" need verification"+( labelCells[0]==null?"":(" with '"+labelCells[0].text+"'") )+"\n"+debitSummary(sign)+" need verification"+( labelCells[1]==null?"":(" with '"+labelCells[1].text+"'") ) +"\n";
			}
		} else if ( amountRows[0] != null || amountRows[1] != null) {
			// Only one total was found; row0index is the side it belongs to (0 for credit, 1 for
			// debit).
			bestAmountRow = amountRows[0] != null?amountRows[0]:amountRows[1];
			int row0index = amountRows[0]==null?1:0;
			int bestRowIndex = rows2.indexOf(bestAmountRow);
			if ( bestRowIndex > 0 ) {
				// look for a two-amount row with label
				ArrayList<Double> totalsInRow = new ArrayList<Double>();
				ArrayList<TextCell> correspondingCells = new ArrayList<TextCell>();

				// nearest row above with at least two cells
				int windex = 1;
				// Walks upward, checking at most four rows above, and stops at the first row with
				// two or more cells or at the top of the list.
				Row2 wRow = (Row2)rows2.get(bestRowIndex-windex);
				while ( wRow.cells.size() < 2 && ( windex++ <= 3 && bestRowIndex - windex >= 0) ) wRow = (Row2)rows2.get(bestRowIndex-windex);
				// Continues only if that row carries credit or debit wording.
				if ( creditDebitPatterns[row0index].matcher(wRow.text).find() || creditDebitPatterns[1-row0index].matcher(wRow.text).find() ) {

					textCells = bestAmountRow.cells;
					for ( TextCell cmpCell : textCells ) {
						// The other currency amounts in the found row are collected as absolute
						// values, leaving out the found total itself.
						if ( cmpCell.isCurrencyCell && ! cmpCell.equals(amountCells[row0index]) ) {
							cmpCell.formatValue(null);
							totalsInRow.add(Double.valueOf(Math.abs(cmpCell.amount)));
							correspondingCells.add(cmpCell);
						}
					}
					// Searches for two amounts that sum to the other side's total. Example: other
					// total 75.00, row amounts 40.00, 35.00, 12.00 gives 40+35. Equal values are
					// skipped, so 25+25 never pairs, and indexOf maps a value back to its first
					// cell.
					if ( totalsInRow.size() >= 2 ) {
						// look for two amounts in the row which add up to the other total
						boolean pairFound = false;
						outerloop:
						for ( Double d1 : totalsInRow ) {
							for ( Double d2 : totalsInRow ) {
								if ( d1.equals(d2) ) continue;
								if ( amountsMatch(d1.doubleValue() + d2.doubleValue(), totals[1-row0index]) ) {
									// The label nearest the found total in the row above decides
									// whether that total is its own side or the other.
									lastMatch = wRow.findNearestCell(amountCells[row0index], StatementParser.FLAG_FOUR);
									if ( lastMatch != null && creditDebitPatterns[row0index].matcher(lastMatch.lowerText).find() ) {
										labelSign = 1;
									} else if ( lastMatch != null && creditDebitPatterns[1-row0index].matcher(lastMatch.lowerText).find() ) {
										labelSign = -1;
									}
									labelCells[0] = wRow.findNearestCell(correspondingCells.get(totalsInRow.indexOf(d1)), StatementParser.FLAG_FOUR);
									labelCells[1] = wRow.findNearestCell(correspondingCells.get(totalsInRow.indexOf(d2)), StatementParser.FLAG_FOUR);
									// A message and sign are written only when that label's
									// direction is known.
									if ( labelSign != 0 ) {
										message = prefixMessage+"\n"+columnLabel(row0index,0)+" match statement total for '"+( lastMatch!=null?lastMatch.text:"" )+"'.\n"+columnLabel(1-row0index,0)+" match sum of "+ ( labelCells[0] == null? unverifiedAmountText : ("'"+labelCells[0].text+"'") ) +" and "+( labelCells[1] == null? unverifiedAmountText : ("'"+labelCells[1].text+"'") )+" - likely OK!";
										sign = labelSign;
									}
									pairFound = true;
									break outerloop;
								}
							}
						}
						if ( ! pairFound && message.length() == 0 ) {   // don't override OK message
							message = prefixMessage+"\n"+columnLabel(row0index,0)+" match statement total for "+unverifiedAmountText+"\n"+columnLabel(1-row0index,0)+" needs manual verification.\n";
						}
					} // multiple amounts in row             
				} // row above has a credit/debit label
			}

			// credit/debit label in the amount row itself
			for ( TextCell cmpCell : bestAmountRow.cells ) {
				if ( creditDebitPatterns[row0index].matcher(cmpCell.lowerText).find() ) {
					lastMatch = cmpCell;
					labelSign = 1;
					continue;
				}
				if ( creditDebitPatterns[1-row0index].matcher(cmpCell.lowerText).find() ) {
					lastMatch = cmpCell;
					labelSign = -1;
				}
			}

			// check amounts on nearby rows for a two amount combination which matches other total 
			if ( lastMatch != null ) {
				ArrayList<Double> totalsNear = new ArrayList<Double>();
				ArrayList<TextCell> matchingCells = new ArrayList<TextCell>();
				ArrayList<Row2> sourceRows = new ArrayList<Row2>();
				Row2 nRow = null;
				TextCell nAmt = null;
				int windowSize = 5;
				int rowsPerSide =  windowSize;
				int aboveLimit = Math.max( 0, bestRowIndex-rowsPerSide);
				int belowLimit = Math.min( rows2.size(), bestRowIndex+rowsPerSide);
				for ( int ix = aboveLimit; ix < belowLimit; ix++ ) { 
					nRow = (Row2)rows2.get(ix);
					if ( ! nRow.hasCurrency || nRow.equals(amountRows[row0index])  ) continue;
					nAmt = nRow.findNearestCell(amountCells[row0index], StatementParser.FLAG_TWO);
					if ( nAmt != null ) {
						nAmt.formatValue(null);
						totalsNear.add(Double.valueOf(Math.abs(nAmt.amount)));
						matchingCells.add(nAmt);
						sourceRows.add(nRow);
					}
				}
				// find two amounts that add up to the other total
				if ( totalsNear.size() >= 2 ) {
					outerloop:
					for ( Double d1 : totalsNear ) {
						for ( Double d2 : totalsNear ) {
							if ( d1.equals(d2) ) continue;
							if ( amountsMatch(d1.doubleValue() + d2.doubleValue(), totals[1-row0index]) ) {
								int ix1 = totalsNear.indexOf(d1);
								int ix2 = totalsNear.indexOf(d2);
								labelCells[0] = sourceRows.get(ix1).findNearestCell(lastMatch, StatementParser.FLAG_FOUR);
								labelCells[1] = sourceRows.get(ix2).findNearestCell(lastMatch, StatementParser.FLAG_FOUR);
								if ( labelSign != 0 ) {
									message = prefixMessage+"\n"+columnLabel(row0index,0)+" match statement total for '"+lastMatch.text+"'.\n"+columnLabel(1-row0index,0)+" match sum of "+( labelCells[0] == null? unverifiedAmountText : ("'"+labelCells[0].text+"'") )+" and "+( labelCells[1]== null? unverifiedAmountText : ("'"+labelCells[1].text+"'") )+"\n  "+( labelCells[0]!=null&&labelCells[1]!=null?"Likely OK!":"needs verification.")+"\n";        
									sign = labelSign;
								}
								break outerloop;
							}
						}
					}
				}
				if ( message.length() == 0 ) { // not "OK" or any other message
					message = prefixMessage+"\n"+columnLabel(row0index,0)+" match statement total for '"+lastMatch.text+"'\n"+columnLabel(1-row0index,0)+" need manual verification.\n";
				}
			} // nearby rows
		}

		if ( balanceSign != 0 && sign != 0 && balanceSign + sign == 0 ) {
			sign = 0;
			message = "Conflicting reconcile information found.";
		}

		// a matching balance check overrides the other results
		if ( balanceSign != 0 ) {
			sign = balanceSign;
			message = matchMessage;
		}

		// reversed sides: swap counts and totals
		if ( sign < 0 ) {
			int stemp = counts[0];
			counts[0]= counts[1];
			counts[1] = stemp;
			double temp = totals[0];
			totals[0] = totals[1];
			totals[1] = temp;
		}

		// Fallback when no branch produced any text.
		if ( message.length() == 0 )
			message = balanceSummary(sign)+ "Account totals need to be manually reconciled.";

		for ( String line : message.split("\n") ) {
			// Lines containing "verif" (as in "verification") or "manual" are shown as warnings;
			// all other lines are shown as important.
			if ( line.contains("verif")  || line.contains("manual") ) status.appendlnWarnEvenIfBlocked(line);
			else status.appendlnImptEvenIfBlocked(line);
		}
		// Balances are rounded to whole cents, for example 123.456 becomes 12346. Both are 0 when
		// no pair of balances was read.
		return new Integer[] {sign, (int)Math.round(balances[0] * 100), (int)Math.round(balances[1] * 100)};
	}
	
	/**
	 * Signs are ignored and the tolerance is under half a cent, so -50.00 matches 50.004.
	 */
	private static boolean amountsMatch(double amt1, double amt2) {
		if ( Math.abs(Math.abs(amt1) - Math.abs(amt2)) < 0.005 ) return true;
		return false;		
	}

	/**
	 * Index 0 gives the credit line and any other index the debit line, both in the unswapped
	 * order.
	 */
	private String columnLabel(int columnIndex, int sign) {
		return columnIndex==0? creditSummary(0):debitSummary(0);
	}

	/**
	 * Both summary lines, each followed by a newline.
	 */
	private String balanceSummary(int sign) {
		return creditSummary(sign)+"\n"+debitSummary(sign)+"\n";
	}

	private String creditSummary(int sign) {
		// A negative sign reads slot 1 for the credit line, so the text describes the swapped
		// columns. A count of 1 gives the singular noun, and a count of 0 omits the "totaling"
		// part.
		int rowIndex = sign < 0 ? 1:0;
		return "   "+transactionCounts[rowIndex] +" " + (additionWording?sideNames[0]:columnNames[0])+ ((transactionCounts[rowIndex]==1)?"":"s")+ (transactionCounts[rowIndex]>0? (" totaling " + amountFormat.format(totals[rowIndex])):"");
	}

	private String debitSummary(int sign) {
		// Reads the slot opposite creditSummary, so the two lines always cover both slots.
		int rowIndex = sign < 0 ? 1:0;
		return "   "+transactionCounts[1-rowIndex]+" "+(additionWording?sideNames[1]:columnNames[1]) + ( ( transactionCounts[1-rowIndex]==1 ) ? "" : "s" ) + ( transactionCounts[1-rowIndex]>0? (" totaling " + amountFormat.format(totals[1-rowIndex])):"" );
	}

}
