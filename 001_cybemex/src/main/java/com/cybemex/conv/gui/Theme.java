/*
 * Holds the application's colours as 0xRRGGBB integers, plus derived Color objects and HTML colour
 * attributes for other UI code. applyTheme installs a JTattoo Aero theme built from these values
 * on Windows, and the system look and feel elsewhere. It should run before components are created,
 * since an existing component keeps its old look until its UI is updated.
 */
package com.cybemex.conv.gui;

import com.jtattoo.plaf.aero.AeroLookAndFeel;

import java.awt.Color;
import java.util.Properties;

import javax.swing.UIManager;

/// <summary>
/// Theme customizations for java
/// </summary>
public final class Theme {
	private static int tealShade = 0x009949;
	private static int menuHighlightShade = 0x00843c;
	public static int defaultColorValue = 0x663399;
	private static int panelBorderShade = 0x6b46a3;
	private static int highlightShade = 0x99CC; 		//marine blue
	private static int toolbarShade = 0x036bab; 
	private static int accentRed = 0xcc0000;
	private static int accentOrange = 0xffcc00;
	private static int accentDarkRed = 0xea6400;
	private static int focusShade = 0x474b4c;
	private static int frameShade = 0x9ba4a7;
	private static int disabledShade = 0xbec9cc;
	private static int controlShade = 0xe3e7e8;
	public static int backgroundShade= 0xf8fafa;		//light white
	private static int lightShade = 0xe3f1fa;
	private static int darkShade = 0x474b4c;
	/**
	 * These aliases copy values once during static initialisation; changing the source field later
	 * does not change them.
	 */
	public static int primaryColor = tealShade;
	public static int menuSelectionColor = menuHighlightShade;
	public static int defaultColor = defaultColorValue;
	public static int controlColor = panelBorderShade;
	private static int titleForegroundColor = 0x283525;
	private static int inactiveTitleColor = 0x4e5f4b;
	private static int selectionShade = highlightShade;
	private static int whiteColor = 0xffffff;
	private static int controlBackgroundShade = 0xCCCCCC;		
	private static int rolloverPrimaryColor = tealShade;
	private static int rolloverDarkColor = menuHighlightShade;
	public static int toolbarColor = toolbarShade;
	private static int rolloverLightColor = accentDarkRed;
	private static int pressedForeground = accentRed;
	/**
	 * Adding 0xff000000 sets the alpha byte to 255, so the colour is opaque; for example 0x123456
	 * becomes 0xff123456. This holds only while the value fits in 24 bits.
	 */
	public static Color backgroundColorObject = new Color (0xff000000 + toolbarColor, true);
	public static Color rolloverColorObject = new Color (0xff000000 + rolloverLightColor, true);
	public static Color pressedColorObject = new Color (0xff000000 + pressedForeground, true);
	public static Color accentColorObject = new Color (0xff000000 + accentOrange, true);
	public static Color lightColorObject = new Color (0xff000000 + lightShade, true);
	public static Color darkColorObject = new Color (0xff000000 + darkShade, true);
	public static int whiteValue = 0xffffff;
	public static int shadowValue = 0x1fa391;
	/**
	 * "%06x" zero-pads to six lowercase hex digits, so 0xab gives the text color="#0000ab" for use
	 * inside an HTML tag.
	 */
	public static String redHtmlColor = "color=\"#" + String.format("%06x", accentRed) + "\"";
	public static String tealHtmlColor = "color=\"#" + String.format("%06x", tealShade) + "\"";
	public static String darkRedHtmlColor = "color=\"#" + String.format("%06x", accentDarkRed) + "\"";
	
