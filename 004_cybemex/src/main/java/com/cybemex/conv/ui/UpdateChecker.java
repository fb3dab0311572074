/*
 * Asks the update server for the product's latest version when its button is pressed. It reports
 * the result in the owning About dialog's status label and reveals the download button when a
 * newer version exists.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

final class UpdateChecker implements ActionListener
{
    private AboutDialog owner;
    private final String product;
    UpdateChecker(AboutDialog abtDlg, String code)
    {
        owner = abtDlg;
        product = code;
    }
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        boolean found = false;
        try
        {
            // The product code is sent lower-cased as the query parameter.
            final URL adrs = new URL("https://server.updates.example/checkver.php?p=" + product.toLowerCase());
            URLConnection conn;
            BufferedReader rdr = new BufferedReader(new InputStreamReader((conn = adrs.openConnection()).getInputStream()));
            String vc;
            // Only a first response line longer than 10 characters counts, and its first
            // space-delimited token is taken as the version. A shorter or missing line, or any I/O
            // error, leaves found false and the status becomes "No information is available".
            if ((vc = rdr.readLine()) != null && vc.length() > 10)
            {
                found = true;
                String[] s = vc.split(" ");
                // Versions are compared as text, character by character, so "5.2" is older than
                // "5.3".
                if (owner.version.compareTo(s[0]) < 0)
                {
                    owner.statusLabel.setText("New version " + s[0] + " is available");
                    owner.downloadButton.setVisible(true);
                }
                else
                    owner.statusLabel.setText("Version is up to date");
            }
            rdr.close();
        }
        catch (IOException ignored) {}
        if (!found)
            owner.statusLabel.setText("No information is available");
    }
}
