/*
 * Builds a modal Swing dialog that edits an account profile and, when a converter pane is
 * supplied, that pane's conversion and PDF options. The constructor takes its state from the
 * pane's stateFlags, mtOptions, profile and pdfOptions, or from the passed account when there is
 * no pane. It then builds up to three panels (account details, convert settings, PDF settings),
 * chosen by the format name, the output type, the version string and the option flags. showDialog
 * blocks until the dialog is disposed and returns the options, or the account when there are none.
 * applyOptions pushes a loaded OptionsMT into the existing controls, and saveFields copies the
 * controls back into the account and options. The listener objects receive this dialog and can
 * reach its package-private fields.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.CurrencyEntry;
import com.cybemex.conv.util.CurrencyUtil;
import com.cybemex.conv.util.OptionLabels;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.MultipartPost;
import com.cybemex.util.Settings;
import com.cybemex.util.ui.HintTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.text.DecimalFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Control fields are package-private so that listeners in the same package can use them. Each one
 * stays null when its section is not built, so applyOptions and saveFields null-check every
 * control before touching it.
 */
public final class AccountSettingsDialog extends JDialog {
   /**
    * accountNumberField is created in both account branches. For QIF or QB formats it holds the
    * account name, and otherwise the account number. The remaining fields exist only when their
    * section is built.
    */
   JTextField accountNumberField, routingNumberField, fidField,
      firstPageField, lastPageField, columnNamesField, yearField,
      spacingFactorField, pageWidthField;
   /**
    * When a converter pane is given, this is the pane's options.profile, so edits written by
    * saveFields change that shared profile object.
    */
   AccountSettings account;
   /**
    * Location of the main window, captured in the constructor and used to centre the dialog over
    * it.
    */
   Point frameLocation;
   /**
    * Current account-type label. It is set from the profile when the combo is built, and again in
    * applyOptions. saveFields writes it into the account and then reloads it from
    * account.getAccountType().
    */
   String accountType = null;
   /**
    * When this holds more than 3 characters, saveFields rebuilds options.suffix as "<account
    * type>,<presetColumns>". No line in this class assigns it.
    */
   String presetColumns;
   /**
    * separatorCombo only ever offers "comma" or "semi-colon". saveFields maps it back to ";" or
    * ",".
    */
   JComboBox accountTypeCombo, currencyCombo, separatorCombo;
   /**
    * Format name of the profile. Being at least 3 characters long is what gates the account
    * section in the constructor, applyOptions and saveFields.
    */
   String institutionName = "";
   /**
    * Null when the dialog was opened without a converter pane. In that case showDialog returns the
    * account instead, and saveFields updates only the account.
    */
   OptionsMT options;
   /**
    * These boxes start from options or pdfOptions values. The last five are built only in the PDF
    * and version-2 sections.
    */
   JCheckBox useColumnNamesBox, separateSplitsBox, singleCurrencyBox, ocrBox,
      alphabeticDescBox, noSeparatorDatesBox, fixedColumnsBox;
   /**
    * Only one radio of each pair is kept as a field. The other is local, and its ButtonGroup keeps
    * the pair exclusive, so the stored radio's isSelected value alone decides the saved option.
    */
   JRadioButton usDatesReadRadio, usDatesWriteRadio, signSwitchRadio;
   /**
    * Kept as a field so its enabled state can change after construction. It starts enabled only
    * when options.suffix is longer than 5 characters.
    */
   JButton savePresetButton;
   /**
    * PDF option set shown in the PDF panel. applyOptions replaces it when a loaded set has one,
    * and saveFields stores it back into options.pdfOptions.
    */
   OptionsPDF pdfOptions;
   /**
    * Flags deciding which convert-setting sections appear. They are only assigned when a converter
    * pane is supplied.
    */
   OptionFlags convertSettings;
   /**
    * Pattern gives at least one integer digit and exactly one fraction digit, so 1.57 shows as
    * "1.6" and 0.5 as "0.5". The decimal separator follows the default locale.
    */
   private static DecimalFormat decimalFormat = new DecimalFormat("############0.0");

