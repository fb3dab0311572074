/*
 * Builds a form of twelve labelled text fields holding the marker strings used to find sections,
 * account boundaries and skippable entries in a converted PDF statement, then copies the edited
 * text back into the shared OptionsPDF. The constructor fills each field from the matching
 * OptionsPDF value and wires four buttons to listeners in this package, which reach into the
 * package-private fields. Callers go through showCentered or collectOptions. The fields are read
 * after super.showCentered() returns, and a null options reference left by the Cancel listener
 * both skips the copy and becomes the return value.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.ui.CenteredDialog;
import com.cybemex.util.ui.HintTextField;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog to set a collection of options used to parse converted PDF files
 */
public final class AdvancedPdfOptionsDialog extends CenteredDialog {

    /**
     * These fields are package-private rather than private so ResetListener in this package can
     * clear them directly. All twelve are assigned in the constructor, which ResetListener and
     * collectOptions rely on to avoid null references.
     */
    HintTextField checkSection;
    HintTextField creditsSection;
    HintTextField debitsSection;
    HintTextField balanceSection;
    HintTextField transactionSection;
    HintTextField positionSection;
    HintTextField endAccount;
    HintTextField startAccount;
    HintTextField totalEntry;
    HintTextField balanceEntry;
    HintTextField otherSkipEntry;
    HintTextField otherDebitsSection;
    /**
     * This is the caller's object, edited in place rather than copied. CancelListener sets it to
     * null, which collectOptions treats as cancellation.
     */
    OptionsPDF options;
    /**
     * The owner window is kept so HelpListener can give the help window the same icon images.
     */
    JFrame frame;

    /**
     * Every field is given this value through setColumns, so each asks for a preferred width of 40
     * character columns in the small font.
     */
    private static int columnWidth = 40;

