/*
 * Builds and runs the main window of a file converter. The constructor turns its arguments into
 * ConvertFlags and target settings. init then creates the sized frame, the input file chooser, the
 * log panel with its getting-started text, the icons and the license checks. Menu and button
 * commands come back to actionPerformed, which edits and stores preferences, manages the log,
 * opens the help, about and license dialogs, and launches the browser. The frame is also the
 * LicenseSource: getPrefix stores trialDate and countUsers stores recognitionLevel, which
 * getCompany and getUserName later read, so getPrefix must run before getCompany.
 */
package com.cybemex.conv.ui;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileSystemView;

import org.joda.time.LocalDate;

/**
 * Serves as both the license callback source and the action listener, so this one instance is
 * handed to the log panel as a listener and, for some targets, as the import handler.
 */
public class ConverterFrame implements com.cybemex.conv.util.LicenseSource, ActionListener {

    //#region fields

    com.cybemex.util.ui.BoundsFrame frame;

    /**
     * Emptied when the first argument is "-console". For example {"-console"} gives an empty
     * array, while {"in.qif"} is kept. A non-empty array skips the file choosers and selects a
     * command-mode log panel.
     */
    private String[] commandArgs;
    
    private LogPanel logPanel;

    private String programName;

    /**
     * Starts as the product name and feeds the log header, the dialogs and license validation;
     * getUserName may append to it permanently.
     */
    String inputFormat;

    /**
     * Index 0 is printed as the version. Index 1 is parsed as the release date in getCompany and
     * returned by getEmail, so the version string needs at least two space-separated pieces.
     */
    private String[] versionParts;

    private String fileType;

    private String targetFormat;

    private String title;
    
    //Help file
    String helpFile = "";

    /**
     * Assigned only by getPrefix; getCompany calls length() on it, so getPrefix must have stored a
     * non-null value first.
     */
    private String trialDate;

    private com.cybemex.conv.util.LicenseRenderer titleBuilder;

    /**
     * Package-visible so CloseHandler can save the session. When it is null, init keeps the
     * centered default bounds and an empty last file.
     */
    com.cybemex.util.PreferenceStore settings;
    
    private com.cybemex.conv.util.AccountInfo qifSettings;
    
    private LogTextPane logArea;

    /**
     * Seeds the Save Log chooser and, through getLastDir, the directory saved on close.
     */
    private File lastFile;

    private ActionListener listener;

    public static final Font  smallFont = new Font( "Dialog", Font.PLAIN, 14 );
    public static final Font mediumFont = new Font( "Dialog", Font.PLAIN, 12 );
    private static final Font   tinyFont = new Font( "Dialog", Font.PLAIN, 10 );

    public final static Font monoFont = new Font( "Monospaced", Font.PLAIN, 13 );

    public final static Font titleFont = new Font("Dialog", Font.BOLD, 30);

    private String logHeader;

    /**
     * PDF settings passed into the Settings dialog and read back afterwards; they are saved only
     * when output is PDF.
     */
    private com.cybemex.conv.util.PdfSettings accountInfo;

    /**
     * Icons found at startup; the same list is given to each HelpWindow.
     */
    private ArrayList iconImages = new ArrayList();

    private ConvertFileChooser inputChooser;
    
    private ConvertFileChooser previewChooser;

    /**
     * Working options filled from preferences just before the Settings dialog opens.
     */
    com.cybemex.conv.util.ConversionOptions convertOptions = new com.cybemex.conv.util.ConversionOptions();
    
    ConvertFlags flags = new ConvertFlags(this);

    //Initial button panel state, set to true to enable all
    private boolean initialEnabled = true;

    //Indicates that program was started with setting to do Excel Preview
    private boolean previewMode;

    //Indicates that target QuickBooks (converter)
    private boolean isQuickBooks;

    //Indicates that text recognition can be invoked
    private boolean allowPreview = true;

    /**
     * Set by countUsers, which may force it to 0. getUserName adds a suffix when it is positive
     * and rewrites inputFormat when it is negative.
     */
    private int recognitionLevel;
            
    //endregion
    
    private static String[] iconFiles = new String[] {
          "MT16.png"
        , "MT32.png"
        , "MT48.png"
    };
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");

    /**
     * Set to this frame for qfx and qb targets and left null otherwise. It decides the default
     * window width, is passed to the log panel and adds the Import instructions.
     */
    private ActionListener importHandler;

