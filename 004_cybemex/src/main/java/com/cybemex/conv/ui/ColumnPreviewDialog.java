/*
 * Shows CSV or PDF-derived rows in a preview table and a mapping table beneath it, where the user
 * sets what each column holds. The constructor reads the stream into a CsvTableModel, builds a
 * ColumnMapModel on top of it and registers listener classes. Those listeners read the
 * package-visible fields and call back into loadTotalsFrom, refreshBalanceLabel, apply and
 * setButtonsEnabled. Credit and debit totals and an ending balance are recomputed when mappings or
 * data change. Callers use showAndGetResult and then read getColumnSpec, getFileInfo,
 * getStartingBalance or getOutputBytes.
 */
package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
/**
 * ColumnPreviewDialog displays CSV or PDF data in a preview for checking the columns
 * The user can select columns for Date/Payee/Debit/Credit/balance to manually drive the conversion.
 *
 * @see CsvTableModel
 * @see ColumnMapModel
 */
public final class ColumnPreviewDialog extends JDialog implements OptionsHandler  {
	JTable columnTable = null;
	CsvTableModel previewModel;
	ColumnMapModel columnMapModel;
	/**
	 * Value returned by showAndGetResult; the cancel handler resets it to null.
	 */
	String result;
	JTable sideTable;
	private InputStream source;
	private com.cybemex.util.store.WindowFrame owner;
	JCheckBox signsCheckBox, hideUnmappedCheckBox;
	JButton payeeCleanupButton;
	private JButton cancelButton, okButton, clearButton;
	JButton saveCsvButton;
	/**
	 * Account settings in force: replaced by the account info handler and read for currency,
	 * account type and the switch-sign state.
	 */
	com.cybemex.conv.util.AccountSettings fileInfo;
	private String fileType;
	/**
	 * Order matters: indexOfAccountType returns positions in this array, 0 for Bank through 2 for
	 * Investment.
	 */
	private static String[] accountTypeNames = {"Bank", "Credit Card", "Investment"};
	static String accountTypeLabel = "Account Type:";
	static String[] shortAccountTypes = {"Bank", "CCard", "Invst"};
	private JLabel totalsLabel;
	/**
	 * Static, so setting a currency here changes amount formatting for every preview dialog.
	 */
	static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(); 
	/**
	 * totals[0] is the credit sum and totals[1] the debit sum shown in the totals label.
	 */
	private double[] totals = new double[2];  
	/**
	 * Feeds the ending balance in refreshBalanceLabel; from a PDF it is pdfTotals[4] cents divided
	 * by 100.
	 */
	double startingBalance;
	/**
	 * Only the first character is used, as the CsvTableModel separator; it defaults to a comma and
	 * is replaced by the CSVterminator setting.
	 */
	private char[] separators = { ','};
	private com.cybemex.conv.util.DateParser csvOptions;
	com.cybemex.conv.util.TextCleaner cleanupSettings;
	/**
	 * The open payee cleanup dialog, or null; clear() dereferences it, so it must be set before
	 * clear runs.
	 */
	PayeeCleanupDialog cleanupDialog;
	private com.cybemex.util.Settings settings;
	private boolean hasFlagColumn;
	
	
	/**
	 * pdfTotals holds cents and counts: [0] credit and [1] debit totals (negative means absent),
	 * [2] and [3] the credit and debit counts, [4] and [5] the starting and ending balances. An
	 * okButtonText of three letters gets a "Create " prefix.
	 */
	public ColumnPreviewDialog(String title, String outputFormat, String accountName, com.cybemex.util.store.WindowFrame win, 
			com.cybemex.util.Settings s, InputStream ins, String payeeCols, com.cybemex.conv.util.AccountSettings qInfo, boolean flagsEnabled,
			boolean hiliteMissing, String okButtonText, int reconciledState, boolean allowAdd, Integer[] pdfTotals) {
		super(win);
		boolean hasPdfTotals=false, hasPdfBalances=false;
		this.source = ins;
		this.owner = win;
		this.settings = s;
		hasFlagColumn = flagsEnabled;
		// Totals count as present when either total is zero or more. Balances count as present
		// when either balance is non-zero, so two zero balances are treated as absent.
		if (pdfTotals != null && ( pdfTotals[0] >= 0 || pdfTotals[1] >= 0))
			hasPdfTotals=true;
		if (pdfTotals != null && ( pdfTotals[4] != 0 || pdfTotals[5] != 0 ))
			hasPdfBalances = true;
		// A format starting with "2" or "pdf" is handled as PDF, which adds the payee cleanup
		// button and loads the saved cleanup rules.
		boolean isPdf = (outputFormat.startsWith("2") || outputFormat.toLowerCase().startsWith("pdf") ) ;
		boolean readUSdates = true;
		if (s != null)
			readUSdates = s.getBoolean("readusdates", true);
		csvOptions = new com.cybemex.conv.util.DateParser(readUSdates, false );
	if (isPdf){
		cleanupSettings = new com.cybemex.conv.util.TextCleaner();
		if (s != null)
			cleanupSettings.load(s);
		payeeCleanupButton = new JButton("Payee Cleanup Settings");
		payeeCleanupButton.setFont(ConverterWindow.smallFont);
		payeeCleanupButton.addActionListener(new PayeeCleanupListener(this, title, s));
	} 
		// The format must contain "2". fileType is the lower-cased text before it, so "CSV2OFX"
		// gives "csv" and "2OFX" gives an empty string, which forces allowAdd and can add the Save
		// as csv button.
		fileType = outputFormat.substring(0, outputFormat.indexOf("2")).toLowerCase();
		// Marking a ByteArrayInputStream lets it be reset to its start later; that class ignores
		// the read limit.
		if (source instanceof ByteArrayInputStream)
			source.mark(0);
		fileInfo = qInfo;
		if ( fileType.equals("") )
			allowAdd = true;
		if (fileInfo.getCurrency().length() == 3)
			currencyFormat.setCurrency(Currency.getInstance(fileInfo.getCurrency()));
		String savedCols = null;
		// payeeCols starts with an account type followed by the column list. A missing type is
		// taken from it, and the saved columns are reused only when the types match, with
		// OrigPayee dropped. For example "Bank,Date,Payee,Amount" with type Bank gives
		// "Date,Payee,Amount".
		if (payeeCols != null && payeeCols.length() > 5) {
			String type = fileInfo.getAccountType();
			String[] s2 = payeeCols.split(",", 2);
			if ( (type == null || type.length() < 2) && s2[0].length() > 2)
				fileInfo.setAccountType(type = s2[0]);
			if ( type.equals(s2[0]))
				savedCols = s2[1].replace(",OrigPayee", "");
		}
		if (s != null) {
			s.getBooleanOrDefault("donePreview", true);
			String which = s.getString("CSVterminator", ",");
			separators = which.toCharArray();
		}
		setMinimumSize(new Dimension(600, 400));
		setPreferredSize ( new Dimension(850,615));
		setTitle(title + " Columns Preview - " + accountName);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout(0, 0));
		JPanel panel_7 = new JPanel(new MigLayout("gapx 15px"));
		JLabel accountLabel = new JLabel(accountTypeLabel);
		accountLabel.setFont(ConverterWindow.smallFont);
		String format = fileInfo.format;
		// Only OFX, QFX, QBO, QB and QIF outputs show the account type with a button that edits
		// the account info.
		if ("OFX".equals(format) || "QFX".equals(format) || "QBO".equals(format) || "QB".equals(format) || "QIF".equals(format)) {
			accountLabel.setText(accountTypeLabel + " " + qInfo.getAccountTypeLabel());
			accountLabel.setFont(ConverterWindow.defaultFont);
			panel_7.add(accountLabel);
			JButton accountButton = new JButton("Set " + qInfo.getFormatName() + " Account Info");
			accountButton.setFont(ConverterWindow.smallFont);
			panel_7.add(accountButton);
			accountButton.addActionListener(new AccountInfoListener(this, win, s, accountLabel));
		}
		JLabel balanceLabel = new JLabel();
		balanceLabel.setFont(ConverterWindow.smallFont);
		boolean shelfState = false;
		// PDF balances win over the starting balance field, and shelfState stops the totals label
		// from repeating the reconciled text. A reconciledState of 0 inserts " NOT ".
		if (hasPdfBalances) {
			shelfState = true;
			startingBalance = pdfTotals[4] / 100d;
			balanceLabel.setText("PDF balances - Starting: " + currencyFormat.format( pdfTotals[4] / 100d )
					+ ", Ending: " +  currencyFormat.format( pdfTotals[5] / 100d ) + "  - "
					+ (reconciledState == 0 ? " NOT " : "") +"Reconciled");
			panel_7.add(balanceLabel, "push, align right, span 2");
		}
		else if ("OFX".equals(format) || "QFX".equals(format) || "QBO".equals(format) || "QB".equals(format)) {
			// A PDF with no add-row button and no totals puts its cleanup button on this first
			// row; clearing isPdf keeps it from being added again below.
			if ( isPdf && ! allowAdd && ! hasPdfTotals) {
				panel_7.add(payeeCleanupButton, "");
				isPdf = false;
			}
			balanceLabel.setText("Starting balance: ");
			balanceLabel.setToolTipText("Enter starting balance in order to have an accurate ending balance in the " + format + " file");		
			com.cybemex.util.ui.HintTextField startBalanceField = new com.cybemex.util.ui.HintTextField();
			startBalanceField.setToolTipText(balanceLabel.getToolTipText());
			startBalanceField.setColumns(10);
			startBalanceField.setText("$0.00");
			startBalanceField.setFont(ConverterWindow.smallFont);
			panel_7.add(balanceLabel, "align right");
			panel_7.add(startBalanceField, "align left");
			startBalanceField.addActionListener( new AmountFieldListener(this, startBalanceField));
		}
		// These track the second layout row. Each of the cleanup and add-row buttons takes one
		// cell and starts the row if it is first. The totals label skips what is left: with only
		// the cleanup button it gets "skip 0", and with neither button "newline, skip 1".
		int freeColumns = 2;
		boolean newRow = true;
		getBounds();
		if (isPdf) {
			panel_7.add(payeeCleanupButton, "newline, ");
			freeColumns--;
			newRow = false;
		}
		if (allowAdd) {
			JButton addRowButton = new JButton("Add transaction");
			addRowButton.setFont(ConverterWindow.smallFont);
			addRowButton.setToolTipText("Insert a new transaction");
			panel_7.add(addRowButton, newRow ? "newline, " : "");
			addRowButton.addActionListener(new AddRowListener(this));
			freeColumns--;
			newRow = false;
		}

