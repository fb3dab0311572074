/*
 * Builds and narrows down the column layout of a statement from its parsed rows. extractColumns
 * walks the rows once per pass. It filters out summary, skippable and out-of-range rows and
 * carries a date forward onto undated rows. Each remaining cell goes to the first Column that
 * accepts it, or starts a new Column; the call also records the first row used and how many rows
 * were used, which getFirstRow and getRowCount read back afterwards. selectColumns then picks the
 * main date column and possibly one neighbor, and pickColumnGroup picks a main currency column
 * plus its adjacent currency columns. mergeColumns and absorbNarrowColumns fold overlapping
 * columns together, and removeEmptyColumns drops the columns those merges leave without rows.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.QTStatusText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Detects and manages columns in statements.
 *
 * Handles column discovery, merging, and selection based on
 * row patterns, amount alignment, and section context.
 */
public final class ColumnDetector {

  // Shared state from parent
  private BaseConverter logger;
  private OptionsPDF options;
  private boolean strict;

  // Detection state
  private Row2 firstRow;
  /**
   * Number of rows that fed columns during the last extractColumns call; it is reset at the start
   * of each call.
   */
  int rowCount;

  /**
   * The text argument is not kept; strict disables summary-row detection in extractColumns.
   */
  ColumnDetector(QTStatusText text, BaseConverter logger, OptionsPDF options,
      boolean strict) {
    this.logger = logger;
    this.options = options;
    this.strict = strict;
  }

