package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.csv2ofx.CSV2OFXConverter;
import com.cybemex.csv2ofx.CSV2OFXVersion;
import com.cybemex.util.Settings;
import com.cybemex.util.store.RowFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnPreviewDialogTest {

    @Test
    void previewDialogMapsColumnsWritesTheFileAndSavesTheTemplate(@TempDir Path dir) throws Exception {
        File config = ColumnSpec.locateDataFile("config", true);
        boolean made = config.createNewFile();
        String node = "csv2qbopreviewtest";
        Settings prefs = UiSettings.openPreferences(node);
        try {
            ConverterWindow[] window = new ConverterWindow[1];
            SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[] {"-console"}, "csv2qbo Convert",
                    node, CSV2OFXVersion.version, "csv", "qbo", true, true, false, "QuickBooks Account Info", prefs, null));
            prefs.getStringOrDefault("FID", "10898");
            prefs.getStringOrDefault("AccountType", "Bank");
            // As CSV2OFXLauncher does after building the window.
            window[0].getOptions().load(prefs);
            File in = dir.resolve("bank.csv").toFile();
            Files.writeString(in.toPath(), "When,Who,Out,In\n01/05/2016,\"Smith, John\",12.50,\n01/06/2016,Payroll,,100.00\n");
            // The conversion's own title, treated as licensed by the TO_UNTIL rule.
            CSV2OFXConverter converter = new CSV2OFXConverter("CSV2QBO Convert - run for Example Tester", window[0].getFrame(),
                    "qbo", "csv2qbo Convert", node, prefs, new LogTextPane());
            CompletableFuture<File> out = CompletableFuture.supplyAsync(() ->
                    converter.convertFile(true, window[0].getFrame(), window[0], in, new ArrayList(), false, true));

            ColumnPreviewDialog dialog = WindowDriver.showing(ColumnPreviewDialog.class);
            assertNotNull(dialog);
            // The CSV's rows, its header row taken as the column names.
            assertEquals(2, dialog.previewModel.getRowCount());
            assertEquals("Smith, John", dialog.previewModel.getValueAt(0, 1));
            SwingUtilities.invokeAndWait(() -> {
                String[] pick = {"Date", "Payee", "Debits", "Credits"};
                for (int col = 0; col < pick.length; col++)
                    ((RowFilter) dialog.columnMapModel.getValueAt(0, col)).setSelectedItem(pick[col]);
                WindowDriver.button(dialog, "Create qbo").doClick();
            });

            String ofx = Files.readString(out.get(60, TimeUnit.SECONDS).toPath());
            assertEquals(2, ofx.split("<STMTTRN>").length - 1, ofx);
            assertTrue(ofx.contains("<TRNAMT>-12.50") && ofx.contains("<TRNAMT>100.00"), ofx);
            assertTrue(ofx.contains("<NAME>Smith, John"), ofx);
            assertEquals("Bank,Date,Payee,Debits,Credits", prefs.getString("Template", null));
            SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
        } finally {
            Preferences.userRoot().node("com/cybemex/" + node).removeNode();
            if (made) config.delete();
        }
    }
}
