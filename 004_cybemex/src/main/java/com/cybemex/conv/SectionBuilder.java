/*
 * Finds the typed sections ("credits", "debits", "trans", "sav", "checks" and others) of bank
 * statement rows and keeps them in one set ordered top to bottom by start row. buildSections does
 * two passes. First it scans the rows, spotting title rows and column-header rows and opening
 * provisional sections at rows flagged hasHeader. Then it reconciles those provisional sections
 * with the kept set: it matches each kept section to an account section, drops some, then merges,
 * adds or forces sections, updating the hasCredits/hasDebits/hasTrans flags as it goes.
 * applyChecks, finalizeSections and adjustSingleSection then refine the same set and flags, and
 * guessSectionType and findSectionBefore query it.
 */
package com.cybemex.conv;

import com.cybemex.util.QTStatusText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public final class SectionBuilder implements Iterable {

	private float pageHeight;

	private float pageWidth;

	private ColumnDetector settings;

	/**
	 * Ordered by Section.compareTo, so iteration runs top to bottom, and a second section whose
	 * start row has the same topY is not added.
	 */
	private TreeSet sections = new TreeSet();

	/**
	 * Gathers the account sections that kept sections were matched to in buildSections.
	 */
	private TreeSet chosenSections = new TreeSet();

	/**
	 * Seeded with a single "acct" section at the first row on the first buildSections call. It is
	 * read, top to bottom, when matching sections to accounts.
	 */
	ArrayList<Section> accounts = new ArrayList<Section>();

	private BaseConverter logger;

	/**
	 * These flags are cleared and rebuilt in buildSections, may be changed by finalizeSections,
	 * and are read by guessSectionType.
	 */
	boolean hasCredits;

	boolean hasDebits;

	boolean hasTrans;

	boolean hasChecks;

	public SectionBuilder(QTStatusText statusText, BaseConverter baseConverter,
			ColumnDetector columnDetector, float pageHeight2, float pageWidth2) {
		logger = baseConverter;
		pageHeight = pageHeight2;
		pageWidth = pageWidth2;
		settings = columnDetector;
	}

	public final void collapseTitles() {
		Iterator iterator = sections.iterator();
		while (iterator.hasNext()) {
			Section rowSection = (Section) iterator.next();
			boolean bPrevous = rowSection.type.equals("credits");
			bPrevous = rowSection.type.equals("debits");
			bPrevous = rowSection.type.equals("trans");
			bPrevous = rowSection.type.equals("sav");
		}
	}

	/**
	 * Requires a non-empty rowList on the first call, because the account seed reads row 0. Body
	 * rows (hasHeader) are appended to the open section. The other rows may become a pending title
	 * or a column header, and a pending marker closes the open section, so the next body row
	 * starts or reuses one.
	 */
	public final void buildSections(ArrayList rowList, TreeSet currencyColumns,
			ArrayList avgColumns, ArrayList allColumns, Row2 firstSectionRow,
			boolean isFirstParsedPage) {
		ArrayList tempSections = new ArrayList();
		Row2 titleRow = null;
		Row2 columnHeaderRow = null;
		Row2 knownTitleRow = null;
		Row2 sectionEndRow = null;
		Row2 previousRow = null;
		Row2 lastTransactionRow = null;
		Section currentSection = null;
		Section lastNewSection = null;
		String rowTxt = "";
		int pageNo2 = -1;
		int bensureNewSection = 0;
		if (accounts.size() == 0) {
			accounts.add(new Section(this, (Row2) rowList.get(0), "acct"));
		}
		Iterator iterator = rowList.iterator();
		while (iterator.hasNext()) {
			Row2 row = (Row2) iterator.next();
			// Rows flagged hasHeader are the section's body rows. The first one after a break
			// decides which section they join.
			if (row.hasHeader) {
				if (currentSection == null) {
					if (knownTitleRow != null) {
						titleRow = knownTitleRow;
					}
					// Looks up to 11 rows back for a row whose description cells line up with the
					// currency columns.
					if (columnHeaderRow == null) {
						columnHeaderRow = findBestPriorRow(row, rowList,
								currencyColumns, null);
					}
					// Reuses the most recent new section when its start text matches the pending
					// title, or, with no title, when its alternate start text matches the column
					// header. This keeps a heading repeated over a table from splitting the table.
					if (lastNewSection != null
							&& (titleRow != null
									&& lastNewSection.startRow.text
											.equals(titleRow.text) || titleRow == null
									&& columnHeaderRow != null
									&& lastNewSection.altStartRow != null
									&& lastNewSection.altStartRow.text
											.equals(columnHeaderRow.text))) {
						currentSection = lastNewSection;
					} else {
						// rowTxt is already set when the pending title is the start row of a known
						// section, and that type is kept.
						if (rowTxt.length() == 0) {
							boolean haveBalance = false;
							boolean haveSignIndicator = false;
							boolean haveTransactionAmt = false;
							if (titleRow != null) {
								for (Iterator iterator2 = titleRow.cells
										.iterator(); iterator2.hasNext();) {
									TextCell cell = (TextCell) iterator2.next();
									Iterator iterator3 = cell.words.iterator();
									while (iterator3.hasNext()) {
										Word word = (Word) iterator3.next();
										if (fuzzyContainsAny(word.lowerCaseText,
												StatementExtractor.creditWords))
											haveSignIndicator = true;
										if (fuzzyContainsAny(word.lowerCaseText,
												StatementExtractor.debitWords))
											haveTransactionAmt = true;
									}
								}

								// The XOR yields "trans" when the title holds both credit and
								// debit words or neither. Only a one-sided title gives "credits"
								// or "debits".
								if (!(haveSignIndicator ^ haveTransactionAmt))
									rowTxt = "trans";
								else if (haveSignIndicator)
									rowTxt = "credits";
								else if (haveTransactionAmt)
									rowTxt = "debits";
							}
							if (rowTxt.length() == 0 && columnHeaderRow != null) {
								for (Iterator iterator2 = columnHeaderRow.cells
										.iterator(); iterator2.hasNext();) {
									TextCell cell = (TextCell) iterator2.next();
									Iterator iterator3 = cell.words.iterator();
									while (iterator3.hasNext()) {
										Word word = (Word) iterator3.next();
										if (fuzzyContainsAny(word.text,
												StatementExtractor.balanceWords))
											haveBalance = true;
										if (fuzzyContainsAny(word.lowerCaseText,
												StatementExtractor.creditWords))
											haveSignIndicator = true;
										if (fuzzyContainsAny(word.lowerCaseText,
												StatementExtractor.debitWords))
											haveTransactionAmt = true;
									}
								}
								// A balance column raises the column threshold from 2 to 3. For
								// example, two currency columns under a header with a balance word
								// give 2 < 3, so the type falls to the credit/debit word checks.
								if (allColumns.size() >= (2 + (haveBalance ? 1
										: 0)))
									rowTxt = "trans";
								if (allColumns.size() >= (2 + (haveBalance ? 1
										: 0))
										|| haveSignIndicator && haveTransactionAmt)
									rowTxt = "trans";
								else if (haveSignIndicator)
									rowTxt = "credits";
								else if (haveTransactionAmt)
									rowTxt = "debits";
							}
							// With no title and no column header, the section defaults to "trans".
							if (rowTxt.length() == 0)
								rowTxt = "trans";
						}
						// The start row is the title if there is one, else the column header, else
						// the body row itself.
						currentSection = new Section(this,
								titleRow != null ? titleRow
										: columnHeaderRow != null ? columnHeaderRow
												: row, rowTxt);
						currentSection.altStartRow = columnHeaderRow;
						tempSections.add(currentSection);
						lastNewSection = currentSection;
					}
				}
				// Clearing the pending markers means a later break needs a new title or header
				// row.
				columnHeaderRow = null;
				titleRow = null;
				knownTitleRow = null;
				lastTransactionRow = row;
				sectionEndRow = row;
				currentSection.addRow(row);
			} else if (!row.hasSign
					|| row.topY % 1000F < pageHeight * 0.5 && row.pageNo == 0) {
				// A row that already starts a kept section becomes the known title with that
				// section's type. lastNewSection is cleared so the section is not merged into the
				// previous one.
				Iterator tempSectionIt = sections.iterator();
				while (tempSectionIt.hasNext()) {
					Section tempSection = (Section) tempSectionIt.next();
					if (tempSection.startRow.equals(row)) {
						knownTitleRow = row;
						rowTxt = tempSection.type;
						lastNewSection = null;
					}
				}

				// A checks row with currency and date, or any row with two or more currency cells,
				// forces the pending markers to reset below.
				if (rowTxt == "checks" && row.hasCurrency && row.hasDate)
					bensureNewSection = 1;
				if (row.currencyCount >= 2)
					bensureNewSection = 1;
				if (knownTitleRow == null) {
					rowTxt = "";
					boolean isHeader = false;
					// Title candidates have one cell, or two cells near the page start spaced more
					// than a quarter of the page width apart.
					if (row.cells.size() == 1
							|| row.cells.size() == 2
							&& row.isNearPageStart()
							&& ((TextCell) row.cells.last()).start
									- ((TextCell) row.cells.first()).end > pageWidth * 0.25) {
						float leftGap = ((TextCell) row.cells.first()).start;
						float rightGap = row.page.width
								- ((TextCell) row.cells.last())
										.end;
						// Example: weightedAvg 5 with gaps 100 and 110 passes, because both exceed
						// 40 and they differ by 10, which is less than 20.
						boolean centerCheck = leftGap > 8F * row.weightedAvg
								&& rightGap > 8F * row.weightedAvg
								&& Math.abs(leftGap - rightGap) < 4F * row.weightedAvg;
						// A section title is centered (or sits near the page start) and is set apart from the row above
						if ((centerCheck || !isFirstParsedPage
								&& row.isNearPageStart())
								&& !StatementExtractor.ignoredHeaderPattern.matcher(
										row.lowerText).find()
								&& row.topY % 1000F < pageHeight * 0.95
								&& (previousRow == null
										|| row.topY - previousRow.topY > 2.0F * row.fontSize)) {
							titleRow = row;
							isHeader = true;
						}
					}
					// Column-header candidates have no currency and no date, at least three cells,
					// and match the date header pattern but not the continued pattern.
					if (!isHeader
							&& (!row.hasCurrency && !row.hasDate
									&& row.cells.size() >= 3
									&& StatementExtractor.dateHeaderPattern.matcher(
											row.lowerText).find()
									&& !StatementExtractor.continuedHeaderPattern.matcher(
											row.lowerText).find())) {
						int longWords = 0;
						boolean longSection = false;
						boolean hasAmountColumn = false;
						boolean hasDateColumn = false;
						Iterator iterator2 = row.cells.iterator();
						while (iterator2.hasNext()) {
							TextCell cell = (TextCell) iterator2.next();
							if (cell.text.length() > 15)
								longWords++;
							if (cell.text.length() > 40)
								longSection = true;
							Iterator iterator4 = avgColumns.iterator();
							while (iterator4.hasNext()) {
								Column col = (Column) iterator4.next();
								if (col.fitsCell(cell, 1))
									hasAmountColumn = true;
							}
							iterator4 = allColumns.iterator();
							while (iterator4.hasNext()) {
								Column col = (Column) iterator4.next();
								if (col.fitsCell(cell, 1))
									hasDateColumn = true;
							}
						}
						// Accepted as a header only if at most one cell is over 15 characters,
						// none is over 40, and its cells fit both an average column and some
						// column.
						if (longWords <= 1 && !longSection && hasAmountColumn
								&& hasDateColumn)
							columnHeaderRow = row;
					}
				}
				// A page change always drops the pending title and header, so headings never carry
				// across pages.
				if (row.pageNo != pageNo2)
					bensureNewSection = 1;
				if (bensureNewSection != 0) {
					knownTitleRow = columnHeaderRow = titleRow = null;
					bensureNewSection = 0;
				}
				// sectionEndRow is the last body row, so the closed section ends before the title
				// or header that closed it.
				if (currentSection != null
						&& (knownTitleRow != null || titleRow != null || columnHeaderRow != null)) {
					currentSection.endRow = sectionEndRow;
					currentSection = null;
				}
			}
			pageNo2 = row.pageNo;
			previousRow = row;
		}
		logger.log("\n==> Transaction sections from transaction rows:");
		Iterator rowIt = tempSections.iterator();
		while (rowIt.hasNext()) {
			Section section = (Section) rowIt.next();
			logger.loga((new StringBuilder(String.valueOf(section.type)))
					.append(": ").append(section.toString()).toString());
		}

		logger.log("");
		this.hasTrans = false;
		this.hasDebits = false;
		this.hasCredits = false;
		// Each kept section is matched to the last account starting at or above it, or to the
		// first account if all start below. That account takes the section's endRow. Flags build
		// up top to bottom, so a "sav" section is dropped only when no credits, debits or trans
		// section came before it.
		Iterator iter = sections.iterator();
		do {
			if (!iter.hasNext())
				break;
			Section section = (Section) iter.next();
			Iterator iterator5 = accounts.iterator();
			while (iterator5.hasNext()) {
				Section accountSection = (Section) iterator5.next();
				if (section.startRow.topY >= accountSection.startRow.topY)
					section.matchedSection = accountSection;
				if (section.startRow.topY < accountSection.startRow.topY) {
					if (section.matchedSection == null)
						section.matchedSection = accountSection;
					break;
				}
			}

			section.matchedSection.endRow = section.endRow;
			chosenSections.add(section.matchedSection);
			// The range keeps sections starting from 15 rows before firstSectionRow through the
			// last body row. For example, with firstSectionRow at index 40 and the last body row
			// at 90, a start at index 20 is removed.
			if (section.type.equals("sav") && !hasCredits && !hasDebits
					&& !hasTrans)
				iter.remove();
			else if (section.type == "credits" || section.type == "debits"
					|| section.type == "trans")
				if (rowList.indexOf(section.startRow) >= rowList
						.indexOf(firstSectionRow) - 15
						&& rowList.indexOf(section.startRow) <= rowList
								.indexOf(lastTransactionRow)) {
					hasCredits |= section.type == "credits";
					hasDebits |= section.type == "debits";
					hasTrans |= section.type == "trans";
				} else {
					logger.loga((new StringBuilder(
							"Removing section outside range ("))
							.append(rowList.indexOf(section.startRow))
							.append(" vs ").append(rowList.indexOf(firstSectionRow))
							.append("-").append(rowList.indexOf(lastTransactionRow))
							.append(") ").append(section.toString())
							.toString());
					iter.remove();
				}
		} while (true);
		ColumnDetector columnsettings = settings;
		if (allColumns.size() == 1
				|| allColumns.size() == 2
				&& ((Column) allColumns.get(1))
						.hasOther) {
			Column firstColumn = (Column) allColumns.get(0);
			if (firstColumn.hasCredit || firstColumn.hasNegative)
				;
		} else if (allColumns.size() == 2
				|| allColumns.size() == 3
				&& ((Column) allColumns.get(2))
						.hasOther) {
			Column firstColumn = (Column) allColumns.get(0);
			Column secondColumn = (Column) allColumns.get(1);
			if (!firstColumn.hasCredit && !firstColumn.hasNegative && !secondColumn.hasCredit
					&& !secondColumn.hasNegative) {
				int firstRowCount = firstColumn.rows.size();
				int secondRowCount = secondColumn.rows.size();
				if ((firstRowCount > 0) & (secondRowCount > 0)
						&& firstRowCount + secondRowCount == columnsettings.rowCount)
					;
			}
		}
		// previousSection is the last kept section whose start index is not past this one's. Set
		// order is topY, so the walk stops at the first kept section further down the list.
		for (Iterator iter2 = tempSections.iterator(); iter2.hasNext();) {
			Section section = (Section) iter2.next();
			boolean addRow = false;
			boolean ignoreRow = false;
			int sectionStartIndex = rowList.indexOf(section.startRow);
			Section previousSection = null;
			Iterator sectionIt = sections.iterator();
			do {
				if (!sectionIt.hasNext())
					break;
				Section cvi = (Section) sectionIt.next();
				if (rowList.indexOf(cvi.startRow) > sectionStartIndex)
					break;
				previousSection = cvi;
			} while (true);
			// With no predecessor, a provisional section is merged into the first kept section
			// when the types match.
			if (previousSection == null && sections.size() > 0
					&& ((Section) sections.first()).type.equals(section.type)) {
				ignoreRow = true;
				((Section) sections.first()).merge(section);
			} else if (previousSection != null
					&& previousSection.rows.size() > 0
					&& (previousSection.type == section.type || ((previousSection.type
							.equals("credits")
							|| previousSection.type.equals("debits") || previousSection.type
							.equals("fees"))
							&& ((Row2) previousSection.rows.get(0))
									.equals(section.rows.get(0))))) {
				ignoreRow = true;
				previousSection.merge(section);
			} else if (section.type == "credits" && !hasCredits
					|| section.type == "debits"
					|| section.type == "trans" && !hasTrans)
				addRow = true;
			else if (previousSection != null
					&& previousSection.rows.contains(section.rows.get(0))) {
				ignoreRow = true;
				previousSection.merge(section);
			} else if (section.type == "trans" && hasCredits && hasDebits)
				addRow = false;
			// By operator precedence, "acct" sections are always rejected, and "sav" sections only
			// once trans, or both credits and debits, are known.
			if ((hasTrans || hasDebits && hasCredits)
					&& section.type.equals("sav") || section.type.equals("acct")) {
				logger.log((new StringBuilder(
						"Rejected because another account "))
						.append(section.type).append(": ")
						.append(section.toString()).toString());
				ignoreRow = true;
				addRow = false;
			}
			// Merged or rejected sections leave tempSections. Those neither added nor merged are
			// logged as unused.
			if (ignoreRow)
				iter2.remove();
			if (addRow) {
				hasCredits |= section.type == "credits";
				hasDebits |= section.type == "debits";
				hasTrans |= section.type == "trans";
				logger.log((new StringBuilder("Adding ")).append(section.type)
						.append(": ").append(section.toString()).toString());
				sections.add(section);
			} else if (!ignoreRow)
				logger.loga((new StringBuilder("Unused Trans section "))
						.append(section.toString()).toString());
		}

		// When neither trans nor both credits and debits exist, a trans section is forced.
		// allColumns must be non-empty here unless hasCredits is set, because column 0 is read.
		if (!hasTrans
				&& (!hasCredits || !hasDebits)
				&& (hasCredits
						|| allColumns.size() > 1
						|| ((Column) allColumns
								.get(0)).hasNegative || ((Column) allColumns
						.get(0)).hasCredit)) {
			// Credits sections are dropped, and the forced trans section starts one row above the
			// last occurrence of firstSectionRow. A positive index is needed so that row exists.
			int lastRowIndex = rowList.lastIndexOf(firstSectionRow);
			if (lastRowIndex > 0) {
				Iterator iterator6 = sections.iterator();
				while (iterator6.hasNext()) {
					if (((Section) iterator6.next()).type == "credits")
						iterator6.remove();
				}
				logger.log((new StringBuilder(
						"Forcing a transaction section because only had "))
						.append(hasCredits ? "credits" : "debits")
						.append(", currency cols: ")
						.append(allColumns.size())
						.append(", plus/mins ")
						.append(!((Column) allColumns
								.get(0)).hasNegative
								&& !((Column) allColumns
										.get(0)).hasCredit ? "false"
								: "true").append(", checks: ").append(hasChecks)
						.toString());
				sections.add(new Section(this,
						(Row2) rowList.get(lastRowIndex - 1),
						"trans"));
			}
		}
		// When all three kinds exist, trans sections below the first debits, credits or fees
		// section are removed top to bottom, along with any trans section that has no rows.
		if (hasTrans && hasCredits && hasDebits) {
			boolean stripTrans = false;
			Section section;
			for (Iterator iterator7 = sections.iterator(); iterator7.hasNext();) {
				section = (Section) iterator7.next();
				if (section.type == "debits" | section.type == "credits"
						| section.type == "fees")
					stripTrans = true;
				if (section.type == "trans" && (stripTrans
						| section.rows.size() == 0))
					iterator7.remove();
			}

		}
		logState("Sections after resolving transaction sections");
	}

	/**
	 * With no checks, every "checks" section is removed. Otherwise the last checks section ends at
	 * checkRow. After that, each run of adjacent same-type sections is merged into its topmost
	 * member.
	 */
	final void applyChecks(ArrayList checks, Row2 checkRow) {
		if (checks.size() == 0) {
			Iterator iterator = sections.iterator();
			do {
				if (!iterator.hasNext())
					break;
				Section section = (Section) iterator.next();
				if ("checks".equals(section.type))
					iterator.remove();
			} while (true);
		}
		Section checkSection = null;
		Iterator iterator1 = sections.iterator();
		do {
			if (!iterator1.hasNext())
				break;
			Section section1 = (Section) iterator1.next();
			if (section1.type.equals("checks"))
				checkSection = section1;
		} while (true);
		if (checks.size() > 0) {
			CellCheck check;
			for (Iterator iterator2 = checks.iterator(); iterator2.hasNext(); logger
					.log((new StringBuilder("Checks found: ")).append(
							check.toString()).toString()))
				check = (CellCheck) iterator2.next();

			if (checkSection != null)
				checkSection.endRow = checkRow;
		} else if (checkSection != null)
			checkSection.type = "debits";
		// Set order is topY, so only neighbours top to bottom merge. Two "debits" sections split
		// by a "credits" one stay apart.
		Section lastSection = null;
		Iterator iterator3 = sections.iterator();
		do {
			if (!iterator3.hasNext())
				break;
			Section section = (Section) iterator3.next();
			if (lastSection != null && section.type.equals(lastSection.type)) {
				lastSection.merge(section);
				iterator3.remove();
			} else {
				lastSection = section;
			}
		} while (true);
		collapseTitles();
		logState("Section titles collasped");
	}

	/**
	 * Counts the non-empty credits, debits and trans sections and records the first two types.
	 * Empty ones are removed, except that an empty credits section is counted and kept when
	 * currency columns exist.
	 */
	final void finalizeSections(ArrayList rows, ArrayList currencyColumns) {
		int rowCount;
		int count;
		rowCount = count = 0;
		if (sections.size() > 0) {
			Section lastSection = null;
			Iterator i = sections.iterator();
			String sectionsOrder[] = new String[2];
			do {
				if (!i.hasNext())
					break;
				Section section = (Section) i.next();
				if ("credits".equals(section.type)
						|| "debits".equals(section.type)
						|| "trans".equals(section.type))
					if (section.rows.size() > 0) {
						if (count < 2)
							sectionsOrder[count] = section.type;
						count++;
						rowCount += section.rows.size();
						lastSection = section;
					} else if ("credits".equals(section.type)
							&& currencyColumns.size() > 0)
						count++;
					else
						i.remove();
			} while (true);
			// Example: credits with 10 rows and trans with 15 rows over 25 rows in all turn the
			// trans section into debits. Two sections covering every row mark debits as present.
			if ((count == 2) && (rowCount == rows.size())) {
				if (("credits".equals(sectionsOrder[0])
						&& "trans".equals(sectionsOrder[1])))
					lastSection.type = "debits";
				hasDebits = true;
			}
		}
		// With fewer than two sections, the credit and debit flags are cleared.
		if (sections.size() < 2) {
			hasDebits = false;
			hasCredits = false;
		}
		logState("Final Sections");
	}

	/**
	 * Acts only when exactly one section exists and its start row carries currency or a date. Both
	 * start rows are then moved to the given row.
	 */
	final void adjustSingleSection(Row2 sectionRowStartRow) {
		if (sections.size() != 1)
			return;
		Section section = (Section) sections.first();
		if (section.startRow.hasCurrency || section.startRow.hasDate) {
			section.altStartRow = sectionRowStartRow;
			section.startRow = sectionRowStartRow;
		}
	}

	/**
	 * Walks the sections top to bottom. hasSection is set by a credits section, hasChildSection by
	 * debits, hasGreatGrandChildSection by trans, and hasGrandChildSection by a "sav" section seen
	 * before any of those.
	 */
	final String guessSectionType(String sectionType, Row2 transactionRow) {
		String guessedType = "";
		boolean hasSection = false;
		boolean hasChildSection = false;
		boolean hasGrandChildSection = false;
		boolean hasGreatGrandChildSection = false;
		Iterator iterator = sections.iterator();
		while (iterator.hasNext()) {
			Section section = (Section) iterator.next();
			if (section.type.equals("credits"))
				hasSection = true;
			if (section.type.equals("debits"))
				hasChildSection = true;
			if (section.type.equals("trans"))
				hasGreatGrandChildSection = true;
			if (section.type.equals("checks"))
				;
			if (section.type.equals("sav") && !hasSection
					&& !hasChildSection && !hasGreatGrandChildSection)
				hasGrandChildSection = true;
			// Sections at or above the row set the guess. The exception is a trans section that
			// follows both credits and debits while the guess is already credits or debits. Once a
			// credits, debits or trans section is seen, a "sav" or "brok" guess returns at once.
			if (transactionRow.topY >= section.startRow.topY) {
				if (section.type != "trans" || !hasSection || !hasChildSection
						|| guessedType != "credits" && guessedType != "debits")
					guessedType = section.type;
				if (section.type == "sav" && hasGrandChildSection)
					guessedType = "trans";
				if ((hasSection || hasChildSection || hasGreatGrandChildSection)
						&& ("sav".equals(guessedType) || "brok".equals(guessedType)))
					return guessedType;
			}
		}

		// The caller's non-empty type wins only when no trans section and not both credits and
		// debits are seen, checks do not go with either credits or debits, and the guess is not
		// "balance" once credits or debits exist.
		if (sectionType.length() > 0
				&& ((!hasSection || !hasChildSection)
						&& (!hasChecks || !hasSection)
						&& (!hasChecks || !hasChildSection)) && !hasGreatGrandChildSection
				&& (!hasSection && !hasChildSection
						|| !guessedType.equals("balance")))
			return sectionType;
		else
			return guessedType;
	}

	/**
	 * Picks the last non-checks section, in top-to-bottom order, that starts strictly above the
	 * row, and appends the row to it. Returns null when there is none.
	 */
	final Section findSectionBefore(Row2 row2) {
		Section prvsSection = null;
		Section shortSection = null;
		Iterator iterator = sections.iterator();
		do {
			if (iterator.hasNext() != true)
				break;
			prvsSection = (Section) iterator.next();
			if (prvsSection.type != "checks"
					&& row2.topY > prvsSection.startRow.topY)
				shortSection = prvsSection;
		} while (true);
		if (shortSection != null)
			shortSection.addRow(row2);
		return shortSection;
	}

	/**
	 * Each part is matched against every candidate by bounded Levenshtein distance. The first
	 * match within the threshold returns true.
	 */
	private static boolean fuzzyContainsAny(String s, String candidates[]) {
		String parts[];
		// The string is split only at a slash with five non-space characters before it and either
		// five or more non-space characters or a hyphen after it. A trailing "s" is then stripped
		// from each part.
		int j = (parts = s.split("(?<=\\S\\S\\S\\S\\S)\\/(?=\\S{5,}|\\-)")).length;
		for (int i1 = 0; i1 < j; i1++) {
			String part = parts[i1];
			if (part.endsWith("s"))
				part = part.substring(0, part.length() - 1);
			int i = candidates.length;
			for (int k = 0; k < i; k++) {
				String candidate = candidates[k];
				int minLength = Math.min(part.length(), candidate.length());
				// The threshold is inclusive. Shorter lengths allow 1, 2 or 3 edits. From 10
				// characters up it is 40% rounded down, so a minimum length of 12 allows 4.
				int shortCircuit = minLength < 10 ? minLength >= 7 ? 3 : minLength >= 4 ? 2 : 1
						: (int) (minLength * 0.4);
				// a negative distance means the threshold was exceeded
				if (StringUtils.getLevenshteinDistance(part, candidate, shortCircuit) >= 0)
					return true;
			}

		}

		return false;
	}

	/**
	 * Returns null when the row is not in rowList, since the scan then starts at index -2.
	 */
	static Row2 findBestPriorRow(Row2 row, ArrayList rowList,
			TreeSet currencyColumns, Column column) {
		int rowIndex = rowList.indexOf(row);
		Row2 bestRow = null;
		int maxMatches = 0;
		Row2 prevRow;
		// Scans at most 11 rows upward. It stops at a row with four or more currency cells, or,
		// once a candidate has 3 or more matches, at a row with currency or a date.
		for (int index = rowIndex - 1; index >= 0 && index > rowIndex - 12
				&& ((prevRow = (Row2) rowList.get(index)).currencyCount < 4
						&& (!prevRow.hasCurrency && !prevRow.hasDate || maxMatches < 3)); index--) {
			if (!StatementExtractor.continuedHeaderPattern.matcher(prevRow.lowerText).find()) {
				int j = 0;
				boolean amountFound = false;
				columns: for (Iterator iterator1 = currencyColumns
						.iterator(); iterator1.hasNext();) {
					Column currencyColumn = (Column) iterator1.next();
					for (Iterator iterator2 = prevRow.cells.iterator(); iterator2.hasNext();) {
						TextCell cell = (TextCell) iterator2.next();
						// an amount left of the given column means this is not a header row
						if (cell.isCurrencyCell && (column == null
								|| cell.start < column.right)) {
							amountFound = true;
							break columns;
						}
						// Each currency column counts at most once, when some description cell
						// fits it.
						if (currencyColumn.fitsCell(cell, 0) && cell.isDescription) {
							j++;
							break;
						}
					}
				}
				if (amountFound)
					continue;

				// The score is capped at the row's cell count. A strict > keeps the nearest row on
				// ties, and a score covering every currency column ends the search.
				int k = Math.min(prevRow.cells.size(), j);
				if (k > maxMatches) {
					maxMatches = k;
					bestRow = prevRow;
				}
				if (k >= currencyColumns.size())
					break;
			}
		}

		return bestRow;
	}

	/**
	 * Removes every section whose start row equals the row by Row2.equals.
	 */
	final void removeSectionsFor(Row2 row) {
		Iterator iterator = sections.iterator();
		do {
			if (!iterator.hasNext())
				break;
			Section curSection = (Section) iterator.next();
			if (curSection.startRow.equals(row))
				iterator.remove();
		} while (true);
	}

	final void logState(String msg) {
		logger.log((new StringBuilder("\n======> ")).append(msg).append("\n")
				.append(toString()).append("\n").toString());
	}

	@Override
	public final String toString() {
		String msg = "";
		for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
			Section section = (Section) iterator.next();
			msg = (new StringBuilder(String.valueOf(msg))).append(section.type)
					.append(": ").append(section.toString()).toString();
		}

		return msg;
	}

	@Override
	public final Iterator iterator() {
		return sections.iterator();
	}

	/**
	 * Returns false and leaves the set as it is when a section with the same start topY is already
	 * present.
	 */
	final boolean addSection(Section section) {
		return sections.add(section);
	}

	final int sectionCount() {
		return sections.size();
	}

	/**
	 * Throws NoSuchElementException when no section exists.
	 */
	final Section lastSection() {
		return (Section) sections.last();
	}

}
