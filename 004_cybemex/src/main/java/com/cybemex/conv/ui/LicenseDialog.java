/*
 * Lets the user enter or paste a product license key, saves it to the product's data file and has
 * it checked. The constructor builds the key field, a prompt, and Paste, OK and Cancel buttons. It
 * fills the field from the saved file when the parent frame's title suggests a license is present,
 * and from the clipboard otherwise. The button listeners call pasteFromClipboard and confirm.
 * confirm writes the key, sets the parent title to what LicenseRenderer renders from the file, and
 * keeps or deletes the file depending on that title. The parent title thus serves as both the
 * license-state signal and the result shown.
 */
package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.LicenseRenderer;

public final class LicenseDialog extends JDialog
{
    private final JPanel contentPanel = new JPanel();
    private JTextField licenseField;
    /**
     * Product code that decides the prompt wording, the data file location and whether the restart
     * note is shown.
     */
    private String productName;
    private LicenseRenderer verifier;
    private JFrame parent;
    public LicenseDialog(String prod, JFrame par, LicenseRenderer li, String url)
    {
        super(par, "Enter License code");
        productName = prod;
        verifier = li;
        parent = par;
        // Read before confirm can change it; the length test below relies on this title.
        final String appName = par.getTitle();
        setBounds(100, 100, 434, 145);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(0, 0));
        {
            JPanel innerPanel = new JPanel();
            innerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            contentPanel.add(innerPanel, BorderLayout.CENTER);
            innerPanel.setLayout(new BorderLayout(0, 0));
            {
                JPanel fieldPanel = new JPanel();
                fieldPanel.setBorder(null);
                innerPanel.add(fieldPanel);
                fieldPanel.setLayout(new GridLayout(0, 1, 5, 0));
                {
                    licenseField = new JTextField();
                    licenseField.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
                    licenseField.setFont(new Font("Tahoma", Font.PLAIN, 11));
                    fieldPanel.add(licenseField);
                    licenseField.setColumns(100);
                }
                {
                    String s = productName;
                    // Names starting with "2" need at least four characters, e.g. "2ABCdef"
                    // becomes "2ABC Convert def"; a name with "2" elsewhere, such as "XY2Z",
                    // becomes "XY2Z Convert".
                    if (productName.startsWith("2"))
                        s = productName.substring(0, 4) + " Convert " + productName.substring(4);
                    else if (productName.contains("2"))
                        s = s + " Convert";
                    JLabel prompt = new JLabel("Enter license key for " + s + " (copy and paste from email)");
                    prompt.setFont(new Font("Tahoma", Font.PLAIN, 12));
                    prompt.setLabelFor(prompt);
                    fieldPanel.add(prompt);
                }
                // A long frame title means a license is already installed: show the stored key
                if (appName.length() > 25)
                {
                    // Reads at most 200 bytes of the stored key and shows them only when more than
                    // 80 were read. A missing or short file, or a read error that leaves t at 0,
                    // leaves the field empty.
                    int t = 0;
                    byte[] kb = new byte[200];
                    File licf = ColumnSpec.locateDataFile(productName, false);
                    try
                    {
                        FileInputStream fis = new FileInputStream(licf);
                        t = fis.read(kb);
                        fis.close();
                    }
                    catch (Exception ignored) {}
                    if (t > 80)
                        licenseField.setText(new String(kb, 0, t));
                }
                else
                    pasteFromClipboard();
            }
        }
        {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(null);
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            {
                JButton pasteButton = new JButton("Paste");
                pasteButton.addActionListener(new LicensePasteListener(this));
                pasteButton.setActionCommand("Paste");
                buttonPanel.add(pasteButton);
            }
            {
                JButton okButton = new JButton("OK");
                okButton.addActionListener(new LicenseOkListener(this));
                okButton.setActionCommand("OK");
                buttonPanel.add(okButton);
                // Enter in the dialog triggers OK.
                getRootPane().setDefaultButton(okButton);
            }
            {
                JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(new LicenseCancelListener(this));
                cancelButton.setActionCommand("Cancel");
                buttonPanel.add(cancelButton);
            }
        }
    }
    /**
     * Takes clipboard text only when it is longer than 80 characters, stripping every CR, LF and
     * space, for example from a key wrapped across email lines. Otherwise the field is left as it
     * was.
     */
    final void pasteFromClipboard()
    {
        Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable clt = clp.getContents(null);
        String d = null;
        if (clt != null && clt.isDataFlavorSupported(DataFlavor.stringFlavor))
        {
            try
            {
                d = (String) clt.getTransferData(DataFlavor.stringFlavor);
            }
            catch (UnsupportedFlavorException | IOException ignored) {}
        }
        if (d != null && d.length() > 80)
            licenseField.setText(d.replaceAll("[\\r\\n ]", "").trim());
    }
    /**
     * Matches a space, two to five letters from i to u, and a space, searched anywhere in the
     * rendered title.
     */
    private static Pattern licensePattern = Pattern.compile(" [i-u]{2,5} ");
    /**
     * The key is written before verification because renderWithFile reads it from the file. The
     * parent title is updated whether or not the key passes, and a rejected key's file is deleted,
     * so the next dialog falls back to the clipboard.
     */
    final void confirm(java.awt.event.ActionEvent e)
    {
        File licf = ColumnSpec.locateDataFile(productName, true);
        try
        {
            FileOutputStream fos = new FileOutputStream(licf);
            fos.write(licenseField.getText().replaceAll("[\\r\\n ]", "").getBytes());
            fos.close();
        }
        catch (Exception u)
        {
            System.out.println("File write error when saving license" + e);
        }
        final String vrs = verifier.renderWithFile(productName, licf);
        parent.setTitle(vrs);
        // Success uses the same length-over-25 test the constructor uses, plus the pattern;
        // products whose name has no "2" are also told to restart.
        if (vrs.length() > 25 && licensePattern.matcher(vrs).find())
            JOptionPane.showMessageDialog(parent, "License verified. Thank you." + (productName.contains("2") ? "" : "\nPlease restart the program to enable all options"), "License Confirmed", JOptionPane.INFORMATION_MESSAGE);
        else
        {
            JOptionPane.showMessageDialog(parent, "Please recheck the license code", "License Error", JOptionPane.ERROR_MESSAGE);
            try
            {
                licf.delete();
            }
            catch (Exception u)
            {
                System.out.println("File error when deleting bad license" + e);
            }
        }
    }
}
