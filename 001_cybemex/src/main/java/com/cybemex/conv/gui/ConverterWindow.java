/*
 * Builds and drives the main Swing window of a file converter. The constructor derives input,
 * preview and target flags from the product code and formats, then initialize places the frame
 * using saved preferences, sets up the file chooser, writes getting-started text into the log
 * panel, loads icons, may show a license dialog and starts a usage report. Menu commands arrive
 * through actionPerformed, which edits preferences, opens or uploads the converted file, shows
 * help and dialogs, and saves or clears the log. The Exporter callbacks record the last input and
 * output files and build labels from the recognition level and expiry code, sharing options,
 * pdfOptions, mtOptions and prefs with the settings dialog.
 */
package com.cybemex.conv.gui;

import com.cybemex.conv.ColumnDef;
import com.cybemex.conv.util.AccountInfo;
import com.cybemex.conv.util.Exporter;
import com.cybemex.conv.util.MemoFormatter;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.TrialLicense;
import com.cybemex.util.gui.BaseFrame;
import com.cybemex.util.DateParser;
import com.cybemex.util.DebugFlags;
import com.cybemex.util.FileImporter;
import com.cybemex.util.Formatting;
import com.cybemex.util.PrefStore;
import com.cybemex.util.QDate;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.joda.time.LocalDate;

/**
 * Converter window implementation.
 *
 */
public class ConverterWindow implements Exporter, ActionListener {

	/**
	 * Main window, created in initialize and returned by getFrame; it is the parent of the
	 * license, About and settings dialogs.
	 */
	BaseFrame frame;
	/**
	 * Command-line arguments, or an empty array when none were given or the first is -console; a
	 * non-empty array means minimal logging and no file chooser.
	 */
	private String[] arguments;
	private LogPanel logPanel;
	private String productName;         // product name
	/**
	 * Starts as the product code; getLabel appends to it when recognitionLevel is negative.
	 */
	String displayName;                 // product name for UI (may have '+' added to it)
	/**
	 * Version string split on spaces: part 0 appears in the log header and About dialog, part 1 is
	 * parsed as a date by getFallback and returned by getDefaultSuffix, so both parts must exist
	 * for those calls.
	 */
	private String[] versionParts;
	/**
	 * The value "xxx" selects preview mode, in which the chooser accepts several input formats.
	 */
	private String format;              // input format
	private String targetFormat;        // target format

	/**
	 * Replaced in initialize by the formatter's result for productName; that string becomes the
	 * title, is checked for "Trial" and is split by buildBuyUrl.
	 */
	private String productCode;         // product code
	/**
	 * Set in initialize to productName plus ".htm" and resolved through findResource by the Help
	 * and Contents commands.
	 */
	String helpFileName = "";
	/**
	 * Set by getPrefix and decoded by TrialLicense.dateFromCode; getPdfOptions treats null or
	 * empty as no expiry.
	 */
	private String expiryDate = null;   // expiry code

	private MemoFormatter converter;

	/**
	 * Preference store; initialize checks it for null, but the Settings command and the 'qb'
	 * license path read it directly.
	 */
	PrefStore prefs;

	/**
	 * Created in initialize, updated in place by applyAccountSettings and replaced by the
	 * statement returned from the settings dialog.
	 */
	private AccountInfo options;         // account settings
	/**
	 * Status area taken from the log panel; all log text and saveLog go through it.
	 */
	private ImportStatus logArea;
	private File lastFile; 				// last file opened
	/**
	 * Output of the last conversion, set by convertTo; Import refuses to run while it is null.
	 */
	private File importFile;             // file created

	private ActionListener eventHandler;

	public static final Font bodyFont = new Font("Dialog", Font.PLAIN, 14);
	public static final Font captionFont = new Font("Dialog", Font.PLAIN, 12);
	public static final Font monoFont = new Font("Monospaced", Font.PLAIN, 13);
	public static final Font titleFont = new Font("Dialog", Font.BOLD, 30);
	private String logHeader;
	private String accountName = "";    // account name

	private OptionsPDF pdfOptions;

	/**
	 * Icons loaded in initialize; they are set on the frame only when at least two load, and are
	 * passed to the help viewer.
	 */
	private ArrayList attachedImages = new ArrayList();

	private ConvertFileChooser fileChooser;

	OptionsMT mtOptions = new OptionsMT();

	/**
	 * Created before the constructor body runs, which then sets its input, date and preview
	 * fields.
	 */
	ConvertFlags flags = new ConvertFlags(this);  // options

	private boolean showWelcome = true;

    private boolean trialMode;               // if true, indicates trial copy
    private boolean previewMode;             // if true, input may be any supported format
    private boolean quickBooksMode;          // true when target is QuickBooks Online
    private boolean pdfPlusEnabled = true;   // true if PDF Plus supported

    /**
     * Level passed to countExtras, reset to 0 when PDF+ is not installed; non-zero turns on
     * pdfOptions.debugMode, positive adds the OCR label in getLabel and negative extends
     * displayName.
     */
    private int recognitionLevel;