    /**
     * Records the product setup and derives the flags before calling init, because init reads
     * previewMode, flags, isQuickBooks and targetFormat while building the window.
     */
    public ConverterFrame(String[] args
        , String productName
        , String programName
        , String version
        , String fileType
        , String targetFormat
        , boolean powerSearch
        , boolean powerSave
        , boolean foreignAmounts
        , String templateName
        , com.cybemex.util.PreferenceStore settings
        , ActionListener listener
    ) {
        commandArgs = (args.length > 0 && !args[0].equals("-console")) ? args : new String[0];
        //Version number followed by release date
        this.versionParts = version.split(" ");
        this.fileType = fileType;
        
        this.targetFormat = targetFormat;
        this.listener = listener;
        this.settings = settings;

        this.title = productName;

        this.inputFormat = productName;
        this.programName = programName;

        // A file type of "xxx" selects preview mode, which also forces PDF output on the next
        // line.
        previewMode = "xxx".equals(this.fileType);

        flags.pdfOutput = previewMode || "pdf".equals(this.fileType);

        flags.readUsDates = false;
        flags.writeUsDates = true;

        if (productName.toUpperCase().startsWith("CSV")) {
            flags.decomposeSplits = true;
        }
        // Trace: a product name starting with "CSV" sets decomposeSplits, csvMode and
        // previewEnabled. A name starting with "PDF2CSV" and a pdf file type gets pdfOutput but
        // neither csvMode nor previewEnabled.
        if (flags.pdfOutput || productName.toUpperCase().startsWith("CSV")) {
            if (!productName.toUpperCase().startsWith("PDF2CSV")) {
                flags.csvMode = true;
                flags.previewEnabled = true;
            }
        }

        this.isQuickBooks = targetFormat.equals("qb");
        if (isQuickBooks) {
            //Text recognition is not offered for QuickBooks
            this.allowPreview = false;
        }

        // Called with preview false and no detail, so the normal chooser is built without Preview
        // buttons.
        init(false, null);
        
    }
    
