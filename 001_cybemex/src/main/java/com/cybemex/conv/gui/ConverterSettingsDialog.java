/*
 * Builds and runs a modal settings dialog for a statement converter, covering account details,
 * conversion choices and PDF reading options. The constructor reads its starting values from the
 * window's shared flags, options, account and PDF options, or from a bare account when no window
 * is given. It then adds only the sections that the target, format, file type, product name and
 * flags call for. Components that are never built stay null, so applyLoadedOptions and
 * storeSettings check each one before use. applyLoadedOptions pushes a loaded OptionsMT into
 * whatever fields exist, and storeSettings copies the fields back into the account and options
 * that showDialog returns.
 */
package com.cybemex.conv.gui;

import com.cybemex.conv.util.AccountInfo;
import com.cybemex.conv.util.CurrencyEntry;
import com.cybemex.conv.util.CurrencyUtil;
import com.cybemex.conv.util.OptionDescriptions;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.FloatUtil;
import com.cybemex.util.IntUtil;
import com.cybemex.util.PrefStore;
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
 * Settings dialog whose component fields are package-private, so that listeners and the static
 * helpers below, which all receive the dialog itself, can read and set them directly.
 */
public final class ConverterSettingsDialog extends JDialog {
    /**
     * Built only for Quicken or QuickBooks targets whose format is neither exactly QIF nor exactly
     * QB. It is null in every other case, which is why later uses test it first.
     */
    JTextField                    fidField;
    JTextField                    routingNumberField;
    /**
     * Holds the account number in most formats, but holds the account name when the format is
     * exactly QIF or QB. Either way its text goes back through setAccountId.
     */
    JTextField                    accountNumberField;
    /**
     * Read-only display of the assigned column names. It exists only when the column-names section
     * is built, and applyLoadedOptions uses it as the sign that useColumnNamesBox and flags are
     * also set.
     */
    JTextField                    columnNamesField;
    /**
     * Exists only in the QIF-output section; its text is stored in options.tag.
     */
    private JTextField            qifAccountNameField;
    /**
     * Hint fields are left empty when the stored value is unset, so the grey hint (such as "auto"
     * or "1.0") shows instead.
     */
    HintTextField                 statementYearField;
    HintTextField                 firstPageField;
    HintTextField                 lastPageField;
    HintTextField                 spacingFactorField;
    HintTextField                 pageWidthField;
    /**
     * The account being edited: options.account when a window is given, otherwise the account
     * passed in. storeSettings writes into this same object.
     */
    AccountInfo                   account;
    /**
     * Set from the frame's location and used only to place the dialog over the frame.
     */
    Point                         dialogLocation;
    /**
     * Account type name that storeSettings writes back. storeSettings reads this field, not the
     * combo, so a combo change reaches the account only through this field.
     */
    String                        selectedAccountType        = null;
    /**
     * No code in this class assigns it. storeSettings uses it only when it is longer than 3
     * characters, prefixing it with the account type.
     */
    String                        presetColumns;
    JComboBox                     currencyCombo;
    JComboBox                     accountTypeCombo;
    JComboBox                     separatorCombo;
    /**
     * Starts empty, and the constructor overwrites it from the account's target name. Its length
     * (at least 3) decides whether account fields are shown, loaded and stored.
     */
    String                        institutionName            = "";
    /**
     * Shared with the window and null when no window is given. In that case showDialog returns the
     * account instead.
     */
    OptionsMT                     options;
    JCheckBox                     useColumnNamesBox;
    JCheckBox                     splitTransactionsBox;
    JCheckBox                     multiCurrencyBox;
    JCheckBox                     encryptedPdfBox;
    JCheckBox                     alphaDescriptionsBox;
    JCheckBox                     allowDatesWithoutSeparatorBox;
    JCheckBox                     fixedColumnsBox;
    JCheckBox                     qifOutputBox;
    JRadioButton                  usReadDatesBox;
    JRadioButton                  usWriteDatesBox;
    JRadioButton                  switchSignsBox;
    JButton                       savePresetButton;
    /**
     * Same object as options.pdfOptions when a window is given. applyLoadedOptions can replace it,
     * and storeSettings writes it back into options.
     */
    OptionsPDF                    pdfOptions;
    /**
     * Decides which conversion controls are built. It stays null without a window, which disables
     * the whole convert and PDF section.
     */
    ConvertFlags                  flags;
    /**
     * Shows floats with at least one integer digit and exactly one decimal, rounding half-even: 1
     * shows as "1.0", 0.75 as "0.8" and 12.34 as "12.3".
     */
    private static DecimalFormat  oneDecimalFormat           = new DecimalFormat("############0.0");