  /**
   * Extracts columns from categorized row groups.
   */
  public final TreeSet extractColumns(StatementParser parser, SectionBuilder builder,
      ArrayList rows, boolean mergeFirst, float maxFontSize, float maxX, int pass) {

    // Columns created during the loop are tested against later cells, so early rows seed the
    // column set.
    TreeSet scols = new TreeSet(); // Columns, sorted
    rowCount = 0;
    int firstPageNo = 9999;
    firstRow = null;
    boolean haveTrans = false, haveCredits = false, haveDebits = false, altPayee = false;
    // Stays false only when pass is below 2 and a start pattern longer than 5 characters is set;
    // e.g. pass 0 with a 7-character pattern waits for a matching row, while pass 2 starts at the
    // first row.
    boolean haveEntries = (pass < 2) && (options.startPattern != null)
        && (options.startPattern.length() > 5) ? false : true;
    TextCell currentDate = null, boldCell = null;
    Row2 row2 = null, prev = null;
    int rowsSinceDate = 0, lastPageNo = 0;
    String currentSection = "";

    // Start each section with an empty row list
    Iterator iter = builder.iterator();
    // Gives every section a fresh row list before this pass.
    while (iter.hasNext())
      ((Section) iter.next()).rows = new ArrayList();

    // Assemble columns from rows
    rowLoop:
    for (Row2 row : (ArrayList<Row2>) rows) {

      // wait until start pattern found, if defined
      if (!haveEntries && row.normalizedText.matches(options.startPattern))
        haveEntries = true;

      // Bold rows include summary rows marked bold on an earlier pass, so they are skipped here.
      if (!haveEntries || row.hasSign || row.hasBold)
        continue;

      // Done looking after we get to the end pattern
      if (row.normalizedText.matches(options.endPattern))
        break;

      TextCell dateCell = null;
      // The section type drives most of the decisions below: stopping, date resets and which rows
      // may create columns.
      String sectionType = builder.guessSectionType("trans", row);
      // Stop at savings or brokerage sections once transactions were seen
      if (haveTrans && ("sav".equals(sectionType) || "brok".equals(sectionType)))
        break;

      // Restart the date distance count on a new page
      if (row.pageNo != lastPageNo) {
        lastPageNo = row.pageNo;
        // A negative count gives a new page some slack: the overlap check below needs a count of 0
        // or more, and the carried date now expires after 20 rows instead of 12.
        rowsSinceDate = -8;
      }

      // Drop the current date once a row overlaps it
      if (currentDate != null && rowsSinceDate >= 0 && row.overlapsCell(currentDate))
        currentDate = null;

      // On later passes, a dated amount row that follows a description-only row (see altPayee
      // below) is flagged so that the row above is logged as its leading payee.
      if ((pass > 0) && row.hasDate && row.hasCurrency && altPayee)
        row.hasOther = true;
      altPayee = false;

      // Summary rows must not have quantities
      boolean summaryRow = false, checkForNewDate = false;
      // Summary candidates have as many dates as amounts, no quantities and short cells; strict
      // mode never treats a row as a summary.
      if (!row.hasBold && row.hasDate && row.hasCurrency && !row.hasQuantity &&
          (row.currencyCount == row.dateCount) &&
          (row.longestCell <= 18) && !strict) {
        boolean summaryAllowed = true;
        // Described rows may carry only total, reference or "credits" text; undescribed rows need
        // an even cell count, such as date and amount pairs.
        if (row.hasDescription) {
          for (TextCell cell : (TreeSet<TextCell>) row.cells) {
            if (cell.isDescription && !cell.isTotal &&
                !cell.isRefno && !cell.lowerText.equals("credits"))
              summaryAllowed = false;
          }
        }
        else if (row.cells.size() % 2 != 0)
          summaryAllowed = false;

        if (summaryAllowed) {
          TextCell[] cells = matchAmounts(row, StatementExtractor.columnOrderDefault);
          // A summary row is one whose cells fill the fourth slot of the default order.
          summaryRow = cells[3] != null;
          // Half the dates and currencies of the previous summary row
          if (row2 != null && row.dateCount << 1 == row2.dateCount &&
              row.currencyCount << 1 == row2.currencyCount)
            summaryRow = true;
        }
      }
      // Cleared on every row, so the half-count test only compares adjacent rows.
      row2 = null;

      // Check for summary credits line
      if (summaryRow) {
        if (firstRow == null)
          firstRow = row;
        if ((pass > 0) && "credits".equals(sectionType)) {
          row.hasBold = true;
          logger.loga("DD Row " + row.toString());
          row2 = row;
        }
        continue;
      }

      // A carried date expires once more than 11 rows pass without a new one.
      if (++rowsSinceDate > 11)
        currentDate = null;

      // On pass 0, forces the row past the filter below in three cases. The first is a dated row
      // whose first cell is an amount, with two amounts, starting beyond 30% of the width under a
      // row that starts in the left 10%. The second is an undated row with a quantity. The third
      // is an undescribed row that overlaps, vertically, the described row above it.
      if (pass == 0 && (row.firstCell().isCurrencyCell && row.hasDate
            && row.currencyCount == 2
            && prev != null && prev.startX < maxX * 0.1f
            && row.firstCell().start > maxX * 0.3f
          || !row.hasDate && row.hasQuantity
          || prev != null && !row.hasDescription && prev.hasDescription && row.topY < prev.bottomY))
        checkForNewDate = true;

      // Drops rows without amounts on later passes and rows with no description, reference or
      // other text; prev is cleared so the next row does not compare against a dropped row.
      if ((!row.hasCurrency && (pass != 0) ||
          !row.hasDescription && !row.hasRefno && !row.hasOther) && !checkForNewDate) {
        // A description-only row is remembered only when mergeFirst is set.
        altPayee = mergeFirst && row.hasDescription && !row.hasCurrency;
        prev = null;
        continue;
      }

      prev = row;

      // Reset date if the dated row has no date cell
      if (row.hasDate && row.lastCell == null)
        currentDate = null;

      // Reset date on section change
      if (!currentSection.equals(sectionType)) {
        currentSection = sectionType;
        currentDate = null;
      }

      // Rows with opening or closing balances, a payment due or a configured total pattern are
      // skipped.
      if (hasSkippableItem(row))
        continue;

      // If no date, carry the current date over when the row lines up with the label cell
      if (!row.hasDate) {
        // An undated row is kept only while a date is carried and the row lines up with the label
        // cell of the last dated row.
        if (currentDate == null || boldCell == null || !row.overlapsCell(boldCell))
          continue;

        TextCell textCell = null;
        for (TextCell cell0 : (TreeSet<TextCell>) row.cells) {
          if (textCell == null)
            textCell = cell0;

          // Because of operator precedence, the row is skipped when a cell's first word matches
          // the total pattern or any word matches the subtotal pattern.
          for (Word word : (TreeSet<Word>) cell0.words)
            if (word.equals(cell0.words.first()) &&
                StatementExtractor.totalPattern.matcher(word.lowerCaseText).find() ||
                StatementExtractor.subtotalPattern.matcher(word.lowerCaseText).find())
              continue rowLoop;

          // The row is also skipped when its single amount cell has no digit, or when a cell
          // overlaps enough with the carried date cell.
          if (row.currencyCount == 1 && cell0.isCurrencyCell && !cell0.hasDigit ||
              cell0.overlapsEnough(currentDate))
            continue rowLoop;
        }

        // Ignore date if the label cell has a different font from the first cell
        if (Math.abs(boldCell.fontSize - textCell.fontSize) <= textCell.fontSize * StatementParser.RATIO_SMALL) {
          dateCell = currentDate;
          if (pass > 0) {
            // On later passes the row itself is changed to carry the date, so later stages see it
            // as a dated row.
            row.lastCell = currentDate;
            row.hasDate = true;
          }
          rowsSinceDate = 0;
          if (pass > 0)
            logger.loga("Adding implicit date of " + currentDate.text + " to row: " + row.toString());
        }
      }
      else
        boldCell = (pass == 0) ? row.collapseLabel() : row.findLabelCell();

      if ("credits".equals(sectionType))
        haveCredits = true;
      if ("debits".equals(sectionType))
        haveDebits = true;
      // haveTrans latches once credits, debits or a transactions section is seen; it decides where
      // the loop stops.
      if (haveCredits || haveDebits || "trans".equals(sectionType))
        haveTrans = true;

      // Checks, balance and pos sections never feed columns.
      if (!sectionType.equals("checks") && !sectionType.equals("balance") && !sectionType.equals("pos")) {
        rowCount++;
        firstPageNo = Math.min(firstPageNo, row.pageNo);
        if (firstRow == null)
          firstRow = row;
        if (pass > 0)
          logger.loga(String.valueOf(sectionType) +
              (row.fontSize == maxFontSize ? "=" : row.fontSize < maxFontSize ? "<" : ">") +
              " " + row.toString());
        // On later passes the row's date cell, possibly the implicit one, is added to its column
        // after the other cells.
        if (pass > 0)
          dateCell = row.lastCell;

        for (TextCell cell0 : (TreeSet<TextCell>) row.cells) {
          // The first date cell seen while no date is carried becomes the carried date.
          if (currentDate == null && cell0.isDateCell) {
            currentDate = cell0;
            rowsSinceDate = 0;
          }
          boolean matched = false;
          for (Column column : (TreeSet<Column>) scols) {
            // Columns are tried in sort order, and the break keeps each cell in one column at
            // most.
            if (column.accepts(cell0, true)) {
              matched = true;
              column.addRow(row, cell0, sectionType);
              break;
            }
          }
          // An unmatched cell starts a new column only in rows without a date cell, or when it is
          // an amount with a nonzero digit; nsf and fees sections never start columns.
          if (!matched && (dateCell == null || cell0.isCurrencyCell && cell0.text.matches(".*[1-9].*"))
              && !sectionType.equals("nsf") && !sectionType.equals("fees"))
            scols.add(new Column(parser, row, cell0, sectionType));
        }

        // Add the carried over date to its column
        if (dateCell != null) {
          // The date goes only into an existing column that accepts it; if none does, it is not
          // recorded.
          for (Column column : (TreeSet<Column>) scols) {
            if (column.accepts(dateCell, true)) {
              column.addRow(row, dateCell, sectionType);
              break;
            }
          }
        }

        builder.findSectionBefore(row);
        if (row.hasOther)
          logger.loga("     Leading payee for " + row.toString());
        continue;
      }

      // Stops at checks once debits were seen, or at a balance section once transactions were
      // seen.
      if (sectionType.equals("checks") && haveDebits || sectionType.equals("balance") && haveTrans)
        break;
    }

    TreeSet columns = new TreeSet();
    for (Column column : (TreeSet<Column>) scols) {
      // Density is computed only for date and currency columns, since selectColumns and later
      // steps read it.
      if (column.isDate || column.isCurrency)
        column.computeDensity(rows);
      columns.add(column);
    }
    return columns;
  }

