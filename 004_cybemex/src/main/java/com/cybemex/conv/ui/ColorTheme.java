/*
 * Installs the look and feel. On Windows it builds a JTattoo Aero theme from the colour fields and
 * fixed RGB triplets and activates it; on other systems it uses the platform's system look and
 * feel; any failure is printed.
 */
package com.cybemex.conv.ui;

import com.jtattoo.plaf.aero.AeroLookAndFeel;

import java.util.Properties;

import javax.swing.UIManager;

public final class ColorTheme {

	
	/**
	 * Public and mutable, so other classes can read or change these; of the three, applyTheme
	 * reads only backgroundColor.
	 */
	public static int accentColor = 0x359020;
	public static int highlightColor = 0x4DA93A;
	public static int backgroundColor = 0xF7F7F4;

	/**
	 * Packed RGB values that colorToString turns into theme property strings.
	 */
	private static int titleForegroundColor = 0x283525;
	private static int inactiveTitleForegroundColor = 0x4E5F4B;
	private static int frameColor = 0x91A2B3;
	private static int borderColor = 0x174B3E;
	private static int selectionColor = 0xCEDBDE;
	private static int controlLightColor = 0x257A93;
	private static int controlDarkColor = 0x1B596B;
	private static int controlShadowColor = 0x1A8879;
	private static int buttonLightColor = 0xE6EEF0;
	private static int buttonDarkColor = 0xE6EEF0;
	private static int controlBackgroundColor = 0xCCCCCC;

	// formats an RGB value as "r g b"
	private static String colorToString(int x) {

		// Shifts out the red, green and blue bytes: 0x102030 becomes "16 32 48", the
		// space-separated form every theme property here uses.
		return (((x >> 16) & 0xFF) + " ") + (((x >> 8) & 0xFF) + " ")
				+ ((x & 0xFF) + "");
	}


	/**
	 * UIManager changes apply to components created afterwards; components that already exist keep
	 * their earlier look until they are updated.
	 */
	public static void applyTheme() {
		
		try {

			String OS;
			// Only os.name values starting with Windows get the custom Aero theme.
			if ((OS = System.getProperty("os.name")).startsWith("Windows")) {

				// Each entry maps a JTattoo theme property name to an "R G B" string.
				Properties props = new Properties();
				
				props.put("backgroundColor", colorToString(backgroundColor));
				props.put("backgroundColorLight", "0 255 0");
				props.put("backgroundColorDark", "0 255 0");
				props.put("alterBackgroundColor", "0 255 0");
				props.put("frameColor", colorToString(frameColor));
				
				props.put("windowTitleForegroundColor", colorToString(titleForegroundColor));
				props.put("windowTitleBackgroundColor", "0 255 0");
				props.put("windowTitleColorLight", colorToString(backgroundColor));
				props.put("windowTitleColorDark", colorToString(borderColor));
				
				
				props.put("windowBorderColor", colorToString(borderColor));
				props.put("windowInactiveTitleForegroundColor", colorToString(inactiveTitleForegroundColor));
				props.put("windowInactiveTitleBackgroundColor", "0 255 0");
				props.put("windowInactiveTitleColorLight", "0 255 0");
				props.put("windowInactiveTitleColorDark", "196 196 196");
				props.put("windowInactiveBorderColor", "128 128 128");
				
				props.put("rolloverColor", "0 255 0");
				props.put("rolloverColorLight", "0 255 0");
				props.put("rolloverColorDark", "0 255 0");
				
				props.put("controlColorLight", colorToString(controlLightColor));
				props.put("controlColorDark", colorToString(controlDarkColor));
				props.put("controlHighlightColor", colorToString(borderColor));
				props.put("controlShadowColor", colorToString(controlShadowColor));
				props.put("controlDarkShadowColor", "255 0 0");
				props.put("controlBackgroundColor", colorToString(controlBackgroundColor));
				props.put("selectionBackgroundColor", colorToString(selectionColor));
				props.put("selectionForegroundColor", "0 0 0");
				props.put("toolbarBackgroundColor", "255 0 0");
				props.put("toolbarColorLight", "255 0 0");
				props.put("toolbarColorDark", "255 0 0");
				props.put("tabAreaBackgroundColor", "255 0 0");
				props.put("tabSelectionForegroundColor", "255 0 0");
				props.put("desktopColor", "255 0 0");
				
				
				props.put("buttonBackgroundColor", "128 0 0");
				props.put("buttonColorLight",    colorToString(buttonLightColor));
				props.put("buttonColorDark", colorToString(buttonDarkColor));
				props.put("menuBackgroundColor", "128 0 0");
				props.put("menuSelectionForegroundColor", "128 0 0");
				props.put("menuSelectionBackgroundColor", "128 0 0");
				props.put("menuColorLight", "128 0 0");
				props.put("menuColorDark", "128 0 0");
				
				// The theme is set before the Aero class is installed, so Aero starts with these
				// properties.
				AeroLookAndFeel.setCurrentTheme(props);
						
				UIManager.setLookAndFeel("com.jtattoo.plaf.aero.AeroLookAndFeel");

			} else {
				// pick default theme if running elsewhere
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}


		} catch (Exception e) {
			// An exception from either branch, such as a missing look-and-feel class, is printed,
			// and UIManager keeps its previous look and feel.
			e.printStackTrace();
		}
	}



}