	/**
	 * Splits the value into its red, green and blue bytes in decimal, separated by spaces; for
	 * example 0x123456 gives "18 52 86".
	 */
	private static String toRgbString(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		return r + " " + g + " " + b;
	}
	/// <summary>
	/// Applies the custom Aero theme on Windows and the system look and feel elsewhere
	/// </summary>
	public static void applyTheme() {
		try {
			String os = System.getProperty("os.name");
			// The custom theme applies only when the OS name starts with "Windows"; every other
			// platform uses the native look and feel.
			if (os.startsWith("Windows")) {
				Properties props = new Properties();
			    // Each colour property takes three space-separated decimal components, the form
			    // toRgbString produces.
			    props.put("backgroundColor", toRgbString(backgroundShade));
			    props.put("backgroundColorLight", "0 255 0");
			    props.put("backgroundColorDark", "0 255 0");
			    props.put("alterBackgroundColor", "0 255 0");
			    props.put("frameColor", toRgbString(frameShade));
			    props.put("windowTitleForegroundColor", toRgbString(titleForegroundColor));
			    props.put("windowTitleBackgroundColor", "0 255 0");
			    props.put("windowTitleColorLight", toRgbString(backgroundShade));
			    props.put("windowTitleColorDark", toRgbString(focusShade));
			    props.put("windowBorderColor", toRgbString(frameShade));
			    props.put("windowInactiveTitleForegroundColor", toRgbString(inactiveTitleColor));
			    props.put("windowInactiveTitleBackgroundColor", "0 255 0");
			    props.put("windowInactiveTitleColorLight", "0 255 0");
			    props.put("windowInactiveTitleColorDark", "196 196 196");
			    props.put("windowInactiveBorderColor", toRgbString(controlShade));
			    props.put("rolloverColorLight", toRgbString(rolloverPrimaryColor));
			    props.put("rolloverForegroundColor", toRgbString(backgroundShade));
			    props.put("rolloverColorDark", toRgbString(rolloverDarkColor));
			    props.put("pressedForegroundColor", toRgbString(backgroundShade));
			    props.put("controlColorLight", toRgbString(frameShade)); 
			    props.put("controlColorDark", toRgbString(controlShade));
			    props.put("disabledForegroundColor", toRgbString(disabledShade));
			    props.put("controlHighlightColor", toRgbString(highlightShade));
			    props.put("controlShadowColor", toRgbString(highlightShade));
			    props.put("controlDarkShadowColor", "255 0 0");
			    props.put("controlBackgroundColor", toRgbString(controlBackgroundShade));
			    props.put("selectionBackgroundColor", toRgbString(selectionShade));
			    props.put("selectionForegroundColor", toRgbString(whiteColor));
			    props.put("toolbarBackgroundColor", "0 255 0");
			    props.put("toolbarColorLight", "0 255 0");
			    props.put("toolbarColorDark", "0 255 0");
			    props.put("tabAreaBackgroundColor", "0 255 0");
			    props.put("tabSelectionForegroundColor", "0 255 0");
			    props.put("desktopColor", "0 255 0");
			    props.put("buttonBackgroundColor", "255 0 0");
			    props.put("buttonColorLight", toRgbString(controlShade));
			    props.put("buttonColorDark", toRgbString(frameShade));
			    props.put("menuBackgroundColor", toRgbString(backgroundShade));
			    props.put("menuSelectionForegroundColor", "0 0 255");
			    props.put("menuSelectionBackgroundColor", toRgbString(menuHighlightShade));
			    props.put("menuColorLight", "255 0 0");
			    props.put("menuColorDark", "255 0 0");
			    props.put("shadowColor", "0 0 255");
			    props.put("focusColor", toRgbString(focusShade));
			    props.put("focusCellColor", toRgbString(selectionShade));
			    props.put("drawSquareButtons", "off");
			    props.put("logoString", "SampleLedger");
			    
			    // The theme properties are set before the look and feel is installed, so they are
			    // in place when Aero initialises.
			    AeroLookAndFeel.setCurrentTheme(props);
			    UIManager.setLookAndFeel("com.jtattoo.plaf.aero.AeroLookAndFeel");
			} else {
				// The Windows-only properties above are not used on this path.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			
			Properties props = new Properties();
		    props.put("logoString", "SampleLedger");		
		}
		catch (Exception e) {
			// Any failure, such as the look-and-feel class being missing, is only printed, and
			// Swing keeps whatever look and feel was already active.
			e.printStackTrace();
		}
	}
}