  /**
   * Selects best columns from preliminary set.
   */
  public static ArrayList selectColumns(TreeSet columns, int maxRows, float maxX, boolean mergeFirst) {
    ArrayList rcList = new ArrayList();
    int foundRows = 0;
    float maxDensity = 9999;
    Column mainColumn = null;

    // First fold together date columns that overlap and share a format, then drop the columns left
    // with no rows.
    if (mergeFirst) {
      for (Column column : (TreeSet<Column>) columns) {
        if (column.isDate) {
          for (Iterator iter2 = columns.tailSet(column, false).iterator(); iter2.hasNext(); ) {
            Column curColumn = (Column) iter2.next();
            if (curColumn.isDate && column.overlapsColumn(curColumn) && column.format.equals(curColumn.format))
              column.merge(curColumn);
          }
        }
      }
      removeEmptyColumns(columns);
    }

    for (Column column : (TreeSet<Column>) columns) {
      // By precedence, a column with one row or none is skipped only when it also has fewer than
      // maxRows rows.
      if (!column.isDate || column.rows.size() <= 1 && column.rows.size() < maxRows)
        continue;

      // Transaction column must have at most 12 transactions per page on average
      if (column.density > 12f)
        continue;

      // Date column must have at least one non-balance row
      Boolean have2 = false;
      // A column whose rows all mention "balance" cannot be the transaction date column.
      for (Row2 row : (ArrayList<Row2>) column.rows)
        if (!row.lowerText.contains("balance"))
          have2 = true;
      if (!have2) continue;

      rcList.add(column);
      // The column with the most rows becomes the main column; on a tie the earlier one in sort
      // order stays.
      if (column.rows.size() > foundRows) {
        foundRows = column.rows.size();
        mainColumn = column;
      }

      if (column.density < maxDensity || column == mainColumn &&
          (column.density <= maxDensity || column.rows.size() > 20)) {
        maxDensity = column.density;
      }
    }

    // With two or more candidates, mainColumn is always set past this point.
    if (rcList.size() <= 1)
      return rcList;

    // Prefer a date column near the left margin if the main one is far right
    if (mainColumn.left > maxX * 0.3) {
      for (Column curColumn : (ArrayList<Column>) rcList) {
        // Exclude column if more than one description overlaps it
        int surplusRows2 = 0;
        for (Column column : (TreeSet<Column>) columns)
          if (column.isDescription && column.overlapsColumn(curColumn))
            surplusRows2++;

        if (surplusRows2 <= 1 && curColumn.left < maxX * 0.2) {
          if (curColumn.rows.size() <= 1 && curColumn.rows.size() < maxRows)
            continue;
          if (!curColumn.equals(mainColumn) && curColumn.rows.size() >= mainColumn.rows.size() * 0.4)
            mainColumn = curColumn;
        }
      }
    }

    // Count rows shared with the main column for each adjacent column
    int[] surplusRows = new int[rcList.size()];
    for (Column column : (ArrayList<Column>) rcList) {
      if (column.equals(mainColumn) || !column.isAdjacentTo(mainColumn, false))
        continue;
      int index = rcList.indexOf(column);
      for (Row2 row1 : (ArrayList<Row2>) mainColumn.rows)
        for (Row2 row2 : (ArrayList<Row2>) column.rows) {
          if (row2.equals(row1))
            surplusRows[index]++;
        }
    }

    int surplusRows2 = 0, desiredIndex = -1, surplusIndex = 0;
    // Picks the neighbor sharing the most rows, the earliest on a tie; desiredIndex stays -1 if no
    // neighbor shares any.
    for (int score : surplusRows) {
      if (score > surplusRows2) {
        surplusRows2 = score;
        desiredIndex = surplusIndex;
      }
      surplusIndex++;
    }

    // When the main column holds all maxRows rows and the best neighbor shares fewer than 75% of
    // them, the main column alone is returned; e.g. 40 rows with 20 shared gives 20 > 10.
    if (maxRows > 0 && mainColumn.rows.size() == maxRows && maxRows - surplusRows2 > maxRows * .25) {
      ArrayList rcList2 = new ArrayList(1);
      rcList2.add(mainColumn);
      return rcList2;
    }

    // Without a sharing neighbor, the first same-format candidate covering more than 55% of the
    // main column's width is merged into it.
    if (maxRows > 0 && desiredIndex < 0) {
      for (Column column : (ArrayList<Column>) rcList) {
        if (mainColumn.equals(column) || !mainColumn.format.equals(column.format) ||
            !(mainColumn.overlapWithColumn(column) > mainColumn.width() * .55f))
          continue;
        mainColumn.merge(column);
        return new ArrayList(Arrays.asList(new Column[] {mainColumn}));
      }
    }

    // Return the main column and, if well supported, its best neighbor
    TreeSet column2 = new TreeSet();
    column2.add(mainColumn);
    // A neighbor is added when it shares at least a third of foundRows, which is the row count of
    // the first main column chosen; e.g. 10 of 30.
    if (desiredIndex >= 0 && surplusRows2 * 3 >= foundRows)
      column2.add(rcList.get(desiredIndex));
    return new ArrayList(column2);
  }