    /**
     * Icon names looked up in order by initialize, whose loop reads exactly three entries.
     */
    private static String[] iconFiles = {"MT16.png", "MT32.png", "MT48.png"};

	/**
	 * Set to this window only for 'qfx' and 'qb' targets, otherwise null; when set, the default
	 * width grows from 800 to 920 and Import instructions are logged.
	 */
	private ActionListener importListener;   // import listener (if installed)

	/**
	 * Constructor for converter window.
	 *
	 * @param cmdLineArgs argument list
	 * @param productCode product code
	 * @param productName product name
	 * @param version release date/version number
	 * @param format input file format
	 * @param targetFormat target file format
	 * @param showPreview if true, show "preview" button
	 * @param showPreviewStep not used
	 * @param usDates	if true, write dates in US format
	 * @param extraInfo extra information
	 * @param prefs preferences
	 * @param eventHandler listener passed to the log panel
	 */
	public ConverterWindow(String[] cmdLineArgs, String productCode,
	        final String productName, String version, String format,
            String targetFormat,
            boolean showPreview, boolean showPreviewStep, boolean usDates,
            String extraInfo, PrefStore prefs, ActionListener eventHandler) {

	    // Example: {"-console", "a.csv"} becomes an empty array, so the window runs interactively;
	    // {"a.csv"} is kept and selects minimal logging.
	    this.arguments = cmdLineArgs.length > 0 && !cmdLineArgs[0].equals("-console")
                ? cmdLineArgs : new String[0];

		this.versionParts = version.split(" ");
		this.format = format;
		this.targetFormat = targetFormat;

		this.eventHandler = eventHandler;
		this.prefs = prefs;
		this.productCode = productCode;
        this.displayName = productCode;
		this.productName = productName;
        // Preview mode is marked by the pseudo-format "xxx"; equals on the literal gives false for
        // a null format.
        previewMode = "xxx".equals(this.format);

        // Preview mode counts as PDF input too, so pdfInput is true for both "xxx" and "pdf".
        flags.pdfInput = previewMode || "pdf".equals(this.format);

		// resolve initial date format
        flags.usDatesIn = true;
        // Input dates always start as US format; only the output choice comes from the caller.
        flags.usDatesOut = usDates;

		if ( productCode.toUpperCase().startsWith("CSV") ) {
            flags.csvInput = true;
        }

		// Preview is offered for PDF or CSV input unless the code starts with PDF2CSV, compared
		// case-insensitively; for example CSV2QIF enables it while PDF2CSV does not.
		if ( (flags.pdfInput || productCode.toUpperCase().startsWith("CSV")) &&
                !productCode.toUpperCase().startsWith("PDF2CSV")) {
            flags.previewEnabled = true;
            flags.showPreviewStep = true;
        }
        // targetFormat must be non-null here; the 'qb' target disables PDF Plus, so countExtras
        // then always returns 0.
        quickBooksMode = this.targetFormat.equals("qb");
		if ( quickBooksMode ) {
            pdfPlusEnabled = false;
        }

		initialize(showPreview, extraInfo);

	}

