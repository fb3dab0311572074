/*
 * Builds and runs the main window of a desktop file converter. The constructor turns its arguments
 * into option flags. init then sizes and places the frame from remembered bounds, builds a file
 * chooser when started interactively, creates the log panel, writes getting-started text and may
 * prompt for a license. LicenseRenderer calls back the LicenseSource methods, which record the
 * trial date and the text-recognition flag later read by getPdfOptions and the title methods. Menu
 * commands reach actionPerformed, which dispatches on the command string and shares lastFile,
 * importFile, pdfOptions and optionsP with the other methods.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.LicenseReader;
import com.cybemex.conv.util.LicenseRenderer;
import com.cybemex.conv.util.LicenseSource;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.AppPaths;
import com.cybemex.util.DateParser;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.QDate;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;
import com.cybemex.util.store.WindowFrame;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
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
import java.text.SimpleDateFormat;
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
 * Serves both as the LicenseSource handed to LicenseRenderer in init and as an ActionListener
 * handed to LogPanel, so its methods are called back during construction as well as from later
 * menu events.
 */
public class ConverterWindow implements LicenseSource, ActionListener {

	/**
	 * Created in init; the About and license dialogs are centered relative to its current size and
	 * location.
	 */
	WindowFrame frame;
	
	/**
	 * Empty for an interactive run; a non-empty array marks a batch run, which skips both choosers
	 * and builds a reduced LogPanel.
	 */
	private String[] inputArgs;
	
	private LogPanel logPanel;
    private String productName;
    
	 /** product title */
    String windowTitle;
    /**
     * Comes from splitting the version string on spaces. Element 0 is shown in the log header and
     * About dialog, and element 1 is parsed as a date by getCompany and returned by getEmail, so
     * the version string needs at least two space-separated parts.
     */
    private String[] versionParts;
    
    private String formatName;        // External format
    /**
     * Compared with "qb", "qfx", "ofx" and "qif" to choose the window width, the chooser
     * extensions, the instructions and the QuickBooks behavior.
     */
    private String targetFormat;

    private String displayTitle;
    String helpFileName = "";    // HTML file on resources path
    /** Last date put in trial license */
    private String trialDateText;
    /**
     * Built in init; renders the window title and is passed to LicenseDialog.
     */
    private LicenseRenderer settingsStore;
    /**
     * init reads it only when it is non-null, while promptLicense on the QuickBooks path and the
     * Settings and Import commands read it directly.
     */
    Settings          settings;
    /**
     * Account settings for the target format; the Settings command replaces it with the profile
     * held by mtOptions after the dialog closes.
     */
    private AccountSettings optionsP;

    /** Log text area */
    private LogTextPane   logArea;
    /**
     * Its parent directory is the Save Log chooser's start directory and the value of getLastDir;
     * copyLicense only replaces it with a non-null file.
     */
    private File lastFile;
    /**
     * Set by copyLicense; Import acts only when it is non-null, and the LogPanel import button
     * follows it.
     */
    private File importFile;
    /**
     * Passed to LogPanel only in interactive mode.
     */
    private ActionListener externalListener;
    public static final Font defaultFont = new Font("Dialog", Font.PLAIN, 14);
    public static final Font smallFont = new Font("Dialog", Font.PLAIN, 12);
	private static final Font tinyFont = new Font("Dialog", Font.PLAIN, 10);
	public static final Font monoFont = new Font("Monospaced", Font.PLAIN, 13);
	public static final Font titleFont = new Font("Dialog", Font.BOLD, 30);
	
    /**
     * Rewritten into the log after Clear Log, so the version line survives clearing.
     */
    private String logHeader;
    /**
     * Returned by getTemplate; the Settings command sets it from mtOptions.prefix.
     */
    private String templateName = "";
    /**
     * Set by applyOptions; getPdfOptions dereferences it, so applyOptions must run before
     * getPdfOptions.
     */
    private OptionsPDF pdfOptions;
    /**
     * Icon images passed to the frame and to every HelpWindow.
     */
    private ArrayList iconImages =new ArrayList();
    /**
     * The three icon sizes that init tries to load in order.
     */
    private static String[] iconFileNames = {
        "MT16.png",
        "MT32.png",
        "MT48.png"
        }; 
    private ButtonFileChooser inputChooser;
    private ButtonFileChooser previewChooser;
    
    /**
     * Its fields hold stored settings under other names: skipHeader holds "readusdates",
     * trimFields "writeusdates", ignoreCase "switchsign", autoDetect "csvstruct", quoteFields
     * "decomposesplits", delimiter "CSVterminator" and suffix "Template".
     */
    OptionsMT mtOptions = new OptionsMT();

    /**
     * The constructor sets optionA to optionF; optionE marks pdf or "xxx" input, and optionF adds
     * the Preview instructions and lets Settings store a template.
     */
    OptionFlags stateFlags = new OptionFlags(this);
    
    private boolean logEnabled = true;
    /**
     * True only when the external format is "xxx"; selects the multi-format preview chooser
     * instead of the single-format one.
     */
    private boolean xxxFormat;
    /**
     * A "qb" target switches off text recognition and uses LicenseDialog2 and an upload for
     * Import.
     */
    private boolean isQuickBooks;