  /**
   * Selects the best column group (currency, description, etc) for a date column.
   */
  static ArrayList pickColumnGroup(TreeSet scols, ArrayList payments, ArrayList debits, String entryType, Row2 revisedLabel, boolean mergeFirst) {
    TreeSet selcolumns = new TreeSet();
    int maxRows = 0;
    Column mainColumn = null;

    // Overlapping currency columns are folded together first, as is done for dates in
    // selectColumns.
    if (mergeFirst) {
      for (Column column : (TreeSet<Column>) scols) {
        if (column.isCurrency) {
          for (Iterator iter2 = scols.tailSet(column, false).iterator(); iter2.hasNext(); ) {
            Column curColumn = (Column) iter2.next();
            if (curColumn.isCurrency && column.overlapsColumn(curColumn)) {
              column.merge(curColumn);
            }
          }
        }
      }
      removeEmptyColumns(scols);
    }

    // Pick the currency column with most rows
    for (int pass = 1; pass <= 2; pass++) {
      for (Column column : (TreeSet<Column>) scols) {
        if (!column.isCurrency)
          continue;

        // Score overlapping debit and description columns
        int score = 0;
        for (Column curColumn : (TreeSet<Column>) scols) {
          if (column.equals(curColumn) || !column.overlapsColumn(curColumn))
            continue;
          if (debits.contains(curColumn))
            score += 11;
          if (curColumn.isDescription)
            score += curColumn.rows.size();
        }
        if (pass != 1 || score <= 10 || column.rows.size() >= 10) {
          selcolumns.add(column);
          // With >=, the last column in sort order wins a tie.
          if (column.rows.size() >= maxRows) {
            maxRows = column.rows.size();
            mainColumn = column;
          }
        }
      }
      if (mainColumn != null)
        pass = 3;
    }

    if (selcolumns.size() <= 1)
      return new ArrayList(selcolumns);

    // Look back up to 5 rows for a label row
    if (revisedLabel == null) {
      // If the first row is not in payments, indexOf gives -1 and the look-back does not run.
      int row2 = payments.indexOf(mainColumn.rows.get(0));
      for (int row1 = row2 - 1; row1 >= 0 && row2 - row1 <= 5; row1--) {
        Row2 row3 = (Row2) payments.get(row1);
        if (row3.cells.size() >= 3 && !row3.hasDate && !row3.hasCurrency && !row3.hasQuantity) {
          revisedLabel = row3;
          break;
        }
      }
    }

    // Look for balance label over the main column
    if (revisedLabel != null)
      for (TextCell cell0 : (TreeSet<TextCell>) revisedLabel.cells) {
        // A label cell that fits over the main column and matches the balance pattern marks that
        // column as a balance column.
        if (mainColumn.fitsCell(cell0, 0) && StatementExtractor.balancePattern.matcher(cell0.lowerText).find())
          mainColumn.hasOther = true;
      }

    // Except for investments, a last-of-three main column that is a balance column, or whose row
    // count lies between the other two columns' total and 5% above it, gives way to the first
    // column; e.g. 20 + 15 = 35, so 35 or 36 rows switch.
    if (!"Invst".equalsIgnoreCase(entryType) && selcolumns.size() == 3 && mainColumn.equals(selcolumns.last())) {
      int row = ((Column) selcolumns.first()).rows.size() +
          ((Column) selcolumns.tailSet((Column) selcolumns.first(), false).first()).rows.size();
      if (mainColumn.hasOther || mainColumn.rows.size() >= row &&
          mainColumn.rows.size() < row * 1.05)
        mainColumn = (Column) selcolumns.first();
    }

    // Add adjacent currency columns
    TreeSet tailSet = new TreeSet();
    tailSet.add(mainColumn);
    // Walks leftward from the main column and adds each column adjacent to the last one added; a
    // looser test applies when fewer than three columns remain and the main column is a balance
    // column.
    NavigableSet tailSet2 = selcolumns.descendingSet().tailSet(mainColumn, false);
    Column lastColumn = mainColumn;
    for (Column curColumn : (NavigableSet<Column>) tailSet2) {
      if (lastColumn.isAdjacentTo(curColumn, selcolumns.size() < 3 && mainColumn.hasOther)) {
        tailSet.add(curColumn);
        lastColumn = curColumn;
      }
    }

    // Then walks rightward from the main column using the strict adjacency test.
    tailSet2 = selcolumns.tailSet(mainColumn, false);
    lastColumn = mainColumn;
    for (Column curColumn : (NavigableSet<Column>) tailSet2) {
      if (lastColumn.isAdjacentTo(curColumn, false)) {
        tailSet.add(curColumn);
        lastColumn = curColumn;
      }
    }

    return new ArrayList(tailSet);
  }