    /**
     * Builds and shows the whole window. Order matters: the log panel must exist before logArea is
     * taken from it, and the title must be rendered before the trial check searches it for
     * "Trial".
     */
    private void init( boolean preview, String detail ) {
        
        this.qifSettings = new com.cybemex.conv.util.AccountInfo( targetFormat );

        //Used until user specifies alternate html directory in menu or installs this progran with Java Web Start
        this.helpFile = programName + ".htm";

        boolean isWebStart = true;
        try {
            // The lookup succeeds only under Java Web Start; otherwise UnavailableServiceException
            // marks a normal launch.
            ServiceManager.lookup("javax.jnlp.BasicService");
        } catch (UnavailableServiceException use) {
           isWebStart = false;
        }

        String versionString = System.getProperty("java.version");
        String[] javaVersionParts = versionString.split("\\.");
        //Old scheme "1.x.y" keeps the major version in the second part, newer ones in the first
        String majorPart = javaVersionParts[0].equals("1") && javaVersionParts.length > 1
            ? javaVersionParts[1] : javaVersionParts[0];
        // Trace: "1.8.0_202" gives majorPart "8" and "17.0.2" gives "17". A result below 7 only
        // shows an error dialog, and startup continues.
        int nextPart = com.cybemex.util.OutputFile.parseAmount(majorPart);
        if (nextPart < 7) {
            JOptionPane.showMessageDialog(
                  null
                , "Java version must be version 7 or later"
                , "Error"
                , JOptionPane.ERROR_MESSAGE
            );
        }

        //Non-null indicates that Import should be invoked after each successful conversion
        this.importHandler = targetFormat.equalsIgnoreCase("qfx") || targetFormat.equalsIgnoreCase("qb") ? this : null;

        frame = new com.cybemex.util.ui.BoundsFrame();
        frame.setOpacity(1.0f);

        frame.setMinimumSize(new Dimension(630, 300));
        
        Rectangle frameBounds = new Rectangle();
        //Width is set based on program
        frameBounds.width = importHandler == null ? 800 : 920;
        frameBounds.height = 700;

        Dimension screenSize   = Toolkit.getDefaultToolkit().getScreenSize();
        if (frameBounds.height > screenSize.height) { frameBounds.height = screenSize.height; }
        if (frameBounds.width  > screenSize.width)  { frameBounds.width  = screenSize.width;  }
        // Example: on a 1366x768 screen a 920x700 frame is placed at (223, 34).
        frameBounds.x = (screenSize.width  - frameBounds.width) / 2;
        frameBounds.y = (screenSize.height - frameBounds.height) / 2;

        if (settings != null) {
            // Restore last frame bounds, resetting them if too large
            frameBounds.x = settings.loadInt("lastbounds_x", frameBounds.x);
            frameBounds.y = settings.loadInt("lastbounds_y", frameBounds.y);
            frameBounds.width  = settings.loadInt("lastbounds_width", frameBounds.width);
            frameBounds.height = settings.loadInt("lastbounds_height", frameBounds.height);
            // Restored sizes larger than the screen are clamped, and that axis is moved to 0.
            // Smaller restored values are used as saved, with no check that the frame stays on
            // screen.
            if (frameBounds.height > screenSize.height) { frameBounds.height = screenSize.height;  frameBounds.y = 0; }
            if (frameBounds.width  > screenSize.width)  { frameBounds.width  = screenSize.width;   frameBounds.x = 0; }
        }

        //Screen capture mode with QTCAPTURE=on environment variable
        try {
            // getenv returns null when QTCAPTURE is unset; the NullPointerException from equals is
            // swallowed and the bounds stay unchanged.
            String qtcapture = System.getenv("QTCAPTURE");
            if (qtcapture.equals("on")) {
                //Use default small size
                frameBounds.width = 800;
                frameBounds.height = 600;
            }
        } catch (Exception ex) {}

	    frame.setSize(new Dimension(frameBounds.width, frameBounds.height));
        frame.setLocation(frameBounds.x, frameBounds.y);
        
        // With EXIT_ON_CLOSE the JFrame notifies window listeners, including CloseHandler, before
        // the JVM exits, so closing the window saves the session.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        File chooserDir = null;

        // Choosers are created only for an interactive launch without Web Start. Otherwise
        // inputChooser and previewChooser stay null, and getInputChooser returns null.
        if (this.commandArgs.length == 0 && !isWebStart) {

            String lastFile = "";
            if (settings != null) {
                // The parent of the saved last file wins. The saved "lastdir" is only a fallback
                // when that parent is null or empty, and a path of one character or less is not
                // used.
                lastFile = this.settings.loadString("lastfile", "");
                this.lastFile = new File(lastFile);
                lastFile = this.lastFile.getParent();
                if (lastFile == null || lastFile.length() <= 0) {
                    lastFile = this.settings.loadString("lastdir", "");
                }
            }

            if (lastFile.length() > 1) {
                chooserDir = new File(lastFile);
            }

            if (chooserDir == null) {
                // Whether "<program>.htm" is on the class path decides between the user's default
                // directory and a fixed development folder.
                java.net.URL iniLocation = ClassLoader.getSystemResource(programName.toLowerCase() + ".htm");

                if ( isWebStart || iniLocation != null) {
                    chooserDir = FileSystemView.getFileSystemView().getDefaultDirectory();
                } else {
                    chooserDir = new File("H:\\Alex\\Dvlp\\Java\\" + programName + "\\testfiles");
                }
            }
            
            // Example: target "ofx" gives "Convert to ofx", while a target of another length such
            // as "qb" gives just "Convert ". The text is applied only when the program name
            // contains "2".
            String approve = "Convert " + (targetFormat.length() == 3 ? "to " + targetFormat : "");
            if (previewMode) {
                flags.csvMode = true;
                // Preview mode offers Preview and Convert-to-csv buttons and six extensions, each
                // paired by position with the Integer array of equal length. The two lists differ
                // only in using "ofx" or "qbo", depending on the target.
                this.previewChooser = new ConvertFileChooser(
                    chooserDir
                    , true
                    , "Preview"
                    , "Preview data before processing"
                    , "Convert to csv"
                    , "Save data to csv file for editing"
                    , targetFormat.equals("ofx") ?  new String[] {
                          "csv", "ofx", "pdf", "qif", "xls", "xlsx"
                        } : new String[] {
                          "csv", "pdf", "qbo", "qif", "xls", "xlsx"
                        }
                    , targetFormat.equals("ofx") ?  new Integer[] {
                          3, 4, 7, 5, 3, 3
                        }
                        : new Integer[] {
                          3, 7, 4, 5, 3, 3
                        }
                );
                this.previewChooser.setDialogTitle("Choose Input File(s)");
                this.previewChooser.setMultiSelectionEnabled(true);
                if (programName.contains("2")) {
                    this.previewChooser.setApproveButtonText(approve);
                }
                // The default filter accepts the common input types plus the target extension; a
                // second, pdf-only filter can be chosen.
                ExtensionFileFilter filter = new ExtensionFileFilter(new String[] {
                      "csv", "pdf", "qif", "xls", "xlsx"
                    , targetFormat
                    });
                this.previewChooser.setFileFilter(filter);
                filter = new ExtensionFileFilter("pdf");
                this.previewChooser.addChoosableFileFilter(filter);
                this.previewChooser.setToolTipText("");
            } else {
                // Normal mode accepts only fileType. Preview labels are passed only when init runs
                // with preview true.
                this.inputChooser = new ConvertFileChooser(
                    chooserDir
                    , true
                    , preview?"Preview":null
                    , preview?"Preview data before processing":null
                    , null
                    , null
                    , new String[] {
                        fileType
                        }
                    , new Integer[] {
                          3
                        }
                );
                this.inputChooser.setDialogTitle("Choose " + fileType + " File");
                if (programName.contains("2")) {
                    this.inputChooser.setApproveButtonText(approve);
                }
                ExtensionFileFilter filter = new ExtensionFileFilter(fileType);
                this.inputChooser.setFileFilter(filter);
            }
        }
    
        if (flags.readUsDates || flags.writeUsDates || preview || detail != null || previewMode) {
            // Optional secondary panel check; it has no effect
            if (detail != null && !detail.contains("Name")) {
                detail.contains("Info");
            }
        }
        if (flags.readUsDates && settings != null) {
            // Key and field names differ: "readusdates" feeds skipHeader and "writeusdates" feeds
            // mergeSplits, the same pairing the Settings command uses.
            this.convertOptions.skipHeader = settings.loadBoolean("readusdates", true);
        }
        if (flags.writeUsDates && settings != null) {
            this.convertOptions.mergeSplits = settings.loadBoolean("writeusdates", true);
        }

        if (preview) {
            if (this.qifSettings != null) {
                // Switch sign comes from the account settings when they exist, otherwise from the
                // "switchsign" preference.
                this.convertOptions.strictMode = this.qifSettings.isSwitchSign();
            } else if (settings != null) {
                this.convertOptions.strictMode = settings.loadBoolean("switchsign", false);
            }
        }

        // The renderer receives this frame as its LicenseSource. The rendered title becomes the
        // frame title and is what the trial check later searches.
        this.titleBuilder = new com.cybemex.conv.util.LicenseRenderer(flags.pdfOutput, this);
        this.title = titleBuilder.render(programName);

        frame.setTitle(this.title);
        
        if (commandArgs.length > 0) {
            if (commandArgs[0].indexOf("http://") == 0) {
                logPanel = new LogPanel(
                    frame.getContentPane()
                    , 2
                    , this.fileType + "file generated:"
                    , false
                );
            } else {
                logPanel = new LogPanel(frame.getContentPane(), 1, null, false);
            }
        } else {
            this.logPanel = new LogPanel(
                frame.getContentPane()
                , 1
                , null
                , this.initialEnabled
                , true
                , this
                , this.listener
                , this.importHandler
            );
        }

        frame.validate();
        frame.setVisible( true );
        
        // Every later log write depends on this assignment, which is possible only once the log
        // panel exists.
        this.logArea = logPanel.logPane;
        
        // Example: inputFormat "X" and version "2.1 <date>" give "\nX, version 2.1\n\n". Clear Log
        // reuses this header.
        this.logHeader = "\n" + inputFormat + ", version " + versionParts[0] + "\n\n";
        
        logArea.setEditable(false);
        logArea.append( logHeader );
        
        // A missing config data directory is fatal: the user is told, and the JVM exits with
        // status 1 before icons and license checks run.
        File dir = com.cybemex.conv.ColumnSpec.locateDataFile("config", false);
        if (!dir.exists()) {
          JOptionPane.showMessageDialog (
              frame
            , "Installation is corrupted."
            , "Fatal Error"
            , JOptionPane.ERROR_MESSAGE
          );
          System.exit(1);
        }
        
        logArea.appendImpt( "To get started:\n" );
        // Targets starting with "qif" ask for the account name, other "q" and "ofx" targets ask
        // for destination account information, and the rest add nothing.
        logArea.append(     "- Use \'Settings\' to set preferences"
            + ((targetFormat.startsWith("q") || targetFormat.startsWith("ofx")) ?
                " and specify the " + (targetFormat.startsWith("qif") ? "account name" : "destination account information")
                : "")
                + ".\n"
        );
        logArea.append(     "- Use \'Convert\' to bring up the File Chooser and select a file\n" );
        // The qb target gets no suffix in the button text, while others read like "Convert to
        // ofx".
        final String destSuffix = targetFormat.equalsIgnoreCase("qb") ? "" : (" to " + targetFormat);
        if (flags.previewEnabled) {
            logArea.append(
                  "- From the File Chooser, select 'Preview' to bring up the Preview Screen.\n"
                + "- Use the selectors at the bottom of each column to specify the data in that column.\n"
            );
            if (targetFormat.equalsIgnoreCase("qb")) {
                logArea.append(
                      "- Press the 'Convert' button in the Preview screen to complete the conversion.\n"
                );
            } else {
                logArea.append(
                      "- Press the 'Create " + targetFormat + "' button in the Preview screen to create your ."
                    + targetFormat + " file.\n"
                );
            }
            logArea.append(
                  "  Run subsequent conversions of similar files by selecting 'Convert" + destSuffix + "' in the File Chooser.\n"
            );
        } else {
          logArea.append(
                "- Run the conversion by selecting 'Convert" + destSuffix
              + "' in the File Chooser.\n"
          );
        }
        if (importHandler != null) {
            logArea.append(
                  "- After conversion use \'Import\' to "
            );
            if (targetFormat.equalsIgnoreCase("qb")) {
                logArea.append(
                    "connect to QuickBooks Online via our web site and import transactions\n"
                );
            } else {
                logArea.appendln(
                    "open the " + targetFormat + " file with your finance application.\n"
                );
            }
        }
        logArea.appendImpt( "For more details, please refer to the Help File.\n\n" );

        // define image list to support resizing icons
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        int ix = 0;
        
        Image icon = null;
        java.net.URL location = null;
        // Each icon found is added and missing ones are skipped; the list is applied only when at
        // least two were found.
        for (ix=0; ix<3; ix++) {
            location = findResource(iconFiles[ix]);
            if (location != null) {
                icon = toolkit.createImage(location);
                iconImages.add(icon);
            }
        }
        
        if (iconImages.size() > 1) {
            frame.setIconImages(iconImages);
        }
        
        // Check trial status
        File askFile = com.cybemex.conv.ColumnSpec.locateDataFile("ask", false);
        // Runs only when the ask marker file exists and the rendered title is a trial one. "
        // Trial" and everything after it are cut from the visible title, while this.title keeps
        // the full text for Purchase.
        if (askFile != null && askFile.exists() && title.contains("Trial")) {
            frame.setTitle(title.substring(0, title.indexOf(" Trial")));
            showLicense();
        }
        
        // Check license status, except when running under a debugger
        if ( com.cybemex.util.CodeLocation.runningFromMarkedLocation() ) {
            new RecordCountWorker( com.cybemex.conv.ColumnSpec.lastSettingsFile ).execute();
        } else {
            String checkIDE = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
            if (checkIDE.indexOf("-agentlib:jdwp") <= 0) {
                new RecordCountWorker( com.cybemex.conv.ColumnSpec.lastSettingsFile ).execute();
            }
        }
        
        // Registered last, after the frame is fully built.
        frame.addWindowListener( new CloseHandler(this) );

    }
    