    /**
     * When false, countUsers reports 0 and getUserName adds no labels, whatever flag was stored.
     */
    private boolean textRecognitionEnabled = true;
    
    /**
     * Stored by countUsers. A negative value makes getUserName extend the title, a positive one
     * adds two labels when text recognition is on, and any non-zero value sets the PDF options'
     * enabled flag.
     */
    private int isPDFPlus;

    private static SimpleDateFormat dtConvert = new SimpleDateFormat("M/d/yyyy");
    
    
    /**
     * Set to this for "qfx" and "qb" targets and null otherwise; it chooses a window width of 920
     * or 800 and whether the Import instruction is written.
     */
    private ActionListener menuListener;

    /*------------------------------------------------------------------------------------------*/

    /**
     * Construct Converter Window.
     * 
     * @param pInputArgs            argumenst from main program; menu and window ops inhibited
     * if present
     * @param pDisplayTitle         Title to display in window
     * @param pProductTitle         Product title string not truncated
     * @param pVersion              Program version to display
     * @param pExternalFormat       File format of table
     * @param pQifTarget            Target file format
     * @param pShowPreview          'Preview' button to bring up DataPreview screen
     * @param pOptionA              not used
     * @param pOptionB              Enables the write-US-dates setting
     * @param pVersionInfo
     * @param logr
     * @param listener
     */
    public ConverterWindow(
            String[] pInputArgs,
            String pDisplayTitle,
            String pProductTitle,
            String pVersion,
            String pExternalFormat,
            String pQifTarget,
            boolean pShowPreview,
            boolean pOptionA,
            boolean pOptionB,
            String pVersionInfo,
            Settings  logr,
            ActionListener listener
            ) {

    	/* A leading -console argument counts as no arguments */
    	inputArgs = pInputArgs.length > 0 && !pInputArgs[0].equals("-console")
    			? pInputArgs : new String[0];
        versionParts = pVersion.split(" ");
        formatName = pExternalFormat;
        targetFormat = pQifTarget;
        externalListener = listener;
        settings = logr;

        displayTitle = pDisplayTitle;
        windowTitle  = pDisplayTitle;
        productName  = pProductTitle;
        xxxFormat = "xxx".equals(formatName);
        
        // optionE is true for "xxx" or "pdf" input and also feeds LicenseRenderer and the license
        // worker.
        stateFlags.optionE = xxxFormat || "pdf".equals(formatName);
        stateFlags.optionA = true;
        stateFlags.optionB = pOptionB;
        
        // The title test ignores case, so "csv2qif" and "CSV2QIF" both set optionC.
        if (pDisplayTitle.toUpperCase().startsWith("CSV")) {
        	stateFlags.optionC = true;
        }
        
        // Preview support is given to pdf or "xxx" input and to CSV titles, but never to titles
        // starting with PDF2CSV. For example, a "PDF2CSV" title with pdf input keeps optionE true
        // but leaves optionD and optionF false.
        if ((stateFlags.optionE || pDisplayTitle.toUpperCase().startsWith("CSV"))
        		&& !pDisplayTitle.toUpperCase().startsWith("PDF2CSV")) {
        	stateFlags.optionD = true;
        	stateFlags.optionF = true;
        }
        
        isQuickBooks = targetFormat.equals("qb");
        if (isQuickBooks) {
        	// A QuickBooks target never gets text recognition, which makes countUsers return 0.
        	textRecognitionEnabled = false;
        }

        // The remaining window setup needs the fields set above, such as targetFormat, xxxFormat
        // and stateFlags.
        init(pShowPreview, pVersionInfo);
    }

    /*------------------------------------------------------------------------------------------*/

    private void init( boolean pShowPreview, String pVersionInfo) {
        String javaVersion;
        String[] versParts;
    	// Created before the preview options below, which read switch sign from it.
    	optionsP = new AccountSettings(targetFormat);

        // Help and Contents look up this name through findResource.
        helpFileName = productName + ".htm";
        boolean isWebliguous = true;
        // The BasicService lookup succeeds only under Java Web Start; in that case no choosers are
        // built below, and it also affects the default directory choice.
        try {
			ServiceManager.lookup("javax.jnlp.BasicService");
			isWebliguous = true;
		} catch (UnavailableServiceException e) {
			isWebliguous = false;
		}

        // Handles both version schemes: "1.8.0_202" splits to "1","8",… and yields "8", while
        // "11.0.2" yields "11". A version below 7 only shows an error and startup continues.
        versParts = (javaVersion = System.getProperty("java.version")).split("\\.");
        /* Old scheme is 1.x, newer versions start with the major number */
        String majorVersion = versParts[0].equals("1") && versParts.length > 1 ? versParts[1] : versParts[0];
        if (ImportUtil.parseCount(majorVersion) < 7) {
        	JOptionPane.showMessageDialog(null, "Java version must be version 7 or later", "Error",
        			JOptionPane.ERROR_MESSAGE);
        }

        menuListener = targetFormat.equalsIgnoreCase("qfx") || targetFormat.equalsIgnoreCase("qb")
        		? this : null;
        frame = new WindowFrame( );

        frame.setOpacity(1);
        frame.setMinimumSize(new Dimension(630, 300));
        Rectangle frameBounds = new Rectangle();
        
        // The wider 920-pixel frame leaves room for the extra menu handling on qfx and qb targets.
        frameBounds.width = menuListener == null ? 800 : 920;
        frameBounds.height = 700;
        // The default size is clamped so it never exceeds the screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (frameBounds.height > screenSize.height) {
            frameBounds.height = screenSize.height;
        }
        if (frameBounds.width > screenSize.width) {
            frameBounds.width = screenSize.width;
        }
        
