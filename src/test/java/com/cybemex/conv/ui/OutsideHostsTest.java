/*
 * Points the JVM's HTTP and HTTPS proxy properties at a local HostsProxy and makes its trust store
 * the default for HTTPS. It then exercises three outside calls: the start-up licence status check,
 * the About dialog's update check and the transaction upload. Set-up runs once before all tests
 * and restore undoes it after all of them, so the tests share the proxy, its folder and its
 * request log. The status check runs this class's main in a child JVM, whose exit code is the
 * status the worker returned.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.util.AccountSettings;
import com.cybemex.qif2csv.Qif2csvVersion;
import com.cybemex.qif2ofx.Qif2ofxConverter;
import com.cybemex.stubs.HostsProxy;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence, update and import hosts, reached through the proxy properties at the stand-ins. */
public class OutsideHostsTest {

	/** Licensed by the code's own rules (set by the test, as a window title). */
	static final String LICENSED = "qif2csv Convert " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Test Runner Example";
	/**
	 * In set-up the two host keys get localhost and the two port keys get the proxy's port;
	 * restore clears all four.
	 */
	static final String[] PROXY = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };

	@TempDir
	static Path dir;
	static HostsProxy hosts;
	/**
	 * Captured when the class loads, before set-up replaces it, so restore can put the original
	 * factory back.
	 */
	static SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

	@BeforeAll
	static void pointAtStandIns() throws Exception {
		// Port 0 is passed, and the port actually used is read back from hosts.port.
		hosts = new HostsProxy(dir.resolve("hosts").toFile(), 0);
		for (String p : PROXY)
			System.setProperty(p, p.endsWith("Host") ? "localhost" : "" + hosts.port);
		// Builds a TLS context from the proxy folder's trust.p12, so HTTPS connections accept the
		// proxy's certificates.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(hosts.dir, "trust.p12"))) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	@AfterAll
	static void restore() throws Exception {
		for (String p : PROXY)
			System.clearProperty(p);
		HttpsURLConnection.setDefaultSSLSocketFactory(before);
		hosts.close();
	}

	@Test
	void startupStatusCheckIsRefusedAndKeepsTheFile() throws Exception {
		Path lic = dir.resolve("madeup.txt");
		// Ninety-six hex digit characters: the sixteen-character string repeated six times.
		String madeUp = "0123456789abcdef".repeat(6);
		Files.writeString(lic, madeUp);
		// a JVM of its own: the stand-in's hosts file (the machine id's host name) is read at start
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		// The child JVM takes its options from the proxy folder's jvm-options file, split on
		// single spaces.
		cmd.addAll(List.of(Files.readString(hosts.dir.toPath().resolve("jvm-options")).trim().split(" ")));
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), OutsideHostsTest.class.getName(), lic.toString()));
		// Exit code 2 is the refused status. The licence file must also come back unchanged, and
		// the request log must show savelic.php answering 2 and upgradelic.php answering 0.
		assertEquals(2, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		assertEquals(madeUp, Files.readString(lic));
		String log = Files.readString(hosts.dir.toPath().resolve("requests.log"));
		assertTrue(log.contains("savelic.php -> 2") && log.contains("upgradelic.php -> 0"), log);
	}

	/** The window's start-up status check; the exit code is the status it got. */
	public static void main(String[] args) throws Exception {
		// get waits for the worker's result, and the cast turns that result into the process exit
		// code.
		RecordCountWorker worker = new RecordCountWorker(new File(args[0]));
		worker.execute();
		System.exit((Integer) worker.get());
	}

	@Test
	void updateCheckTellsAnOlderVersionOnly() {
		AboutDialog old = new AboutDialog(new JFrame(), "qif2csv Convert", "8.0.01", LICENSED, "qif2csv");
		WindowDriver.button(old, "Check for updates").doClick();
		// An older version gets the newer version's number and a visible download button; the
		// running version, below, gets the up-to-date message.
		assertEquals("New version 8.1.05 is available", old.statusLabel.getText());
		assertTrue(old.downloadButton.isVisible());
		// Only the text before the first space of the version string is passed.
		AboutDialog cur = new AboutDialog(new JFrame(), "qif2csv Convert", Qif2csvVersion.version.split(" ")[0], LICENSED,
				"qif2csv");
		WindowDriver.button(cur, "Check for updates").doClick();
		assertEquals("Version is up to date", cur.statusLabel.getText());
	}

	@Test
	void importUploadsTheConvertedFile() throws Exception {
		Path qif = dir.resolve("bank.qif");
		Files.writeString(qif, "!Type:Bank\nD01/05/2016\nPCoffee Shop\nT-4.25\n^\n");
		AccountSettings account = new AccountSettings("QBO");
		account.setFid("1234");
		account.setAccountType("Bank");
		account.setAccountId("987654");
		LogTextPane log = new LogTextPane();
		File out = new Qif2ofxConverter(LICENSED, null, "qbo", null, log).convertPath(qif.toString(), true, account);
		try {
			ImportUtil.uploadTransactions(out, "TESTLICENSE0123", account, log);
		} catch (UnsupportedOperationException noBrowser) {
			// the confirmation page needs the desktop's browser (GIO with an http handler)
		}
		assertTrue(log.getText().contains("Transactions uploaded successfully"), log.getText());
		// The proxy stores the upload under the licence key's name, and its bytes must equal those
		// of the converted file.
		assertArrayEquals(Files.readAllBytes(out.toPath()),
				Files.readAllBytes(hosts.dir.toPath().resolve("uploads/TESTLICENSE0123.csv")));
	}
}