   /**
    * Either converterPane or account supplies the profile, and account is ignored whenever
    * converterPane is non-null. A null version builds only the account panel and the buttons,
    * because every other section sits inside a version check.
    */
   public AccountSettingsDialog(JFrame mainWindow, Settings settings,
                                ConverterWindow converterPane, AccountSettings account,
                                String outputType, String version) {

      // Makes the main window the owner, so the modal dialog blocks that window while it is shown.
      super(mainWindow);
      // On a Window this also enlarges the current size to 350x300. The getSize call near the end
      // therefore reads that size rather than zero.
      setMinimumSize(new Dimension(350, 300));
      JPanel mainPanel = new JPanel(new MigLayout("aligny top, gap 10"));
      JPanel accountPanel, pdfPanel = null, settingsPanel = null;
      accountPanel = null;
      getContentPane().add(mainPanel);
      // With a pane, account, options and pdfOptions all come from the pane's mtOptions, so the
      // dialog edits the objects the converter uses.
      if (converterPane != null) {
         convertSettings = converterPane.stateFlags;
         options = converterPane.mtOptions;
         this.account = options.profile;
         pdfOptions = options.pdfOptions;
      } else {
         this.account = account;
      }
      // Requires a non-null account in either branch. An empty name skips the whole account
      // section below.
      institutionName = this.account.getFormatName();
      boolean hasAccountData;
      // The account section needs a format name of at least 3 characters and an output type other
      // than qxf (case-insensitive). For example, "QIF" with output "csv" qualifies, while an
      // empty name does not.
      if ((hasAccountData = institutionName.length() >= 3 && !("qxf".equalsIgnoreCase(outputType))) ) {
         accountPanel = new JPanel( new MigLayout("wrap 1") );
         // Set only for two exact format names. It adds the FID field, the Lookup button and extra
         // tooltips.
         boolean isQuicken = institutionName.equals("Quicken") || institutionName.equals("QuickBooks");
         JLabel nameLabel = new JLabel(institutionName + " Account Info");
         nameLabel.setFont(ConverterWindow.defaultFont);
         accountPanel.add(nameLabel, "span");
         JPanel accountLabelPanel = new JPanel(new BorderLayout());
         accountLabelPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
         accountPanel.add(accountLabelPanel, "span");
         JPanel leftPanel1 = new JPanel();
         leftPanel1.setBorder(new EmptyBorder(5, 5, 5, 5));
         accountLabelPanel.add(leftPanel1, BorderLayout.WEST);
         JPanel accountTypePanel = new JPanel(new MigLayout("fillx"));
         accountTypePanel.setBorder(null);
         leftPanel1.add(accountTypePanel);
         JLabel accountTypeLabel = new JLabel("Account Type");
         accountTypeLabel.setFont(ConverterWindow.smallFont);
         accountTypeLabel.setLabelFor(accountTypeLabel);
         accountTypePanel.add(accountTypeLabel, "wrap");
         // Formats starting with "QB" drop the Investment choice. The empty first entry lets an
         // account have no type.
         String [] types = {"", "Bank", "Credit Card", "Investment" };
         if (this.account.format.startsWith("QB"))
            types = new String [] {"", "Bank", "Credit Card" };
         accountTypeCombo = new JComboBox<String>(types);
         // Records the profile's label in accountType while selecting it. A non-editable JComboBox
         // leaves the selection unchanged if the label is not in the list.
         accountTypeCombo.setSelectedItem(accountType = this.account.getAccountTypeLabel());
         accountTypeCombo.setFont(ConverterWindow.smallFont);
         // The listener is given the dialog, so it can act on the combo and related fields of this
         // instance.
         accountTypeCombo.addActionListener(new ProviderSelectionListener(this));
         accountTypePanel.add(accountTypeCombo, "wrap");
         String family = this.account.format;
         JPanel fidLabelPanel = null;
         // QIF and QB formats get only an account-name field. The FID, routing and currency
         // controls of the other branch stay null, and the currency section below is also skipped
         // for QIF.
         if (family.equals("QIF") || family.equals("QB")) {
            JPanel panel2 = new JPanel();
            panel2.setBorder(new EmptyBorder(5, 5, 5, 5));
            accountPanel.add(panel2, "span");
            JPanel panel2a = new JPanel(new MigLayout("fillx"));
            panel2a.setBorder(null);
            panel2.setLayout(new BorderLayout(0, 0));
            panel2.add(panel2a);
            JLabel accountNameLabel = new JLabel(family.equals("QB")
                                                 ? "QuickBooks Account Name"
                                                 : "Account Name (required for Quicken):");
            accountNameLabel.setFont(ConverterWindow.smallFont);
            panel2a.add(accountNameLabel, "wrap");
            accountNumberField = new JTextField();
            accountNumberField.setFont(ConverterWindow.smallFont);
            panel2a.add(accountNumberField);
            accountNumberField.setColumns(20);
            accountNumberField.setText(this.account.getAccountId());
            if (family.equals("QIF"))
               accountNumberField.setToolTipText("This must be the exact name of the Quicken account to import into");
         } else {
            // fidLabelPanel is created only here. The Lookup button added later is guarded by the
            // same isQuicken test, so it always finds this panel.
            if (isQuicken) {
               if (accountTypeCombo != null)
                  accountTypeCombo.setToolTipText("First select the account type and then lookup the FID for your bank or brokerage"  );
               JPanel leftPanelFid = new JPanel();
               leftPanelFid.setBorder(new EmptyBorder(0, 5, 0, 5));
               accountPanel.add(leftPanelFid, "span");
               leftPanelFid.setLayout(new BorderLayout(0, 0));
               JPanel leftPanelFid1 = new JPanel();
               leftPanelFid1.setBorder(new EmptyBorder(5, 5, 5, 5));
               leftPanelFid.add(leftPanelFid1, BorderLayout.CENTER);
               leftPanelFid1.setLayout(new BorderLayout(0, 0));
               // Panel for Fid label/field
               fidLabelPanel = new JPanel();
               fidLabelPanel.setBorder(null);
               leftPanelFid1.add(fidLabelPanel);
               fidLabelPanel.setLayout(new MigLayout("fillx"));
               JLabel fidLabel = new JLabel(institutionName +
                                            " FID (required)");
               fidLabel.setFont(ConverterWindow.smallFont);
               fidLabel.setLabelFor(fidLabel);
               fidLabelPanel.add(fidLabel, "wrap");
               fidField = new JTextField();
               fidField.setFont(ConverterWindow.smallFont);
               fidLabelPanel.add(fidField);
               fidField.setColumns(10);
               // The FID is pre-filled from the profile. saveFields writes it back only when this
               // field exists.
               fidField.setText(this.account.getFid());
               fidField.setToolTipText(institutionName + " requires a valid FID in order to import the file");
            }
            JPanel panel2 = new JPanel();
            panel2.setBorder(new EmptyBorder(0, 5, 0, 0));
            accountPanel.add(panel2, "span");
            panel2.setLayout(new BorderLayout(0, 0));

            JPanel leftPanel2 = new JPanel();
            leftPanel2.setBorder(new EmptyBorder(5, 5, 5, 0));
            panel2.add(leftPanel2, BorderLayout.CENTER);
            leftPanel2.setLayout(new BorderLayout(0, 0));

            JPanel routingLabelPanel = new JPanel();
            routingLabelPanel.setBorder(null);
            leftPanel2.add(routingLabelPanel);
            routingLabelPanel.setLayout(new MigLayout("fillx"));
            JLabel routingLabel = new JLabel("Bank Routing Number (optional)");
            routingLabel.setFont(ConverterWindow.smallFont);
            routingLabel.setLabelFor(routingLabel);
            routingLabelPanel.add(routingLabel, "wrap");
            routingNumberField = new JTextField();
            routingNumberField.setFont(ConverterWindow.smallFont);
            routingLabelPanel.add(routingNumberField);
            routingNumberField.setColumns(10);
            routingNumberField.setText(this.account.getBankId());
            routingNumberField.setToolTipText("<html>9 digit Bank Routing Number must be present for bank accounts<br>but generally it is not used and a default valid will work fine</html>");
            // Routing stays editable for an empty type or "Bank" and is disabled for "Credit Card"
            // or "Investment". The check uses the type read from the profile at construction time.
            boolean enabledFlag = (!"Credit Card".equals(accountType) &&
                                   !"Investment".equals(accountType));
            routingNumberField.setEnabled(enabledFlag);
            // fidLabelPanel is non-null here because it was built under the same isQuicken
            // condition above.
            if (isQuicken) {
               JButton instButton = new JButton("Lookup...");
               instButton.setFont(ConverterWindow.smallFont);
               instButton.addActionListener(new ShowInstitutionsListener(this, mainWindow));
               instButton.setToolTipText("Look up Financial Institution");
               fidLabelPanel.add(instButton);
            }
            JPanel accountNumPanel = new JPanel();
            accountNumPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
            accountPanel.add(accountNumPanel, "span");
            accountNumPanel.setLayout(new BorderLayout(0, 0));

            JPanel leftPanel3 = new JPanel();
            leftPanel3.setBorder(new EmptyBorder(5, 5, 5, 0));
            accountNumPanel.add(leftPanel3, BorderLayout.CENTER);
            leftPanel3.setLayout(new BorderLayout(0, 0));

            JPanel accountNumLabelPanel = new JPanel();
            accountNumLabelPanel.setBorder(null);
            leftPanel3.add(accountNumLabelPanel);
            accountNumLabelPanel.setLayout(new MigLayout("fillx"));
            JLabel accountNumLabel = new JLabel("Account number in " +
                                                institutionName + " (very useful)");
            accountNumLabel.setFont(ConverterWindow.smallFont);
            accountNumLabelPanel.add(accountNumLabel, "wrap");
            accountNumberField = new JTextField();
            accountNumberField.setFont(ConverterWindow.smallFont);
            accountNumLabelPanel.add(accountNumberField);
            accountNumberField.setColumns(20);
            // Pre-filled with the profile's account id, which saveFields writes back unchanged.
            accountNumberField.setText(this.account.getAccountId());
            if (isQuicken) {
               accountNumberField.setToolTipText(institutionName + " uses the account number to identify existing accounts");
            }
         }
         // Currency is offered only when the family is not QIF and the output type is none of ofx,
         // qfx or qbo (case-insensitive).
         if (!family.equals("QIF") && !"ofx".equalsIgnoreCase(outputType) &&
             !"qfx".equalsIgnoreCase(outputType) && !"qbo".equalsIgnoreCase(outputType)) {
            JPanel leftPanel3 = new JPanel();
            leftPanel3.setBorder(new EmptyBorder(0, 5, 5, 0));
            accountPanel.add(leftPanel3, "span");
            leftPanel3.setLayout(new BorderLayout(0, 0));

            JPanel leftPanel3a = new JPanel();
            leftPanel3a.setBorder(new EmptyBorder(5, 5, 5, 0));
            leftPanel3a.setLayout(new BorderLayout(0, 0));
            leftPanel3.add(leftPanel3a, BorderLayout.CENTER);


            JPanel currencyLabelPanel = new JPanel();
            leftPanel3a.add(currencyLabelPanel);
            currencyLabelPanel.setBorder(null);
            currencyLabelPanel.setLayout(new MigLayout("fillx"));
            JLabel currencyLabel = new JLabel("Currency");
            currencyLabel.setFont(ConverterWindow.smallFont);
            currencyLabelPanel.add(currencyLabel, "wrap");
            // The list depends on the format name. The prototype value, the first currency's name
            // plus ten X characters, fixes the combo width independently of the items.
            currencyCombo = new JComboBox<String>(CurrencyUtil.listNames(institutionName));
            currencyCombo.setPrototypeDisplayValue(((CurrencyEntry) CurrencyUtil.currencies.get(0)).getName() + "XXXXXXXXXX");
            // findCode turns the stored currency into a combo item. saveFields reverses this with
            // toCurrencyCode.
            currencyCombo.setSelectedItem(CurrencyUtil
                                          .findCode(this.account.getCurrency()));
            currencyCombo.setFont(ConverterWindow.smallFont);
            currencyLabelPanel.add(currencyCombo, "wrap");
         }

      }

      // Column presets count as CSV work either for csv output or for any version string starting
      // with "2".
      boolean isCsv = "csv".equalsIgnoreCase(outputType) ||
          (version != null && version.startsWith("2"));
      // A version string names the dialog after the version; otherwise the format name is used.
      String title = version != null ? version + " Settings" : institutionName + " Account Info";
      setTitle(title);
      // Everything from here to the matching brace, including the PDF panel, needs a version plus
      // at least one of flags A, B, D, C or F. So optionE alone never shows PDF settings.
      if ((version != null) && (convertSettings.optionA || convertSettings.optionB ||
                                        convertSettings.optionD || convertSettings.optionC || convertSettings.optionF)) {
         settingsPanel = new JPanel(new MigLayout("flowy", "[left]")) ;
         // "Other" is prefixed only when an account panel was built above it.
         JLabel accountInfo = new JLabel((hasAccountData ? "Other " : "") + "Convert Settings");
         accountInfo.setFont(ConverterWindow.defaultFont);
         settingsPanel.add(accountInfo, "gapbottom 12");
         // The read-format pair starts on the US radio when options.skipHeader is true, and
         // saveFields stores that radio's state back into skipHeader.
         if (convertSettings.optionA) {
            usDatesReadRadio = new JRadioButton("Read dates in US format (month-day)");
            JRadioButton euroDatesReadRadio =
               new JRadioButton("Read dates in Euro format (day-month)");
            ButtonGroup readDatesButtonGroup = new ButtonGroup();
            readDatesButtonGroup.add(usDatesReadRadio);
            readDatesButtonGroup.add(euroDatesReadRadio);
            usDatesReadRadio.setFont(ConverterWindow.smallFont);
            euroDatesReadRadio.setFont(ConverterWindow.smallFont);
            if (options.skipHeader)
               usDatesReadRadio.setSelected(true);
            else
               euroDatesReadRadio.setSelected(true);
            settingsPanel.add(usDatesReadRadio);
            settingsPanel.add(euroDatesReadRadio, "gapbottom 10");
         }
         // The write-format pair is driven by options.trimFields in the same way.
         if (convertSettings.optionB) {
            usDatesWriteRadio =
               new JRadioButton("Write dates in US format (month-day)");
            JRadioButton euroDatesWriteRadio =
               new JRadioButton("Write dates in Euro format (day-month)");
            ButtonGroup writeDatesButtonGroup = new ButtonGroup();
            writeDatesButtonGroup.add(usDatesWriteRadio);
            writeDatesButtonGroup.add(euroDatesWriteRadio);
            usDatesWriteRadio.setFont(ConverterWindow.smallFont);
            euroDatesWriteRadio.setFont(ConverterWindow.smallFont);
            if (options.trimFields)
               usDatesWriteRadio.setSelected(true);
            else
               euroDatesWriteRadio.setSelected(true);
            settingsPanel.add(usDatesWriteRadio);
            settingsPanel.add(euroDatesWriteRadio, "gapbottom 10");
         }
         // The sign pair is inverted relative to its option. ignoreCase true selects "Switch
         // signs", and saveFields stores ignoreCase as the negation of signSwitchRadio.
         if (convertSettings.optionD) {
            signSwitchRadio =
               new JRadioButton("Charges are negative, Payments are positive (Normal mode)");
            JRadioButton switchSignsRadio =
               new JRadioButton("Charges are positive, Payments are negative (Switch signs)");
            ButtonGroup signDatesButtonGroup = new ButtonGroup();
            signDatesButtonGroup.add(signSwitchRadio);
            signDatesButtonGroup.add(switchSignsRadio);
            signSwitchRadio.setFont(ConverterWindow.smallFont);
            switchSignsRadio.setFont(ConverterWindow.smallFont);
            if (options.ignoreCase)
               switchSignsRadio.setSelected(true);
            else
               signSwitchRadio.setSelected(true);
            settingsPanel.add(signSwitchRadio);
            settingsPanel.add(switchSignsRadio, "gapbottom 10");
         }
         if (convertSettings.optionC) {
            JPanel separatorPanel = new JPanel(new MigLayout("flowx"));
            separatorPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            JLabel separatorLabel = new JLabel("CSV separator character:");
            separatorLabel.setFont(ConverterWindow.smallFont);
            separatorPanel.add(separatorLabel, "gap right 10px");
            // This local array shadows the options field, which is why the next statement has to
            // use this.options to read the delimiter.
            String [] options = { "comma", "semi-colon" };
            separatorCombo = new JComboBox<String>(options);
            // Any delimiter other than ";" shows as "comma".
            separatorCombo.setSelectedItem(this.options.delimiter.equals(";")
                                           ? "semi-colon" : "comma");
            separatorCombo.setFont(ConverterWindow.smallFont);
            separatorPanel.add(separatorCombo, "gapleft 10, gapbottom 10");
            settingsPanel.add(separatorPanel);
         }
         if (convertSettings.optionF) {
            JLabel optionPrompt = new JLabel("Assigned Column Names (from Preview " +
                                             (isCsv ? "or a preset" : "mode") + ")");
            optionPrompt.setFont(ConverterWindow.defaultFont);
            settingsPanel.add(optionPrompt);
            // The suffix holds the account type, a comma, then the column names, which is the form
            // saveFields builds. The text before the first comma is dropped for display. For
            // example, "Bank,Date,Amount,OrigPayee" becomes "Date,Amount,OrigPayee" and then
            // "Date,Amount". A null suffix, or one without a comma, shows an empty field.
            String columns = options.suffix;
            String assignedNames = "";
            if ( columns != null )
               if (columns.contains(","))
                   assignedNames =
                     columns.substring(columns.indexOf(",") + 1);
            String outized = assignedNames.replace(",OrigPayee", "");
            columnNamesField = new JTextField(outized);
            columnNamesField.setCaretPosition(0);
            // The field is read-only: names come from Preview or a preset. Setting the same 357x22
            // size as preferred, minimum and maximum stops MigLayout from stretching or shrinking
            // it.
            columnNamesField.setEditable(false);
            Dimension size = new Dimension(357, 22);
            columnNamesField.setPreferredSize(size);
            columnNamesField.setMinimumSize(size);
            columnNamesField.setMaximumSize(size);
            columnNamesField.setFont(ConverterWindow.smallFont);
            settingsPanel.add(columnNamesField, "gapleft 15, gaptop 12");
            JPanel cbPanel = new JPanel(new MigLayout());
            useColumnNamesBox = new JCheckBox("Use column names");
            useColumnNamesBox.setToolTipText("Assign these column names when running conversions");
            useColumnNamesBox.setFont(ConverterWindow.smallFont);
            useColumnNamesBox.addActionListener(new ToggleFieldEnabledListener(this));
            // Pre-checked only when the suffix is longer than 5 characters, which is the same test
            // that enables Save Preset below.
            if (options.suffix != null && options.suffix.length() > 5)
               useColumnNamesBox.setSelected(true);
            cbPanel.add(useColumnNamesBox, "gapleft 15");
            // The Load and Save Preset buttons appear only for CSV work, as defined by isCsv.
            if (isCsv) {
               JButton loadButton = new JButton("Load Preset");
               loadButton.setToolTipText("Load column names from an existing csv file");
               loadButton.setFont(ConverterWindow.smallFont);
               loadButton.addActionListener(
                  new ChooseFileListener(this, mainWindow, settings));
               cbPanel.add(loadButton, "gapleft 20");
               savePresetButton = new JButton("Save Preset");
               savePresetButton.setToolTipText("Save column names to a csv file");
               savePresetButton.setFont(ConverterWindow.smallFont);
               savePresetButton.setEnabled(options.suffix != null &&
                                           options.suffix.length() > 5);
               savePresetButton.addActionListener(new SavePresetListener(this, mainWindow, settings));
               cbPanel.add(savePresetButton, "gapleft 20");
            }
            settingsPanel.add(cbPanel, "gapbottom 10");
         }
         // version is non-null here because of the enclosing check. Splits are offered for any
         // version starting with "2", or for qif or csv output with a format name longer than 3
         // characters.
         if (version.startsWith("2")
             || (("qif".equalsIgnoreCase(outputType) || "csv".equalsIgnoreCase(outputType))
                 && institutionName.length() > 3)) {
            separateSplitsBox = new JCheckBox("Separate splits " +
                                              (version.startsWith("2") ? "(QIF or CSV input only)"
                                              : "in output transactions"));
            separateSplitsBox.setFont(ConverterWindow.defaultFont);
            settingsPanel.add(separateSplitsBox, "gapbottom 6");
            separateSplitsBox.setToolTipText("Create individual " + this.account.format +
                                             " transactions for each amount in a transaction which contains splits");
            // options.quoteFields backs this box, and saveFields writes it back.
            if (options != null && options.quoteFields)
               separateSplitsBox.setSelected(true);
            // The fixed-layout box exists only for version "2" and is backed by
            // options.autoDetect.
            if (version.startsWith("2")) {
               fixedColumnsBox = new JCheckBox("Create CSV file with fixed column layout");
               fixedColumnsBox.setFont(ConverterWindow.defaultFont);
               settingsPanel.add(fixedColumnsBox, "gapbottom 6");
               fixedColumnsBox.setToolTipText("CSV files will use a predefind standard column order rather than using columns found in the PDF statement");
               if (options != null && options.autoDetect)
                  fixedColumnsBox.setSelected(true);
            }
         }
         String gapConstraint;
         // optionE adds the PDF panel. Its fields read pdfOptions, which is only set when a
         // converter pane supplied it.
         if (convertSettings.optionE) {
            pdfPanel = new JPanel(new MigLayout("nogrid"));
            JLabel pdfInfo = new JLabel("PDF Settings");
            pdfInfo.setFont(ConverterWindow.defaultFont);
            pdfPanel.add(pdfInfo, "gapbottom 20");
            JButton resetButton = new JButton("Reset");
            resetButton.setFont(ConverterWindow.defaultFont);
            resetButton.setToolTipText("Reset PDF options to defaults");
            // The same MigLayout constraint is reused for the reset button, the advanced button
            // and the last-page field, so they share one horizontal placement.
            gapConstraint = "x2 90%";
            pdfPanel.add(resetButton, gapConstraint);
            JButton pdfPassword = new JButton("PDF Password");
            pdfPassword.setFont(ConverterWindow.smallFont);
            pdfPassword.setToolTipText("For password protected PDF's");
            pdfPassword.addActionListener(new PasswordListener(this, mainWindow, converterPane));
            pdfPanel.add(pdfPassword, "newline, gapleft 20px");
            boolean isV2 = version.startsWith("2");
            if (isV2) {
               JButton ebutton = new JButton("Advanced PDF Options");
               ebutton.setFont(ConverterWindow.smallFont);
               ebutton.addActionListener(new PdfOptionsListener(this, mainWindow, converterPane));
               pdfPanel.add(ebutton, gapConstraint);
            }
            pdfPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            JLabel pdfPageLabel = new JLabel("Only convert PDF pages from ");
            pdfPageLabel.setFont(ConverterWindow.smallFont);
            pdfPageLabel.setToolTipText("Specify PDF statement pages to convert");
            pdfPanel.add(pdfPageLabel, "newline, gaptop 10px, gapleft 20px");
            // The first page comes from pdfOptions.firstRow and the last page from
            // pdfOptions.firstColumn. Each is shown only when positive, so 0 leaves the field
            // blank. saveFields parses both back with ImportUtil.parseCount.
            firstPageField = new JTextField();
            if (pdfOptions.firstRow > 0)
               firstPageField.setText(pdfOptions.firstRow + "");
            firstPageField.setToolTipText("Enter number of first page to convert");
            firstPageField.setColumns(3);
            firstPageField.setFont(ConverterWindow.smallFont);
            pdfPanel.add(firstPageField, "gapleft 10px");
            JLabel toLabel = new JLabel(" to ");
            toLabel.setFont(ConverterWindow.smallFont);
            pdfPanel.add(toLabel, "gapleft 10px");

            lastPageField = new JTextField();
            if (pdfOptions.firstColumn > 0)
               lastPageField.setText(pdfOptions.firstColumn + "");
            lastPageField.setToolTipText("Enter number of last page to convert");
            lastPageField.setColumns(3);
            lastPageField.setFont(ConverterWindow.smallFont);
            pdfPanel.add(lastPageField, gapConstraint);
            JLabel zoneOffset = new JLabel("Year of statement");
            zoneOffset.setFont(ConverterWindow.smallFont);
            zoneOffset.setToolTipText("<html>Override the year for transactions that only have month-day<br>Use with caution as this can interfere with the converter's year spanning logic.</html>");
            pdfPanel.add(zoneOffset, "newline, gaptop 10px, gapleft 20px");
            String zoneConstraint = "x 40%";
            yearField = new HintTextField();
            // Years of 1900 or less are left blank. For example, a stored 0 shows nothing, while
            // 2020 shows "2020".
            if (pdfOptions.year > 1900)
               yearField.setText(pdfOptions.year + "");

            yearField.setToolTipText(zoneOffset.getToolTipText());
            yearField.setColumns(4);
            yearField.setFont(ConverterWindow.smallFont);
            pdfPanel.add(yearField, zoneConstraint);
            JLabel spacingLabel = new JLabel("Spacing Factor");
            spacingLabel.setFont(ConverterWindow.smallFont);
            spacingLabel.setToolTipText("<html>Adjust how much distance is considered a space. <br>" +
                                        "Adjust from .5 for closely packed text to 3.0 for spread out text. <br>" +
                                        "Only use if text is missing spaces or phrases are broken up. Normal is 1.0</html>");
            pdfPanel.add(spacingLabel, "newline, gaptop 10px, gap left 20px");
            spacingFactorField = new HintTextField();
            // The spacing factor and page width are shown through decimalFormat only when above
            // zero. For example, 1.0 shows "1.0", and 0 leaves the hint field empty.
            if (pdfOptions.checksRatio > 0f)
               spacingFactorField.setText(decimalFormat.format(pdfOptions.checksRatio));
            spacingFactorField.setToolTipText(spacingLabel.getToolTipText());
            spacingFactorField.setColumns(4);
            spacingFactorField.setFont(ConverterWindow.smallFont);
            pdfPanel.add(spacingFactorField, zoneConstraint);
            JLabel widthLabel = new JLabel("Page Width");
            widthLabel.setFont(ConverterWindow.smallFont);
            widthLabel.setToolTipText("<html>Override page width found in PDF file with this value (in inches).<br>" +
                                      "Used for landscape format statements with two columns</html>");
            pdfPanel.add(widthLabel, "newline, gaptop 10px, gap left 20px");
            pageWidthField = new HintTextField();
            if (pdfOptions.pageWidth > 0f)
               pageWidthField.setText(decimalFormat.format(pdfOptions.pageWidth));
            pageWidthField.setToolTipText(widthLabel.getToolTipText());
            pageWidthField.setColumns(4);
            pageWidthField.setFont(ConverterWindow.smallFont);
            pdfPanel.add(pageWidthField, zoneConstraint);
            // These checkboxes take their initial state from pdfOptions. saveFields does not read
            // any of them, so only their own listeners act on a change.
            alphabeticDescBox = new JCheckBox("Transaction descriptions need alphabetic characters");
            alphabeticDescBox.setSelected(pdfOptions.needAlphas);
            alphabeticDescBox.setToolTipText("Change to unselected to process transaction descriptions with only a numeric account number");
            alphabeticDescBox.setFont(ConverterWindow.smallFont);
            alphabeticDescBox.addActionListener(new AlphabeticDescListener(this));
            pdfPanel.add(alphabeticDescBox, "newline, gaptop 10px, gap left 20");
            noSeparatorDatesBox = new JCheckBox("Allow dates without any separator");
            noSeparatorDatesBox.setSelected(pdfOptions.noSpaceDates);
            noSeparatorDatesBox.setToolTipText("Interpret values such as 0102 as a date, rather than a number");
            noSeparatorDatesBox.setFont(ConverterWindow.smallFont);
            noSeparatorDatesBox.addActionListener(new NoSeparatorDatesListener(this));
            pdfPanel.add(noSeparatorDatesBox, "newline, gap left 20");
            singleCurrencyBox = new JCheckBox(OptionLabels.statementColumnOption);
            singleCurrencyBox.setSelected(pdfOptions.oneCurrencyColumn);
            singleCurrencyBox.setToolTipText("Interpret multiple currency columns as a single column, rather than credits and debits");
            singleCurrencyBox.setFont(ConverterWindow.smallFont);
            singleCurrencyBox.addActionListener(new SingleCurrencyListener(this));
            pdfPanel.add(singleCurrencyBox, "newline, gap left 20");
            // The OCR choice appears only when pdfOptions.enabled is true, so ocrBox stays null
            // otherwise.
            if (pdfOptions.enabled) {
               ocrBox =  new JCheckBox(OptionLabels.ocrOption);
               ocrBox.setSelected(pdfOptions.doOcr);
               ocrBox.setToolTipText("Use for PDF Statments that are encrypted, or have incomplete recognition from another OCR");
               ocrBox.setFont(ConverterWindow.smallFont);
               ocrBox.addActionListener(new OcrListener(this));
               pdfPanel.add(ocrBox, "newline, gap left 20");
            }
            // Attached after every PDF field has been created, so the listener can reach all of
            // them through the dialog.
            resetButton.addActionListener(new ResetFormListener(this));
            // The payee cleanup button is offered only for version "2". Its listener gets the
            // settings and version to open another dialog.
            if (isV2) {
               JButton optionsButton = new JButton("Payee Cleanup Settings");
               optionsButton.setFont(ConverterWindow.smallFont);
               pdfPanel.add(optionsButton, "newline, gap top 45, gap bottom 15");
               optionsButton.addActionListener(new OpenOptionsDialogListener(this, settings, mainWindow, version));
            }
         }
      }
      // Panels are added in this order, account, PDF, then convert settings, and only when they
      // exist and hold components.
      if (accountPanel != null && accountPanel.getComponentCount() > 0)
         mainPanel.add(accountPanel, "aligny top");
      if (pdfPanel != null && pdfPanel.getComponentCount() > 0)
         mainPanel.add(pdfPanel, "aligny top");
      if (settingsPanel != null && settingsPanel.getComponentCount() > 0)
         mainPanel.add(settingsPanel, "aligny top");
      JPanel panel5 = new JPanel();
      panel5.setBorder(null);
      panel5.setLayout(new FlowLayout(FlowLayout.RIGHT, 20, 20));
      // Loading and saving whole settings files is limited to version "2". Loading goes through
      // ConvertListener.
      if (version != null && version.startsWith("2")) {
         JButton loadSettings = new JButton("Load Settings");
         loadSettings.setToolTipText("Load all settings from a previously saved file");
         loadSettings.setFont(ConverterWindow.smallFont);
         loadSettings.addActionListener(new ConvertListener(this, mainWindow, settings));
         panel5.add(loadSettings);
         JButton saveSettings = new JButton("Save Settings");
         saveSettings.setToolTipText("Save all settings to a file");
         saveSettings.setFont(ConverterWindow.smallFont);
         saveSettings.addActionListener(new SaveSettingsListener(this, mainWindow, settings));
         panel5.add(saveSettings);
      }
      JButton okButton = new JButton("OK");
      // OK and Cancel act only through their listeners, which receive this dialog. The action
      // commands let a shared handler tell the two buttons apart.
      okButton.addActionListener(new DisposeWindowListener(this));
      okButton.setActionCommand("OK");
      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(new ResetAndCloseListener(this));
      cancelButton.setActionCommand("Cancel");
      String os = System.getProperty("os.name");
      // On a Mac-like OS name, Cancel is placed before OK. Everywhere else OK comes first.
      if (os.toLowerCase().contains("mac")) {
         panel5.add(cancelButton);
         panel5.add(okButton);
      } else {
         panel5.add(okButton);
         panel5.add(cancelButton);
      }
      // Pressing Enter anywhere in the dialog triggers OK.
      getRootPane().setDefaultButton(okButton);
      mainPanel.add(panel5, "south, gapright 50px, gaptop 15px");

      // Read before pack, so this is the 350x300 minimum set earlier. For a 1000x800 main window
      // at (100,50), the dialog is placed at x = 100 + (1000-350)/2 = 425 and y = 50 + (800-300)/2
      // = 300.
      Dimension dimension = getSize();
      Dimension winSize = mainWindow.getSize();
      frameLocation = mainWindow.getLocation();
      // Modal with dispose-on-close, so setVisible(true) in showDialog returns only after the
      // dialog is disposed.
      super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      super.setModal(true);

      pack();
      setLocation(
         frameLocation.x + (winSize.width - dimension.width) / 2,
         frameLocation.y + (winSize.height - dimension.height) / 2);
   }