  /**
   * Collects unique row objects from selected columns.
   */
  static ArrayList collectUniqueRows(ArrayList columns, ArrayList rcList) {
    // The TreeSet removes duplicate rows and returns them in row order.
    TreeSet row2 = new TreeSet();

    for (Column column : (ArrayList<Column>) columns) {
      rows:
      for (Row2 row : (ArrayList<Row2>) column.rows) {
        if (row.hasBold || row2.contains(row))
          continue;
        // A row qualifies if it has a description or few dates and amounts; e.g. with 2 columns
        // and 1 in rcList, at most 4 in total.
        if (row.hasDescription ||
            (row.currencyCount + row.dateCount <= columns.size() + rcList.size() + 1)) {
          // A row is collected only if it also appears in some rcList column, and it is then
          // marked as a header.
          for (Column column2 : (ArrayList<Column>) rcList)
            if (column2.rows.contains(row)) {
              row2.add(row);
              row.hasHeader = true;
              continue rows;
            }
        }
      }
    }

    return new ArrayList(row2);
  }

  /**
   * Absorbs narrow columns into category columns when space is tight.
   */
  static TreeSet absorbNarrowColumns(TreeSet columns, Column targetColumn) {
    // Only the target column absorbs: an overlapping column of another data type, with under a
    // quarter of its rows and a width within three character widths of it, is merged in and
    // removed from the set.
    for (Iterator iter = columns.iterator(); iter.hasNext();) {
      Column curColumn = (Column) iter.next();
      Column column = targetColumn;
      if (column.equals(curColumn) || !column.overlapsColumn(curColumn))
        continue;
      // Merge if one is much smaller than the other
      if (curColumn.dataType() != column.dataType() &&
          curColumn.rows.size() < column.rows.size() * .25d &&
          Math.abs(column.width() - curColumn.width()) < column.charWidth * 3)
        column.merge(curColumn);
      else continue;
      iter.remove();
    }
    return columns;
  }