        /* Center on screen */
        frameBounds.x = (screenSize.width - frameBounds.width) / 2;
        frameBounds.y = (screenSize.height - frameBounds.height) / 2;
        /* Check for prior window settings */
        if (settings != null) {
        	frameBounds.x = settings.getInt("lastbounds_x", frameBounds.x);
        	frameBounds.y = settings.getInt("lastbounds_y", frameBounds.y);	
        	frameBounds.width = settings.getInt("lastbounds_width", frameBounds.width);
        	frameBounds.height = settings.getInt("lastbounds_height", frameBounds.height);

        	if (frameBounds.height > screenSize.height) {
        		frameBounds.height = screenSize.height;
        		frameBounds.y = 0;
        	}
        	if (frameBounds.width > screenSize.width) {
        		frameBounds.width = screenSize.width;
        		frameBounds.x = 0;
        	}
        }
        
        /* Open windows small for screen captures */
        try {
        	// getenv returns null when the variable is unset, and the empty catch absorbs the
        	// resulting exception, so the size is left as it was.
        	if (System.getenv("QTCAPTURE").equals("on")) {
        		frameBounds.width = 800;
        		frameBounds.height = 600;
        	}
        }
        catch (Exception e) {
        }

        frame.setSize(new Dimension(frameBounds.width, frameBounds.height));
        frame.setLocation(frameBounds.x, frameBounds.y);
        // Closing the frame ends the JVM; the closing listener added at the end of init runs
        // first.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        File lastDir = null;
        File f1;
		// Choosers are built only for an interactive run outside Web Start; otherwise
		// getInputChooser and getPreviewChooser return null.
		if (inputArgs.length == 0 && !isWebliguous) {

            String startPath = "";
            if (settings != null) {
                // The remembered file's directory is preferred, and "lastdir" is the fallback when
                // that file has no parent.
                startPath = settings.getString("lastfile", "");
                lastFile = f1 = new File(startPath);

                startPath = f1.getParent();
                if (startPath == null || startPath.length() <= 0) {
                    startPath = settings.getString("lastdir", "");
                }
            }
            // A path of one character or less is ignored, which leaves lastDir null.
            if (startPath.length() > 1) {
                lastDir = new File(startPath);
            }

            /* No remembered directory */
            if (lastDir == null) {

            	// If the lowercase help file is on the class path, the user's default documents
            	// directory is used; otherwise a fixed development folder named after the product
            	// is used.
            	String langFileName = (productName.toLowerCase() + ".htm");
                URL rsc = ClassLoader.getSystemResource(langFileName);
                if (isWebliguous || rsc != null) {
                	lastDir = FileSystemView.getFileSystemView().getDefaultDirectory();
                }
                else {
                    lastDir = new File("H:\\Alex\\Dvlp\\Java\\" + productName + "\\testfiles");
                }
            }

            // A three-letter target gives, for example, "Convert to qif", while "qb" gives just
            // "Convert ". It is applied only to products whose name contains "2".
            String approveText = "Convert " + (targetFormat.length() == 3 ? "to " + targetFormat : "");
            if (xxxFormat) {
            	/*--------------------------------------------------------*/
            	/* Ambiguous Format Mode: solicit Preview and Conversion  */
            	/*--------------------------------------------------------*/

            	stateFlags.optionD = true;
            	// Offers Preview and Convert-to-csv buttons. The extension list and the Integer
            	// array are parallel, with six entries each, and an ofx target lists "ofx" where
            	// other targets list "qbo".
            	previewChooser = new ButtonFileChooser(
            			lastDir,
            			true,
            			"Preview", "Preview data before processing",
            			"Convert to csv", "Save data to csv file for editing",
            			targetFormat.equals("ofx") ? new String[] {
                        		"csv",
                        		"ofx", 
                        		"pdf",
                        		"qif",
                        		"xls",
                        		"xlsx"
                        		} : new String[] {
                        				"csv",
                        				"pdf", 
                        				"qbo",
                        				"qif",
                                		"xls",
                                		"xlsx"
                                		},
                        targetFormat.equals("ofx") ? new Integer[] {
                        		3,
                        		4,
                        		7,
                        		5,
                        		3,
                        		3
                        		} : new Integer[] {
                                		3,
                                		7,
                                		4,
                                		5,
                                		3,
                                		3
                                		}
            			);
                
                previewChooser.setDialogTitle("Choose Input File(s)");
                previewChooser.setMultiSelectionEnabled(true);
                if (productName.contains("2")) {
                	previewChooser.setApproveButtonText(approveText);
                }

                // The default filter accepts the common input types plus the target format, and a
                // pdf-only filter is added as an alternative.
                ExtensionFileFilter fileFilter = new ExtensionFileFilter(
                		new String[] {"csv", "pdf", "qif", "xls", "xlsx", targetFormat});

                previewChooser.setFileFilter(fileFilter);
                previewChooser.addChoosableFileFilter(new ExtensionFileFilter("pdf"));
                previewChooser.setToolTipText(""); // suppress erroneous tooltip
            }
            else {
            	// A single-format chooser that has a Preview button only when preview was
            	// requested, and no second extra button.
            	inputChooser = new ButtonFileChooser(
            			lastDir,
            			true,
            			pShowPreview ? "Preview" : null, pShowPreview ? "Preview data before processing" : null,
            			null, null,
            			new String[] {formatName}, new Integer[] {3});
            	
                inputChooser.setDialogTitle("Choose " + formatName + " File");
                if (productName.contains("2")) {
                	inputChooser.setApproveButtonText(approveText);
                }

                ExtensionFileFilter fileFilter = new ExtensionFileFilter(formatName);
                inputChooser.setFileFilter(fileFilter);
            }
        }