    //Shows the license dialog that fits the target
    private void showLicense() {

        // The qb target asks for credentials. On a non-null result it starts background validation
        // and stores the entered user name for the next dialog; settings must be non-null here.
        // Other targets show the modal license dialog.
        if (this.isQuickBooks) {
            LicenseDialog2 dialog = new LicenseDialog2(frame, settings.loadString("username", ""));
            LicenseInfo credentials = dialog.getResult();
            if (credentials != null) {
                new LicenseValidationWorker(
                      this
                    , com.cybemex.conv.ColumnSpec.lastSettingsFile
                    , inputFormat
                    , programName
                    , this.flags.pdfOutput
                    , credentials.userName
                    , credentials.password
                    , frame
                ).execute();
                this.settings.storeString("username", credentials.userName);
            }
        } else {
            LicenseDialog dialog
            = new LicenseDialog(
                                programName
                                , frame
                                , titleBuilder
                                , null
                              );
            Dimension dialogSize = dialog.getSize();
            Dimension frameSize = frame.getSize();
            Point loc = frame.getLocation();
            // Centered horizontally and placed at a quarter of the spare height. Example: a
            // 920x700 frame at (223, 34) with a 400x300 dialog gives (483, 134).
            dialog.setLocation((frameSize.width-dialogSize.width) / 2 + loc.x, (frameSize.height-dialogSize.height) / 4 + loc.y);
            dialog.setModal(true);
            dialog.setVisible(true);
        }
    }
    