    /**
     * Initializes display.
     * @param showPreview if true, show "preview" button
     * @param extraInfo extra information
     */
	private void initialize(boolean showPreview, String extraInfo) {

        // Account settings are created for the target before anything below reads options.
        options = new AccountInfo(targetFormat);

		helpFileName = productName + ".htm";

		// check that jnlp is available (access via Java Web Start)
		boolean useFileChooser = true;
		// The lookup succeeds only under Java Web Start; the chooser below is built only when this
		// flag ends up false and there are no arguments.
		try {
			ServiceManager.lookup("javax.jnlp.BasicService");
		}
		catch(UnavailableServiceException ex) {
			useFileChooser = false;
		}

		// verify that version is 1.7 or later
        String ver = System.getProperty("java.version");
        // Example: "1.8.0_292" splits to 1 and 8, so v becomes 8; "17.0.2" gives 17 directly. A
        // version below 7 only shows an error and startup continues.
        String []vb = ver.split("\\.");
        // versions before 9 are reported as 1.x
        int v = FileImporter.toInt(vb[0]);
        if ( v == 1 && vb.length > 1 ) {
            v = FileImporter.toInt(vb[1]);
        }
        if ( v < 7 ) {
            JOptionPane.showMessageDialog(null, "Java version must be version 7 or later",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }

        // create frame for importer
		importListener = !targetFormat.equalsIgnoreCase("qfx") && !targetFormat.equalsIgnoreCase("qb") ? null : this;
		// The frame is created after importListener is chosen so the default width can depend on
		// it.
		frame = new BaseFrame();
		frame.setOpacity(1.0f);
		frame.setMinimumSize(new Dimension(630, 300));

		// set default dimensions
		Rectangle r = new Rectangle();
		r.width = importListener == null ? 800 : 920;
		r.height = 700;

		// Defaults are clipped to the screen and centred; on a 1366x768 screen, 800x700 is placed
		// at x 283, y 34.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if ( r.height > screen.height ) {
            r.height = screen.height;
        }
        if ( r.width > screen.width ) {
            r.width = screen.width;
        }
		r.x = (screen.width - r.width) / 2;
		r.y = (screen.height - r.height) / 2;

		// Saved bounds override the centred values; a saved size larger than the screen is clipped
		// and moved to the left or top edge, while a fitting size keeps its saved position.
		if ( prefs != null ) {
			r.x = prefs.get("lastbounds_x", r.x);
			r.y = prefs.get("lastbounds_y", r.y);
			r.width = prefs.get("lastbounds_width", r.width);
			r.height = prefs.get("lastbounds_height", r.height);

            // check for normalization
            if ( r.height > screen.height ) {
                r.height = screen.height;
                r.y = 0;
            }
            if ( r.width > screen.width ) {
                r.width = screen.width;
                r.x = 0;
            }
		}

        try {
            // When QTCAPTURE is unset getenv returns null and equals throws, which the catch
            // treats as off; when it is "on" only the size changes to 800x600.
            if ( System.getenv("QTCAPTURE").equals("on") ) {
                r.width = 800;
                r.height = 600;
            }
        }
        catch(Exception e) {
            // variable not set
        }

		frame.setSize(new Dimension(r.width, r.height));
		frame.setLocation(r.x, r.y);
		// Closing the frame ends the program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // create file chooser when not running under Web Start
        File initialDirectory = null;
		// The chooser exists only with no arguments and no Web Start service, so fileChooser may
		// stay null and callers must check it, as the Settings command does.
		if ( arguments.length == 0 && !useFileChooser )  {

			// get last file
			String dir = "";
			if ( prefs != null ) {
				// With an empty lastfile preference, new File("") has no parent, so the lastdir
				// preference is used instead.
				String lastFileName = prefs.get("lastfile", "");
				lastFile = new File(lastFileName);

				dir = lastFile.getParent();
				if ( dir == null || dir.length() <= 0 ) {
                    dir = prefs.get("lastdir", "");
                }
			}

            // A directory string of one character or less is ignored.
            if ( dir.length() > 1 ) {
                initialDirectory = new File(dir);
            }
            if ( initialDirectory == null ) {
                String productbasic = productName.toLowerCase();
                // If the help page is on the class path the system default directory is used;
                // otherwise a hard-coded test folder named after the product.
                URL url = ClassLoader.getSystemResource(productbasic + ".htm");
                if ( useFileChooser || url != null ) {
                    initialDirectory = FileSystemView.getFileSystemView().getDefaultDirectory();
                }
                else {
                    String base = "H:\\Dev\\Dvlp\\Java\\";
                    initialDirectory = new File(base + productName + "\\" + "testfiles");
                }
            }

			// initialize file chooser for preview
			if ( previewMode  ) {
                flags.previewEnabled = true;

				// Each extension is paired with the integer at the same position in the second
				// array; the ofx target lists ofx among the choices, other targets list qbo.
				if ( targetFormat.equals("ofx") ) {
					fileChooser = new ConvertFileChooser(
							initialDirectory,
							true,
							"Preview",
							"Preview data before processing",
							"Convert to csv",   "Save data to csv file for editing",
							new String[]{"csv", "ofx", "pdf", "qif", "xls", "xlsx"},
							new Integer[]{3, 4, 7, 5, 3, 3});
				}
				else {
                    String[] approve = {"csv", "pdf", "qbo", "qif", "xls", "xlsx"};
                    Integer[] vect = new Integer[] {3, 7, 4, 5, 3, 3};
					fileChooser = new ConvertFileChooser(
							initialDirectory,
							true,
							"Preview",
							"Preview data before processing",
							"Convert to csv",   "Save data to csv file for editing",
                            approve, vect);
				}


				fileChooser.setDialogTitle("Choose Input File(s)");
                fileChooser.setMultiSelectionEnabled(true);
                // Product names containing '2' get the label from buildApproveText, such as
                // "Convert to qfx".
                if ( productName.contains("2") ) {
                    fileChooser.setApproveButtonText(buildApproveText(targetFormat));
                }

                // The default filter accepts the common input formats plus the target extension; a
                // pdf-only filter is offered as an alternative.
                ExtensionFileFilter qfx1 = new ExtensionFileFilter(
                        new String[] {"csv", "pdf", "qif", "xls", "xlsx", targetFormat});
                fileChooser.setFileFilter(qfx1);
                fileChooser.addChoosableFileFilter(new ExtensionFileFilter("pdf"));
                fileChooser.setToolTipText("");
			}
			else {
				// Outside preview mode only the single input format is accepted, and the Preview
				// button appears only when showPreview is set.
				fileChooser = new ConvertFileChooser(
						initialDirectory,
						true,
						showPreview ? "Preview" : null, showPreview ? "Preview data before processing" : null,
                        null, null,
						new String[] {format},
						new Integer[] {3});
				fileChooser.setDialogTitle("Choose " + format + " File");
                if ( productName.contains("2") ) {
                    fileChooser.setApproveButtonText(buildApproveText(targetFormat));
                }
                ExtensionFileFilter qfx1 = new ExtensionFileFilter(format);
				fileChooser.setFileFilter(qfx1);
			}
		}

		// load default settings from preferences
		if ( flags.usDatesIn ) {
            // The read-US-dates preference is stored in mtOptions.skipHeader, which getPdfOptions
            // copies to readUsDates.
            if ( prefs != null ) {
                mtOptions.skipHeader = prefs.get("readusdates", true);
            }
        }

        // output date format
		if ( flags.usDatesOut) {
            // writeusdates is loaded only when the caller asked for US output dates.
            if ( prefs != null ) {
                mtOptions.trimSpaces = prefs.get("writeusdates", true);
            }
		}

		// sign switching for preview
		if ( showPreview ) {
			// Sign switching for preview is taken from the account settings when they exist,
			// otherwise from the switchsign preference.
			if ( options != null) {
                mtOptions.ignoreCase = options.isSwitchSign();
            }
			else if ( prefs != null ) {
                mtOptions.ignoreCase = prefs.get("switchsign", false);
            }
		}

        // The formatter receives this window and the PDF flag; its output for productName replaces
        // productCode, which then sets the title and the trial check.
        converter = new MemoFormatter(flags.pdfInput, this);
        productCode = converter.format(productName);

		frame.setTitle(productCode);

		// check if 'ask' license is active
        boolean ask;
        // The license dialog later requires both an existing 'ask' file and "Trial" in the
        // formatted product code.
        File f = ColumnDef.getFile("ask", false);
		ask = f != null && f.exists() ;

		// if we have command line args, install minimal logging
		if ( arguments.length > 0 ) {
			// An http or https first argument builds the panel with 2 and a caption naming the
			// generated file, any other argument with 1 and no caption; only without arguments are
			// menus, welcome text and listeners wired.
			if ( arguments[0].matches("https?://.*") ) {
                logPanel = new LogPanel(frame.getContentPane(), 2,
                        this.format + "file generated:", false);
            }
			else {
                logPanel = new LogPanel(frame.getContentPane(), 1, null, false);
            }
		}
		else {
			// The trial banner argument is true only when trialMode is set and no ask file exists.
			logPanel = new LogPanel(frame.getContentPane(), 1,
					null, showWelcome, trialMode && !ask,
					this, eventHandler, importListener);
		}

		// show frame
		frame.validate();
		// The frame is visible before the log is filled and before any license dialog uses it as
		// parent.
		frame.setVisible(true);

		// get log panel and send welcome message
		logArea = logPanel.statusArea;

		// Only the first part of the version appears; the header is kept so Clear Log can restore
		// it.
		logHeader = "\n" + this.displayName + ", version " + versionParts[0] + "\n\n";
		logArea.setEditable(false);
		logArea.append(logHeader);

		// check for config directory existence
		File f2;
        // A missing config directory ends the program with exit code 1 after the message.
        if ( !(f2 = ColumnDef.getFile("config", false)).exists()) {
			// installation is corrupted
			JOptionPane.showMessageDialog(frame, "Installation is corrupted.",
					"Fatal Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		logArea.appendImpt("To get started:\n");
		// Account details are mentioned only for targets starting with q or ofx: "account name"
		// for qif, "destination account information" for the rest.
		logArea.append("- Use 'Settings' to set preferences" +
											(!targetFormat.startsWith("q") && !targetFormat.startsWith("ofx")? "" :
													" and specify the " + (targetFormat.startsWith("qif")? "account name" : "destination account information"))
											+ ".\n");

		// For 'qb' the format name is left out of labels; otherwise convertLabel is " to " plus
		// the format, e.g. " to qfx".
		String convertFormat = targetFormat.equalsIgnoreCase("qb") ? "" : targetFormat;

        String help;
		logArea.append("- Use 'Convert' to bring up the File Chooser and select a file.\n");
        help = "- From the File Chooser, select 'Preview' to bring up the Preview Screen.\n" +
                "- Use the selectors at the bottom of each column to specify the data in that column.\n" ;
        String convertLabel = targetFormat.equalsIgnoreCase("qb") ? "" : " to " + targetFormat;

        // With a preview step the text describes the preview screen and its Create or Convert
        // button; otherwise converting directly from the chooser.
        if ( flags.showPreviewStep ) {
			logArea.append(help);
            if ( targetFormat.equalsIgnoreCase("qb") ) {
                logArea.append("- Press the 'Convert' button in the Preview screen to complete the conversion.\n");
            }
            else {
                logArea.append("- Press the 'Create " + convertFormat + "' button in the Preview screen to create your ." + convertFormat + " file.\n");
            }
        }
		else {
			logArea.append("- Run the conversion by selecting 'Convert" + convertLabel + "' in the File Chooser.\n");
		}

        String fromFile = "The ." + targetFormat + " file will be automatically saved in the same folder as the file you opened.\n";
        logArea.append("  " + fromFile);

        if ( flags.showPreviewStep ) {
			logArea.append("- Run subsequent conversions of similar files by selecting 'Convert" + convertLabel + "' in the File Chooser.\n");
		}

        // Import instructions appear only when importListener is set, that is for qfx and qb
        // targets.
        if ( importListener != null ) {
            logArea.append("- After conversion use 'Import' to ");
            if ( targetFormat.equalsIgnoreCase("qb") ) {
                 logArea.append("connect to QuickBooks Online via our web site and import transactions\n");
            }
            else {
                 logArea.appendln("open the " + convertFormat + " file with your finance application.\n");
            }

        }

        logArea.appendImpt("For more details, please refer to the Help File.\n\n");

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// Each icon is looked up through findResource; missing ones are skipped.
		for(int i = 0; i < 3; i++) {
            URL url;
		    if ((url = findResource(iconFiles[i])) != null ) {
                Image image = toolkit.createImage(url);
                attachedImages.add(image);
            }
        }

		if (attachedImages.size() > 1) {
            frame.setIconImages(attachedImages);
        }

        // display license dialog
		if ( ask && productCode.contains("Trial") ) {
			// The " Trial" suffix is cut from the title, the license dialog is shown, and
			// trialMode is then cleared; for example "ABC Trial" gives the title "ABC".
			int bar = productCode.indexOf(" Trial");

			frame.setTitle(productCode.substring(0, bar));

			showLicenseDialog();
            trialMode = false;
        }

        // product usage
        if ( !DebugFlags.isUsageForced() &&
                ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") > 0) {
            // debugging
        }
        else {
            // Usage is reported unless the JVM carries a jdwp debug agent argument and reporting
            // is not forced.
            UsageReporter reporter = new UsageReporter(ColumnDef.licenseFile);
            reporter.execute();
        }

		frame.addWindowListener(new WindowCloseHandler(this));
	}

    /**
     * Only three-letter formats appear: 'qif' gives "Convert to qif", while 'qb' gives "Convert ".
     */
    private static String buildApproveText(String targetFormat) {
        String label = "Convert " +
                (targetFormat.length() == 3 ? "to " + targetFormat : "");
        return label;
    }

	/**
	 * For 'qb' this asks for a login and, if one is entered, starts a connection worker and stores
	 * the username; otherwise a modal PreviewDialog is centred horizontally and placed a quarter
	 * of the spare height below the frame top.
	 */
	private void showLicenseDialog() {

        LicenseDialog licenseDialog;
	    if ( quickBooksMode ) {
	        licenseDialog = new LicenseDialog(frame, prefs.get("username", ""));
            LicenseInfo info = licenseDialog.getLicenseInfo();
            if ( info != null ) {

                QboConnectWorker importer = new QboConnectWorker(this,
                        ColumnDef.licenseFile, this.displayName, productName, flags.pdfInput,
                        info.username, info.password, frame);
                importer.execute();
                prefs.put("username", info.username);
            }
        }
	    else {
            PreviewDialog previewDialog;

            previewDialog = new PreviewDialog(productName, frame, converter, null);

            Dimension size  = previewDialog.getSize();
            Dimension me = frame.getSize();

            Point location = frame.getLocation();

            previewDialog.setLocation((me.width - size.width) / 2 + location.x, (me.height - size.height)/4 + location.y);
            previewDialog.setModal(true);
            previewDialog.setVisible(true);
        }
    }

    /**
     * The system class path is tried first; failing that, a file URL is built from the directory
     * this class was loaded from, with "/bin/" dropped, and for one hard-coded source tree the
     * path is redirected to a per-product helpfiles folder.
     */
    public final URL findResource(String helpResourceName) {
        URL url;
        if ( (url = ClassLoader.getSystemResource(helpResourceName)) == null ) {

            String k = null;

            String directory = ConverterWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath(); // gets bin directory
            try {
                k = URLDecoder.decode(directory, "UTF-8");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            k = k.replace("/bin/", "/");
            if ( k.contains("H:/Dev/Dvlp/") ) {

                // Example: "qbo2csv" becomes "ofx2csv"; a name starting with '2' loses that digit,
                // and names containing "qbocon" map to "slickconnect".
                String with = productName.replace("qfx", "ofx");
                with = with.replace("qbo", "ofx");
                if ( with.contains("qxf2") ) {
                    with = "qxf2xxx";
                }
                else if ( with.startsWith("2") ) {
                    with = with.substring(1);
                }

                if ( productName.toLowerCase().contains("qbocon") ) {
                    with = "slickconnect";
                }

                k = k.replace("/Java/Convert", "/Java/" + with + "/helpfiles");
            }

            try {
                // The URL is a plain concatenation, so the directory must end with a separator; if
                // construction throws, url stays null.
                url = new URL("file://" + k + helpResourceName);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    // save log next to the given file, with a .log extension
	public final void saveLog(File log, boolean quiet) {

		// A null file falls back to Error.log in the working directory.
		if ( log == null ) {
            log = new File("Error.log");
        }

		String convertFile = log.getAbsolutePath();
		// Everything after the last dot is replaced, so "/tmp/stmt.pdf" becomes "/tmp/stmt.log";
		// with no dot, ".log" is appended.
		int dot = convertFile.lastIndexOf(".");
		if ( dot <= 0 ) {
			dot = convertFile.length();
		}

		File logFile = new File(convertFile.substring(0, dot) + ".log");

		String text = logArea.getText();

		OutputStream writer;
		try {
			writer = new FileOutputStream(logFile);
			// The text is written with the platform default charset, replacing any existing file.
			writer.write(text.getBytes());
			writer.close();
		}
		catch(IOException e) {
			// In quiet mode a write failure is dropped without a message.
			if ( !quiet ) {
				JOptionPane.showMessageDialog(null,
						"Check that log file is not open by another application such as Excel",
						"File Creation Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public final BaseFrame getFrame() {
		return frame;
	}

	public final LogPanel getLogPanel() {
        return logPanel;
    }

	public final AccountInfo getConvertOptions() {
        return options;
    }

    /**
     * Only the account ID, account type and sign switch take the passed values; fid, bank ID and
     * currency are set to null. Type aliases match case-insensitively, so "ccard" becomes "Credit
     * Card".
     */
    public final void applyAccountSettings(String fid, String bankID, String accountId,
			String accountType, String currencyCode,
			boolean switchSign) {
		if (options != null) {
		    options.setAccountId(accountId);
			options.setFid(null);
			options.setBankId(null);


			// normalize account type names
			accountType = "CCard".equalsIgnoreCase(accountType) ? "Credit Card" : accountType;
			accountType = "Invst".equalsIgnoreCase(accountType) ? "Investment" : accountType;
			options.setAccountType(accountType);

			options.setCurrencyCode(null);
			options.setSwitchSign(switchSign);
		}
	}

	 /**
     * Sets PDF options.
     * @param options	PDF options
     * @param cleaner	filter for cleaning input data
     */
	public final void setPdfOptions(OptionsPDF options, OptionsClean cleaner) {
        // debugMode follows whether recognitionLevel is non-zero at the time of the call.
        this.pdfOptions = options;
        if ( pdfOptions != null ) {
            pdfOptions.debugMode = recognitionLevel != 0;
        }
    }

	/**
	 * Gets PDF options (which will reflect any changes to options
	 * specified in the OptionsMT class).
	 * @return PDF options
	 */
	public final OptionsPDF getPdfOptions() {
        // Each call refreshes readUsDates and debugMode from current state, so pdfOptions must
        // already be set. With an expiry code, startDate becomes 30 days after the decoded expiry
        // date.
        pdfOptions.readUsDates = mtOptions.skipHeader;
        pdfOptions.debugMode = recognitionLevel != 0;

        if (expiryDate != null && expiryDate.length() > 0) {
            LocalDate expDt = TrialLicense.dateFromCode(expiryDate);
            pdfOptions.startDate = new QDate(expDt.plusDays(30));
        }

        return pdfOptions;
    }

	public final ConvertFileChooser getFileChooser() {
         return fileChooser;
    }

	@Override
	public final void convertTo(File from, File to) {
		// A null source keeps the previous lastFile; the Import button is enabled only when an
		// output file exists.
		if (from != null) {
		    lastFile = from;
		}
        importFile = to;
		logPanel.setImportEnabled(to != null);
	}

	@Override
	public final void convert(File input) {
		lastFile = input;
	}

	public final File getLastFile() {
		return lastFile;
	}

	public final File getLastDirectory() {
		if (lastFile == null) {
            return null;
        }
		return lastFile.getParentFile();
	}

	public final String getAccountName() {
        return accountName;
    }

    public static String describeDateFormat(boolean us) {
        return us ? "US date format" : "European date format";
    }

	/**
	 * A negative level appends "+ " and the plus label to displayName itself, so it persists and
	 * grows on each call; a positive level with PDF Plus enabled adds the OCR text only to the
	 * returned string.
	 */
	@Override
	public final String getLabel() {
        if ( recognitionLevel < 0 ) {
           this.displayName = displayName + "+ " + Formatting.text(Formatting.plusLabel);
        }
        return displayName + (recognitionLevel > 0 && pdfPlusEnabled ?
                (Formatting.separator + Formatting.ocrLabel + Formatting.separator + Formatting.ocrNote) : "");
    }

	/**
	 * Calling this marks the copy as a trial. The expired notice is chosen when the expiry date is
	 * before today or when the date in versionParts[1] plus 13 months is before today; otherwise
	 * the trial notice follows the separator.
	 */
	@Override
    public final String getFallback() {

		LocalDate today = new LocalDate();
        trialMode = true;

		String warning = expiryDate.length() > 0 &&
                TrialLicense.dateFromCode(expiryDate).isBefore(today) ||
                DateParser.parse(versionParts[1]).plusMonths(13).isBefore(today) ?
								Formatting.text(Formatting.expiredNotice) : Formatting.text(Formatting.trialNotice);
		return Formatting.separator + warning;
	}

	/**
	 * A non-zero level is reset to 0 when PDF+ is not installed, with a warning on Windows outside
	 * quiet mode; the caller gets 0 whenever PDF Plus is disabled.
	 */
	@Override
	public final int countExtras(int result) {

		this.recognitionLevel = result;

        if ( recognitionLevel != 0 ) {
		    if ( !ColumnDef.isPdfPlusInstalled() ) {
                recognitionLevel = 0;
            }

            if ( recognitionLevel == 0 ) {
                if ( !DebugFlags.isQuietMode() && System.getProperty("os.name").contains("Windows") ) {
                    JOptionPane.showMessageDialog(frame,
                            "PDF+ is not installed correctly\n." +
                                    "  Text recognition can not be invoked.\n", "Warning", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

		return pdfPlusEnabled ? recognitionLevel : 0;
	}

	@Override
    public final String getPrefix(String expiry) {
       // The code is kept for getPdfOptions and getFallback; the decoded date is returned as
       // abbreviated month, day and year, or an empty string for null or empty input.
       this.expiryDate = expiry;
       String datestring = "";
       if ( expiryDate != null && expiryDate.length() != 0 ) {
           LocalDate expDt = TrialLicense.dateFromCode(expiryDate);
           datestring = expDt.toString("MMM d, yyyy");
       }
       return datestring;
    }

	@Override
    public final String getDetail(String info) {

		// Null or empty info gives an empty string; otherwise info sits between the detail prefix
		// and the separator-delimited label and suffix.
		return info == null || info.length() == 0  ? "" : Formatting.detailPrefix + info +
				Formatting.separator + Formatting.detailLabel + Formatting.separator + Formatting.detailSuffix;
    }

  	/**
	* Handles select MenuItem.
	* @param e event to consider
	*/
	public void actionPerformed(final ActionEvent e) {

		// Dispatches on the command text, so labels must match exactly; unknown commands do
		// nothing.
		switch (e.getActionCommand()) {
            case "Settings":

                try {

                    // The dialog's inputs are reloaded from preferences each time; field names
                    // differ from their keys, e.g. skipHeader holds readusdates and ignoreCase
                    // holds switchsign.
                    mtOptions.prefix = prefs.get("Template", "");
                    mtOptions.skipHeader = prefs.get("readusdates", true);
                    mtOptions.trimSpaces = prefs.get("writeusdates", true);
                    mtOptions.ignoreCase = prefs.get("switchsign", false);
                    mtOptions.delimiter = prefs.get("CSVterminator", ",");
                    mtOptions.useOcr = prefs.get("csvstruct", false);
                    mtOptions.splitOnComma = prefs.get("decomposesplits", false);
                    mtOptions.prefix = prefs.get("Template", null);

                    // qif settings
                    mtOptions.compact = prefs.get("qifoutput", false);
                    mtOptions.tag = prefs.get("Accountname", "");

                    // Account settings and PDF options are handed to the dialog through mtOptions.
                    mtOptions.statement = options;
                    mtOptions.pdfOptions = pdfOptions;

                    ConverterSettingsDialog d = new ConverterSettingsDialog(frame, this, prefs,
                            null, format, displayName);

                    // A null result means the dialog was cancelled and nothing is saved.
                    OptionsMT mtReturned = (OptionsMT) d.showDialog();
                    if (mtReturned == null ) {
                        break;
                    }

                    // save preferences
                    prefs.put("readusdates", mtReturned.skipHeader);
                    prefs.put("writeusdates", mtReturned.trimSpaces);
                    prefs.put("switchsign", mtReturned.ignoreCase);
                    prefs.put("csvstruct", mtReturned.useOcr);
                    prefs.put("decomposesplits", mtReturned.splitOnComma);
                    prefs.put("doQIFaccountname", mtReturned.keepEmpty);

                    prefs.put("qifoutput", mtReturned.compact);
                    prefs.put("Accountname", mtReturned.tag);
                    prefs.put("CSVterminator", mtReturned.delimiter);
                    // The template is stored only when a preview step exists, with null saved as
                    // an empty string.
                    if ( flags.showPreviewStep ) {
                        mtOptions.prefix = mtReturned.prefix;
                        prefs.put("Template", mtOptions.prefix == null ? "" : mtOptions.prefix);
                    }

                    accountName = mtReturned.suffix;

                    // The returned statement replaces the window's settings and is saved with the
                    // sign choice; PDF options are saved only for PDF input.
                    this.pdfOptions = mtReturned.pdfOptions;
                    this.options = mtReturned.statement;
                    options.setSwitchSign(mtReturned.ignoreCase);
                    options.save(prefs);   // save statement

                    // save PDF options
                    if ( flags.pdfInput ) {
                        pdfOptions.save(prefs);
                    }


                    // update file chooser
                    if ( fileChooser != null && productName.contains("2") ) {
                        // The label follows the qif-output choice, giving "Convert to qif" when
                        // compact is set.
                        String escrow = buildApproveText(mtReturned.compact ? "qif" : targetFormat);
                        fileChooser.setApproveButtonText(escrow);
                    }
                }
                catch (Exception e1) {
                    // Any failure, such as missing preferences, is printed and the command ends.
                    e1.printStackTrace();
                }

                break;
            case "Import":

                // Import needs a converted file; for targets other than 'qb' it opens the file
                // with the desktop's associated application.
                if ( importFile == null ) {
                    JOptionPane.showMessageDialog(this.frame,
                            "Please convert a file before running Import ", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                else if ( !quickBooksMode) {
                    try {
                        Desktop.getDesktop().open(this.importFile);
                    }
                    catch(Exception e1) {
                        JOptionPane.showMessageDialog(this.frame, "Error attempting to open file ", "Error", JOptionPane.ERROR_MESSAGE);
                        e1.printStackTrace();
                    }
                }
                else {

                    FileImporter importer = new FileImporter();

                    // create key from license key if possible
                    File licenseFile = ColumnDef.licenseFile;

                    String key = "";
                    // A key is read unless the license is ask.lic; keys shorter than 10 characters
                    // fall back to the default key with hyphens removed.
                    if ( licenseFile != null && !licenseFile.getAbsolutePath().endsWith("ask.lic") ) {
                        key = ColumnDef.readKey(licenseFile);

                    }

                    if ( key.length() < 10 ) {
                        key = ColumnDef.getDefaultKey().replaceAll("\\-", ""); // failed
                    }

                    // The upload logs to the status area, then the caret moves to the end so the
                    // latest lines show.
                    FileImporter.upload(importFile, key, options, logArea);
                    logArea.setCaretPositionEnd();
                }

                break;

            case "Help":
            case "Contents":

                URL url;
                ConverterWindow s = this;
                // The help viewer opens only if the help file resolves.
                if ( (url = s.findResource(helpFileName)) != null ) {

                    HelpViewer helpViewer = new HelpViewer(this.displayName, url, attachedImages);
                }
                break;

            case "License":
                showLicenseDialog();
                break;

            case "Web Site":
                try {
                    // The campaign parameter is the lowercased product name.
                    String url2 = "https://www.vendor.example/?utm_source=converter&utm_medium=licensed&utm_campaign=" + productName.toLowerCase();
                    Desktop.getDesktop().browse(URI.create(url2));
                } catch (java.io.IOException ex) {
                    System.out.println(ex.getMessage());
                }
                break;

			case "Buy Now":

                try {
                    // The shop address is derived from productCode by buildBuyUrl.
                    String url2 = buildBuyUrl(productCode);
                    Desktop.getDesktop().browse(URI.create(url2));
                } catch (java.io.IOException ex) {
                    System.out.println(ex.getMessage());
                }
                break;

			case "About":

                // The About dialog is modal and centred on the frame.
                AboutDialog aboutDialog = new AboutDialog(frame, displayName, versionParts[0], frame.getTitle(),
                        productName);
                Dimension aboutSize = aboutDialog.getSize();
                Dimension frameSize = frame.getSize();
                Point frameLocation = frame.getLocation();
                aboutDialog.setLocation((frameSize.width - aboutSize.width) / 2 + frameLocation.x,
                        (frameSize.height - aboutSize.height) / 2 + frameLocation.y);
                aboutDialog.setModal(true);
                aboutDialog.setVisible(true);

                break;

            case "Save Log":

                JFileChooser fc = new JFileChooser(lastFile);
                fc.setDialogTitle("Save log file");

                ExtensionFileFilter qfx = new ExtensionFileFilter("log");
                fc.setFileFilter(qfx);
                fc.setToolTipText("");

                // Names without ".log" get it appended; an existing file needs confirmation, and
                // declining returns without saving.
                if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    String name = file.getName().toLowerCase();
                    if ( !name.contains(".log") ) {
                        file = new File(file.getParent(), file.getName() + ".log");
                    }

                    // check if file exists
                    if ( file.exists() ) {
                        JDialog.setDefaultLookAndFeelDecorated(true);
                        int response = JOptionPane.showConfirmDialog(null,
                                "Are you sure you want to override " + file + "?",
                                "Confirm", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (response != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }

                    // saveLog replaces the text after the last dot, so "run.log.txt" is saved as
                    // "run.log".
                    saveLog(file, false);
                }
                break;

            case "Clear Log":

                JDialog.setDefaultLookAndFeelDecorated(true);
                // Declining leaves the log untouched.
                int response = JOptionPane.showConfirmDialog(frame,
                        "Clear the log?", "Confirm",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (response != JOptionPane.YES_OPTION) {
                    return;
                }

                // remove welcome message
                logArea.setText("");
                // The product and version header is written back after clearing.
                logArea.append(logHeader);
                break;

            case "Exit":
                // The program ends directly, bypassing the window's close handler.
                System.exit(0);
                break;
		}
	}

    /**
     * The first word of productCode names the shop page; "-convert" is added when it contains '2',
     * "-pro" when the third word is Pro, "-plus" when "PDF+" appears. Example: "A2B Trial Pro
     * PDF+" gives shop/A2B-convert-pro-plus with campaign "A2Bpro".
     */
    public static String buildBuyUrl(String productCode) {
        String []vector = productCode.split(" ");

        String option = vector.length > 2 && vector[2].equalsIgnoreCase("Pro") ? "pro" : "";
        String url2 = "https://www.vendor.example/shop/" + vector[0] +
                (vector[0].contains("2") ? "-convert" : "") +
                (option.length() > 0 ? "-" + option : "") +
                (productCode.contains("PDF+") ? "-plus" : "") +
                "/?utm_source=converter&utm_medium=trial&utm_campaign=" + vector[0] +
                option;
        return url2;
    }

    /**
     * Returns the second part of the version string, so the version must contain a space.
     */
    public final String getDefaultSuffix() {
        return versionParts[1];
    }
}