        if ((stateFlags.optionA || stateFlags.optionB|| pShowPreview
        		|| pVersionInfo != null || xxxFormat)
        		&& pVersionInfo != null && !pVersionInfo.contains("Name")
        		&& !pVersionInfo.contains("Info")) {
        }
        
        if (stateFlags.optionA && settings != null) {
            // The "readusdates" preference defaults to true when unset.
            mtOptions.skipHeader = settings.getBoolean("readusdates",  true);
        }

        if (stateFlags.optionB && settings != null) {
            mtOptions.trimFields = settings.getBoolean("writeusdates",  true);
        }

        if (pShowPreview) {
            // The account profile, when present, takes precedence over the stored "switchsign"
            // preference.
            if (optionsP != null) {
               mtOptions.ignoreCase = optionsP.isSwitchSign();

            } else if (settings != null) {
               mtOptions.ignoreCase = settings.getBoolean("switchsign",  false);
            }
        }

        // The rendered product title becomes the window title and is later tested for "Trial".
        settingsStore = new LicenseRenderer(stateFlags.optionE, this);
        displayTitle = settingsStore.render(productName);

        frame.setTitle( displayTitle);
        
        if (inputArgs.length > 0) {
            // A batch run names its conversion first and its URL second.
            if (inputArgs[0].matches("https?://.*")
                    || inputArgs.length > 1 && inputArgs[1].matches("https?://.*")) {
                logPanel = new LogPanel(frame.getContentPane(), 2,
                		formatName + "file generated:", false);
            }
            else {
                logPanel = new LogPanel(frame.getContentPane(), 1,
                		null, false);
            }
        } else {
            // Only the interactive panel receives the listeners, so menu commands reach
            // actionPerformed only in this mode.
            logPanel = new LogPanel(
            		frame.getContentPane(),
            		1,
            		null,
            		logEnabled,
            		true,
            		this,
            		externalListener,
            		menuListener );
        }

        frame.validate();
        // The frame is shown before the log text is written, and logPanel must exist before
        // logPane is read.
        frame.setVisible(true);

        /* Define log and configure it */
        logArea = logPanel.logPane;
        logHeader = "\n" + windowTitle + ", version " + versionParts[0] + "\n\n";
        logArea.setEditable(false);
        logArea.append(logHeader);

