/*
 * Exercises the Pro launcher through its window and its batch command line. Before each test, the
 * config data file is created if absent and the FID in the launcher's Preferences node is set to
 * 10898. After each test, the earlier FID is restored, the config file is removed only if this
 * test made it, and every window is disposed. One test presses Convert on a worker thread, picks
 * two generated QIF files in the file chooser, and checks both outputs and their concatenation.
 * The other serves a CSV over loopback HTTP, runs the batch command line and turns its exit into
 * an exception. qif and count are shared helpers that XlsConverterTest also uses.
 */
package com.cybemex.ofxpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ui.WindowDriver;
import com.cybemex.util.TextUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OFXProLauncherTest {
    /** A title the trial rule treats as licensed ("to " matches its word pattern). */
    static final String TITLE = "2qbo Convert Pro 9.0.24 " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Test User";

    /**
     * createNewFile in setup returns true only when it made this file, so madeConfig lets teardown
     * delete only a file the test created.
     */
    private final File config = ColumnSpec.locateDataFile("config", true);
    private final Preferences node = Preferences.userRoot().node("com/cybemex/2qbopro");
    private boolean madeConfig;
    /**
     * Holds the FID stored before the test, or null if there was none, so restore can either
     * remove the key or put the old value back.
     */
    private String oldFid;

    @BeforeEach
    void installWithFid() throws Exception {
        madeConfig = config.createNewFile();
        oldFid = node.get("FID", null);
        node.put("FID", "10898");
    }

    @AfterEach
    void restore() {
        if (oldFid == null)
            node.remove("FID");
        else
            node.put("FID", oldFid);
        if (madeConfig)
            config.delete();
        // Disposing every window stops a later WindowDriver lookup from finding a stale chooser or
        // text area from this test.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    void twoQifFilesConvertedTogetherGiveTwoOutputsAndTheConcatenatedFile(@TempDir Path dir) throws Exception {
        File a = qif(dir, "a", 3), b = qif(dir, "b", 4);
        OFXProLauncher launcher = new OFXProLauncher(new String[0]);
        // The title is changed after construction and before Convert, so the conversion runs under
        // the licensed title.
        for (Frame f : Frame.getFrames())
            if (f.isShowing())
                f.setTitle(TITLE);
        // actionPerformed waits on a modal file chooser, so it runs off the test thread, leaving
        // the test thread free to find and answer the chooser.
        Thread convert = new Thread(() -> launcher.actionPerformed(
                new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Convert")));
        convert.start();
        JFileChooser fc = WindowDriver.showing(JFileChooser.class);
        assertNotNull(fc);
        // Selecting and approving happen on the event thread, where Swing components are to be
        // touched.
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFiles(new File[] { a, b });
            fc.approveSelection();
        });
        // Waits up to a minute; isAlive then tells a finished conversion from a hung one.
        convert.join(60000);
        assertFalse(convert.isAlive());

        String outA = Files.readString(dir.resolve("a.qbo")), outB = Files.readString(dir.resolve("b.qbo"));
        assertEquals(3, count(outA, "<STMTTRN>"));
        assertEquals(4, count(outB, "<STMTTRN>"));
        // The joined file takes the first input's name plus " Concatenated". Its 3+4=7
        // transactions under a single header and a single closing tag show the statements were
        // merged, not laid end to end whole.
        String joined = Files.readString(dir.resolve("a Concatenated.qbo"));
        assertEquals(7, count(joined, "<STMTTRN>"), joined);
        assertEquals(1, count(joined, "OFXHEADER:100"), joined);
        assertEquals(1, count(joined, "</OFX>"), joined);
    }

    @Test
    void urlBatchRunShowsTheConvertedTextInTheWindow() throws Exception {
        byte[] body = "Date,Payee,Amount\n01/05/2016,Smith,-12.50\n".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
        server.start();
        // The batch run ends in System.exit, which this test turns into an exception (the window's
        // EXIT_ON_CLOSE asks the same check and is let through).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Only an exit reached through Runtime.exit is refused. The stack walk is what
                // tells the batch run's exit apart from the window's close handling, and the empty
                // checkPermission allows everything else, including removing this manager later.
                if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("exit")
                        && f.getClassName().equals("java.lang.Runtime"))))
                    throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Port 0 at creation lets the system pick a free port; the URL is built from the
            // address actually bound.
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/x.csv";
            assertThrows(SecurityException.class, () -> new OFXProLauncher(new String[] { "CSV2QBO", url }));
            // Lets queued event-thread work run before the text area is searched for.
            SwingUtilities.invokeAndWait(() -> { });
            JTextArea area = WindowDriver.showing(JTextArea.class);
            assertNotNull(area);
            assertTrue(area.getText().contains("<OFX>"), area.getText());
        } finally {
            System.setSecurityManager(null);
            server.stop(0);
            // Removes an Error.log in the working directory if one exists; delete simply returns
            // false otherwise.
            new File("Error.log").delete();
        }
    }

    static File qif(Path dir, String name, int n) throws Exception {
        // Builds n Bank records dated 01/0i/2023, with amount -i.50 and payee "<name> payee i".
        // The single-digit day in that date format holds only while n stays at 9 or below.
        StringBuilder s = new StringBuilder("!Type:Bank\n");
        for (int i = 1; i <= n; i++)
            s.append("D01/0").append(i).append("/2023\nT-").append(i).append(".50\nP").append(name)
                    .append(" payee ").append(i).append("\n^\n");
        Path p = dir.resolve(name + ".qif");
        Files.writeString(p, s);
        return p.toFile();
    }

    static int count(String text, String what) {
        // what is used as a regular expression; the markers passed here contain no metacharacters.
        // Limit -1 keeps trailing empties, so "x<T>y<T>" splits into three pieces and gives 2.
        return text.split(what, -1).length - 1;
    }
}