    /**
     * The help window is used only by being handed to HelpListener, which looks up the help page
     * and window title through it.
     */
    public AdvancedPdfOptionsDialog(JFrame frame, OptionsPDF options,
                                    ConverterWindow help) {
        super(frame);

        this.setTitle("Advanced PDF Options");

        this.options = options;
        this.frame = frame;

        JPanel contents = new JPanel();
        contents.setLayout(new BorderLayout());
        // The form goes in the centre of this panel and the button row is added to its south edge
        // at the end of the constructor.
        this.getContentPane().add(contents, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // There are three columns: the first is fixed at 25 pixels, the second ranges from 90 to
        // 130 pixels with 110 preferred, and the third is 150 pixels; each row uses the default
        // row constraint.
        panel.setLayout(new MigLayout(
                "",
                "[25][90:110:130][150]",
                "[]"
        ));

        JLabel textLabel = new JLabel(
                "   Enter the strings found in your PDF statement that " +
                        "identify the following sections");
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        textLabel.setFont(ConverterWindow.smallFont);
        // "spanx 3" lets a heading cross all three columns, and "wrap" ends the row so the next
        // component starts a new one.
        panel.add(textLabel, "spanx 3, wrap");

        JLabel HeaderFlabel = new JLabel(
                "PDF Statement Section Identfication Strings ");
        HeaderFlabel.setHorizontalAlignment(SwingConstants.CENTER);
        HeaderFlabel.setFont(ConverterWindow.defaultFont);
        panel.add(HeaderFlabel,  "spanx 3, wrap");

        JLabel label = new JLabel("Credits Section");
        label.setFont(ConverterWindow.smallFont);
        String tipText = "Text that is above the start of a section that has only credits";
        label.setToolTipText(tipText);
        // "skip" leaves the first 25-pixel cell empty, so the label lands in the second column.
        // Its field, added with "wrap", takes the third column and closes the row; every entry
        // below follows the same pattern.
        panel.add(label,  "skip");

        creditsSection = new HintTextField();
        // A stored pattern is shown only when it is non-null and longer than three characters. A
        // stored "Fee" stays hidden, and after OK the options value is replaced by whatever this
        // field then holds.
        if (options.creditsPattern != null && options.creditsPattern.length() > 3) {
            creditsSection.setText(options.creditsPattern);
        }
        creditsSection.setFont(ConverterWindow.smallFont);
        creditsSection.setColumns(columnWidth);
        creditsSection.setHint("Payments, Credits and Adjustments");
        // The field copies the label's tooltip, so hovering over either one shows the same
        // explanation.
        creditsSection.setToolTipText(label.getToolTipText());
        panel.add(creditsSection, "wrap");

        label = new JLabel("Debits Section");
        label.setFont(ConverterWindow.smallFont);
        tipText = "Text that is above the start of a section that has only debits";
        label.setToolTipText(tipText);
        panel.add(label, "skip");
        debitsSection = new HintTextField();
        if(options.debitsPattern != null && options.debitsPattern.length() > 3) {
            debitsSection.setText(options.debitsPattern);
        }
        debitsSection.setFont(ConverterWindow.smallFont);
        debitsSection.setHint("Purchases and Other Debits");
        debitsSection.setColumns(columnWidth);
        debitsSection.setToolTipText(label.getToolTipText());
        panel.add(debitsSection, "wrap" );

        label = new JLabel("Other Debits Section");
        label.setFont(ConverterWindow.smallFont);
        tipText = "Text that is above the start of a section that has other charges or debits";
        label.setToolTipText(tipText);
        panel.add(label,  "skip");
        otherDebitsSection = new HintTextField();
        if(options.chargesPattern != null && options.chargesPattern.length() > 3) {
            otherDebitsSection.setText(options.chargesPattern);
        }
        otherDebitsSection.setFont(ConverterWindow.smallFont);
        otherDebitsSection.setHint("Other Charges and Fees");
        otherDebitsSection.setColumns(columnWidth);
        otherDebitsSection.setToolTipText(label.getToolTipText());
        panel.add(otherDebitsSection,  "wrap");

        label = new JLabel("Transaction Section");
        label.setFont(ConverterWindow.smallFont);
        tipText = "Text that is above the start of a section that has both credits and debits";
        label.setToolTipText(tipText);
        panel.add(label,  "skip");
        transactionSection = new HintTextField();
        if(options.transactionsPattern != null && options.transactionsPattern.length() > 3) {
            transactionSection.setText(options.transactionsPattern);
        }
        transactionSection.setFont(ConverterWindow.smallFont);
        transactionSection.setHint("Account Transactions");
        transactionSection.setColumns(columnWidth);
        transactionSection.setHint("Activity");
        transactionSection.setToolTipText(label.getToolTipText());
        panel.add(transactionSection,  "wrap");

        label = new JLabel("Check Section");
        label.setFont(ConverterWindow.smallFont);
        tipText = "Text that is above the start of a section with check numbers and amounts";
        label.setToolTipText(tipText);
        panel.add(label, "skip");
        checkSection = new HintTextField();
        if(options.checksPattern != null && options.checksPattern.length() > 3) {
            checkSection.setText(options.checksPattern);
        }
        checkSection.setToolTipText(label.getToolTipText());
        checkSection.setColumns(columnWidth);
        checkSection.setHint("Checks Written");
        checkSection.setFont(ConverterWindow.smallFont);
        panel.add(checkSection, "wrap");

        label = new JLabel("Balance Section");
        label.setFont(ConverterWindow.smallFont);
        tipText = "Text that is above the start of a section with daily balances";
        label.setToolTipText(tipText);
        panel.add(label, "skip");
        balanceSection = new HintTextField();
        if(options.balancesPattern != null && options.balancesPattern.length() > 3) {
            balanceSection.setText(options.balancesPattern);
        }
        balanceSection.setToolTipText(label.getToolTipText());
        balanceSection.setHint("Daily Balances");
        balanceSection.setColumns(columnWidth);
        balanceSection.setFont(ConverterWindow.smallFont);
        panel.add(balanceSection,  "wrap");

        label = new JLabel("Position Section");
        label.setFont(ConverterWindow.smallFont);
        tipText = "Text that is above the start of a section with brokerage positions";
        label.setToolTipText(tipText);
        panel.add(label,  "skip");
        positionSection = new HintTextField();
        if(options.positionsPattern != null && options.positionsPattern.length() > 3) {
            positionSection.setText(options.positionsPattern);
        }
        positionSection.setToolTipText(label.getToolTipText());
        positionSection.setHint("Account Holdings");
        positionSection.setColumns(columnWidth);
        positionSection.setFont(ConverterWindow.smallFont);
        panel.add(positionSection,  "wrap");

        // This heading starts the second group, which marks where one account begins and ends in a
        // statement holding several accounts.
        label = new JLabel("Multi Account Identification Strings");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ConverterWindow.defaultFont);
        panel.add(label, "spanx 3, wrap");

        label = new JLabel("Start Account");
        label.setFont(ConverterWindow.smallFont);
        String multiTipText =
                "Text line that is above the start of the account " +
                "to be processed (only for PDF statments with multiple accounts).";
        label.setToolTipText(multiTipText);
        panel.add(label, "skip");
        startAccount = new HintTextField();
        if(options.startPattern != null && options.startPattern.length() > 3) {
            startAccount.setText(options.startPattern);
        }
        startAccount.setToolTipText(label.getToolTipText());
        startAccount.setHint("Regular Savings");
        startAccount.setColumns(columnWidth);
        startAccount.setFont(ConverterWindow.smallFont);
        panel.add(startAccount,  "wrap");

        label = new JLabel("End Account");
        label.setFont(ConverterWindow.smallFont);
        multiTipText =
                "Text line that is below the end of the account " +
                "to be processed, such as the header for the next account " +
                "(only for PDF statments with multiple accounts).";
        label.setToolTipText(multiTipText);
        panel.add(label, "skip");
        endAccount = new HintTextField();
        if(options.endPattern != null && options.endPattern.length() > 3) {
            endAccount.setText(options.endPattern);
        }
        endAccount.setToolTipText(label.getToolTipText());
        endAccount.setHint("Brokerage statement section");
        endAccount.setColumns(columnWidth);
        endAccount.setFont(ConverterWindow.smallFont);
        panel.add(endAccount,  "wrap");

        // This heading starts the third group, which holds text identifying lines to leave out of
        // processing.
        label = new JLabel("Entries that should be Skipped");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(ConverterWindow.defaultFont);
        panel.add(label, "spanx 3, wrap");

        label = new JLabel("Total Entry");
        label.setFont(ConverterWindow.smallFont);
        multiTipText = "Text for a total";
        label.setToolTipText(multiTipText);
        panel.add(label,  "skip");
        totalEntry = new HintTextField();
        if(options.totalPattern != null && options.totalPattern.length() > 3) {
            totalEntry.setText(options.totalPattern);
        }
        totalEntry.setToolTipText(label.getToolTipText());
        totalEntry.setHint("Total charges");
        totalEntry.setColumns(columnWidth);
        totalEntry.setFont(ConverterWindow.smallFont);
        panel.add(totalEntry,  "wrap");

        label = new JLabel("Balance Entry");
        label.setFont(ConverterWindow.smallFont);
        multiTipText = "Text for a balance";
        label.setToolTipText(multiTipText);
        panel.add(label,  "skip");
        balanceEntry = new HintTextField();
        // The Balance Entry field reads from and writes to options.checksOther. collectOptions
        // uses the same pairing, so renaming or remapping one side means changing the other to
        // match.
        if(options.checksOther != null && options.checksOther.length() > 3) {
            balanceEntry.setText(options.checksOther);
        }
        balanceEntry.setToolTipText(label.getToolTipText());
        balanceEntry.setHint("Balance as of");
        balanceEntry.setColumns(columnWidth);
        balanceEntry.setFont(ConverterWindow.smallFont);
        panel.add(balanceEntry, "wrap");

        label = new JLabel("Other entries to skip");
        label.setFont(ConverterWindow.smallFont);
        multiTipText = "Text for other entries that should not be processed";
        label.setToolTipText(multiTipText);
        panel.add(label,  "skip");
        otherSkipEntry = new HintTextField();
        if(options.otherPattern != null && options.otherPattern.length() > 3) {
            otherSkipEntry.setText(options.otherPattern);
        }
        otherSkipEntry.setToolTipText(label.getToolTipText());
        otherSkipEntry.setColumns(columnWidth);
        otherSkipEntry.setFont(ConverterWindow.smallFont);
        panel.add(otherSkipEntry, "wrap");

        contents.add(panel, BorderLayout.CENTER);

        // The button panel keeps its default FlowLayout, so the four buttons sit in a centred row
        // in the order they are added.
        JPanel bPanel = new JPanel();

        JButton ok = new JButton("OK");
        ok.setFont(ConverterWindow.defaultFont);

        bPanel.add(ok);
        JButton reset = new JButton("Reset");
        reset.setFont(ConverterWindow.defaultFont);
        bPanel.add(reset);
        JButton cancel = new JButton("Cancel");
        cancel.setFont(ConverterWindow.defaultFont);
        bPanel.add(cancel);
        JButton helpButton = new JButton("Help");
        helpButton.setFont(ConverterWindow.defaultFont);
        bPanel.add(helpButton);
        contents.add(bPanel, BorderLayout.SOUTH);

        // OK only disposes the dialog and leaves options set, so the copy-back runs. Cancel nulls
        // options first, Reset clears the fields without closing, and Help opens the help page.
        ok.addActionListener(new CloseListener(this));
        reset.addActionListener(new ResetListener(this));
        cancel.addActionListener(new CancelListener(this));
        helpButton.addActionListener(new HelpListener(this, help));
    }

