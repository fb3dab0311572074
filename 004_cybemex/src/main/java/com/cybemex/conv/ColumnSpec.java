/*
 * Pairs an import column name with its header pattern, and also holds static helpers used across
 * the converter. These cover Swing dialogs that load a serialized options object or a preset
 * header row, merging several OFX-style or text files into one, finding and writing
 * per-installation data files, reading a serialized key, and small string utilities. loadSettings
 * and loadPresetFile take their starting folders from the shared Settings object. locateDataFile
 * records some of its results in the static lastSettingsFile; the other helpers work only on their
 * arguments and the files they touch.
 */
package com.cybemex.conv;

import com.csvreader.CsvReader;
import com.cybemex.conv.ui.ExtensionFileFilter;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.util.QTStatusText;
import com.cybemex.util.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * definitions for column names in text import file
 * 
 */
public class ColumnSpec {
	public String columnName;
	public Pattern pattern;
	/**
	 * Set by locateDataFile whenever the file it returns has a name containing "2" or longer than
	 * ten characters; otherwise it keeps its previous value.
	 */
	public static File lastSettingsFile;

	public ColumnSpec(String name, Pattern pm) {
		columnName = name;
		pattern = pm;
	}

	/**
	 * Returns true only when the native OCR library loads and the OCR class can also be found; any
	 * Throwable from the load, such as an UnsatisfiedLinkError, counts as unavailable.
	 */
	public static boolean isOcrAvailable() {
		try {
			System.loadLibrary("jnsocr");
		} catch (Throwable t) {
			return false;
		}
		Class ocrclassvar = loadOcrClass();
		if (ocrclassvar == null)
			return false;
		return true;
	}

	/**
	 * Returns null instead of throwing when the class cannot be found, so callers must test the
	 * result.
	 */
	public static Class loadOcrClass() {
		Class ocrClassVar = null;
		try {
			ocrClassVar = Class.forName("com.cybemex.nicomsoft.NicomOCR");

		} catch (ClassNotFoundException e) {
		}
		return ocrClassVar;
	}