  /**
   * Merges overlapping columns of the same kind.
   */
  final TreeSet mergeColumns(TreeSet scols, int type, ArrayList payees, ArrayList debits, Column[] columns2) {
    Column curColumn;
    NavigableSet defaultColumns;

    for (Column column0 : (TreeSet<Column>) scols) {
      // Emptying columns entirely left of the first reference column makes the loop skip them and
      // removeEmptyColumns drop them.
      if (column0.right < columns2[0].left)
        column0.rows = new ArrayList();
      if (column0.rows.size() == 0 || (column0.dataType() & type) == 0)
        continue;

      defaultColumns = scols.tailSet(column0, false);
      for (Iterator iter2 = defaultColumns.iterator(); iter2.hasNext(); ) {
        curColumn = (Column) iter2.next();
        Column column2 = curColumn;
        // As the log below labels them, a date or currency column0 (FLAG_ONE or FLAG_TWO) merges
        // only with columns that share the requested type.
        if (column2.rows.size() == 0 || (column0.dataType() & (StatementParser.FLAG_ONE | StatementParser.FLAG_TWO)) != 0 && (column2.dataType() & type) == 0)
          continue;

        // If enclosed, merge without condition
        if (column0.encloses(column2) || column2.encloses(column0)) {
          if (column0.isCurrency || column0.isDate) {
            if (column0.isCurrency ^ column2.isCurrency
                || column0.isDate ^ column2.isDate) {
              column2.isDate = column2.isCurrency = false;
              column0.isDate = column0.isCurrency = false;
              logger.log("***************** MERGING COLUMNS OF DIFFERENT TYPE, BAD THINGS AHEAD");
            }
          }
          else if (payees.get(0).equals(column2) || debits.contains(column2))
            continue;
          else {
            column2.isDate = column2.isCurrency = false;
          }
          column0.merge(column2);
          // If the reference column is absorbed, the array now points to the column that holds its
          // rows.
          if (column2.equals(columns2[0]))
            columns2[0] = column0;
          continue;
        }

        // A description or reference column absorbs a narrow text column starting within three
        // character widths of its right edge; there is no continue, so the overlap test below
        // still runs.
        if ((column0.isDescription || column0.isRefno)
            && !column2.isCurrency && !column2.isDate &&
            column0.right > column2.left - 3f * column2.charWidth &&
            (column2.right - column2.left < 10f * column2.charWidth)
            ) {
          // Merge potential description split into two columns
          column0.merge(column2);
        }

        // Overlapping columns merge unless column2 is a debit column and column0 is not currency,
        // or column2 is a payee column and column0 is not a date.
        if (column0.overlapsColumn(column2) &&
            (column0.isCurrency || !debits.contains(column2)) &&
            (column0.isDate || !payees.contains(column2))) {

          column0.merge(column2);
          if (column2.equals(columns2[0]))
            columns2[0] = column0;
        }
      }
    }
    removeEmptyColumns(scols);
    logger.log("\n====> Columns after merge of type " +
        (type == StatementParser.FLAG_ONE ? "Date" : type == StatementParser.FLAG_TWO ? "Curr" : "Desc/Quant"));
    if (logger.isLog())
      for (Column col : (TreeSet<Column>) scols)
        if (col.rows.size() > 0)
          logger.loga(col.toString());
    return scols;
  }