        // A missing config data file ends the program with exit code 1, because conversion cannot
        // proceed without it.
        File configFile = ColumnSpec.locateDataFile("config", false);
        if (!configFile.exists()) {
        	JOptionPane.showMessageDialog(frame,
        			"Installation is corrupted.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
        	System.exit(1);
        }
        
        logArea.appendImpt("To get started:\n");
        // A "qif" target asks for the account name; "qfx", "qbo" and "ofx" targets ask for
        // destination account information; other targets get only the first clause.
        logArea.append("- Use 'Settings' to set preferences"
        		+ (targetFormat.startsWith("q") || targetFormat.startsWith("ofx")
        				? " and specify the "
        						+ (targetFormat.startsWith("qif") ? "account name" : "destination account information")
        						: "")
        						+ ".\n");

    	logArea.append("- Use 'Convert' to bring up the File Chooser and select a file\n");
        // For "qb" the button is just "Convert", and for other targets it is, for example,
        // "Convert to ofx".
        final String suffix = targetFormat.equalsIgnoreCase("qb") ? "" : " to " + targetFormat;
        if (stateFlags.optionF) {
        	logArea.append("- From the File Chooser, select 'Preview' to bring up the Preview Screen.\n"
        			+ "- Use the selectors at the bottom of each column to specify the data in that column.\n");
        	if (targetFormat.equalsIgnoreCase("qb")) {
        		logArea.append("- Press the 'Convert' button in the Preview screen to complete the conversion.\n");	
        	}
        	else {
        		logArea.append("- Press the 'Create " + targetFormat + "' button in the Preview screen to create your ."
        			+ targetFormat + " file.\n");        		
        	}
        	logArea.append("  Run subsequent conversions of similar files by selecting 'Convert" + suffix
        			+ "' in the File Chooser.\n");
        }
        else {
        	logArea.append("- Run the conversion by selecting 'Convert" + suffix + "' in the File Chooser.\n");
        }
        
        if (menuListener != null) {
            logArea.append("- After conversion use 'Import' to ");
            if (targetFormat.equalsIgnoreCase("qb")) {
            	logArea.append("connect to QuickBooks Online via our web site and import transactions\n");
            }
            else {
            	logArea.appendln("open the " + targetFormat + " file with your finance application.\n");
            }
        }

        logArea.appendImpt("For more details, please refer to the Help File.\n\n");

        /* Load icon file to display in window and task switching */
        Toolkit kit = Toolkit.getDefaultToolkit();
        URL        logoUrl;
        // Missing icons are skipped, so the list can hold zero to three images.
        for (int i = 0; i < 3; i++) {
            if ((logoUrl = findResource(iconFileNames[i])) != null) {
                iconImages.add(kit.createImage(logoUrl));
            }
        }

        // Icons are applied only when at least two loaded.
        if (iconImages.size() > 1) {
            frame.setIconImages(iconImages);
        }

        /* Prompt for a license in trial mode when the ask file is present */
        File challengeFile = ColumnSpec.locateDataFile("ask", false);
        // Trial mode with the ask file present cuts the title at " Trial" and opens the license
        // prompt straight away.
        if (challengeFile != null && challengeFile.exists()
        		&& displayTitle.contains("Trial")) {
            frame.setTitle(displayTitle.substring(0, displayTitle.indexOf(" Trial")));
            promptLicense();
        }

        // The background worker starts when running from the marked path or when the JVM was not
        // started with the JDWP debugging agent.
        if (AppPaths.runningFromMarkedPath()
        		|| (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp")) <= 0) {
            new RecordCountWorker(ColumnSpec.lastSettingsFile).execute();
        }

        /* Listen for user exit */
        frame.addWindowListener(new MainWindowClosingListener(this));
    }

    /**
     * QuickBooks targets ask for a user name and password and validate them on a background
     * worker, so the call returns before validation ends. Other targets show a modal LicenseDialog
     * that blocks until it is closed.
     */
    private void promptLicense() {
    	if (isQuickBooks) {
    		LicenseDialog2 licenseDialog = new LicenseDialog2 (
    				frame, settings.getString("username", ""));
    		LicenseInfo licenseInfo = licenseDialog.getResult();
    		
    		if (licenseInfo != null) { // get license using user name and password
    			new LicenseValidationWorker(this,
    					ColumnSpec.lastSettingsFile,
    					windowTitle,
    					productName,
    					stateFlags.optionE,
    					licenseInfo.userName,
    					licenseInfo.password,
    					frame
    					).execute();
            	// Runs right after the worker is started, not after validation finishes.
            	settings.getStringOrDefault(
            			"username",
            			licenseInfo.userName);
    		}
    	}
    	else {
	        LicenseDialog licenseDialog = new LicenseDialog(productName, frame, settingsStore, null);
	        Dimension dialogSize = licenseDialog.getSize();
	        Dimension frameSize = frame.getSize();
	        Point loc = frame.getLocation();
	        // The dialog is centered horizontally and placed a quarter of the way down. For an
	        // 800x700 frame at (100,50) and a 400x300 dialog, it lands at (300,150).
	        licenseDialog.setLocation(
	                (frameSize.width - dialogSize.width) / 2 + loc.x,
	                (frameSize.height - dialogSize.height) / 4 + loc.y);
	        licenseDialog.setModal(true);
	        licenseDialog.setVisible(true);	
    	}
    }

    
    /**
     * Locate support resource on class path and for webstart.
     * 
     * @param resName        Required resource, e.g., icon image
     * @return               URL of resource
     */
    public final URL findResource(String resName) {

        // The system class path is searched first. Only when that fails is a file URL built beside
        // the code's own location.
        URL rsc = ClassLoader.getSystemResource(resName);
        if (rsc == null) {
            String path = ConverterWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            String helpFilePath = null;
            try {
                 // The code source path is URL-encoded (spaces as %20), so it is decoded before
                 // being used as a file path.
                 helpFilePath = URLDecoder.decode(path, "UTF-8");
            }
            catch (Exception ee) {
                ee.printStackTrace();
            }
            helpFilePath = helpFilePath.replace("/bin/", "/");
            /* Development layout: help files live in the product's own folder */
            if (helpFilePath.contains("H:/Alex/Dvlp/")) {
                // Maps the product name to its development folder: "qfx" and "qbo" become "ofx",
                // names with "qxf2" map to "qxf2xxx", a leading "2" is dropped (for example "2csv"
                // becomes "csv"), and any "qbocon" product maps to "slickconnect".
                String prodDir = productName.replace("qfx", "ofx").replace("qbo", "ofx");
                if (prodDir.contains("qxf2")) {
                    prodDir = "qxf2xxx";
                }
                else if (prodDir.startsWith("2")) {
                    prodDir = prodDir.substring(1);
                }
                if (productName.toLowerCase().contains("qbocon")) {
                	prodDir = "slickconnect";
                }
                helpFilePath = helpFilePath.replace("/Java/Convert", "/Java/" + prodDir + "/helpfiles");
            }
            try {
                // resName is appended directly, so the path built above must end with a separator.
                rsc = new URL ("file://" + helpFilePath + resName);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rsc;
    }

    /**
     * Save log area in file whose name is based on source file name.
     *
     * @param pFile        File whose name is used to name the log
     * @param quiet        suppress the error dialog
     */
    public final void saveLog(File pFile, boolean quiet) {
        // With no source file, the log goes to "Error.log", which becomes "Error.log" again after
        // the extension swap, in the working directory.
        if (pFile == null) {
            pFile = new File("Error.log");
        }
        String logName = pFile.getAbsolutePath();
        // The extension is replaced by ".log", so "C:\data\stmt.csv" becomes "C:\data\stmt.log".
        // When the file name has no dot past its first character, ".log" is simply appended.
        int dot = logName.lastIndexOf(".");
        if (dot <= logName.lastIndexOf(File.separator) + 1) {
            dot = logName.length();
        }
        logName = logName.substring(0, dot);
        pFile = new File(logName + ".log");

        // The whole log pane is written using the platform's default character encoding.
        String logText = logArea.getText();

        try {
            OutputStream writer = new FileOutputStream(pFile);
            writer.write(logText.getBytes());
            writer.close();
        } catch (IOException e) {
        	// A write failure is silent when quiet is set; otherwise the user is told the file may
        	// be locked.
        	if (!quiet) {
        		JOptionPane.showMessageDialog(null,
        				"Check that log file is not open by another application such as Excel",
        				"File Creation Error",
        				JOptionPane.ERROR_MESSAGE);
        	}
        }
    }

    /**
     * Return pointer to frame.
     *
     * @return   Pointer to frame.
     */
    public final WindowFrame getFrame() {
        return frame;
    }

    /**
     * Return poiner to LogPanel
     * 
     */
    public final LogPanel getLogPanel() {
    	return logPanel;
    }
    
    /**
     * Return pointer to account settings.
     *
     * @return    Pointer to account settings.
     */
    public final AccountSettings getOptions() {
        return optionsP;
    }

    /**
     * Apply options to PDF extractor options.
     *
     * @param pPdfOptions
     * @param optionsC 
     */
    public final void applyOptions(OptionsPDF pPdfOptions, OptionsClean optionsC) {
        // optionsC is not read. enabled mirrors whether countUsers left a non-zero flag.
        pdfOptions = pPdfOptions;
        pPdfOptions.enabled = isPDFPlus != 0;
    }

    /**
     * Return pointer to pdf options.
     *
     * @return    Pointer to PDF options.
     */
    public final OptionsPDF getPdfOptions() {
        // Refreshes the stored options on every call, so changes made in Settings and the license
        // flag are always applied. The statement date is the trial date plus 30 days.
        pdfOptions.readUsDates = mtOptions.skipHeader;
        pdfOptions.enabled = isPDFPlus != 0;
        if (trialDateText != null && trialDateText.length() > 0) {
            pdfOptions.statementDate = new QDate(
                    LicenseReader.dateFromDays(trialDateText).plusDays(30));
        }

        return pdfOptions;
    }

    /**
     * Null in "xxx" mode, in a batch run or under Web Start.
     */
    public final JFileChooser getInputChooser() {
        return inputChooser;
    }

    /**
     * @return the previewChooser
     */
    public final ButtonFileChooser getPreviewChooser() {
        return previewChooser;
    }

    /*------------------------------------------------------------------------------------------*/

    @Override
    public final void copyLicense(File pLastFile, File pImportFile) {
        // A null last file keeps the previous one, but the import file is always replaced, and
        // null turns the Import button off.
        if (pLastFile != null) {
            lastFile = pLastFile;
        }
        importFile = pImportFile;
        logPanel.setImportEnabled(importFile != null);
    }

    public final void setLastFile(File pLastFile) {
        lastFile = pLastFile;
    }

    public final File getLastFile() {
        return lastFile;
    }

    public final File getLastDir() {
    	return lastFile == null ? null : lastFile.getParentFile();
    }

    
    public final String getTemplate() {
        return templateName;
    }

    /*------------------------------------------------------------------------------------------*/
    
    @Override
    public final String getUserName() {
    	// A negative flag appends its label to windowTitle itself, so the longer title is also
    	// used by About, Help and later calls.
    	if (isPDFPlus < 0) {
    		windowTitle += "+ " + TextUtil.capitalize(TextUtil.eighthLabel);
    	}
        // The two extra labels are added only when the flag is positive and text recognition is
        // on, so a "qb" target never shows them.
        return windowTitle + ((isPDFPlus > 0 && textRecognitionEnabled) ? TextUtil.space + TextUtil.ninthLabel + TextUtil.space + TextUtil.tenthLabel : "");
    }

    @Override
    public final String getCompany() {
		LocalDate today = new LocalDate();
		// Expired means the trial date has already passed, or the date in the second version part
		// is more than 13 months old. A version dated in some month counts as expired once the
		// same day 13 months later has passed.
		boolean isExpired = ((trialDateText.length() > 0 && LicenseReader.dateFromDays(trialDateText).isBefore(today)))
				|| DateParser.parse(versionParts[1]).plusMonths(13).isBefore(today);
    	return TextUtil.space + TextUtil.capitalize((isExpired ? TextUtil.seventhLabel : TextUtil.sixthLabel));
    }

    @Override
    public final int countUsers(int flag) {
    	// Stores the flag, then resets it to 0 when OCR is unavailable. On Windows, a reset
    	// combined with a missing data file also shows a warning.
    	isPDFPlus = flag;
    	
    	if (isPDFPlus != 0) {
    		if (!ColumnSpec.isOcrAvailable()) {
    			isPDFPlus = 0;
    		}
    		if (isPDFPlus == 0 && !AppPaths.dataFileExists()
    				&& System.getProperty("os.name").contains("Windows")) {
    			JOptionPane.showMessageDialog(
    					frame,
    					"PDF+ is not installed correctly\n."
    							+ "  Text recognition can not be invoked.\n", "Warning",
    							JOptionPane.ERROR_MESSAGE);
    		}
    	}
        
        // The stored flag stays as set even when 0 is returned. For example, flag 1 with a "qb"
        // target keeps isPDFPlus at 1 but returns 0.
        return textRecognitionEnabled ? isPDFPlus : 0;
    }

    @Override
    public final String getPrefix(String trialDate) {
    	// The date is stored before the empty check, so later calls to getCompany and
    	// getPdfOptions see it even when it is empty.
    	trialDateText = trialDate;
    	if (trialDateText == null || trialDateText.length() == 0) {
            return "";
        }
         // Renders, for example, as "Mar 5, 2024"-style text using the "MMM d, yyyy" pattern.
         return LicenseReader.dateFromDays(trialDateText).toString("MMM d, yyyy");
   }

    @Override
    public final String getSuffix(String extendedDate) {
        // An empty or null date yields an empty suffix; otherwise the result starts with the list
        // separator.
        if (extendedDate == null || extendedDate.length() == 0) {
            return "";
        }
        return TextUtil.listSeparator + extendedDate + TextUtil.space + TextUtil.fourthLabel + TextUtil.space + TextUtil.bPrefix;
    }

    public static String dateFormatName (boolean pUs) {
        return pUs ? "US date format" : "European date format";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Each case matches the exact menu or button label, so a renamed label reaches only the
        // default branch.
        final String act = ev.getActionCommand();
        
        switch (act) {
        case "Exit":
            System.exit(0);
            break;

        case "About":
            AboutDialog abt =
                new AboutDialog(frame, windowTitle, versionParts[0],
                		frame.getTitle(), productName);
            Dimension dialogSize = abt.getSize();
            Dimension frameSize = frame.getSize();
            Point loc = frame.getLocation();
            // The About dialog is centered on the frame both horizontally and vertically.
            abt.setLocation((frameSize.width - dialogSize.width) / 2 + loc.x,
                    (frameSize.height - dialogSize.height) / 2 + loc.y);
            abt.setModal(true);
            abt.setVisible(true);
            break;
        case "License":
        	promptLicense();
        	break;

        case "Contents":
        case "Help":
        	// Contents and Help both open the same help file; nothing opens when it cannot be
        	// found.
        	URL rsc = findResource(helpFileName);
        	if (rsc != null) {
        		new HelpWindow(windowTitle, rsc, iconImages);
        	}
        	break;
        case "Web Site":
        	 // Browser failures are only printed, and the window keeps running.
        	 try {
        		    Desktop.getDesktop().browse(URI.create("https://www.converter.example/?utm_source=converter&utm_medium=licensed&utm_campaign=" + productName.toLowerCase()));
        		 } catch (IOException exception) {
        		    System.out.println(exception.getMessage());
        		 }
        	break;
        case "Purchase":
        	 try {
        		    // The shop address is built from the displayed title by purchaseUrl.
        		    Desktop.getDesktop().browse(URI.create(purchaseUrl(displayTitle)));
        		 } catch (IOException exception) {
        		    System.out.println(exception.getMessage());
        		 }
        	break;
        case "Settings":
            try {
            	// Loads every preference into mtOptions before the dialog opens. Any exception,
            	// such as one from a null settings object, is caught below, and the rest of this
            	// command is skipped.
            	mtOptions.suffix = settings.getString("Template", "");
                mtOptions.skipHeader = settings.getBoolean("readusdates",  true);
                mtOptions.trimFields = settings.getBoolean("writeusdates",  true);
                mtOptions.ignoreCase = settings.getBoolean("switchsign",  false);
                mtOptions.delimiter = settings.getString("CSVterminator", ",");
                mtOptions.autoDetect = settings.getBoolean("csvstruct",  false);
                mtOptions.quoteFields = settings.getBoolean("decomposesplits",  false);
                mtOptions.suffix = settings.getString("Template", null);
                mtOptions.profile = optionsP;
                mtOptions.pdfOptions = pdfOptions;
                AccountSettingsDialog mtOptDialog =
                        new AccountSettingsDialog(frame, settings, this, null, formatName, windowTitle);
                OptionsMT   result = (OptionsMT)  mtOptDialog.showDialog();
                
                // A null result means the dialog was cancelled, and nothing is changed.
                if (result == null) {
                    break;
                }
                // Each result field is passed back to settings under the same key it was loaded
                // from; keepEmpty goes under "doQIFaccountname".
                settings.getBooleanOrDefault("readusdates", result.skipHeader);
                settings.getBooleanOrDefault("writeusdates", result.trimFields);
                settings.getBooleanOrDefault("switchsign", result.ignoreCase);
                settings.getBooleanOrDefault("csvstruct", result.autoDetect);
                settings.getBooleanOrDefault("decomposesplits", result.quoteFields);
                settings.getBooleanOrDefault("doQIFaccountname", result.keepEmpty);
                settings.getStringOrDefault("CSVterminator", result.delimiter);
                
                // The template is taken from the dialog only when preview support (optionF) is on;
                // a null template is passed as an empty string.
                if (stateFlags.optionF) {
                	mtOptions.suffix = result.suffix;
                    settings.getStringOrDefault("Template", mtOptions.suffix == null ? "" : mtOptions.suffix);
                }
                // Adopts whatever mtOptions holds for the prefix, PDF options and profile after
                // the dialog, so the profile saved next comes from there.
                templateName = mtOptions.prefix;
                pdfOptions = mtOptions.pdfOptions;
                optionsP = mtOptions.profile;

                /* Override Switch Sign. */
                optionsP.setSwitchSign(result.ignoreCase);
                optionsP.save(settings);

                // PDF options are saved only for pdf or "xxx" input.
                if (!stateFlags.optionE) {
                    break;
                }
                pdfOptions.save(settings);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            break;
        case "Save Log":
        	JFileChooser chooser = new JFileChooser(lastFile);
        	chooser.setDialogTitle("Save log file");
        	chooser.setFileFilter(new ExtensionFileFilter("log"));
            chooser.setToolTipText(""); // suppress erroneous tooltip
            if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            	File selFile = chooser.getSelectedFile();
            	// A name without ".log" gets it appended, so "stmt" becomes "stmt.log"; saveLog
            	// then swaps the extension for ".log" again and leaves the name unchanged.
            	if (!selFile.getName().toLowerCase().contains(".log")) {
            		selFile = new File(selFile.getParent(), selFile.getName() + ".log");
            	}
                if (selFile.exists()) {
                    JDialog.setDefaultLookAndFeelDecorated(true);
                    int fileResult = JOptionPane.showConfirmDialog(null,
                        "Are you sure you want to override " + selFile + "?",
                        "Confirm",  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // JFileChooser.APPROVE_OPTION and JOptionPane.YES_OPTION are both 0, so only
                    // Yes goes on to overwrite the file.
                    if (fileResult != JFileChooser.APPROVE_OPTION) {
                    	break;
                    }
                }
                saveLog(selFile, false);
            }
            break;
        case "Clear Log":
            JDialog.setDefaultLookAndFeelDecorated(true);
            int logResult = JOptionPane.showConfirmDialog(frame,
                "Clear the log?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Yes (0) clears the pane and puts the header back, so the version line is kept.
            if (logResult == JFileChooser.APPROVE_OPTION) {
                logArea.setText("");
                logArea.append(logHeader);
            }
            break;

        case "Import":
        	if (importFile != null) {
        		if (isQuickBooks) {
        			ImportUtil importer = new ImportUtil();
        			File importThis = importFile;
        			
        			File f1;
        			
        			// The user name is read from the header of the last settings file unless there
        			// is none or it is the "ask.lic" file. Names shorter than 10 characters are
        			// replaced by the MAC address with its hyphens removed.
        			String userName = (f1 = ColumnSpec.lastSettingsFile) == null
        					|| f1.getAbsolutePath().endsWith("ask.lic")
        							? "" : ColumnSpec.readFileHeader(f1);
           			if (userName.length() < 10) {
           				userName = ColumnSpec.macAddress().replaceAll("\\-", "");
           			}
	                // The upload writes its progress to the log, and the caret is then moved to
	                // the end so the newest lines are visible.
	                ImportUtil.uploadTransactions(importThis, userName, optionsP, logArea);
	                logArea.setCaretPositionEnd();
        		}
        		else {
	        		try {
						// Non-QuickBooks targets open the converted file with the desktop's
						// default application for its type.
						Desktop.getDesktop().open(importFile);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(frame, "Error attempting to open file ", "Error",
								JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
					}
        		}
        	}
        	else {
				// Reached when no conversion has set an import file; the case then falls into
				// default, which only breaks.
				JOptionPane.showMessageDialog(frame, "Please convert a file before running Import ", "Error",
						JOptionPane.ERROR_MESSAGE);
        	}
        default:
            break;
        }
    }
    
    /**
     * Builds the shop path from the title's first word plus "-convert", adds "-pro" when the third
     * word is "Pro" (in any case) and "-plus" when the title contains "PDF+", and puts the first
     * word followed by "pro" or nothing into the campaign parameter.
     */
    public static String purchaseUrl(String productLine) {
    	String[] parts = productLine.split(" ");
    	String suffix = (parts.length > 2 && parts[2].equalsIgnoreCase("Pro")) ? "pro" : ""; 
    	return "https://www.converter.example/shop/" + parts[0] + "-convert" + (suffix.length() > 0 ? ("-" + suffix) : "")
    			+ (productLine.contains("PDF+") ? "-plus" : "")
    			+ "/?utm_source=converter&utm_medium=trial&utm_campaign=" + parts[0]
    					+ (suffix.length() > 0 ? suffix : "");
    }

    @Override
    public final String getEmail() {
        // Returns the second part of the version string, which getCompany also parses as a date.
        return versionParts[1];
    }
}
