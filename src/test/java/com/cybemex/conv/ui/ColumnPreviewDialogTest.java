/*
 * Drives the csv2qbo launcher from start to finish. It starts the launcher in console mode and
 * runs Convert on a thread of its own. It then picks a CSV in the file chooser, opens the column
 * preview, maps the four columns and presses Create qbo. The test thread and the convert thread
 * meet only through the windows on screen, which WindowDriver polls for, and through the output
 * file, which is polled until it is complete. The checks cover the preview rows, the OFX
 * transactions written and the template saved to the csv2qbo preferences node.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.csv2ofx.CSV2OFXLauncher;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;
import com.cybemex.util.store.RowFilter;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnPreviewDialogTest {

    @Test
    void launcherPreviewOpensTheDialogWhoseColumnsWriteTheFileAndSaveTheTemplate(@TempDir Path dir) throws Exception {
        // createNewFile returns true only when the file did not exist, so made records whether the
        // finally block may delete it.
        File config = ColumnSpec.locateDataFile("config", true);
        boolean made = config.createNewFile();
        Settings prefs = UiSettings.openPreferences("csv2qbo");
        try {
            prefs.getStringOrDefault("FID", "10898");
            prefs.getStringOrDefault("AccountType", "Bank");
            CSV2OFXLauncher[] launcher = new CSV2OFXLauncher[1];
            SwingUtilities.invokeAndWait(() -> launcher[0] = new CSV2OFXLauncher(new String[] {"-console"}));
            // A title the TO_UNTIL rule reads as licensed, set on the window as its licence would.
            for (Frame f : Frame.getFrames())
                if (f.isShowing())
                    f.setTitle("CSV2QBO Convert - " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel)
                            + "Example Tester");
            File in = dir.resolve("bank.csv").toFile();
            Files.writeString(in.toPath(), "When,Who,Out,In\n01/05/2016,\"Smith, John\",12.50,\n01/06/2016,Payroll,,100.00\n");
            // Convert runs off the test thread because the test thread must stay free to find and
            // drive the chooser and preview dialog that Convert opens; this thread is joined after
            // Create qbo.
            Thread convert = new Thread(() -> launcher[0].actionPerformed(
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Convert")));
            convert.start();

            // showing gives up after ten seconds and returns null, which assertNotNull turns into
            // a failure.
            ButtonFileChooser chooser = WindowDriver.showing(ButtonFileChooser.class);
            assertNotNull(chooser);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(in);
                WindowDriver.button(chooser, "Preview").doClick();
            });
            ColumnPreviewDialog dialog = WindowDriver.showing(ColumnPreviewDialog.class);
            assertNotNull(dialog);
            // The CSV's rows, its header row taken as the column names.
            assertEquals(2, dialog.previewModel.getRowCount());
            assertEquals("Smith, John", dialog.previewModel.getValueAt(0, 1));
            SwingUtilities.invokeAndWait(() -> {
                // Maps When, Who, Out and In, in that order, through the RowFilter that each
                // column holds in row 0 of the map model.
                String[] pick = {"Date", "Payee", "Debits", "Credits"};
                for (int col = 0; col < pick.length; col++)
                    ((RowFilter) dialog.columnMapModel.getValueAt(0, col)).setSelectedItem(pick[col]);
                WindowDriver.button(dialog, "Create qbo").doClick();
            });
            convert.join(60000);
            File out = dir.resolve("bank.qbo").toFile();
            // Waits at most 100 times 100 ms, ten seconds, until the file holds the closing OFX
            // tag, so a partly written file is not read.
            for (int i = 0; i < 100 && !(out.exists() && Files.readString(out.toPath()).contains("</OFX>")); i++)
                Thread.sleep(100);

            String ofx = Files.readString(out.toPath());
            // Splitting on the tag yields one more part than there are tags: two transactions give
            // three parts.
            assertEquals(2, ofx.split("<STMTTRN>").length - 1, ofx);
            // The Out column's 12.50 is written negative as a debit, and the In column's 100.00
            // stays positive.
            assertTrue(ofx.contains("<TRNAMT>-12.50") && ofx.contains("<TRNAMT>100.00"), ofx);
            assertTrue(ofx.contains("<NAME>Smith, John"), ofx);
            // The saved template is the account type followed by the column picks, joined with
            // commas.
            assertEquals("Bank,Date,Payee,Debits,Credits", prefs.getString("Template", null));
        } finally {
            for (Frame f : Frame.getFrames())
                f.dispose();
            Preferences.userRoot().node("com/cybemex/csv2qbo").removeNode();
            if (made) config.delete();
        }
    }
}
