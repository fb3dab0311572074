/*
 * Converts the generated sample PDF statement to CSV and checks each row's date, payee and signed
 * amount against SampleStatement.ROWS. A second test checks that the headless entry point, given a
 * plain text file, leaves neither a CSV nor a log beside it.
 */
package com.cybemex.pdf2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.util.OptionsPDF;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pdf2csv: a text PDF statement becomes <base>.csv with its transactions. */
class FileConverterTest {

    @TempDir
    File dir;

    @Test
    void pdfStatementGivesCsvWithItsTransactions() throws Exception {
        File pdf = SampleStatement.write(dir, "statement.pdf");
        File csv = new FileConverter(SampleStatement.TITLE, null, null, new LogTextPane())
                .convertPath(pdf.getPath(), new OptionsPDF(), true, "", true);
        List<String> lines = Files.readAllLines(csv.toPath());
        // Columns are found by header name, so the checks do not depend on the column order.
        List<String> head = Arrays.asList(lines.get(0).split(","));
        assertEquals(SampleStatement.ROWS.length + 1, lines.size(), String.join("\n", lines));
        for (int i = 0; i < SampleStatement.ROWS.length; i++) {
            // Appending ",end" makes split keep trailing empty cells, which String.split otherwise
            // drops.
            String[] r = SampleStatement.ROWS[i], cells = (lines.get(i + 1) + ",end").split(",");
            // The regex strips a leading zero from the month and the day: "01/04" becomes "1/4",
            // then "/2016" is added.
            assertEquals(r[0].replaceAll("^0|(?<=/)0", "") + "/2016", cells[head.indexOf("Date")]);
            assertEquals(r[1], cells[head.indexOf("Payee")]);
            // Credits minus Debits must equal deposit minus withdrawal; for the grocery row that
            // is 0 - 123.45 = -123.45.
            assertEquals(SampleStatement.amount(r), SampleStatement.number(cells[head.indexOf("Credits")])
                    - SampleStatement.number(cells[head.indexOf("Debits")]), 0.001, lines.get(i + 1));
        }
    }

    @Test
    void headlessSkipsAFileThatIsNotPdf() throws Exception {
        File txt = new File(dir, "statement.txt");
        Files.writeString(txt.toPath(), "not a statement");
        PDF2CSVHeadless.main(new String[] {"Personal", txt.getPath()});
        assertFalse(new File(dir, "statement.csv").exists() || new File(dir, "statement.log").exists());
    }
}