    /**
     * Tries the system class path first. If that fails, it builds a file URL in the directory of
     * this class's code source without checking that the file exists, and returns null only if
     * that URL cannot be formed.
     */
    public final URL findResource(String imageName) {
        
        String mountPoint;
        String appFolder;
        URL location = null;
        
        location = ClassLoader.getSystemResource(imageName);
        if (location == null) {
            mountPoint = null;
            String path = ConverterFrame.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            try {
                // The code source path is URL-encoded (for example, spaces become %20), so it is
                // decoded before the string edits below.
                mountPoint = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A "/bin/" segment is collapsed, so "/p/bin/" becomes "/p/".
            mountPoint = mountPoint.replace("/bin/", "/");

            //Development layout keeps help files per program
            if (mountPoint.contains("H:/Alex/Dvlp/")) {
                // Folder trace: "csv2qbo" becomes "csv2ofx", and a name starting with "2" loses
                // that digit. Names containing "qxf2" or "qbocon" map to fixed folders.
                appFolder = programName.replace("qfx", "ofx");
                appFolder = appFolder.replace("qbo", "ofx");
                if (appFolder.contains("qxf2")) {
                    appFolder = "qxf2xxx";
                } else if (appFolder.startsWith("2")) {
                    appFolder = appFolder.substring(1);
                }
                if (programName.toLowerCase().contains("qbocon")) {
                    appFolder = "qboconnect";
                }
                mountPoint = mountPoint.replace("/Java/Convert", "/Java/" + appFolder + "/helpfiles");
            }

            try {
                // Plain concatenation: mountPoint must end with a separator for the name to land
                // inside that directory.
                location = new URL("file://" + mountPoint + imageName);
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return location;
        
    }


    /**
     * Writes the entire log text beside chosenFile with a .log extension, or to Error.log in the
     * working directory when chosenFile is null. A write failure shows a dialog unless cmdUseOnly
     * is set.
     */
    public final void saveLog(File chosenFile, boolean cmdUseOnly) {
        
        File itemFile = chosenFile == null ? new File("Error.log") : chosenFile;
        String firstName = itemFile.getAbsolutePath();
        int dot = firstName.lastIndexOf(".");
        // The extension is cut only when the last dot comes after the start of the file name.
        // Examples: "/d/in.qif" becomes "/d/in.log", "/d.x/in" becomes "/d.x/in.log", and
        // "/d/.cfg" becomes "/d/.cfg.log".
        firstName = firstName.substring(0, dot>firstName.lastIndexOf(File.separator)+1?dot:firstName.length());
        itemFile = new File( firstName + ".log" );
        String contents = logArea.getText();
        
        try {
            OutputStream out = new FileOutputStream( itemFile );
            // getBytes uses the platform default charset.
            out.write( contents.getBytes() );
            out.close();
        } catch(IOException ex) {
            if (!cmdUseOnly) {
                JOptionPane.showMessageDialog(
                    null
                    , "Check that log file is not open by another application such as Excel"
                    , "File Creation Error"
                    , JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }

    /* Get the frame */
    public final com.cybemex.util.ui.BoundsFrame getFrame() {
        return frame;
    }

    /* Get the log panel */
    public final LogPanel getLogPanel() {
        return logPanel;
    }

    /* Get the input chooser */
    public final JFileChooser getInputChooser() {
        return inputChooser;
    }

    public final void setLastFile(File value) {
        this.lastFile = value;
    }

    /**
     * Replaces lastFile with licenseFile when it is non-null and otherwise leaves it unchanged;
     * importFile plays no part.
     */
    public final void copyLicense(File licenseFile, File importFile) {
        if (licenseFile != null) lastFile = licenseFile;
    }

    public final File getLastFile() {
        return lastFile;
    }

    /**
     * Returns null when no file has been recorded yet; CloseHandler saves this value.
     */
    public final File getLastDir() {
        return lastFile == null ? null : lastFile.getParentFile();
    }

    public static String dateFormatName(boolean useUsFormat) {
        return useUsFormat ? "US date format" : "European date format";
    }

    @Override
    public final String getUserName() {
        // A negative level appends "+ " and a capitalized label to inputFormat itself, so the
        // change persists into later dialogs and repeats on every such call. A positive level with
        // preview allowed adds two space-joined labels to the returned string only.
        boolean determined = recognitionLevel < 0;
        if (determined) {
            inputFormat = inputFormat + "+ " + com.cybemex.util.TextUtil.capitalize(com.cybemex.util.TextUtil.eighthLabel);
        }
        String infix = recognitionLevel > 0 && allowPreview
            ? (com.cybemex.util.TextUtil.space + com.cybemex.util.TextUtil.ninthLabel
                + com.cybemex.util.TextUtil.space + com.cybemex.util.TextUtil.tenthLabel)
            : "";
        return inputFormat + infix;
    }

    @Override
    public final String getCompany() {
        // Needs trialDate from getPrefix and a release date at versionParts[1]. An empty trial
        // date leaves only the 13-month release age deciding which label is returned.
        LocalDate localDate = new LocalDate();
        //Expired when the trial date has passed or the release is older than 13 months
        boolean expired = (trialDate.length() > 0
                && com.cybemex.conv.util.LicenseReader.dateFromDays(trialDate).isBefore(localDate))
            || com.cybemex.util.DateParser.parse(versionParts[1]).plusMonths(13).isBefore(localDate);
        return com.cybemex.util.TextUtil.space + (expired
            ? com.cybemex.util.TextUtil.capitalize(com.cybemex.util.TextUtil.seventhLabel)
            : com.cybemex.util.TextUtil.capitalize(com.cybemex.util.TextUtil.sixthLabel));
    }

    @Override
    public final int countUsers(int level) {
        //Store in instance variable so matches formatted title
        recognitionLevel = level;
        // A nonzero level falls to 0 when text recognition is unavailable. The warning appears
        // only in that case and only when the marker path is also missing. The returned value is
        // what getUserName later tests.
        if (recognitionLevel != 0) {
            if (!com.cybemex.conv.ColumnSpec.isOcrAvailable()) {
                recognitionLevel = 0;
            }
            if (recognitionLevel == 0 && !com.cybemex.util.CodeLocation.markerPathExists()) {
                JOptionPane.showMessageDialog(
                      frame
                    , "PDF+ is not installed correctly\n." +
                      "  Text recognition can not be invoked.\n"
                    , "Warning"
                    , JOptionPane.ERROR_MESSAGE
                );
            }
        }
        return recognitionLevel;
    }
    
    @Override
    public final String getPrefix(String theTrialDate) {
        // Stored even when null or empty. A non-empty value is turned into a date by LicenseReader
        // and formatted with the Joda-Time pattern "MMM d, yyyy"; empty input yields "".
        this.trialDate = theTrialDate;
        return theTrialDate == null || theTrialDate.length() == 0 ? "" : com.cybemex.conv.util.LicenseReader.dateFromDays(theTrialDate).toString("MMM d, yyyy");
    }

    @Override
    public final String getSuffix(String theTrialDate) {
                    // Empty for a null or empty trial date. Otherwise the result joins the list
                    // separator, the raw trial date and two labels with spaces.
                    return theTrialDate == null || theTrialDate.length() == 0 ? "" :
            (   com.cybemex.util.TextUtil.listSeparator
                  + theTrialDate
                  + com.cybemex.util.TextUtil.space
                  + com.cybemex.util.TextUtil.fourthLabel
                  + com.cybemex.util.TextUtil.space
                  + com.cybemex.util.TextUtil.bPrefix
            );
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent evt) {

        // Dispatches on the action command string; unknown commands reach default and do nothing.
        String cmd = evt.getActionCommand();
        String selection = cmd;
        
        switch (selection) {
            case "Settings":
                try {
                    // Every option is reloaded from preferences before the dialog opens, so the
                    // dialog starts from the saved state rather than from earlier edits in memory.
                    convertOptions.suffix = settings.loadString("Template", "");

                    convertOptions.skipHeader = settings.loadBoolean("readusdates", true);
                    convertOptions.mergeSplits = settings.loadBoolean("writeusdates", true);
                    convertOptions.strictMode = settings.loadBoolean("switchsign", false);
                    convertOptions.delimiter = settings.loadString("CSVterminator", ",");
                    convertOptions.autoDetect = settings.loadBoolean("csvstruct", false);
                    convertOptions.useCurrency = settings.loadBoolean("decomposesplits", false);
                    convertOptions.suffix = settings.loadString("Template", null);
                    convertOptions.accountInfo = qifSettings;
                    convertOptions.pdfSettings = accountInfo;

                    //The dialog returns the edited options, or the original ones if nothing was edited
                    ProductDialog optionsConvertDialog
                        = new ProductDialog(frame, settings, this, null, fileType, inputFormat);
                    optionsConvertDialog.setVisible( true );
                    // post is null only when the dialog supplies neither an edited nor an original
                    // object; then nothing is stored.
                    com.cybemex.conv.util.ConversionOptions post = (com.cybemex.conv.util.ConversionOptions)
                                    (optionsConvertDialog.edited == null ?
                                     optionsConvertDialog.original : optionsConvertDialog.edited);
                    if (post == null) {
                        break;
                    }

                    // Each flag is written back under the key it was read from, plus
                    // "doQIFaccountname" from ignoreErrors.
                    settings.storeBoolean("readusdates", post.skipHeader);
                    settings.storeBoolean("writeusdates", post.mergeSplits);
                    settings.storeBoolean("switchsign", post.strictMode);
                    settings.storeBoolean("csvstruct", post.autoDetect);
                    settings.storeBoolean("decomposesplits", post.useCurrency);
                    settings.storeBoolean("doQIFaccountname", post.ignoreErrors);
                    settings.storeString("CSVterminator", post.delimiter);
                    // The template is kept only for preview-capable products; null is stored as an
                    // empty string.
                    if (flags.previewEnabled) {
                        convertOptions.suffix = post.suffix;
                        settings.storeString("Template", convertOptions.suffix == null ? "" : convertOptions.suffix);
                    }

                    // The account objects are read back from convertOptions rather than from post.
                    // The switch sign from post is then copied into the QIF settings before
                    // saving.
                    this.accountInfo = convertOptions.pdfSettings;
                    this.qifSettings = convertOptions.accountInfo;
                    this.qifSettings.setSwitchSign(post.strictMode);
                    this.qifSettings.save(settings);
                    if (flags.pdfOutput) {
                        this.accountInfo.save(settings);
                    }
                } catch ( Exception ex ) {
                    // Any failure, including a null settings store, is only printed, and the
                    // remaining stores are skipped.
                    ex.printStackTrace();
                }
                break;
                
            case "Contents":
            case "Help":
                // helpFile starts as "<program>.htm"; nothing opens when findResource returns
                // null.
                java.net.URL location = findResource(helpFile);

                if ( location != null ) {
                    new HelpWindow(
                             inputFormat
                             , location
                             , iconImages
                           );
                }
                break;
          
            case "Clear Log":
                JDialog.setDefaultLookAndFeelDecorated(true);
                int response = JOptionPane.showConfirmDialog (
                      frame
                    , "Clear the log?"
                    , "Confirm"
                    , JOptionPane.YES_NO_OPTION
                    , JOptionPane.QUESTION_MESSAGE
                );
                // Answering No returns from the method at once; Yes resets the log to just the
                // header.
                if (response != JOptionPane.YES_OPTION) {
                  return;
                } else {
                  logArea.setText("");
                  logArea.append( logHeader );
                }
                break;

            case "Save Log":
                // The chooser opens at lastFile, or at its default directory when lastFile is
                // null.
                JFileChooser chooser = new JFileChooser(lastFile);

                chooser.setDialogTitle("Save log file");
                ExtensionFileFilter filter = new ExtensionFileFilter("log");
                chooser.setFileFilter(filter);
                chooser.setToolTipText("");
                int choice = chooser.showSaveDialog(frame);
                if (choice == JFileChooser.APPROVE_OPTION) {
                    File output = chooser.getSelectedFile();
                    // A name without ".log" gets it appended, so "run" becomes "run.log". saveLog
                    // then strips and re-adds the extension, writing that same path.
                    if (!output.getName().toLowerCase().contains(".log")) {
                        output = new File(output.getParent(), output.getName() + ".log");
                    }
                    if (output.exists()) {
                        JDialog.setDefaultLookAndFeelDecorated(true);
                        response = JOptionPane.showConfirmDialog (
                            null
                            , "Are you sure you want to override " + output + "?"
                            , "Confirm"
                            , JOptionPane.YES_NO_OPTION
                            , JOptionPane.QUESTION_MESSAGE
                        );
                        // Declining the overwrite leaves the log unsaved.
                        if (response != JOptionPane.YES_OPTION) { 
                            break; 
                        }
                    }
                    saveLog(output, false);
                }
                break;

            case "Exit":
                // Exits without a window-closing event, so CloseHandler does not save the session
                // on this path.
                System.exit(0);
                break;

            case "License":
                showLicense();
                break;

            case "Web Site":
					try {
						// Opens the vendor site with campaign tags naming the program; a browser
						// failure is only printed.
						Desktop.getDesktop().browse(URI.create("https://www.vendor.example/?utm_source=converter&utm_medium=licensed&utm_campaign=" + programName.toLowerCase()));
					} catch (java.io.IOException dte) {
						System.out.println(dte.getMessage());
					}
                break;

            case "Import":
                // Import from this frame only reports that a conversion is needed first.
                JOptionPane.showMessageDialog(
                      frame
                    , "Please convert a file before running Import "
                    , "Error"
                    , JOptionPane.ERROR_MESSAGE
                );
                break;
                
            case "About":
                AboutDialog dialog = new AboutDialog(
                    frame
                    , inputFormat
                    , versionParts[0]
                    , frame.getTitle()
                    , programName
                );
                Dimension dialogSize = dialog.getSize();
                Dimension frameSize = frame.getSize();
                Point loc = frame.getLocation();
                // Centered both ways over the frame, unlike the license dialog's quarter-height
                // placement.
                dialog.setLocation((frameSize.width-dialogSize.width) / 2 + loc.x, (frameSize.height-dialogSize.height) / 2 + loc.y);
                dialog.setModal(true);
                dialog.setVisible(true);
                break;

            case "Purchase":
                try { 
                    // Uses the full title kept in this.title, not the visible title that may have
                    // been trimmed.
                    Desktop.getDesktop().browse(URI.create(purchaseUrl(this.title)));
                } catch (java.io.IOException dte) {
                    System.out.println(dte.getMessage());
                }
                break;
            
            default:
                break;
        }

    }
    
    /**
     * Builds the shop link from the words of the title. Example: "Abc Convert Pro PDF+" gives path
     * "Abc-convert-pro-plus" and campaign "Abcpro". A title with fewer than three words gets no
     * pro part.
     */
    public static String purchaseUrl(String title) {
        String[] parts = title.split(" ");
        String infix = parts.length > 2 && parts[2].equalsIgnoreCase("Pro") ? "pro" : "";
        return "https://www.vendor.example/shop/"
            + parts[0] + "-convert" + (infix.length() > 0 ? ("-" + infix) : "") + (title.contains("PDF+") ? "-plus" : "")
            + "/?utm_source=converter&utm_medium=trial&utm_campaign="
            + parts[0] + infix;
    }

    @Override
    public final String getEmail() {
        // Returns the release-date piece of the version string.
        return this.versionParts[1];
    }
}