	/**
	 * Shows an open dialog starting in the folder stored under "lastdir". Returns null when the
	 * user picks nothing, or after an error dialog when the file cannot be opened, read or
	 * deserialized.
	 */
	static public OptionsMT loadSettings(JFrame jf, Settings settings) {
		String dlgname = settings.getString("lastdir", "");
		JFileChooser jfc = new JFileChooser(dlgname);
		jfc.setApproveButtonText("Load");
		jfc.setDialogTitle("Open Settings file");
		jfc.setFileFilter(new ExtensionFileFilter("mthumb"));
		jfc.setToolTipText("Select ExampleSoft Settings file ");
		jfc.showOpenDialog(jf);
		File file = jfc.getSelectedFile();
		if (file == null)
			return null;
		OptionsMT mtoptions = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			// resolveClass is overridden so every class named in the stream, including the classes
			// of nested fields, is checked by isSettingsClass before loading; any other class
			// aborts the read with InvalidClassException, which is handled by the IOException
			// branch.
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isSettingsClass(desc.getName()))
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in settings file");
					return super.resolveClass(desc);
				}
			};
			mtoptions = (OptionsMT) ois.readObject();
			ois.close();
			fis.close();
		} catch (FileNotFoundException fe) {
			JOptionPane.showMessageDialog(jf, "File Read Error.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(jf, "File Read Error.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (ClassNotFoundException fe) {
			JOptionPane.showMessageDialog(jf, "File Read Error.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		dlgname = file.getParent();
		// Parent paths of three characters or fewer, such as a drive root like C:\, are not passed
		// on.
		if (dlgname != null && dlgname.length() > 3)
			settings.getStringOrDefault("lastdir", dlgname);
		// A stored object may lack clean options; a fresh OptionsClean is supplied so the save
		// below and later callers never see null.
		if (mtoptions.cleanOptions == null)
			mtoptions.cleanOptions = new OptionsClean();
		mtoptions.cleanOptions.save(settings);
		return mtoptions;
	}

	/**
	 * Strips array descriptor syntax before the prefix check: "[[Ljava.lang.String;" has two
	 * brackets and then 'L', so the name becomes "java.lang.String". A primitive array such as
	 * "[I" has no 'L' after the brackets and is accepted at once.
	 */
	private static boolean isSettingsClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[')
			i++;
		if (i > 0) {
			if (i >= name.length() || name.charAt(i) != 'L')
				return true;
			name = name.substring(i + 1, name.length() - 1);
		}
		// Only classes whose names start with java., javax. or the application's own package
		// prefix are allowed.
		return name.startsWith("java.") || name.startsWith("javax.")
				|| name.startsWith("com.cybemex.");
	}

	/**
	 * Returns the preset file's header row rebuilt as one line joined by sep, or null when nothing
	 * is chosen or a read fails; only the first character of sep serves as the CSV delimiter.
	 */
	public static String loadPresetFile(JFrame jf, Settings settings, String sep) {
		String dlgname = settings.getString("presetdir", "");
		// When no usable folder is stored, a fixed folder is tried first and, if it does not
		// exist, a presets folder under the working directory.
		if (dlgname.length() < 3) {
			try {
				dlgname = "h:\\\\Morgan\\\\Dvlp\\\\Java\\\\Convert\\\\presets";
				File dlgdir = new File(dlgname);
				if (!dlgdir.exists())
					dlgname = new File(".").getCanonicalPath() + File.separator
							+ "presets";
			} catch (IOException io) {
				JOptionPane.showMessageDialog(jf, "Folder Read Error.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		JFileChooser jfc = new JFileChooser(dlgname);
		jfc.setApproveButtonText("Load");
		jfc.setDialogTitle("Open preset file");
		jfc.setFileFilter(new ExtensionFileFilter("csv"));
		jfc.setToolTipText("Select a csv to define column presets ");
		jfc.showOpenDialog(jf);
		String txt = new String();
		File file = jfc.getSelectedFile();
		if (file == null)
			return null;
		try {
			CsvReader csvreader = new CsvReader(new FileInputStream(file), sep
					.charAt(0), Charset.defaultCharset());
			// Only the header row is read; data rows are never touched.
			csvreader.readHeaders();
			String[] hdrs = csvreader.getHeaders();
			String delim = "";
			for (String h : hdrs) {
				// Split headers, of the form "split<...>" with an optional + or - in front, keep
				// their text; every other header is mapped through ColumnNames.accountTypeOf
				// before title-casing.
				if (!h.toLowerCase().matches("[-+]?split<.*>")) {
					h = ColumnNames.accountTypeOf(h);
				}
				txt += delim + toTitleCase(h);
				delim = sep;
			}
		} catch (FileNotFoundException fe) {
			JOptionPane.showMessageDialog(jf, "File Read Error.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(jf, "File Read Error.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}

		dlgname = file.getParent();
		if (dlgname != null && dlgname.length() > 3)
			settings.getStringOrDefault("presetdir", dlgname);
		return txt;
	}

	/**
	 * combine multiple ofx/qfx files into one file.
	 * 
	 * @param s
	 *            status writer
	 * @param extension
	 *            file extension
	 * @param infiles
	 *            list of source files
	 * @return created combination file
	 */
	public static File concatenateFiles(QTStatusText s, String extension,
			ArrayList infiles) {
		// Files whose names lack the extension are skipped. The output is named after the first
		// matching file, so "jan.ofx" gives "jan Concatenated.ofx", and null is returned when no
		// file matches.
		BufferedWriter ostream = null;
		File destfile = null;
		int l;
		boolean withheader = true;
		boolean withfooter = false;
		boolean foundcontent = false;
		extension = extension.toLowerCase();
		// OFX-like files get structured header and footer detection; for any other extension only
		// the first line of each file counts as header, so with CSV input only the first file's
		// header row is kept.
		boolean isofx = extension.contains("ofx") || extension.contains("qfx")
				|| extension.contains("qbo");
		for (Iterator i = infiles.iterator(); i.hasNext();) {
			File file = (File) i.next();
			// The footer is allowed only for the entry whose indexOf position is the last index of
			// the list.
			if (infiles.indexOf(file) == infiles.size() - 1) {
				withfooter = true;
			}
			String filename = file.getAbsolutePath();
			if (!filename.toLowerCase().endsWith(extension))
				continue;
			// open dest if not done yet.
			if (ostream == null) {
				l = filename.length();
				destfile = new File(filename.substring(0, l - extension.length())
						+ " Concatenated" + extension);
				System.out.println("Creating concatenated file "
						+ destfile.getAbsolutePath());

				try {
					ostream = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(destfile)));
				} catch (IOException io) {
					s.appendlnError("Could not create concatenated file "
							+ destfile.getAbsolutePath());
					break;
				}
			}
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				boolean inheader = true;
				boolean infooter = false;
				// In OFX-like files, lines up to and including the one holding <DTEND> are header,
				// and lines from the one holding </BANKTRANLIST> onward are footer. Other files
				// leave the header after their first line and never enter a footer.
				while ((line = br.readLine()) != null) {
					foundcontent = true;
					if (isofx && line.contains("</BANKTRANLIST>"))
						infooter = true;
					// body lines always, header only from the first file, footer only from the last
					if ((!inheader && !infooter) ||
							(withheader && !infooter) ||
							(withfooter && !inheader)) {
						ostream.write(line);
						ostream.newLine();
					}
					// This update comes after the write, so the <DTEND> line itself, or the first
					// line of a text file, is still treated as header.
					if (!isofx || line.contains("<DTEND>"))
						inheader = false;
				}
				br.close();
			}

			catch (IOException io) {
				s.appendlnError("Read error on file " + file.getAbsolutePath());
				io.printStackTrace();
			}
			// foundcontent stays true once any line has been read, so only the first non-empty
			// file contributes its header.
			if (foundcontent)
				withheader = false;

		}
		if (ostream != null) {
			try {
				ostream.close();
				if (destfile != null)
					s.appendlnImpt("Created concatenated file "
							+ destfile.getAbsolutePath());
				s.setCaretPositionEnd();
			} catch (IOException io) {
			}
		}

		return destfile;
	}

	/**
	 * Returns up to the first 500 bytes decoded in the default charset. It returns "0000" when ten
	 * bytes or fewer are read, including an empty file where read returns -1, and an empty string
	 * when opening or reading fails.
	 */
	public static String readFileHeader(File infile) {
		byte[] bb = new byte[500];
		try {
			FileInputStream fs = new FileInputStream(infile);
			int l = fs.read(bb);
			fs.close();
			if (l <= 10)
				return "0000";
			return new String(bb, 0, l);
		} catch (IOException fe) {
			return "";
		}
	}

	/**
	 * Finds the file name.<ext> for this installation, where the extension is built by rot13 from
	 * a stored string. When reading, a name+"+" variant wins over the plain name in each folder,
	 * and the working-directory copy wins over the support-folder copy only if it was modified
	 * later. When makefile is true, the support folder is created if needed and the plain name in
	 * it is returned if the folder is writable. Any exception is swallowed, and the final fallback
	 * is a relative path in the working directory.
	 */
	static public File locateDataFile(String name, boolean makefile) {
		File homedir, supdir = null;
		File bestfile = null, userfile = null;
		File devdir = null, datfile = null, supportfile = null;
		String exno = "yvp";
		try
		{
			exno = rot13(exno);
			String osname = System.getProperty("os.name");
			osname = osname.toLowerCase();
			if (!makefile) {
				devdir = new File(System.getProperty("user.dir"));
				if (devdir.canRead()) {
					datfile = new File(devdir, name + "+." + exno);
					if (datfile.exists())
						userfile = datfile;
					else {
						datfile = new File(devdir, name + "." + exno);
						if (datfile.exists())
							userfile = datfile;
					}

				}
			}
			// On macOS the support folder lies under Application Support, and a second folder name
			// is tried when reading; on systems that are neither macOS nor Windows, no support
			// folder is set here.
			if (osname.contains("mac")) {
				homedir = new File(System.getProperty("user.home")
						+ File.separator + "Library" + File.separator
						+ "Application Support");
				if (homedir.exists()) {
					supdir = new File(homedir, "ExampleSoft");
					if (!makefile && !supdir.exists())
						supdir = new File(homedir, "Sample Ledger");
					if (makefile && !supdir.exists()) {
						supdir.mkdir();
					}
					if (supdir.exists())
						supportfile = supdir;
				}
			} else if (osname.contains("win")) {

				// On Windows the folder lies under APPDATA; when reading, two more folder names
				// are tried in turn.
				String appdata = System.getenv("APPDATA");
				supdir = new File(appdata, "ExampleSoft");
				if (!makefile) {
					if (!supdir.exists())
						supdir = new File(appdata, "Sample Ledger");
					if (!supdir.exists())
						supdir = new File(appdata, "SampleLedger");
				}
				try {
					if (makefile && !supdir.exists()) {
						supdir.mkdir();
					}
				} catch (Exception e) {
				}
				if (supdir.exists())
					supportfile = supdir;
			}

			// devdir is set only when reading, so this fallback never applies when makefile is
			// true.
			if (supportfile == null && devdir != null)
				supportfile = devdir;
			if (supportfile != null) {

				if (supportfile.canRead()) {
					datfile = new File(supportfile, name + "+." + exno);
					if (datfile.exists())
						bestfile = datfile;
					else {
						datfile = new File(supportfile, name + "." + exno);
						if (datfile.exists())
							bestfile = datfile;
					}

				}

				if (makefile) {
					if (supportfile.canWrite())
						bestfile = new File(supportfile, name + "." + exno);
				} else if (userfile != null && bestfile != null) {
					// When both copies exist, the more recently modified one is returned.
					if (userfile.lastModified() > bestfile.lastModified())
						bestfile = userfile;
				} else if (bestfile == null)
					bestfile = userfile;

			}

		} catch (Exception e) {
		}
		if (bestfile == null)
			bestfile = new File(name + "." + exno);

		final String fname = bestfile.getName();
		if (fname.contains("2") || fname.length() > 10)
			lastSettingsFile = bestfile;
		return bestfile;

	}

	/**
	 * A PDF+ trial is active while the installation's config data file exists
	 * and has not been emptied by resetConfig.
	 */
	public static boolean isTrialActive() {
		// File.length returns 0 for a missing file as well as for an emptied one, so both count as
		// inactive.
		return locateDataFile("config", false).length() > 0;
	}

	/**
	 * Empties the config data file of an installation whose time-limited licence ran out.
	 */
	public static void resetConfig(File configFile) {
		try {
			// Opening without append truncates the file to zero length and creates it if absent;
			// errors are ignored.
			new FileOutputStream(configFile).close();
		} catch (IOException e) {
		}
	}

	/**
	 * Trims the text and removes every newline, moves any existing outfile aside to a dot-prefixed
	 * name in the same folder, then writes the text as default-charset bytes. The target is the
	 * data file that locateDataFile picks for outfile's name minus its last four characters, so
	 * "config.dat" becomes "config". Returns false and writes nothing if the backup rename fails.
	 */
	public static boolean saveTextToFile(String txt, File outfile) {
		txt = txt.trim();
		txt = txt.replaceAll("\n", "");
		// This writes text to the file as bytes.
		boolean success = false;
		String outname = outfile.getAbsolutePath();
		boolean haveoldfile = (new File(outname)).exists();

		String backupname = null;

		boolean havebackup = false;
		if (haveoldfile) {
			backupname = outfile.getParent() + File.separator + "."
					+ outfile.getName();
			havebackup = outfile.renameTo(new File(backupname));
		}
		if (havebackup || !haveoldfile) {
			try {
				final byte[] bb = txt.getBytes();
				final String fname = outfile.getName();
				final String fn = fname.substring(0, fname.length() - 4);
				final FileOutputStream fos = new FileOutputStream(
						locateDataFile(fn, true));
				fos.write(bb);
				fos.flush();
				fos.close();
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				// On a write failure the backup is renamed back, so outfile is restored.
				if (backupname != null) {
					File bf = new File(backupname);
					bf.renameTo(new File(outname));
				}
			}

			// The backup is removed only after a successful write.
			if (success && havebackup)
				(new File(backupname)).delete();
		}
		return success;
	}

	/**
	 * Reads one serialized Key from a resource whose name is built by rot13, first through the
	 * system class loader and then as a file in the working directory; returns null on an I/O or
	 * class-resolution failure.
	 */
	static public Key readKey(boolean forpro) {
		try {
			InputStream ois;
			String keysrc = "choyvp";
			keysrc += ".xrl";
			keysrc = rot13(keysrc);
			ois = ClassLoader.getSystemResourceAsStream(keysrc);
			if (ois == null)
				ois = new FileInputStream(keysrc);
			ObjectInputStream ob = new ObjectInputStream(ois);
			Key k = (Key) ob.readObject();
			ob.close();

			return k;
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}

	}

	/**
	 * Formats the hardware address of the interface bound to the local host address as
	 * dash-separated upper-case hex; for example, bytes 0x00 and 0x1A give "00-1A". Returns an
	 * empty string when no interface is found or a lookup fails.
	 */
	public static String macAddress() {
		try {
			String retad = "";
			InetAddress id = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(id);
			if (network != null) {

				byte[] mac = network.getHardwareAddress();

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					sb.append(String.format("%02X%s", mac[i],
							(i < mac.length - 1) ? "-" : ""));
				}
				retad = sb.toString();

			} else
				retad = "";
			return retad;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "";
		} catch (SocketException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * An interrupt ends the sleep early; the exception is printed and not rethrown.
	 */
	static public void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rotates ASCII letters by 13 within their case and leaves every other character unchanged, so
	 * applying it twice returns the input; for example, "Abc" becomes "Nop".
	 */
	static public String rot13(String s) {
		char c, array[] = s.toCharArray();
		for (int i = 0; i < array.length; i++) {
			c = array[i];
			if (c >= 'a' && c <= 'm')
				c += 13;
			else if (c >= 'A' && c <= 'M')
				c += 13;
			else if (c >= 'n' && c <= 'z')
				c -= 13;
			else if (c >= 'N' && c <= 'Z')
				c -= 13;
			array[i] = c;
		}
		return new String(array);
	}

	/**
	 * Title-cases only the first character after each space character and leaves the rest
	 * unchanged, so "gross AMOUNT" becomes "Gross AMOUNT"; tabs do not count as space characters
	 * here.
	 */
	public static String toTitleCase(final String input) {
		StringBuilder titleCase = new StringBuilder();
		boolean nextTitleCase = true;
		for (char c : input.toCharArray()) {
			if (Character.isSpaceChar(c)) {
				nextTitleCase = true;
			} else if (nextTitleCase) {
				c = Character.toTitleCase(c);
				nextTitleCase = false;
			}
			titleCase.append(c);
		}
		return titleCase.toString();
	}
}