   /**
    * Blocks until the modal dialog closes, then returns the options (whose profile saveFields
    * updates) or, with no options, the bare account. The return type is Object, so callers must
    * cast.
    */
   public final Object showDialog() {
      setVisible(true);
      if (options != null)
         return options;
     return account;
   }

   // Refreshes the dialog's controls from a newly loaded set of options.
   void applyOptions(OptionsMT newOptions) {
      // The loaded options replace the current ones. The account is switched only when the new set
      // carries a profile; otherwise the old account stays.
      options = newOptions;
      if (options.profile != null)
         account = options.profile;
      // Account controls are refreshed only when the account section was built. accountNumberField
      // is created whenever accountTypeCombo is, so it can be used without a check here.
      if (account != null && accountTypeCombo != null && institutionName.length() >= 3) {
         accountTypeCombo.setSelectedItem(accountType = account.getAccountTypeLabel());
         accountNumberField.setText(account.getAccountId());
         if (routingNumberField != null)
            routingNumberField.setText(account.getBankId());
         if (fidField != null)
            fidField.setText(account.getFid());
         if (currencyCombo != null)
            currencyCombo.setSelectedItem(CurrencyUtil.findCode(account.getCurrency()));
      }
      if (columnNamesField != null)
         columnNamesField.setText(options.suffix);
      // The box is checked only with optionF set and a suffix longer than 10 characters.
      if (useColumnNamesBox != null)
         useColumnNamesBox.setSelected(convertSettings.optionF && options.suffix != null
                                       && options.suffix.length() > 10);
      if (usDatesReadRadio != null)
         usDatesReadRadio.setSelected(options.skipHeader);
      if (usDatesWriteRadio != null)
         usDatesWriteRadio.setSelected(options.trimFields);
      // The option is negated, which mirrors the inversion in the constructor and in saveFields.
      if (signSwitchRadio != null)
         signSwitchRadio.setSelected(!options.ignoreCase);
      if (separateSplitsBox != null)
         separateSplitsBox.setSelected(options.quoteFields);
      if (fixedColumnsBox != null)
         fixedColumnsBox.setSelected(options.autoDetect);
      if (separatorCombo != null)
         separatorCombo.setSelectedItem(options.delimiter.equals(";") ? "semi-colon" : "comma");
      // The dialog's pdfOptions is kept when the loaded set has none, so later saves still use the
      // old PDF set.
      if (options.pdfOptions != null)
         pdfOptions = options.pdfOptions;
      if (options.pdfOptions != null && firstPageField != null)
         firstPageField.setText(options.pdfOptions.firstRow + "");
      if (options.pdfOptions != null && lastPageField != null)
         lastPageField.setText(options.pdfOptions.firstColumn + "");
      if (options.pdfOptions != null && yearField != null)
         yearField.setText(options.pdfOptions.year + "");
      if (options.pdfOptions != null && singleCurrencyBox != null)
         singleCurrencyBox.setSelected(pdfOptions.oneCurrencyColumn);
      // Spacing factor and page width are formatted to one decimal place, for example 1.5 to
      // "1.5", and cleared when not above zero.
      if (options.pdfOptions != null && spacingFactorField != null)
         spacingFactorField.setText(options.pdfOptions.checksRatio > 0f
                                    ? decimalFormat.format(options.pdfOptions.checksRatio) : "");
      if (options.pdfOptions != null && pageWidthField != null)
         pageWidthField.setText(options.pdfOptions.pageWidth > 0f
                                ? decimalFormat.format(options.pdfOptions.pageWidth) : "");
   }

