/*
 * Edits a TextCleaner's payee cleanup settings through checkboxes, a minimum-digits field, a case
 * selector and a scrolling list of phrases to remove. Every checkbox click and every edit in a
 * text field reaches notifyChanged, which copies the whole form into the options object with
 * saveSettings and passes it to the OptionsHandler with false, so the caller sees each change at
 * once. The case radio buttons have their own small listeners, which set caseMode before calling
 * notifyChanged. showDialog places and shows the window and returns the options object being
 * edited.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.ui.CenteredDialog;
import com.cybemex.util.ui.HintTextField;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public final class PayeeCleanupDialog extends CenteredDialog
		implements ActionListener, DocumentListener {

	/**
	 * Edited in place; CaseToggleListener and UpperCaseListener read and write its caseMode
	 * directly.
	 */
	TextCleaner options;
	JTextField minDigitsField;
	JCheckBox dateBox;
	JCheckBox currencyBox;
	JCheckBox phoneBox;
	JCheckBox letterNumberBox;
	JCheckBox hashNumberBox;
	JCheckBox punctuationBox;
	JCheckBox specialCharBox;
	JCheckBox stateBox;
	JCheckBox extraSpacesBox;
	JCheckBox repeatedWordsBox;
	/**
	 * One field per removable phrase; the length fixed in the constructor bounds how many phrases
	 * saveSettings can write back.
	 */
	HintTextField[] phraseFields;
	/**
	 * When null, notifyChanged neither saves nor reports anything.
	 */
	OptionsHandler listener;
	private Window owner;

	public PayeeCleanupDialog(Window owner2, String licensePdf,
			TextCleaner current, OptionsHandler callback) {
		super(owner2);
		owner = owner2;
		options = current;
		listener = callback;
		// There is at least one field per existing substitution and at least
		// OptionsClean.maxSubstitutions fields, capped at 100 when licensePdf starts with 2 and at
		// 10 otherwise. Example: with 3 saved phrases and a maxSubstitutions of 20, a code
		// starting with 2 gives 20 fields and any other code gives 10. licensePdf must not be
		// null.
		int maxSubs = Math.max(OptionsClean.maxSubstitutions, options.substitutions.size());
		phraseFields = new HintTextField[Math.min(licensePdf.startsWith("2") ? 100 : 10, 
				maxSubs)];
		setMinimumSize(new Dimension(500, 615));
		setPreferredSize(new Dimension(500, 615));
		setTitle("Payee Cleanup Settings");
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout(0, 0));
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout(0, 0));
		getContentPane().add(mainPanel, "Center");
		final JPanel optionPanel = new JPanel();
		// Three columns hold the label, its checkbox or field, and the trailing digits label; each
		// newline constraint starts a new row.
		optionPanel.setLayout(new MigLayout("",
				"[][][]", "[]"));
		JLabel lblRemoveTransactionsDated = new JLabel(
				"Remove words that are dates:");
		lblRemoveTransactionsDated.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveTransactionsDated, "newline");
		dateBox = new JCheckBox("");
		dateBox.setFont(ConverterWindow.smallFont);
		// Each checkbox starts from its options flag and reports clicks to actionPerformed;
		// setSelected fires no action event, so building the form triggers no update.
		dateBox.setSelected(options.noDates);
		dateBox.addActionListener((ActionListener)this);
		optionPanel.add(dateBox, "center");
		JLabel lblRemoveValuesThat = new JLabel(
				"Remove words that are currency values:");
		lblRemoveValuesThat.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveValuesThat, "newline");
		currencyBox = new JCheckBox("");
		currencyBox.setFont(ConverterWindow.smallFont);
		currencyBox.setSelected(options.noCurrency);
		currencyBox.addActionListener((ActionListener)this);
		optionPanel.add(currencyBox, "center");
		JLabel lblRemovePhoneNumbers = new JLabel(
				"Remove phone numbers:");
		lblRemovePhoneNumbers.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemovePhoneNumbers, "newline");
		phoneBox = new JCheckBox("");
		phoneBox.setFont(ConverterWindow.smallFont);
		phoneBox.setSelected(options.noPhone);
		phoneBox.addActionListener((ActionListener)this);
		optionPanel.add(phoneBox, "center");
		JLabel lblRemoveTwoletter = new JLabel(
				"Remove two letter state abbreviations");
		lblRemoveTwoletter.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveTwoletter, "newline");
		stateBox = new JCheckBox("");
		stateBox.setFont(ConverterWindow.smallFont);
		stateBox.setSelected(options.noState);
		stateBox.addActionListener((ActionListener)this);
		optionPanel.add(stateBox, "center");
		JLabel lblRemoveNumbersThat = new JLabel(
				"Remove numbers that start with #:");
		lblRemoveNumbersThat.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveNumbersThat, "newline");
		hashNumberBox = new JCheckBox("");
		hashNumberBox.setFont(ConverterWindow.smallFont);
		hashNumberBox.setSelected(options.noPrefixNumbers);
		hashNumberBox.addActionListener((ActionListener)this);
		optionPanel.add(hashNumberBox, "center");
		// The label lists the exact characters TextCleaner uses as its punctuation set.
		JLabel lblReplacePunctuationBy = new JLabel(
				"Replace punctuation by spaces " + TextCleaner.punctuation);
		lblReplacePunctuationBy.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblReplacePunctuationBy, "newline");
		punctuationBox = new JCheckBox("");
		punctuationBox.setFont(ConverterWindow.smallFont);
		punctuationBox.setSelected(options.noPunctuation);
		punctuationBox.addActionListener((ActionListener)this);
		optionPanel.add(punctuationBox, "center");
		JLabel lblRemoveSpecialCharacters = new JLabel(
				"Remove special characters " + TextCleaner.specialChars);
		lblRemoveSpecialCharacters.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveSpecialCharacters, "newline");
		specialCharBox = new JCheckBox("");
		specialCharBox.setFont(ConverterWindow.smallFont);
		specialCharBox.setSelected(options.noSpecial);
		specialCharBox.addActionListener((ActionListener)this);
		optionPanel.add(specialCharBox, "center");
		JLabel lblRemoveNumbersFrom = new JLabel(
		"Remove numbers from words with letters:");
		lblRemoveNumbersFrom.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveNumbersFrom, "newline");
		letterNumberBox = new JCheckBox("");
		letterNumberBox.setFont(ConverterWindow.smallFont);
		letterNumberBox.setSelected(options.noNumbers);
		letterNumberBox.addActionListener((ActionListener)this);
		optionPanel.add(letterNumberBox, "center");

		JLabel lblRemoveExtraSpaces = new JLabel(
				"Remove extra spaces:");
		lblRemoveExtraSpaces.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveExtraSpaces, "newline");
		extraSpacesBox = new JCheckBox("");
		extraSpacesBox.setFont(ConverterWindow.smallFont);
		extraSpacesBox.setSelected(options.compress);
		extraSpacesBox.addActionListener((ActionListener)this);
		optionPanel.add(extraSpacesBox, "center");
		JLabel lblRemoveNumbers = new JLabel(
				"Remove numbers with fewer than ");
		lblRemoveNumbers.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveNumbers, "newline");
		minDigitsField = new JTextField("0", 2);
		minDigitsField.setFont(ConverterWindow.smallFont);
		minDigitsField.setText("" + options.smallNumbers);
		minDigitsField.setToolTipText("For example 5 would remove check numbers, 20 would remove sequence numbers");
		minDigitsField.addActionListener((ActionListener)this);
		// The document listener is added after the text is filled in, so loading the saved count
		// calls nothing; after that every typed or deleted character calls notifyChanged.
		minDigitsField.getDocument().addDocumentListener((DocumentListener)this);
		optionPanel.add(minDigitsField, "center");
		JLabel lblDigits = new JLabel("digits ");
		lblDigits.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblDigits, "");
		
		JLabel lblUpperLower = new JLabel("Change case:");
		lblUpperLower.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblUpperLower, "newline");
		final JCheckBox caseBox = new JCheckBox("");
		caseBox.setFont(ConverterWindow.smallFont);
		caseBox.setHorizontalTextPosition(SwingConstants.LEFT);
		optionPanel.add(caseBox, "center");
		
		final JRadioButton upperButton = new JRadioButton("UPPER CASE");
		upperButton.setFont(ConverterWindow.smallFont);
		optionPanel.add(upperButton, "newline, gapx 10px, split 3");
		
		final JRadioButton titleButton = new JRadioButton("Title Case");
		titleButton.setFont(ConverterWindow.smallFont);
		optionPanel.add(titleButton, "");		
		
		final JRadioButton lowerButton = new JRadioButton("lower case");
		lowerButton.setFont(ConverterWindow.smallFont);
		optionPanel.add(lowerButton, "");
		
		ButtonGroup caseGroup = new ButtonGroup();
		caseGroup.add(upperButton);
		caseGroup.add(lowerButton);
		caseGroup.add(titleButton);
		boolean enabled = false;
		// caseMode encodes the choice: 0 is off, any negative value is lower case, 1 is title case
		// and anything above 1 is upper case, so -1 selects lower and both 2 and 5 select upper.
		// Any non-zero value also ticks the checkbox and enables the buttons.
		if (options.caseMode != 0) {
			if (options.caseMode < 0) {
				lowerButton.setSelected(true);
			} else {
				if (options.caseMode > 1) {
					upperButton.setSelected(true);
				} else {
					titleButton.setSelected(true);
				}
			}
			enabled = true; // case change is currently on
		}	
		caseBox.setSelected(enabled);
		upperButton.setEnabled(enabled);
		lowerButton.setEnabled(enabled);
		titleButton.setEnabled(enabled);	
		// The checkbox controls whether the three buttons are usable, while each button sets
		// caseMode through its own listener.
		caseBox.addActionListener(new CaseToggleListener(this, 
				caseBox, upperButton, lowerButton, titleButton));
		upperButton.addActionListener(new UpperCaseListener(this, upperButton));
		titleButton.addActionListener(new PositiveRadioListener(this, titleButton));
		lowerButton.addActionListener(new NegativeRadioListener(this, lowerButton));
		
		
		JLabel lblRemoveDuplicateWords = new JLabel(
				"Remove repeated words:");
		lblRemoveDuplicateWords.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblRemoveDuplicateWords, "newline");
		repeatedWordsBox = new JCheckBox("");
		repeatedWordsBox.setFont(ConverterWindow.smallFont);
		repeatedWordsBox.setSelected(options.noRepeat);
		repeatedWordsBox.addActionListener((ActionListener)this);
		optionPanel.add(repeatedWordsBox, "center");
	
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		optionPanel.add(separator, "newline");
		JLabel lblYouMayWant = new JLabel(
			"Words or phrases to remove. Enter one per line, use ? and * as wildcards.");
		lblYouMayWant.setFont(ConverterWindow.smallFont);
		optionPanel.add(lblYouMayWant, "newline");
		
		mainPanel.add(optionPanel, BorderLayout.NORTH);
		
		final JPanel subPanel = new JPanel(new GridLayout(0, 1, 0, 1));
		JPanel phrasePanel = new JPanel();
		phrasePanel.setBorder(new EmptyBorder(5, 15, 5, 15));
		phrasePanel.setLayout(new MigLayout("wrap 2", "[15px]10px[grow,fill]", ""));	
		JLabel[] labels = new JLabel[phraseFields.length];
		// Builds rows numbered from 1; the wrap 2 layout puts each number label and its field on
		// one line.
		for (int i = 0; i < phraseFields.length; i++) {
			labels[i] = new JLabel(String.valueOf(i+1) + ".");
			labels[i].setFont(ConverterWindow.smallFont);
			phrasePanel.add(labels[i]);
			// A one-space hint is the default, and the first five fields replace it with the
			// sample phrases below.
			HintTextField subField = new HintTextField(" ", 30);
			phraseFields[i] = subField;
			subField.setText("");
			subField.setToolTipText("Use ? to match one character or * to complete words");
			OptionsClean.Substitute sub;
			if (i < options.substitutions.size()) {
				sub = (OptionsClean.Substitute) options.substitutions.get(i);
				// Only texts of two or more characters are loaded, the same length saveSettings
				// requires to keep a phrase.
				if (sub.removeText != null && sub.removeText.length() > 1) {
					subField.setText(sub.removeText);
				}
			}
			// suggested phrases for the first fields
			subField.setFont(ConverterWindow.smallFont);
			if (i == 0) {
				subField.setHint("Point of sale withdrawal");
			}
			if (i == 1) {
				subField.setHint("checkcard purchase");
			}
			if (i == 2) {
				subField.setHint("purchas*");
			}
			if (i == 3) {
				subField.setHint("paypal ?");
			}
			if (i == 4) {
				subField.setHint("sq ?");
			}
			subField.addActionListener(this);
			// Listening starts after setText, so filling in the saved phrases sends no
			// notifications.
			subField.getDocument().addDocumentListener((DocumentListener)this);
			phrasePanel.add(subField);
		}
		JScrollPane scrollPane = new JScrollPane(phrasePanel);
		scrollPane.setBorder(new EmptyBorder(1, 3, 1, 3));
		subPanel.add(scrollPane);
		mainPanel.add(subPanel, BorderLayout.CENTER);
		final JPanel buttonPane = new JPanel();
		buttonPane.setBorder(null);
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT, 20, 15));
		final JButton okButton = new JButton("OK");
		okButton.addActionListener(new ApplyActionListener(this));
		okButton.setActionCommand("OK");
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new CancelActionListener(this));
		cancelButton.setActionCommand("Cancel");
		addWindowListener(new CloseButtonWindowListener(this, cancelButton));
		final JButton resetButton = new JButton("Reset");
		resetButton.addActionListener(new ResetActionListener(this));
		// Reset stays between OK and Cancel in both orders.
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			// Put Cancel to the left of OK
			buttonPane.add(cancelButton);
			buttonPane.add(resetButton);
			buttonPane.add(okButton);
		} else {
			// Put Cancel to the right of OK
			buttonPane.add(okButton);
			buttonPane.add(resetButton);
			buttonPane.add(cancelButton);
		}
		getRootPane().setDefaultButton(okButton);
		mainPanel.add(buttonPane, BorderLayout.SOUTH);
	}

	// Listener interface for ActionEvents
	@Override
	public final void actionPerformed(ActionEvent ev) {

		notifyChanged();
	}

	// Listener interface for DocumentEvents

	@Override
	public final void insertUpdate(DocumentEvent ev) {
		
		notifyChanged();
	}

	@Override
	public final void removeUpdate(DocumentEvent ev) {

		notifyChanged();
	}

	@Override
	public final void changedUpdate(DocumentEvent ev) {

		notifyChanged();
	}

	final void notifyChanged() {

		// Each call copies every widget into options before apply, so the handler always gets the
		// full current form.
		if (listener != null) {
			saveSettings();
			listener.apply(options, false);
		}
	}

	/**
	 * Puts back the given options in place of the edited ones; with null the edits are kept.
	 */
	final void restoreOptions(TextCleaner previous) {
		// Only the reference is replaced: the widgets still show the edited values, and the next
		// notifyChanged copies them into the restored object.
		if (previous != null)
			options = previous;
	}

	final void saveSettings() {

		// Every flag is re-read from its widget on each call; caseMode is left alone because the
		// case listeners set it directly.
		options.smallNumbers = ImportUtil.parseCount(minDigitsField.getText());
		options.noDates = dateBox.isSelected();
		options.noCurrency = currencyBox.isSelected();
		options.noPhone = phoneBox.isSelected();
		options.noNumbers = letterNumberBox.isSelected();
		options.noPrefixNumbers = hashNumberBox.isSelected();
		options.noPunctuation = punctuationBox.isSelected();
		options.noSpecial = specialCharBox.isSelected();
		options.noState = stateBox.isSelected();
		options.noRepeat = repeatedWordsBox.isSelected();
		options.compress = extraSpacesBox.isSelected();
		// After resetSubstitutions, each field with two or more characters is added in field
		// order, so phrases typed in fields 1 and 3 become consecutive entries.
		options.resetSubstitutions();
		for (int i = 0; i < phraseFields.length; i++) {
			String text = phraseFields[i].getText();
			if (text.length() > 1) {
				options.substitutions.add(new OptionsClean.Substitute(options, text,
						null));
			}
 		 } 
	}
	public final TextCleaner showDialog() {
		// Beside a parent dialog the window is placed to its left or right
		// and shown modeless; otherwise it is shown by the base dialog.
		Dimension size = this.getPreferredSize();
		// The dialog goes to the parent's left when the parent's x leaves room for its full width,
		// otherwise to its right, and is pulled back if it would cross the screen's right edge.
		// Example: a parent at x 300 and 400 wide puts a 500-wide dialog at 700, which a 1024-wide
		// screen clamps to 524.
		if (owner instanceof JDialog) {
			setSize(this.getPreferredSize());
			Rectangle parentSize = owner.getBounds();
			int xPos;
			if (parentSize.x >= size.width) {
				xPos = parentSize.x - size.width;
			} else {
				xPos = parentSize.x + parentSize.width;
			}
			Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();	
			if ((xPos + size.width) > screenDimension.width) {
				xPos = screenDimension.width - size.width;
			}
			// Example: parent y 50 and height 700 with a 615-high dialog gives (700 - 615) / 2 +
			// 50 = 92 with integer division; a parent shorter than the dialog puts it above the
			// parent's top.
			int yPos = ((parentSize.height - size.height)/2) + parentSize.y;
			this.setLocation(xPos,yPos);
			// Modeless, so setVisible returns at once and the options returned below keep changing
			// while the user works.
			this.setModalityType(Dialog.ModalityType.MODELESS);
			this.setVisible(true);	
		} else {
	    	// Calls the base class's showCentered explicitly; calling this class's override would
	    	// loop back into showDialog.
	    	super.showCentered();
		}
		return options;
	}
	@Override
	public final Object showCentered() {
		return showDialog();
	}
}
