/*
 * Builds a modal dialog listing financial institutions whose rows mention web-connect, read from a
 * tab-separated fidir.txt list. The list is looked for first in Quicken or QuickBooks data
 * folders, then on the classpath, then in the working directory. The constructor parses the list
 * into the items vector and builds a search field, a list, and OK and Cancel buttons, then
 * preselects the row whose leading id matches the caller's text field. Typing in the search field
 * calls filter, which swaps in a new list of matching rows. A selection listener stores the chosen
 * id in selectedBank, and the OK listener copies it into bankField. Callers should check hasItems,
 * because the constructor returns early without building any components when no list is found or
 * no row qualifies.
 */
package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.joda.time.LocalDate;

public final class BankListDialog extends JDialog
{
    /**
     * Id of the row last selected in any list view; it stays null until the user selects a row,
     * and then OK leaves bankField as it was.
     */
    String selectedBank = null;
    JTextField bankField;
    /**
     * Full, unfiltered rows in file order, each shaped "id   name - scheme//host"; filter builds a
     * separate vector and never changes this one.
     */
    private Vector items = new Vector<>();
    /**
     * Set only after at least one row was loaded and the components were built.
     */
    public boolean hasItems = false;
    private JTextField searchField;
    private JScrollPane listScroll;
    public BankListDialog(JFrame prt, String prd, JTextField fld, String accType)
    {
        super(prt);
        bankField = fld;
        // Substring that one of the two type columns must contain; empty means no type filter. An
        // accType longer than two characters that matches none of the three names still gets its
        // own title but filters nothing.
        String ty = "";
        if (accType != null && accType.length() > 2)
        {
            if (accType.equalsIgnoreCase("bank"))
                ty = "banking";
            if (accType.equalsIgnoreCase("credit card"))
                ty = "credit";
            if (accType.equalsIgnoreCase("investment"))
                ty = "investment";
            setTitle(accType + " Financial Institutions");
        }
        else
            setTitle("All Financial Institutions");
        File typFile = null;
        String os = System.getProperty("os.name");
        // Product list locations differ per platform; on other systems only the bundled fallbacks
        // below are tried.
        if (os.contains("Windows"))
        {
            String ptp = System.getenv("PROGRAMDATA");
            if (ptp == null)
                ptp = System.getenv("ALLUSERSPROFILE");
            // With neither variable set the dialog stays empty and hasItems false, and the bundled
            // fallbacks are not tried.
            if (ptp == null)
                return;
            // Covers layouts where the variable points at an "All Users" profile folder rather
            // than the program data folder.
            if (ptp.endsWith("All Users"))
                ptp += "\\Application Data";
            if (prd.toLowerCase().contains("quicken"))
                typFile = findQuickenFile(ptp);
            else if (prd.toLowerCase().contains("quickbooks"))
                typFile = findQuickBooksFile(ptp + File.separator + "Intuit", "Components\\OLB\\branding\\filist\\fidir.txt");
        }
        else if (os.contains("Mac OS X"))
        {
            String lpt = "Library/Application Support";
            if (prd.toLowerCase().contains("quicken"))
            {
                // Prefers the newest "Quicken <year>" Downloads list and falls back to the Quicken
                // Essentials folder.
                typFile = findQuickenDownloadsFile(System.getProperty("user.home") + File.separator + lpt);
                if (typFile == null)
                {
                    File dir = new File(System.getProperty("user.home") + File.separator + lpt + File.separator + "Quicken Essentials/Downloads");
                    if (dir.exists())
                    {
                        typFile = new File(dir, "fidir.txt");
                        if (!typFile.exists() || !typFile.canRead())
                            typFile = null;
                    }
                }
            }
            else if (prd.toLowerCase().contains("quickbooks"))
                typFile = findQuickBooksFile(System.getProperty("user.home") + File.separator + lpt, "Downloads/fidir.txt");
        }
        InputStream typStream = null;
        // Bundled copy of the list on the classpath, used when no product file was found.
        if (typFile == null)
            typStream = ClassLoader.getSystemResourceAsStream("fidir.txt");
        if (typStream == null)
        {
            try
            {
                // Last fallback: a fidir.txt in the working directory.
                typStream = new FileInputStream("fidir.txt");
            }
            catch (FileNotFoundException ignored) {}
        }
        if (typFile == null && typStream == null)
            return;
        BufferedReader rdr = null;
        try
        {
            if (typFile != null)
                typStream = new FileInputStream(typFile);
            rdr = new BufferedReader(new InputStreamReader(new BufferedInputStream(typStream)));
            // The header line must read FILIST in any case; otherwise nothing is loaded.
            String u = rdr.readLine();
            if (!u.equalsIgnoreCase("FILIST"))
                return;
            u = rdr.readLine();
            int num;
            // The second line holds a count that must be positive; rows are then read until end of
            // file rather than up to that count.
            if ((num = new Integer(u)) <= 0)
                return;
            String tp;
            // QuickBooks lists have one extra leading column
            int m = 0;
            if (prd.toLowerCase().contains("quickbooks"))
                m = 1;
            while (true)
            {
                if ((u = rdr.readLine()) == null)
                    break;
                String[] s = u.split("\t");
                // Rows with fewer than 12 tab-separated fields, counted from the offset, are
                // skipped.
                if (s.length < m + 12)
                    continue;
                // Rows whose two type columns are both empty or a single character carry no type
                // and are skipped.
                if (s[m+9].length() <= 1 && s[m+11].length() <= 1)
                    continue;
                if (s[m+9].toLowerCase().contains("web-connect") || s[m+11].toLowerCase().contains("web-connect"))
                {
                    // For example, accType "credit card" gives ty "credit", so a row needs
                    // "credit" in one of the same columns that mention web-connect.
                    if (ty.length() != 0 && !s[m+9].toLowerCase().contains(ty) && !s[m+11].toLowerCase().contains(ty))
                        continue;
                    tp = "";
                    String[] t = s[m+4].split("/");
                    if (t.length >= 3)
                        tp = " - " + t[0] + "//" + t[2];
                    items.addElement(s[0] + "   " + s[m+3].replaceAll("\"", "") + tp);
                }
            }
        }
        catch (FileNotFoundException ignored) {}
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            try
            {
                if (rdr != null)
                    rdr.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // Nothing qualified, so no components are built and hasItems stays false.
        if (items.size() <= 0)
            return;
        hasItems = true;
        JPanel northPanel = new JPanel();
        getContentPane().add(northPanel, BorderLayout.NORTH);
        JLabel lblSearchString = new JLabel("Search string: ");
        lblSearchString.setFont(ConverterWindow.smallFont);
        northPanel.add(lblSearchString);
        searchField = new JTextField();
        searchField.setFont(ConverterWindow.smallFont);
        searchField.setColumns(10);
        northPanel.add(searchField);
        searchField.getDocument().addDocumentListener(new SearchFieldListener(this));
        JPanel centerPanel = new JPanel();
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        JList fileList = createList(items);
        listScroll = new JScrollPane(fileList);
        listScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        listScroll.setPreferredSize(new Dimension(250, 80));
        listScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        centerPanel.setLayout(new BorderLayout(0, 0));
        centerPanel.add(listScroll, BorderLayout.CENTER);
        JLabel lablTip = new JLabel("If your bank is not listed, please see the Help File troubleshooting tips");
        lablTip.setForeground(Color.BLUE);
        lablTip.setFont(ConverterWindow.smallFont);
        lablTip.setHorizontalAlignment(SwingConstants.CENTER);
        centerPanel.add(lablTip, BorderLayout.NORTH);
        JPanel southPanel = new JPanel();
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        JButton okButton = new JButton("OK");
        okButton.setFont(ConverterWindow.smallFont);
        okButton.addActionListener(new BankOkListener(this));
        southPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setFont(ConverterWindow.smallFont);
        cancelButton.addActionListener(new BankCancelListener(this));
        southPanel.add(cancelButton);
        // Matches the first space-delimited token of each row, so "1234   Some Bank" is selected
        // when the field holds "1234".
        String val = bankField.getText();
        int ndx = 0;
        for (String p : (Vector<String>)items)
        {
            String[] s = p.split(" ");
            if (s[0].equals(val))
            {
                fileList.setSelectedIndex(ndx);
                fileList.ensureIndexIsVisible(ndx);
                break;
            }
            ndx++;
        }
        // Set after the components are built; being modal, showing the dialog blocks the caller
        // until OK, Cancel or the close box disposes it.
        super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        super.setModal(true);
    }
    /**
     * Case-insensitive substring match against the whole row text, including the name and host; an
     * empty search shows every row. A new JList replaces the old one, so the visible selection is
     * cleared while selectedBank keeps its last value.
     */
    final void filter()
    {
        String srch = searchField.getText().toLowerCase();
        Vector flt = new Vector<>();
        for (String u : (Vector<String>)items)
        {
            if (u.toLowerCase().contains(srch))
                flt.add(u);
        }
        listScroll.setViewportView(createList(flt));
    }
    private JList createList(Vector vtr)
    {
        JList ls = new JList(vtr);
        ls.setSize(new Dimension(1000, 1000));
        ls.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ls.setLayoutOrientation(JList.VERTICAL);
        // Works out to size/100 rows: 250 rows give 2 and fewer than 100 give 0; the scroll pane's
        // preferred size governs the height shown.
        ls.setVisibleRowCount(Math.min(vtr.size()/100, vtr.size()));
        // The listener gets the same vector the list displays, so a selected index maps to the
        // filtered row, not to items.
        ls.addListSelectionListener(new BankSelectionListener(this, ls, vtr));
        return ls;
    }
    /**
     * Looks under Quicken's Banklist folder, preferring UNZIP\fidir.txt, then folders named by
     * year from the current year plus one down to 2000, newest first; returns null if none has the
     * file.
     */
    private static File findQuickenFile(String t)
    {
        File f = new File(t + "\\Intuit\\Quicken\\Inet\\Common\\Localweb\\Banklist");
        if (!f.exists())
            return null;
        File u = new File(f, "UNZIP");
        File g;
        if (u.exists() && (g = new File(u, "fidir.txt")).exists())
            return g;
        for (int k = new LocalDate().getYear() + 1; k >= 2000; --k)
        {
            u = new File(f, String.valueOf(k));
            if (u.exists() && (g = new File(u, "fidir.txt")).exists())
                return g;
        }
        return null;
    }
    /**
     * Scans "Quicken <year>" folders from the current year plus one down to 2000 and returns the
     * first Downloads/fidir.txt that exists and is readable.
     */
    private static File findQuickenDownloadsFile(String t)
    {
        File f = new File(t);
        if (!f.exists())
            return null;
        File s;
        for (int k = new LocalDate().getYear() + 1; k >= 2000; --k)
        {
            s = new File(f, "Quicken " + k);
            if (s.exists())
            {
                File dload = new File(s.getAbsolutePath() + "/Downloads/fidir.txt");
                if (dload.exists())
                {
                    if (dload.canRead())
                        return dload;
                }
            }
        }
        return null;
    }
    /**
     * Among subfolders of t whose names contain "QuickBooks" followed later by two digits, returns
     * the addPart file with the latest modification time; returns null when t is missing,
     * unreadable or empty, or when no folder has the file.
     */
    private static File findQuickBooksFile(String t, String addPart)
    {
        File f = new File(t);
        File[] l = f.listFiles();
        if (l == null || l.length <= 0)
            return null;
        File res = null;
        long latestDate = 0, thisDate;
        File s;
        for (int k = 0; k < l.length; ++k)
        {
            // For example "QuickBooks 12" matches, while a plain "QuickBooks" folder does not.
            if (l[k].isDirectory() && l[k].getName().matches(".*QuickBooks.*\\d\\d.*"))
            {
                s = new File(l[k], addPart);
                if (s.exists())
                {
                    thisDate = s.lastModified();
                    if (thisDate > latestDate)
                    {
                        latestDate = thisDate;
                        res = s;
                    }
                }
            }
        }
        return res;
    }
}