    /**
     * The dialog is shown first, and then every field's current text is written into the shared
     * OptionsPDF. That same object is returned, or null when Cancel was pressed.
     */
    public final OptionsPDF collectOptions() {
        // The call goes to the superclass explicitly because this class overrides showCentered to
        // call collectOptions. Calling the override here would recurse with no end.
        super.showCentered();
        // When options is null because Cancel was pressed, no field is read and the caller's
        // previous values stay as they were.
        if (options != null) {
            options.checksPattern = checkSection.getText();
            options.creditsPattern = creditsSection.getText();
            options.debitsPattern = debitsSection.getText();

            options.chargesPattern = otherDebitsSection.getText();
            options.transactionsPattern = transactionSection.getText();
            options.balancesPattern = balanceSection.getText();
            options.positionsPattern = positionSection.getText();

            options.checksOther = balanceEntry.getText();
            options.totalPattern = totalEntry.getText();
            options.otherPattern = otherSkipEntry.getText();

            options.startPattern = startAccount.getText();
            options.endPattern = endAccount.getText();
         }
        // The caller gets back the object passed to the constructor, now updated, or null after
        // Cancel.
        return options;
    }
    /**
     * This override routes generic showCentered callers through collectOptions, so they receive
     * the updated OptionsPDF, or null, in place of the superclass's result.
     */
    @Override
    public final Object showCentered() {
        return collectOptions();
    }
}
