package com.cybemex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stands for the outside hosts: an HTTP proxy on this machine that the JVM's standard proxy
 * properties point at. It answers plain requests and CONNECT (terminating TLS itself with a
 * certificate for the host named on the CONNECT line, signed at run time by a stand-in CA made with
 * the JDK's keytool) and hands each request by its page to LicenseServer, UpdateServer or
 * ImportService. It also registers Opener as the desktop's browser and file handler.
 *
 * Usage: HostsProxy work-dir [port]. It writes into work-dir: trust.p12 (the CA, password
 * changeit), hosts (this machine's name on its network interface), jvm-options (the properties to
 * pass), env (XDG_DATA_HOME/XDG_CONFIG_HOME for the opener), requests.log (page and answer of each
 * request), uploads/ and opened.txt.
 */
public final class HostsProxy implements AutoCloseable {

	static final String PASS = "changeit";
	public final File dir;
	public final int port;
	private final ServerSocket server;
	private final Map<String, SSLContext> hosts = new HashMap<>();

	public HostsProxy(File dir, int port) throws IOException, InterruptedException {
		this.dir = dir;
		dir.mkdirs();
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Stand-in CA", "-ext", "bc:c",
				"-validity", "30", "-keystore", "ca.p12");
		keytool("-exportcert", "-alias", "ca", "-rfc", "-keystore", "ca.p12", "-file", "ca.pem");
		keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "trust.p12");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.port = server.getLocalPort();
		String trust = new File(dir, "trust.p12").getAbsolutePath();
		Files.writeString(new File(dir, "jvm-options").toPath(), "-Djdk.net.hosts.file=" + writeHosts()
				+ " -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + this.port
				+ " -Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + this.port + " -Djavax.net.ssl.trustStore=" + trust
				+ " -Djavax.net.ssl.trustStorePassword=" + PASS + "\n");
		registerOpener();
		Thread t = new Thread(this::serve, "hosts-proxy");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		HostsProxy proxy = new HostsProxy(new File(args[0]).getAbsoluteFile(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.print("JVM options: " + Files.readString(new File(proxy.dir, "jvm-options").toPath()));
		System.out.print("environment: " + Files.readString(new File(proxy.dir, "env").toPath()));
		Thread.currentThread().join();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/**
	 * A hosts file naming this machine by a network interface that has a hardware address (the
	 * machine id ColumnSpec.macAddress reads), for machines whose host name resolves to the loopback.
	 */
	private String writeHosts() throws IOException {
		String name = InetAddress.getLocalHost().getHostName(), me = null;
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (n.isUp() && !n.isLoopback() && n.getHardwareAddress() != null)
				for (InetAddress a : Collections.list(n.getInetAddresses()))
					if (a instanceof Inet4Address && me == null)
						me = a.getHostAddress() + " " + name + "\n";
		String hosts = InetAddress.getLoopbackAddress().getHostAddress() + " localhost\n" + (me == null ? "" : me);
		File file = new File(dir, "hosts");
		Files.writeString(file.toPath(), hosts);
		return file.getAbsolutePath();
	}

	/** The desktop's handlers: an XDG desktop entry running Opener, made the default in mimeapps.list. */
	private void registerOpener() throws IOException {
		File apps = new File(dir, "xdg/data/applications"), config = new File(dir, "xdg/config");
		apps.mkdirs();
		config.mkdirs();
		String types = "x-scheme-handler/http;x-scheme-handler/https;text/plain;application/octet-stream;"
				+ "application/x-ofx;application/vnd.intu.qfx;application/vnd.intu.qbo;text/csv;";
		Files.writeString(new File(apps, "cybemex-standin.desktop").toPath(), "[Desktop Entry]\nType=Application\n"
				+ "Name=Stand-in browser and finance application\nExec=" + System.getProperty("java.home") + "/bin/java -cp "
				+ System.getProperty("java.class.path") + " " + Opener.class.getName() + " "
				+ new File(dir, "opened.txt").getAbsolutePath() + " %u\nMimeType=" + types + "\n");
		StringBuilder list = new StringBuilder("[Default Applications]\n");
		for (String type : types.split(";"))
			list.append(type).append("=cybemex-standin.desktop\n");
		Files.writeString(new File(config, "mimeapps.list").toPath(), list);
		Files.writeString(new File(dir, "env").toPath(), "XDG_DATA_HOME=" + new File(dir, "xdg/data").getAbsolutePath()
				+ " XDG_CONFIG_HOME=" + config.getAbsolutePath() + "\n");
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> handle(s)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void handle(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if (line[0].equals("CONNECT")) {
				String host = line[1].substring(0, line[1].lastIndexOf(':'));
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket tls = (SSLSocket) context(host).getSocketFactory().createSocket(socket, host, socket.getPort(), true);
				tls.setUseClientMode(false);
				in = tls.getInputStream();
				line = readLine(in).split(" ");
				headers = readHeaders(in);
				answer(line, headers, in, tls.getOutputStream());
			} else
				answer(line, headers, in, socket.getOutputStream());
		} catch (Exception e) {
			log("error " + e.getClass().getSimpleName());
		}
	}

	private void answer(String[] line, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		String path = line[1].replaceFirst("^https?://[^/]*", ""), query = "";
		if (path.contains("?")) {
			query = path.substring(path.indexOf('?') + 1);
			path = path.substring(0, path.indexOf('?'));
		}
		String page = path.substring(path.lastIndexOf('/') + 1);
		// Only a Content-Length body is read here, so a chunked request body is not decoded,
		// unlike an HTTP/1.1 server, which must accept chunked transfer coding.
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String reply = LicenseServer.answer(page);
		if (page.equals("checkver.php"))
			reply = UpdateServer.answer(query.replaceFirst("^p=", ""));
		else if (path.endsWith("/import/upload.php"))
			reply = ImportService.receive(headers.get("content-type"), body, new File(dir, "uploads"));
		log(line[0] + " " + page + " -> " + reply);
		String status = reply == null ? "404 Not Found" : "200 OK";
		byte[] text = (reply == null ? "" : reply + "\n").getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + text.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(text);
		out.flush();
	}

	/** A key and certificate for the host, signed by the stand-in CA (made once per host). */
	private synchronized SSLContext context(String host) throws Exception {
		SSLContext ctx = hosts.get(host);
		if (ctx == null) {
			String ks = "host" + hosts.size() + ".p12";
			keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", ks);
			keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=" + host, "-keystore", ks);
			keytool("-certreq", "-alias", "host", "-keystore", ks, "-file", ks + ".csr");
			keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", ks + ".csr", "-outfile", ks + ".pem",
					"-ext", "san=dns:" + host, "-validity", "30", "-rfc");
			keytool("-importcert", "-noprompt", "-alias", "host", "-file", ks + ".pem", "-keystore", ks);
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream f = new FileInputStream(new File(dir, ks))) {
				store.load(f, PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, PASS.toCharArray());
			ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			hosts.put(host, ctx);
		}
		return ctx;
	}

	private void keytool(String... args) throws IOException, InterruptedException {
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", PASS }, 0, cmd, args.length + 1, 4);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool " + args[0] + " failed");
	}

	private synchronized void log(String text) {
		try (FileWriter w = new FileWriter(new File(dir, "requests.log"), true)) {
			w.write(text + "\n");
		} catch (IOException e) {
			// the record is only for reading
		}
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String h; !(h = readLine(in)).isEmpty();)
			headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
		return headers;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r')
				b.write(c);
		return b.toString(StandardCharsets.ISO_8859_1);
	}
}