    /**
     * Builds the whole layout in one pass. Sections are chosen by the account's target name and
     * format, the fileType string (compared case-insensitively), whether productName starts with
     * "2", and the window's flags. Components left unbuilt remain null fields.
     */
    public ConverterSettingsDialog(JFrame frame, ConverterWindow window, PrefStore prefStore, AccountInfo accountIn,
            String fileType, String productName) {
        super(frame);
        setMinimumSize(new Dimension(350, 300));
        JPanel mainPanel = new JPanel(new MigLayout("aligny top, gap 10"));
        JPanel accountPanel = null;
        JPanel pdfPanel = null;
        JPanel convertPanel = null;
        getContentPane().add(mainPanel);
        // With a window, the dialog edits the window's own option objects rather than copies.
        // Without one, only the account is available and options, flags and pdfOptions stay null.
        if (window != null) {
            flags = window.flags;
            options = window.options;
            account = options.account;
            pdfOptions = options.pdfOptions;
        } else {
            account = accountIn;
        }
        institutionName = account.getTargetName();
        // The account section needs a target name of at least 3 characters and a file type other
        // than "qxf". A null fileType passes, because equalsIgnoreCase returns false for null.
        boolean showAccountInfo = institutionName.length() >= 3 && !"qxf".equalsIgnoreCase(fileType);
        if (showAccountInfo) {
            JPanel fidPanel = null;
            accountPanel = new JPanel(new MigLayout("wrap 1"));
            // Both Quicken and QuickBooks targets get the FID field, its Lookup button and the
            // extra tooltips.
            boolean isQuicken = institutionName.equals("Quicken") || institutionName.equals("QuickBooks");
            JLabel titleLabel = new JLabel(institutionName + " Account Info");
            titleLabel.setFont(ConverterWindow.titleFont);
            accountPanel.add(titleLabel, "span");

            JPanel typeOuterPanel = new JPanel(new BorderLayout());
            typeOuterPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
            accountPanel.add(typeOuterPanel, "span");
            JPanel typeInnerPanel = new JPanel();
            typeInnerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            typeOuterPanel.add(typeInnerPanel, "West");
            JPanel typePanel = new JPanel(new MigLayout("fillx"));
            typePanel.setBorder(null);
            typeInnerPanel.add(typePanel);
            JLabel typeLabel = new JLabel("Account Type");
            typeLabel.setFont(ConverterWindow.textFont);
            typeLabel.setLabelFor(typeLabel);
            typePanel.add(typeLabel, "wrap");
            // The list depends on the format prefix. QB formats drop Investment, QIF formats add
            // Cash, and any other format gets Bank, Credit Card and Investment. The leading empty
            // string allows an unset type.
            String[] accountTypes = {"", "Bank", "Credit Card", "Investment"};
            if (account.format.startsWith("QB")) {
                accountTypes = new String[]{"", "Bank", "Credit Card"};
            } else if (account.format.startsWith("QIF")) {
                accountTypes = new String[]{"", "Bank", "Credit Card", "Cash", "Investment"};
            }
            accountTypeCombo = new JComboBox<>(accountTypes);
            // If the stored type is not in the list, setSelectedItem leaves the selection
            // unchanged, but selectedAccountType still holds the stored value.
            selectedAccountType = account.getAccountType();
            accountTypeCombo.setSelectedItem(selectedAccountType);
            accountTypeCombo.setFont(ConverterWindow.textFont);
            accountTypeCombo.addActionListener(new AccountTypeListener(this));
            typePanel.add(accountTypeCombo, "wrap");

            String format = account.format;
            // Only the exact formats "QIF" and "QB" take the else branch with a single
            // account-name field. Other formats, including longer ones starting with QIF or QB,
            // get routing and account-number fields.
            if (!format.equals("QIF") && !format.equals("QB")) {
                // The FID block must run before the Lookup button below, because that button is
                // added to the fidPanel created here under the same isQuicken condition.
                if (isQuicken) {
                    if (accountTypeCombo != null) {
                        accountTypeCombo.setToolTipText("First select the account type and then lookup the FID for your bank or brokerage");
                    }
                    JPanel fidOuterPanel = new JPanel();
                    fidOuterPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
                    accountPanel.add(fidOuterPanel, "span");
                    fidOuterPanel.setLayout(new BorderLayout(0, 0));
                    JPanel fidInnerPanel = new JPanel();
                    fidInnerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                    fidOuterPanel.add(fidInnerPanel, "Center");
                    fidInnerPanel.setLayout(new BorderLayout(0, 0));
                    fidPanel = new JPanel();
                    fidPanel.setBorder(null);
                    fidInnerPanel.add(fidPanel);
                    fidPanel.setLayout(new MigLayout("fillx"));
                    JLabel fidLabel = new JLabel(institutionName + " FID (required)");
                    fidLabel.setFont(ConverterWindow.textFont);
                    fidLabel.setLabelFor(fidLabel);
                    fidPanel.add(fidLabel, "wrap");
                    fidField = new JTextField();
                    fidField.setFont(ConverterWindow.textFont);
                    fidPanel.add(fidField);
                    fidField.setColumns(10);
                    // The FID field starts from the account's stored FID, and storeSettings writes
                    // it back with setFID.
                    fidField.setText(account.getFID());
                    fidField.setToolTipText(institutionName + " requires a valid FID in order to import the file");
                }
                JPanel routingOuterPanel = new JPanel();
                routingOuterPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
                accountPanel.add(routingOuterPanel, "span");
                routingOuterPanel.setLayout(new BorderLayout(0, 0));
                JPanel routingInnerPanel = new JPanel();
                routingInnerPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
                routingOuterPanel.add(routingInnerPanel, "Center");
                routingInnerPanel.setLayout(new BorderLayout(0, 0));
                JPanel routingPanel = new JPanel();
                routingPanel.setBorder(null);
                routingInnerPanel.add(routingPanel);
                routingPanel.setLayout(new MigLayout("fillx"));
                JLabel routingLabel = new JLabel("Bank Routing Number (optional)");
                routingLabel.setFont(ConverterWindow.textFont);
                routingLabel.setLabelFor(routingLabel);
                routingPanel.add(routingLabel, "wrap");
                routingNumberField = new JTextField();
                routingNumberField.setFont(ConverterWindow.textFont);
                routingPanel.add(routingNumberField);
                routingNumberField.setColumns(10);
                routingNumberField.setText(account.getBankId());
                routingNumberField.setToolTipText("<html>9 digit Bank Routing Number must be present for bank accounts<br>but generally it is not used and a default valid will work fine</html>");
                // The enabled state comes from the type selected when the dialog opened. Credit
                // Card and Investment disable it, while an empty or Bank type leaves it enabled.
                routingNumberField.setEnabled(!"Credit Card".equals(selectedAccountType) && !"Investment".equals(selectedAccountType));
                // Same isQuicken test that created fidPanel above, so fidPanel is non-null
                // whenever the button is added.
                if (isQuicken) {
                    JButton lookupButton = new JButton("Lookup...");
                    lookupButton.setFont(ConverterWindow.textFont);
                    lookupButton.addActionListener(new FidLookupListener(this, frame));
                    lookupButton.setToolTipText("Look up Financial Institution");
                    fidPanel.add(lookupButton);
                }
                JPanel accountNumberOuterPanel = new JPanel();
                accountNumberOuterPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
                accountPanel.add(accountNumberOuterPanel, "span");
                accountNumberOuterPanel.setLayout(new BorderLayout(0, 0));
                JPanel accountNumberInnerPanel = new JPanel();
                accountNumberInnerPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
                accountNumberOuterPanel.add(accountNumberInnerPanel, "Center");
                accountNumberInnerPanel.setLayout(new BorderLayout(0, 0));
                JPanel accountNumberPanel = new JPanel();
                accountNumberPanel.setBorder(null);
                accountNumberInnerPanel.add(accountNumberPanel);
                accountNumberPanel.setLayout(new MigLayout("fillx"));
                JLabel accountNumberLabel = new JLabel("Account number in " + institutionName + " (very useful)");
                accountNumberLabel.setFont(ConverterWindow.textFont);
                accountNumberPanel.add(accountNumberLabel, "wrap");
                accountNumberField = new JTextField();
                accountNumberField.setFont(ConverterWindow.textFont);
                accountNumberPanel.add(accountNumberField, "wrap");
                accountNumberField.setColumns(20);
                accountNumberField.setText(account.getAccountId());
                if (isQuicken) {
                    accountNumberField.setToolTipText(institutionName + " uses the account number to identify existing accounts");
                }
            } else {
                // For exact QIF or QB formats, the account name goes into accountNumberField, so
                // storeSettings stores the name with setAccountId.
                JPanel accountNameOuterPanel = new JPanel();
                accountNameOuterPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                accountPanel.add(accountNameOuterPanel, "span");
                accountNameOuterPanel.setLayout(new BorderLayout(0, 0));
                JPanel accountNamePanel = new JPanel();
                accountNamePanel.setBorder(null);
                accountNameOuterPanel.add(accountNamePanel);
                accountNamePanel.setLayout(new MigLayout("fillx"));
                JLabel accountNameLabel = new JLabel(format.equals("QB") ? "QuickBooks Account Name"
                        : "Account Name (required for Quicken):");
                accountNameLabel.setFont(ConverterWindow.textFont);
                accountNamePanel.add(accountNameLabel, "wrap");
                accountNumberField = new JTextField();
                accountNumberField.setFont(ConverterWindow.textFont);
                accountNamePanel.add(accountNumberField);
                accountNumberField.setColumns(20);
                accountNumberField.setText(account.getAccountId());
                if (format.equals("QIF")) {
                    accountNumberField.setToolTipText("This must be the exact name of the Quicken account to import into");
                }
            }
            // The currency choice is skipped for the QIF format and for ofx, qfx and qbo file
            // types. When it is skipped, currencyCombo stays null and the account's currency code
            // is left untouched.
            if (!format.equals("QIF") && !"ofx".equalsIgnoreCase(fileType) && !"qfx".equalsIgnoreCase(fileType)
                    && !"qbo".equalsIgnoreCase(fileType)) {
                JPanel currencyOuterPanel = new JPanel();
                currencyOuterPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
                accountPanel.add(currencyOuterPanel, "span");
                currencyOuterPanel.setLayout(new BorderLayout(0, 0));
                JPanel currencyInnerPanel = new JPanel();
                currencyInnerPanel.setBorder(new EmptyBorder(5, 5, 5, 0));
                currencyInnerPanel.setLayout(new BorderLayout(0, 0));
                currencyOuterPanel.add(currencyInnerPanel, "Center");
                JPanel currencyPanel = new JPanel();
                currencyInnerPanel.add(currencyPanel);
                currencyPanel.setBorder(null);
                currencyPanel.setLayout(new MigLayout("fillx"));
                JLabel currencyLabel = new JLabel("Currency");
                currencyLabel.setFont(ConverterWindow.textFont);
                currencyPanel.add(currencyLabel, "wrap");
                currencyCombo = new JComboBox<>(CurrencyUtil.getCurrencyNames(institutionName));
                // The prototype value sizes the combo to the first currency's name plus ten extra
                // characters, so every entry is measured against one fixed width.
                currencyCombo.setPrototypeDisplayValue(((CurrencyEntry) CurrencyUtil.currencies.get(0)).getName() + "XXXXXXXXXX");
                // The stored code is turned into the display name used by the combo entries.
                // storeSettings reverses this with stripCurrencyName.
                currencyCombo.setSelectedItem(CurrencyUtil.getCurrencyName(account.getCurrencyCode()));
                currencyCombo.setFont(ConverterWindow.textFont);
                currencyPanel.add(currencyCombo, "wrap");
            }
            // The QIF alternative is offered only when productName starts with "2" and the format
            // does not start with QB.
            if (productName != null && productName.startsWith("2") && !format.startsWith("QB")) {
                JPanel qifPanel = new JPanel();
                qifPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
                qifPanel.setLayout(new MigLayout());
                qifOutputBox = new JCheckBox("Create QIF output rather than " + format);
                qifOutputBox.setFont(ConverterWindow.titleFont);
                qifPanel.add(qifOutputBox, "newline");
                qifOutputBox.setToolTipText("Alternative output format that supports categories");
                // The QIF-output choice is kept in options.compact, and the account name for it is
                // kept in options.tag.
                if (options != null && options.compact) {
                    qifOutputBox.setSelected(true);
                }
                JLabel qifAccountNameLabel = new JLabel("Account name for QIF file ");
                qifAccountNameLabel.setFont(ConverterWindow.textFont);
                qifPanel.add(qifAccountNameLabel, "newline");
                qifAccountNameField = new JTextField();
                qifAccountNameField.setFont(ConverterWindow.textFont);
                qifPanel.add(qifAccountNameField, "newline");
                qifAccountNameField.setColumns(20);
                if (options != null) {
                    qifAccountNameField.setText(options.tag);
                }
                qifAccountNameField.setToolTipText("This must be the exact name of the Quicken account to import into");
                accountPanel.add(qifPanel, "span");
            }
        }
        // Without a product name, the title falls back to the target name, matching the account
        // section heading.
        String title = productName != null ? productName + " Settings" : institutionName + " Account Info";
        // Java binds && before ||, so presets are allowed for any csv file type, or for any
        // product name starting with "2".
        boolean presetsAllowed = "csv".equalsIgnoreCase(fileType) || productName != null && productName.startsWith("2");
        setTitle(title);
        // Conversion settings need a product name, window flags and at least one of five show
        // flags. The PDF panel is built inside this block too, so it depends on this condition as
        // well as on showPdf.
        if (productName != null && flags != null && (flags.showReadDates || flags.showWriteDates || flags.showSigns
                || flags.showSeparator || flags.showColumnNames)) {
            convertPanel = new JPanel(new MigLayout("flowy", "[left]"));
            // Prefixed with "Other " when the account section is also shown above it.
            JLabel convertLabel = new JLabel((showAccountInfo ? "Other " : "") + "Convert Settings");
            convertLabel.setFont(ConverterWindow.titleFont);
            convertPanel.add(convertLabel, "gapbottom 12");
            if (flags.showReadDates) {
                usReadDatesBox = new JRadioButton("Read dates in US format (month-day)");
                JRadioButton euroReadDatesButton = new JRadioButton("Read dates in Euro format (day-month)");
                ButtonGroup readDatesGroup = new ButtonGroup();
                readDatesGroup.add(usReadDatesBox);
                readDatesGroup.add(euroReadDatesButton);
                usReadDatesBox.setFont(ConverterWindow.textFont);
                euroReadDatesButton.setFont(ConverterWindow.textFont);
                // The read-date choice is kept in options.skipHeader: true selects US month-day,
                // and false selects Euro day-month.
                if (options.skipHeader) {
                    usReadDatesBox.setSelected(true);
                } else {
                    euroReadDatesButton.setSelected(true);
                }
                convertPanel.add(usReadDatesBox);
                convertPanel.add(euroReadDatesButton, "gapbottom 10");
            }
            if (flags.showWriteDates) {
                usWriteDatesBox = new JRadioButton("Write dates in US format (month-day)");
                JRadioButton euroWriteDatesButton = new JRadioButton("Write dates in Euro format (day-month)");
                ButtonGroup writeDatesGroup = new ButtonGroup();
                writeDatesGroup.add(usWriteDatesBox);
                writeDatesGroup.add(euroWriteDatesButton);
                usWriteDatesBox.setFont(ConverterWindow.textFont);
                euroWriteDatesButton.setFont(ConverterWindow.textFont);
                // The write-date choice is kept in options.trimSpaces, with true meaning US
                // format.
                if (options.trimSpaces) {
                    usWriteDatesBox.setSelected(true);
                } else {
                    euroWriteDatesButton.setSelected(true);
                }
                convertPanel.add(usWriteDatesBox);
                convertPanel.add(euroWriteDatesButton, "gapbottom 10");
            }
            if (flags.showSigns) {
                switchSignsBox = new JRadioButton("Charges are negative, Payments are positive (Normal mode)");
                JRadioButton switchedSignsButton = new JRadioButton("Charges are positive, Payments are negative (Switch signs)");
                ButtonGroup signsGroup = new ButtonGroup();
                // switchSignsBox is the normal-mode button. options.ignoreCase true selects the
                // switched-signs button, so storeSettings stores the negation of this button.
                signsGroup.add(switchSignsBox);
                signsGroup.add(switchedSignsButton);
                switchSignsBox.setFont(ConverterWindow.textFont);
                switchedSignsButton.setFont(ConverterWindow.textFont);
                if (options.ignoreCase) {
                    switchedSignsButton.setSelected(true);
                } else {
                    switchSignsBox.setSelected(true);
                }
                convertPanel.add(switchSignsBox);
                convertPanel.add(switchedSignsButton, "gapbottom 10");
            }
            if (flags.showSeparator) {
                JPanel separatorPanel = new JPanel(new MigLayout("flowx"));
                separatorPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
                JLabel separatorLabel = new JLabel("CSV separator character:");
                separatorLabel.setFont(ConverterWindow.textFont);
                separatorPanel.add(separatorLabel, "gap right 10px");
                separatorCombo = new JComboBox<>(new String[]{"comma", "semi-colon"});
                // Only an exact ";" delimiter selects semi-colon, and any other delimiter shows as
                // comma.
                separatorCombo.setSelectedItem(options.delimiter.equals(";") ? "semi-colon" : "comma");
                separatorCombo.setFont(ConverterWindow.textFont);
                separatorPanel.add(separatorCombo, "gapleft 10, gapbottom 10");
                convertPanel.add(separatorPanel);
            }
            if (flags.showColumnNames) {
                JLabel columnNamesLabel = new JLabel("Assigned Column Names (from Preview "
                        + (presetsAllowed ? "or a preset" : "mode") + ")");
                columnNamesLabel.setFont(ConverterWindow.titleFont);
                convertPanel.add(columnNamesLabel);
                String prefix = options.prefix;
                String columns;
                // column names follow the account type before the first comma
                if (prefix != null && prefix.contains(",")) {
                    // For a prefix "Bank,Date,Amount,Payee", this yields "Date,Amount,Payee".
                    columns = prefix.substring(prefix.indexOf(",") + 1);
                } else {
                    columns = "";
                }
                // Hides the OrigPayee column only when a comma precedes it.
                // "Date,Amount,OrigPayee" shows as "Date,Amount", but a leading OrigPayee stays.
                String shownColumns = columns.replace(",OrigPayee", "");
                columnNamesField = new JTextField(shownColumns);
                columnNamesField.setCaretPosition(0);
                // Not editable, so names change only by loading presets or settings, not by
                // typing.
                columnNamesField.setEditable(false);
                Dimension fieldSize = new Dimension(357, 22);
                columnNamesField.setPreferredSize(fieldSize);
                columnNamesField.setMinimumSize(fieldSize);
                columnNamesField.setMaximumSize(fieldSize);
                columnNamesField.setFont(ConverterWindow.textFont);
                convertPanel.add(columnNamesField, "gapleft 15, gaptop 12");
                JPanel columnNamesPanel = new JPanel(new MigLayout());
                useColumnNamesBox = new JCheckBox("Use column names");
                useColumnNamesBox.setToolTipText("Assign these column names when running conversions");
                useColumnNamesBox.setFont(ConverterWindow.textFont);
                useColumnNamesBox.addActionListener(new UseColumnNamesListener(this));
                // The box starts checked only when the stored prefix is longer than 5 characters.
                // A bare type such as "Bank" (4 characters) leaves it unchecked.
                if (options.prefix != null && options.prefix.length() > 5) {
                    useColumnNamesBox.setSelected(true);
                }
                columnNamesPanel.add(useColumnNamesBox, "gapleft 15");
                if (presetsAllowed) {
                    JButton loadPresetButton = new JButton("Load Preset");
                    loadPresetButton.setToolTipText("Load column names from an existing csv file");
                    loadPresetButton.setFont(ConverterWindow.textFont);
                    loadPresetButton.addActionListener(new LoadPresetListener(this, frame, prefStore));
                    columnNamesPanel.add(loadPresetButton, "gapleft 20");
                    savePresetButton = new JButton("Save Preset");
                    savePresetButton.setToolTipText("Save column names to a csv file");
                    savePresetButton.setFont(ConverterWindow.textFont);
                    // Saving is enabled under the same more-than-5-characters rule, so there is
                    // something to save.
                    savePresetButton.setEnabled(options.prefix != null && options.prefix.length() > 5);
                    savePresetButton.addActionListener(new SavePresetListener(this, frame, prefStore));
                    columnNamesPanel.add(savePresetButton, "gapleft 20");
                }
                convertPanel.add(columnNamesPanel, "gapbottom 10");
            }
            // Java groups this as productName starts with "2", OR (file type is qif or csv AND the
            // target name is longer than 3 characters). productName is non-null here because the
            // enclosing condition requires it.
            if (productName.startsWith("2") || ("qif".equalsIgnoreCase(fileType) || "csv".equalsIgnoreCase(fileType))
                    && institutionName.length() > 3) {
                splitTransactionsBox = new JCheckBox("Separate splits "
                        + (productName.startsWith("2") ? "(QIF or CSV input only)" : "in output transactions"));
                splitTransactionsBox.setFont(ConverterWindow.titleFont);
                convertPanel.add(splitTransactionsBox, "gapbottom 6");
                splitTransactionsBox.setToolTipText("Create individual " + account.format
                        + " transactions for each amount in a transaction which contains splits");
                // The separate-splits choice is kept in options.splitOnComma.
                if (options != null && options.splitOnComma) {
                    splitTransactionsBox.setSelected(true);
                }
                if (productName.startsWith("2")) {
                    fixedColumnsBox = new JCheckBox("Create CSV file with fixed column layout");
                    fixedColumnsBox.setFont(ConverterWindow.titleFont);
                    convertPanel.add(fixedColumnsBox, "gapbottom 6");
                    fixedColumnsBox.setToolTipText("CSV files will use a predefind standard column order rather than using columns found in the PDF statement");
                    // The fixed-column-layout choice is kept in options.useOcr.
                    if (options != null && options.useOcr) {
                        fixedColumnsBox.setSelected(true);
                    }
                }
            }
            // The PDF panel is a separate panel, placed beside the account panel when added at the
            // end, even though it is built inside the convert block.
            if (flags.showPdf) {
                pdfPanel = new JPanel(new MigLayout("nogrid"));
                JLabel pdfLabel = new JLabel("PDF Settings");
                pdfLabel.setFont(ConverterWindow.titleFont);
                pdfPanel.add(pdfLabel, "gapbottom 20");
                JButton resetButton = new JButton("Reset");
                resetButton.setFont(ConverterWindow.titleFont);
                resetButton.setToolTipText("Reset PDF options to defaults");
                // MigLayout constraint that puts a component's right edge at 90% of the container
                // width. It is shared by the Reset, Advanced and last-page components so they line
                // up.
                String rightColumn = "x2 90%";
                pdfPanel.add(resetButton, rightColumn);
                JButton passwordButton = new JButton("PDF Password");
                passwordButton.setFont(ConverterWindow.textFont);
                passwordButton.setToolTipText("For password protected PDF's");
                passwordButton.addActionListener(new PdfPasswordListener(this, frame, window));
                pdfPanel.add(passwordButton, "newline, gapleft 20px");
                if (productName.startsWith("2")) {
                    JButton advancedButton = new JButton("Advanced PDF Options");
                    advancedButton.setFont(ConverterWindow.textFont);
                    advancedButton.addActionListener(new AdvancedPdfOptionsListener(this, frame, window));
                    pdfPanel.add(advancedButton, rightColumn);
                }
                pdfPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
                JLabel pagesLabel = new JLabel("Only convert PDF pages from ");
                pagesLabel.setFont(ConverterWindow.textFont);
                pagesLabel.setToolTipText("Specify PDF statement pages to convert");
                pdfPanel.add(pagesLabel, "newline, gaptop 10px, gapleft 20px");
                firstPageField = new HintTextField();
                // The first and last page numbers are kept in firstColumn and lastColumn. Zero or
                // below leaves the field empty, so the hints "1" and "last" show.
                if (pdfOptions.firstColumn > 0) {
                    firstPageField.setText(String.valueOf(pdfOptions.firstColumn));
                }
                firstPageField.setToolTipText("Enter number of first page to convert, such as a different account");
                firstPageField.setHint("1");
                firstPageField.setColumns(3);
                firstPageField.setFont(ConverterWindow.textFont);
                pdfPanel.add(firstPageField, "gapleft 10px");
                JLabel toLabel = new JLabel(" to ");
                toLabel.setFont(ConverterWindow.textFont);
                pdfPanel.add(toLabel, "gapleft 10px");
                lastPageField = new HintTextField();
                if (pdfOptions.lastColumn > 0) {
                    lastPageField.setText(String.valueOf(pdfOptions.lastColumn));
                }
                lastPageField.setToolTipText("Enter number of last page to convert, for example to skip check images");
                lastPageField.setHint("last");
                lastPageField.setColumns(3);
                lastPageField.setFont(ConverterWindow.textFont);
                pdfPanel.add(lastPageField, rightColumn);
                JLabel yearLabel = new JLabel("Year of statement");
                yearLabel.setFont(ConverterWindow.textFont);
                yearLabel.setToolTipText("<html>Override the year for transactions that only have month-day<br>Use with caution as this can interfere with the converter's year spanning logic.</html>");
                pdfPanel.add(yearLabel, "newline, gaptop 10px, gapleft 20px");
                // MigLayout constraint that puts a component's left edge at 40% of the width,
                // aligning the year, spacing and width fields.
                String leftColumn = "x 40%";
                statementYearField = new HintTextField();
                // Only years after 1900 are shown; any other value leaves the "auto" hint.
                if (pdfOptions.year > 1900) {
                    statementYearField.setText(String.valueOf(pdfOptions.year));
                }
                statementYearField.setToolTipText(yearLabel.getToolTipText());
                statementYearField.setHint("auto");
                statementYearField.setColumns(4);
                statementYearField.setFont(ConverterWindow.textFont);
                pdfPanel.add(statementYearField, leftColumn);
                JLabel spacingLabel = new JLabel("Spacing Factor");
                spacingLabel.setFont(ConverterWindow.textFont);
                spacingLabel.setToolTipText("<html>Adjust how much distance is considered a space. <br>Adjust from .5 for closely packed text to 3.0 for spread out text. <br>Only use if text is missing spaces or phrases are broken up. Normal is 1.0</html>");
                pdfPanel.add(spacingLabel, "newline, gaptop 10px, gap left 20px");
                spacingFactorField = new HintTextField();
                // The spacing factor is kept in checkScore. A value of zero or less leaves the
                // "1.0" hint, and a value of 1.25 would show as "1.2" through the half-even
                // format.
                if (pdfOptions.checkScore > 0.0F) {
                    spacingFactorField.setText(oneDecimalFormat.format(pdfOptions.checkScore));
                }
                spacingFactorField.setToolTipText(spacingLabel.getToolTipText());
                spacingFactorField.setHint("1.0");
                spacingFactorField.setColumns(4);
                spacingFactorField.setFont(ConverterWindow.textFont);
                pdfPanel.add(spacingFactorField, leftColumn);
                JLabel pageWidthLabel = new JLabel("Page Width");
                pageWidthLabel.setFont(ConverterWindow.textFont);
                pageWidthLabel.setToolTipText("<html>Override page width found in PDF file with this value (in inches).<br>Used for landscape format statements with two columns</html>");
                pdfPanel.add(pageWidthLabel, "newline, gaptop 10px, gap left 20px");
                pageWidthField = new HintTextField();
                if (pdfOptions.pageWidth > 0.0F) {
                    pageWidthField.setText(oneDecimalFormat.format(pdfOptions.pageWidth));
                }
                pageWidthField.setToolTipText(pageWidthLabel.getToolTipText());
                pageWidthField.setHint("8.5");
                pageWidthField.setColumns(4);
                pageWidthField.setFont(ConverterWindow.textFont);
                pdfPanel.add(pageWidthField, leftColumn);
                alphaDescriptionsBox = new JCheckBox("Transaction descriptions need alphabetic characters");
                // These check boxes start from pdfOptions directly and have their own listeners.
                // storeSettings does not read them, so their values are not copied back there.
                alphaDescriptionsBox.setSelected(pdfOptions.needAlphas);
                alphaDescriptionsBox.setToolTipText("Change to unselected to process transaction descriptions with only a numeric account number");
                alphaDescriptionsBox.setFont(ConverterWindow.textFont);
                alphaDescriptionsBox.addActionListener(new AlphaDescriptionsListener(this));
                pdfPanel.add(alphaDescriptionsBox, "newline, gaptop 10px, gap left 20");
                allowDatesWithoutSeparatorBox = new JCheckBox("Allow dates without any separator");
                allowDatesWithoutSeparatorBox.setSelected(pdfOptions.noSepDates);
                allowDatesWithoutSeparatorBox.setToolTipText("Interpret values such as 0102 as a date, rather than a number");
                allowDatesWithoutSeparatorBox.setFont(ConverterWindow.textFont);
                allowDatesWithoutSeparatorBox.addActionListener(new AllowDatesListener(this));
                pdfPanel.add(allowDatesWithoutSeparatorBox, "newline, gap left 20");
                multiCurrencyBox = new JCheckBox(OptionDescriptions.MULTI_CURRENCY_COLUMN);
                multiCurrencyBox.setSelected(pdfOptions.oneCurrencyColumn);
                multiCurrencyBox.setToolTipText("Interpret multiple currency columns as a single column, rather than credits and debits");
                multiCurrencyBox.setFont(ConverterWindow.textFont);
                multiCurrencyBox.addActionListener(new MultiCurrencyListener(this));
                pdfPanel.add(multiCurrencyBox, "newline, gap left 20");
                // The OCR choice appears only when pdfOptions reports OCR as available, so
                // encryptedPdfBox can be null.
                if (pdfOptions.ocrAvailable) {
                    encryptedPdfBox = new JCheckBox(OptionDescriptions.OCR);
                    encryptedPdfBox.setSelected(pdfOptions.doOcr);
                    encryptedPdfBox.setToolTipText("Use for PDF Statments that are encrypted, or have incomplete recognition from another OCR");
                    encryptedPdfBox.setFont(ConverterWindow.textFont);
                    encryptedPdfBox.addActionListener(new EncryptedPdfListener(this));
                    pdfPanel.add(encryptedPdfBox, "newline, gap left 20");
                }
                // The reset listener is attached only after all PDF fields exist, since it
                // receives the dialog whose fields it may use.
                resetButton.addActionListener(new PdfResetListener(this));
                if (productName.startsWith("2")) {
                    JButton payeeCleanupButton = new JButton("Payee Cleanup Settings");
                    payeeCleanupButton.setFont(ConverterWindow.textFont);
                    payeeCleanupButton.addActionListener(new PayeeCleanupListener(this, prefStore, frame, productName));
                    pdfPanel.add(payeeCleanupButton, "newline, gap top 45, gap bottom 15");
                }
            }
        }
        // Panels are added only if they were built and hold components, in the order account, PDF,
        // convert.
        if (accountPanel != null && accountPanel.getComponentCount() > 0) {
            mainPanel.add(accountPanel, "aligny top");
        }
        if (pdfPanel != null && pdfPanel.getComponentCount() > 0) {
            mainPanel.add(pdfPanel, "aligny top");
        }
        if (convertPanel != null && convertPanel.getComponentCount() > 0) {
            mainPanel.add(convertPanel, "aligny top");
        }
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(null);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 20, 20));
        // Load and Save Settings appear only for product names starting with "2", matching the
        // other extended options.
        if (productName != null && productName.startsWith("2")) {
            JButton loadSettingsButton = new JButton("Load Settings");
            loadSettingsButton.setToolTipText("Load all settings from a previously saved file");
            loadSettingsButton.setFont(ConverterWindow.textFont);
            loadSettingsButton.addActionListener(new LoadSettingsListener(this, frame, prefStore));
            buttonPanel.add(loadSettingsButton);
            JButton saveSettingsButton = new JButton("Save Settings");
            saveSettingsButton.setToolTipText("Save all settings to a file");
            saveSettingsButton.setFont(ConverterWindow.textFont);
            saveSettingsButton.addActionListener(new SaveSettingsListener(this, frame, prefStore));
            buttonPanel.add(saveSettingsButton);
        }
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new OkListener(this));
        okButton.setActionCommand("OK");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new CancelListener(this));
        cancelButton.setActionCommand("Cancel");
        // Mac convention puts Cancel before OK
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);
        mainPanel.add(buttonPanel, "south, gapright 50px, gaptop 15px");
        // The location is computed from the frame's position and size, centring a rectangle of the
        // given size over the frame. For example, a frame at x 100 with width 800 and a width of
        // 400 gives (800 - 400) / 2 + 100 = 300.
        Dimension size = getSize();
        Dimension frameSize = frame.getSize();
        dialogLocation = frame.getLocation();
        super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Modal, so the setVisible(true) call in showDialog blocks until the dialog is closed.
        super.setModal(true);
        pack();
        setLocation((frameSize.width - size.width) / 2 + dialogLocation.x,
                (frameSize.height - size.height) / 2 + dialogLocation.y);
    }

    /**
     * Shows the dialog and, after it closes, returns the options when a window supplied them,
     * otherwise the account. The caller must cast the result to whichever type it expects.
     */
    public final Object showDialog() {
        setVisible(true);
        // The options returned may be a different object from the window's if applyLoadedOptions
        // replaced it while the dialog was open.
        if (options != null)
            return options;
        return account;
    }

    /**
     * Shows the given loaded options in the dialog's fields.
     */
    static void applyLoadedOptions(ConverterSettingsDialog dialog, OptionsMT loadedOptions) {
        // Replaces the dialog's options object outright, so later storeSettings calls write into
        // the loaded object.
        dialog.options = loadedOptions;
        // The account is replaced only when the loaded options carry one; otherwise the current
        // account is kept.
        if (dialog.options.account != null) {
            dialog.account = dialog.options.account;
        }
        // Same threshold of 3 characters as the constructor's check, so account fields are
        // refreshed only when they could have been built.
        if (dialog.account != null && dialog.institutionName.length() >= 3) {
            dialog.selectedAccountType = dialog.account.getAccountType();
            // accountTypeCombo and accountNumberField are used without null checks, so this path
            // needs the account section shown.
            dialog.accountTypeCombo.setSelectedItem(dialog.selectedAccountType);
            // In exact QIF or QB formats, this field shows the account name instead of a number.
            dialog.accountNumberField.setText(dialog.account.getAccountId());
            if (dialog.routingNumberField != null) {
                dialog.routingNumberField.setText(dialog.account.getBankId());
            }
            if (dialog.fidField != null) {
                dialog.fidField.setText(dialog.account.getFID());
            }
            if (dialog.currencyCombo != null) {
                dialog.currencyCombo.setSelectedItem(CurrencyUtil.getCurrencyName(dialog.account.getCurrencyCode()));
            }
        }
        // This shows the full prefix, including the account type before the first comma, unlike
        // the constructor. useColumnNamesBox and flags are used only when columnNamesField exists,
        // that is when the column names section is shown.
        if (dialog.columnNamesField != null) {
            // Unlike the constructor, this also keeps OrigPayee columns visible.
            dialog.columnNamesField.setText(dialog.options.prefix);
            // The box is checked only when the prefix is longer than 10 characters, a stricter
            // test than the more-than-5 rule the constructor uses.
            dialog.useColumnNamesBox.setSelected(dialog.flags.showColumnNames && dialog.options.prefix != null
                    && dialog.options.prefix.length() > 10);
        }
        if (dialog.usReadDatesBox != null) {
            // Only the US buttons are set. Setting one false inside its ButtonGroup does not
            // select the Euro button, so the pair can show neither.
            dialog.usReadDatesBox.setSelected(dialog.options.skipHeader);
        }
        if (dialog.usWriteDatesBox != null) {
            dialog.usWriteDatesBox.setSelected(dialog.options.trimSpaces);
        }
        if (dialog.switchSignsBox != null) {
            // Inverted, matching the constructor's mapping where ignoreCase true means switched
            // signs.
            dialog.switchSignsBox.setSelected(!dialog.options.ignoreCase);
        }
        if (dialog.splitTransactionsBox != null) {
            dialog.splitTransactionsBox.setSelected(dialog.options.splitOnComma);
        }
        if (dialog.qifOutputBox != null) {
            dialog.qifOutputBox.setSelected(dialog.options.compact);
        }
        if (dialog.qifOutputBox != null) {
            dialog.qifOutputBox.setSelected(dialog.options.compact);
        }
        if (dialog.fixedColumnsBox != null) {
            dialog.fixedColumnsBox.setSelected(dialog.options.useOcr);
        }
        if (dialog.separatorCombo != null) {
            dialog.separatorCombo.setSelectedItem(dialog.options.delimiter.equals(";") ? "semi-colon" : "comma");
        }
        if (dialog.options.pdfOptions != null) {
            // The dialog's pdfOptions is replaced only when the loaded options have one, so
            // storeSettings later writes back whichever object is current.
            dialog.pdfOptions = dialog.options.pdfOptions;
        }
        if (dialog.options.pdfOptions != null && dialog.firstPageField != null) {
            // Unlike the constructor, values are written even when zero, so an unset page shows
            // "0" rather than the hint.
            dialog.firstPageField.setText(String.valueOf(dialog.options.pdfOptions.firstColumn));
        }
        if (dialog.options.pdfOptions != null && dialog.lastPageField != null) {
            dialog.lastPageField.setText(String.valueOf(dialog.options.pdfOptions.lastColumn));
        }
        if (dialog.options.pdfOptions != null && dialog.statementYearField != null) {
            dialog.statementYearField.setText(String.valueOf(dialog.options.pdfOptions.year));
        }
        if (dialog.options.pdfOptions != null && dialog.multiCurrencyBox != null) {
            dialog.multiCurrencyBox.setSelected(dialog.pdfOptions.oneCurrencyColumn);
        }
        if (dialog.options.pdfOptions != null && dialog.spacingFactorField != null) {
            // Spacing factor and page width are formatted to one decimal, so 0 becomes "0.0".
            dialog.spacingFactorField.setText(oneDecimalFormat.format(dialog.options.pdfOptions.checkScore));
        }
        if (dialog.options.pdfOptions != null && dialog.pageWidthField != null) {
            dialog.pageWidthField.setText(oneDecimalFormat.format(dialog.options.pdfOptions.pageWidth));
        }
    }

    /**
     * Copies the dialog's fields into the account and the options.
     */
    static void storeSettings(ConverterSettingsDialog dialog) {
        // Account fields are copied only under the same target-name rule used when building them.
        // Each text field is skipped when it was never built.
        if (dialog.account != null && dialog.institutionName.length() >= 3) {
            if (dialog.accountNumberField != null) {
                dialog.account.setAccountId(dialog.accountNumberField.getText());
            }
            if (dialog.routingNumberField != null) {
                dialog.account.setBankId(dialog.routingNumberField.getText());
            }
            // A null type is stored as an empty string.
            dialog.account.setAccountType(dialog.selectedAccountType != null ? dialog.selectedAccountType : "");
            if (dialog.currencyCombo != null) {
                dialog.account.setCurrencyCode(CurrencyUtil.stripCurrencyName((String) dialog.currencyCombo.getSelectedItem()));
            }
            if (dialog.fidField != null) {
                dialog.account.setFID(dialog.fidField.getText());
            }
            // After storing, the type is re-read as the account's type name, and that name is what
            // the prefix below is built from.
            dialog.selectedAccountType = dialog.account.getAccountTypeName();
        }
        if (dialog.options != null) {
            // A preset longer than 3 characters replaces the prefix with the account type and the
            // columns. For example, "Credit Card" and "Date,Amount" give "Credit
            // Card,Date,Amount". A type shorter than 3 characters, or a null type, falls back to
            // "Bank".
            if (dialog.presetColumns != null && dialog.presetColumns.length() > 3) {
                dialog.options.prefix = (dialog.selectedAccountType != null && dialog.selectedAccountType.length() >= 3
                        ? dialog.selectedAccountType : "Bank") + "," + dialog.presetColumns;
            }
            // Runs after the preset step, so an unchecked Use column names box clears even a
            // just-built preset prefix. flags is non-null here because options comes from the
            // window along with it.
            if (dialog.flags.showColumnNames && dialog.useColumnNamesBox != null && !dialog.useColumnNamesBox.isSelected()) {
                dialog.options.prefix = "";
            }
            if (dialog.usReadDatesBox != null) {
                dialog.options.skipHeader = dialog.usReadDatesBox.isSelected();
                // The read-date choice is mirrored into pdfOptions.usDates, so the PDF reader
                // follows the same date order.
                if (dialog.pdfOptions != null) {
                    dialog.pdfOptions.usDates = dialog.options.skipHeader;
                }
            }
            if (dialog.usWriteDatesBox != null) {
                dialog.options.trimSpaces = dialog.usWriteDatesBox.isSelected();
            }
            if (dialog.switchSignsBox != null) {
                // The normal-mode button selected gives ignoreCase false.
                dialog.options.ignoreCase = !dialog.switchSignsBox.isSelected();
            }
            if (dialog.splitTransactionsBox != null) {
                dialog.options.splitOnComma = dialog.splitTransactionsBox.isSelected();
            }
            if (dialog.qifOutputBox != null) {
                dialog.options.compact = dialog.qifOutputBox.isSelected();
            }
            if (dialog.fixedColumnsBox != null) {
                dialog.options.useOcr = dialog.fixedColumnsBox.isSelected();
            }
            if (dialog.qifAccountNameField != null) {
                dialog.options.tag = dialog.qifAccountNameField.getText();
            }
            // Marks the options as changed every time this runs, whether or not any value differs.
            dialog.options.modified = true;
            // When no separator combo was built, the delimiter is set to comma whatever it was
            // before. The cast assumes the combo always holds one of its two strings.
            dialog.options.delimiter = dialog.separatorCombo != null
                    && ((String) dialog.separatorCombo.getSelectedItem()).contains("semi-colon") ? ";" : ",";
            if (dialog.options.pdfOptions != null && dialog.firstPageField != null) {
                // The page, year, spacing and width text is parsed with IntUtil.toInt or
                // FloatUtil.toFloat, so how empty or hint-only fields parse depends on those
                // helpers.
                dialog.options.pdfOptions.firstColumn = IntUtil.toInt(dialog.firstPageField.getText());
            }
            if (dialog.options.pdfOptions != null && dialog.lastPageField != null) {
                dialog.options.pdfOptions.lastColumn = IntUtil.toInt(dialog.lastPageField.getText());
            }
            if (dialog.options.pdfOptions != null && dialog.statementYearField != null) {
                dialog.options.pdfOptions.year = IntUtil.toInt(dialog.statementYearField.getText());
            }
            if (dialog.options.pdfOptions != null && dialog.spacingFactorField != null) {
                dialog.options.pdfOptions.checkScore = FloatUtil.toFloat(dialog.spacingFactorField.getText());
            }
            if (dialog.options.pdfOptions != null && dialog.pageWidthField != null) {
                dialog.options.pdfOptions.pageWidth = FloatUtil.toFloat(dialog.pageWidthField.getText());
            }
            // Links the possibly replaced account and PDF options back into the options object
            // that showDialog returns.
            dialog.options.account = dialog.account;
            dialog.options.pdfOptions = dialog.pdfOptions;
        }
    }
}