  /**
   * Determines if current row contains an item should be skipped.
   * Checks for start/end balances, payment due, etc.
   */
  final boolean hasSkippableItem(Row2 row) {
    // Only description cells are checked; built-in patterns match anywhere in the text, while
    // option patterns must match the whole text.
    for (TextCell cell0 : (TreeSet<TextCell>) row.cells)
      if (!cell0.isDescription) continue;
      else if ((StatementExtractor.startBalancePattern.matcher(cell0.lowerText).find()) ||
          (StatementExtractor.endBalancePattern.matcher(cell0.lowerText).find()) ||
          (StatementExtractor.paymentDuePattern.matcher(cell0.lowerText).find()) ||
          (cell0.lowerText.matches(options.checksOther)) ||
          cell0.lowerText.matches(options.totalPattern) ||
          cell0.lowerText.matches(options.otherPattern))
        return true;

    return false;
  }

  // Matches the row's cells against the expected order of cell kinds;
  // a negative kind may be skipped in favor of the next one
  static TextCell[] matchAmounts(Row2 row, int[] columnOrderSig2) {
    // Fills one slot per expected cell kind in a greedy walk over the cells; a negative kind is
    // optional, so with an order of [A, -B, C], cells A then C fill slots 0 and 2 and leave slot 1
    // null.
    TextCell[] sig = new TextCell[columnOrderSig2.length];
    int col = 0;
    TextCell prev = null;
    for (TextCell cell : (TreeSet<TextCell>) row.cells) {
      // A date cell that directly follows another date cell replaces the date in the previous
      // slot.
      if (col > 0 && prev != null &&
          cell.isDateCell && prev.isDateCell)
        sig[col - 1] = cell;
      if (cell.isKind(Math.abs(columnOrderSig2[col])))
        sig[col++] = cell;
      else
        if ((columnOrderSig2[col] < 0) && col < columnOrderSig2.length - 1) {
          if (cell.isKind(columnOrderSig2[col + 1])) {
            sig[col + 1] = cell;
            col += 2;
          }
        }
      prev = cell;
      if (col >= columnOrderSig2.length)
        break;
    }
    return sig;
  }

  /**
   * Both values come from the most recent extractColumns call.
   */
  final Row2 getFirstRow() { return firstRow; }
  final int getRowCount() { return rowCount; }

  /**
   * Removing through the iterator avoids a ConcurrentModificationException while scanning the set.
   */
  private static void removeEmptyColumns(TreeSet columns) {
    // Remove any columns that became empty after merge
    for (Iterator iter2 = columns.iterator(); iter2.hasNext(); ) {
      Column col = (Column) iter2.next();
      if (col.rows.size() == 0)
        iter2.remove();
    }
  }
}