		if (hasPdfTotals) {
			// Cents to currency units, e.g. 12345 becomes 123.45.
			for (int i = 0; i < 2; i++) 
				totals[i] = pdfTotals[i] /100d;
			JLabel label = new JLabel("PDF Totals:  " + pdfTotals[2] + " Credit" + (pdfTotals[2] == 1 ? "" : "s")
				+ ": " + currencyFormat.format(pdfTotals[0] / 100d) + " | " + pdfTotals[3] + " Debit"
				 + (pdfTotals[3] == 1 ? "" : "s")  + ": " + currencyFormat.format(pdfTotals[1] / 100d)
				 + (shelfState ? "" : "  - " + (reconciledState == 0 ? " NOT " : "" ) + "Reconciled") );
			label.setFont(ConverterWindow.smallFont);
			panel_7.add(label, (newRow ? "newline, " : "") + "skip " + (freeColumns - 1) + ", push, align right, span 3");
		}
		int howWide = 2;
		signsCheckBox = new JCheckBox("Switch signs of amounts");
		signsCheckBox.setToolTipText("<html>Flip positive/negative amount of each transaction so that credits are positive.<br>Might be needed for credit card statments with a single amount column.<html>");
		signsCheckBox.setFont(ConverterWindow.smallFont);
		signsCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
		signsCheckBox.setSelected(qInfo.isSwitchSign());
		panel_7.add(signsCheckBox, "newline");
		signsCheckBox.addActionListener(new ToggleListener(this));
		howWide--;
		// The hide box appears only when savedCols has at least nine commas, that is ten or more
		// saved entries. The comma count is the length lost when the commas are removed.
		if (savedCols != null && savedCols.length() - savedCols.replace(",", "").length() >= 9 ) {
			hideUnmappedCheckBox = new JCheckBox("Hide unmapped columns");
			hideUnmappedCheckBox.setToolTipText("Clean up display by removing columns that are not currently used");
			hideUnmappedCheckBox.setFont(ConverterWindow.smallFont);
			hideUnmappedCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
			hideUnmappedCheckBox.addActionListener(new ResetListener2(this));
			panel_7.add(hideUnmappedCheckBox);
			howWide--;
		}
		totalsLabel = new JLabel();
		panel_7.add(totalsLabel, ( howWide > 1 ? " skip 1, " : "" ) + "push , align right, span " + (howWide < 2 ? 4:3) );
		refreshBalanceLabel();
		contentPane.add(panel_7, BorderLayout.NORTH);
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout(0, 0));
		JScrollPane bodyScrollPane = new JScrollPane();
		tablePanel.add(bodyScrollPane);
		contentPane.add(tablePanel, BorderLayout.CENTER);

		JPanel panel_2= new JPanel();
		panel_2.setLayout(new BorderLayout(0, 0));
		JPanel panel_3 = new JPanel();
		panel_2.add(panel_3, BorderLayout.NORTH);
		JLabel lblImportant = new JLabel("<html><b><font color=\"blue\">Important: </font></b>For each column, use the pulldown below the column to specify the type of data in that column</html>");
		lblImportant.setBorder(new EmptyBorder(3, 1, 3, 1));
		lblImportant.setFont(ConverterWindow.smallFont);
		lblImportant.setVerticalAlignment(SwingConstants.TOP);
		panel_3.add(lblImportant);
		contentPane.add(panel_2, BorderLayout.SOUTH);

		JPanel panel_4 = new JPanel();
		panel_2.add(panel_4, BorderLayout.SOUTH);
		// "OFX" becomes "Create OFX"; "Ok" has two letters and stays as it is.
		okButtonText = (okButtonText.length() == 3 ? "Create " : "") + okButtonText;
		okButton = new JButton(okButtonText);
		if (okButtonText.equalsIgnoreCase("Ok") )
			okButton.setToolTipText("Confirm column setup for conversion");
		okButton.setFont(ConverterWindow.defaultFont);
		panel_4.add(okButton);			
		okButton.addActionListener(new OkListener(this, win));
		// Save as csv is offered only when fileType is empty and the account info names a format.
		if (fileType.equals("") && format.length() > 0 ) {
			saveCsvButton = new JButton("Save as csv");
			saveCsvButton.setFont(ConverterWindow.defaultFont);
			saveCsvButton.setToolTipText("Create CSV file with this data");
			panel_4.add(saveCsvButton);
			saveCsvButton.addActionListener(new ConfirmListener(this));
		}
		clearButton = new JButton("Clear");
		clearButton.setFont(ConverterWindow.defaultFont);
		clearButton.setToolTipText("Clear all Column Selections");
		panel_4.add(clearButton);
		clearButton.addActionListener(new ClearListener(this));
		cancelButton = new JButton("Cancel");
		cancelButton.setFont(ConverterWindow.defaultFont);
		panel_4.add(cancelButton);
		cancelButton.addActionListener(new CancelListener2(this));
		
		// The preview model must exist before the ColumnMapModel, which is built on it, and before
		// the totals are loaded.
		previewModel = new CsvTableModel(source, flagsEnabled, allowAdd, separators[0]);
		columnTable = new ColumnPreviewTable(this, previewModel);
		columnTable.setAutoCreateRowSorter(false);
		columnTable.setModel(previewModel);
		columnTable.getTableHeader().setFont(ConverterWindow.defaultFont);
		columnTable.setFont(ConverterWindow.smallFont);
		columnTable.setRowHeight(ConverterWindow.smallFont.getSize()+11);
		// apply the "switch signs" setting to the preview model
		previewModel.setParseAmounts(qInfo.isSwitchSign() );
		// A type label shorter than three characters falls back to Bank, index 0.
		String type1 = fileInfo.getAccountTypeLabel();
		if (type1 == null || type1.length() < 3)
			type1 = accountTypeNames[0];
		columnMapModel = new ColumnMapModel(previewModel, title, win, savedCols, indexOfAccountType(type1), flagsEnabled, hiliteMissing);
		sideTable = new RowPreviewTable(this, columnMapModel, flagsEnabled);
		// The table was built on columnMapModel, so this listener is on that model; setModel with
		// the same instance changes nothing.
		sideTable.getModel().addTableModelListener(new TableChangeListener(this));
		sideTable.setModel(columnMapModel );
		sideTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		sideTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sideTable.setTableHeader(null);
		sideTable.setFont(ConverterWindow.smallFont);
		sideTable.setRowHeight(ConverterWindow.smallFont.getSize()+11);
		sideTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sideTable.setRowSelectionAllowed(false);
		sideTable.setCellSelectionEnabled(true);
		columnTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		columnTable.setRowSelectionAllowed(false);
		columnTable.setCellSelectionEnabled(true);
		// The Swing client property makes the table stop editing when focus leaves it, and Tab
		// moves to the next cell's column.
		columnTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		columnTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("TAB"), "selectNextColumnCell");

		// The width listener keeps the side table aligned, and the data listener refreshes totals
		// and payee cleanup on preview edits.
		columnTable.getColumnModel().addColumnModelListener(new ColumnMarginListener(this));
		columnTable.getModel().addTableModelListener(new ColumnUseListener(this));

		// A full recompute needs both tables and models, so it comes after they are built.
		loadTotalsFrom(-1);
		if (flagsEnabled)
			columnTable.getColumnModel().getColumn(columnTable.getColumnCount()-1).setPreferredWidth(8);
		bodyScrollPane.add(columnTable);
		bodyScrollPane.setViewportView(columnTable);
 
		// Horizontal scrolling is off so the preview columns stay aligned with the side table
		// below, whose widths are copied from them.
		bodyScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel_2.add(sideTable, BorderLayout.CENTER);
		// mySize is read before pack(). For example, an owner 1000 wide at x 100 and a size 850
		// wide give x 175.
		Dimension mySize = getSize();
		Dimension windowSize = win.getSize();
		Point windowLoc = win.getLocation();
		pack();
		setLocation( (windowSize.width - mySize.width)/2 + windowLoc.x, (windowSize.height - mySize.height)/2 + windowLoc.y);
		// Runs after pack so the minimum widths of mapped columns apply to the laid-out table.
		applyColumnWidths();
		if ( cleanupSettings != null )
			apply(cleanupSettings, false);
	}

	/**
	 * Case-insensitive match on the display names: "credit card" gives 1, while the short form
	 * "CCard" gives -1 because shortAccountTypes is not searched.
	 */
	static int indexOfAccountType(final String type1) {
		int index = 0;
		for (String type : accountTypeNames) {
			if (type.equalsIgnoreCase(type1))
				return index;
			index++;
		}
		return -1;
	}	

	/**
	 * A negative col zeroes both totals and scans every column. Otherwise only that column is
	 * scanned. The sums overwrite rather than add, so with two Credits columns the last one
	 * scanned decides. An Amount column feeds both totals, with mode 1 for credits and -1 for
	 * debits.
	 */
	void loadTotalsFrom(int col) {
		int lowerCol = col, higherCol = col;  
		if (col < 0) {
			lowerCol = 0;  higherCol = columnTable.getColumnCount()-1;
			totals[0] = totals[1] = 0;
		}
		for (int i=lowerCol; i<= higherCol; i++) {
			String column = columnMapModel.getSelection(i);
			if (column.equals("Credits") || column.equals("Amount"))
				totals[0] = previewModel.sumColumn(i, column.equals("Credits") ? 0 : 1);
			if (column.equals("Debits") || column.equals("Amount"))
				totals[1] = previewModel.sumColumn(i, column.equals("Debits") ? 0 : -1);			
		}
		refreshBalanceLabel();
	}

	/**
	 * Acts only when there are more than ten columns and the hide box exists but is unchecked; it
	 * then gives each mapped column a minimum width of 100.
	 */
	final void applyColumnWidths( ) {
		if (columnTable.getColumnModel().getColumnCount() <= 10 || hideUnmappedCheckBox == null || hideUnmappedCheckBox.isSelected() )
			return;  
		boolean selectedArray[] = columnMapModel.getSelectedFlags();
		for (int i = 0; i < selectedArray.length; i++) {
			if (selectedArray[i])
				columnTable.getColumnModel().getColumn(i).setMinWidth(100);
		}
	}

	/**
	 * For CCard accounts, side is -1. Ending balance = side*(side*start + credits - |debits|).
	 * Bank: start 100, credits 50, debits -30 gives 120. CCard with the same numbers:
	 * -1*(-100+50-30) = 80.
	 */
	final void refreshBalanceLabel( ) {
		int side = "CCard".equals(fileInfo.getAccountType()) ? -1 : 1;
		if (totalsLabel != null) {
			totalsLabel.setText("Current Totals - Credits: " + currencyFormat.format(totals[0]) + "  Debits: "
					+ currencyFormat.format(totals[1]) +
					"   Ending balance: " + currencyFormat.format( side * (side * startingBalance +
							totals[0] - Math.abs(totals[1]))));
			totalsLabel.repaint();
		}
	}

	/**
	 * The cleanup listener disables these while its dialog is open, and clear() enables them
	 * again.
	 */
	void setButtonsEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
		if (saveCsvButton != null)
			saveCsvButton.setEnabled(enabled);
		clearButton.setEnabled(enabled);
	}

	/**
	 * Compiles the patterns once, then cleans every column mapped to Payee or Payee & Memo; a null
	 * cleaner does nothing.
	 */
	@Override
	public final void apply(com.cybemex.conv.util.TextCleaner clean, final boolean silently) {  // apply text cleanup of payees
		if (clean == null)
			return;
		clean.compilePatterns();
		for (int col = 0; col <= columnTable.getColumnCount()-1; col++) {
			String value = columnMapModel.getSelection(col);
			if (value.equals("Payee") || value.equals("Payee & Memo") ) {
				previewModel.cleanAndSetPayees(clean, csvOptions, silently, col);
			}} 
	}
	
	/**
	 * Keeps and saves the new rules, then clear() hides the cleanup dialog and re-enables the
	 * controls.
	 */
	@Override
	public final void applyFrom(com.cybemex.conv.util.TextCleaner clean) {
		cleanupSettings = clean;
		if ( settings != null)
			cleanupSettings.save(settings);
		clear();
		cleanupDialog = null;
	}
	
	/**
	 * Needs a non-null cleanupDialog and payeeCleanupButton, and the latter exists only for PDF
	 * input.
	 */
	@Override
	public final void clear() {
		cleanupDialog.setVisible(false);
		cleanupDialog = null;
		payeeCleanupButton.setEnabled(true);
		if (columnMapModel != null)
			columnMapModel.setAllEnabled(true);	
		setButtonsEnabled(true);
	}

	/**
	 * Reads result after setVisible(true) returns.
	 */
	public final String showAndGetResult() {
		setVisible(true);
		return result;
	}
	public final String getColumnSpec() {
		return columnMapModel.serialize();
	}
	public final com.cybemex.conv.util.AccountSettings getFileInfo() {
		return fileInfo;
	}
	public final double getStartingBalance() {
		return startingBalance;
	}

	/**
	 * Enabled rows become CSV lines, leaving out the trailing flag column, with bytes in the
	 * platform default charset. When capped, the loop stops after the first enabled row at index
	 * 10 or higher; with all rows enabled, rows 0 to 10 are written.
	 */
	public final byte[] getOutputBytes() {  //returns a byte array containing the data for the file
		boolean cappedRows = true;
		// all rows are written only if the owner's title contains the word "to" or "a"
		Pattern pattern = Pattern.compile("\\b(to|a)\\b");
		java.util.regex.Matcher matcher = pattern.matcher(owner.getTitle());
		if (matcher.find())
			cappedRows = false;
		byte[] arr = null;
			boolean rowEnabled[] = previewModel.rowEnabled; 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				int countRows = previewModel.getRowCount();
				int countCols = previewModel.getColumnCount();
				int paycol = previewModel.payeeColumn;
				for (int o1 = 0; o1 < countRows; o1++) {
					if (rowEnabled[o1]) {
						for (int o2 = 0; o2 < countCols - (hasFlagColumn ? 1 : 0); o2++) {
							String str = (String) previewModel.getValueAt(o1, o2);
							str = com.cybemex.conv.CsvWriter.csvEscape(str);
							// The last data column gets no trailing comma: countCols-2 with a flag
							// column, countCols-1 without.
							if (o2 < countCols - (hasFlagColumn ? 2 : 1))
								str += ",";
							bos.write(str.getBytes());
						}
						// With a payee column set, the model is queried with its negated index,
						// and that value is appended as one more field.
						if (paycol > 0) {
							String str = (String) previewModel.getValueAt(o1, -paycol);
							str = com.cybemex.conv.CsvWriter.csvEscape(str);
							bos.write(("," + str).getBytes());
						}
						bos.write("\n".getBytes());
						if (cappedRows && o1 >= 10 )
							break;
					}
				}
				bos.flush();
			} catch (IOException ioe1) {
			}
			arr = bos.toByteArray();
		return arr;
	}

}
