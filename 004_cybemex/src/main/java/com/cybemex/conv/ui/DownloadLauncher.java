/*
 * Opens the system browser on a download link for the product, built from the product code and
 * edition the caller passes in.
 */
package com.cybemex.conv.ui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;

final class DownloadLauncher implements ActionListener
{
    private final String product;
    private final String edition;
    DownloadLauncher(AboutDialog abtDlg, String code, String edi)
    {
        product = code;
        edition = edi;
    }
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        try
        {
            String suffix = "zip";
            File file = new File(System.getProperty("user.dir"));
            // The default package type is zip; dmg or exe is chosen by platform only when the
            // working directory contains a .install4j folder.
            if (file.canRead())
            {
                File t = new File(file, ".install4j");
                if (t.exists())
                {
                    String pld = System.getProperty("os.name").toLowerCase();
                    if (pld.contains("mac"))
                        suffix = "dmg";
                    if (pld.contains("win"))
                        suffix = "exe";
                }
            }
            // Upper-cases the code but restores "Pro", so "2abcpro" becomes "2ABCPro"; one code is
            // mapped to a different download name. An edition containing "PDF+" adds "+" before
            // the extension.
            String nam = product.toUpperCase().replace("PRO", "Pro");
            if (nam.equalsIgnoreCase("2qbocon"))
                nam = "SlickConnect";
            Desktop dskp = Desktop.getDesktop();
            dskp.browse(URI.create("https://download.updates.example/cur/" + nam + (edition.contains("PDF+") ? "+" : "") + "." + suffix));
        }
        catch (IOException i)
        {
            System.out.println(i.getMessage());
        }
    }
}