   // Copies the values entered in the dialog back into the account and options.
   void saveFields() {
      // Account values are written only when the account section exists, using the same
      // name-length test of at least 3 used to build it.
      if (account != null && accountNumberField != null && institutionName.length() >= 3) {
         account.setAccountId(accountNumberField.getText());
         if (routingNumberField != null)
            account.setBankId(routingNumberField.getText());
         // A null type is stored as an empty string rather than skipped.
         account.setAccountType(accountType != null ? accountType : "");
         if (currencyCombo != null)
            account.setCurrency(CurrencyUtil.toCurrencyCode((String) currencyCombo.getSelectedItem()));
         if (fidField != null)
            account.setFid(fidField.getText());
         // Reloaded from the account, so later steps see the type exactly as the account returns
         // it after setAccountType.
         accountType = account.getAccountType();
      }
      // With no options, that is no converter pane, only the account is updated.
      if (options != null) {
         // A preset replaces the suffix with the account type, falling back to "Bank" when the
         // type is shorter than 3 characters. For example, "Credit Card" plus "Date,Amount,Payee"
         // gives "Credit Card,Date,Amount,Payee", and an empty type gives
         // "Bank,Date,Amount,Payee".
         if (presetColumns != null && presetColumns.length() > 3)
            options.suffix = (accountType != null && accountType.length() >= 3 ? accountType : "Bank")
                             + "," + presetColumns;
         // Runs after the preset step, so an unchecked "Use column names" box clears the suffix
         // even when a preset was just applied.
         if (convertSettings.optionF && useColumnNamesBox != null && !useColumnNamesBox.isSelected())
            options.suffix = "";
         // The read-format choice is also copied into pdfOptions.readUsDates so PDF parsing uses
         // the same choice.
         if (usDatesReadRadio != null) {
            options.skipHeader = usDatesReadRadio.isSelected();
            if (pdfOptions != null)
               pdfOptions.readUsDates = options.skipHeader;
         }
         if (usDatesWriteRadio != null)
            options.trimFields = usDatesWriteRadio.isSelected();
         if (signSwitchRadio != null)
            options.ignoreCase = !signSwitchRadio.isSelected();
         if (separateSplitsBox != null)
            options.quoteFields = separateSplitsBox.isSelected();
         if (fixedColumnsBox != null)
            options.autoDetect = fixedColumnsBox.isSelected();
         // Marked as edited on every save, whether or not any value changed.
         options.edited = true;
         // The delimiter is always rewritten. It becomes ";" only when the separator combo exists
         // and shows "semi-colon"; otherwise it becomes ",", which includes every dialog without
         // that combo.
         options.delimiter = separatorCombo != null
                             && ((String) separatorCombo.getSelectedItem()).contains("semi-colon") ? ";" : ",";
         // Page numbers and the year are parsed with ImportUtil.parseCount. The spacing factor and
         // page width are parsed with MultipartPost.parseMoneyFloatOrZero.
         if (options.pdfOptions != null && firstPageField != null)
            options.pdfOptions.firstRow = ImportUtil.parseCount(firstPageField.getText());
         if (options.pdfOptions != null && lastPageField != null)
            options.pdfOptions.firstColumn = ImportUtil.parseCount(lastPageField.getText());
         if (options.pdfOptions != null && yearField != null)
            options.pdfOptions.year = ImportUtil.parseCount(yearField.getText());
         if (options.pdfOptions != null && spacingFactorField != null)
            options.pdfOptions.checksRatio = MultipartPost.parseMoneyFloatOrZero(spacingFactorField.getText());
         if (options.pdfOptions != null && pageWidthField != null)
            options.pdfOptions.pageWidth = MultipartPost.parseMoneyFloatOrZero(pageWidthField.getText());
         // Storing the account and PDF set back into options means the object returned by
         // showDialog carries every edited value.
         options.profile = account;
         options.pdfOptions = pdfOptions;
      }
   }
}
