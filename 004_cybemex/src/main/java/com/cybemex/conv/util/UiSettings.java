/*
 * Links UI code to per-user java.util.prefs storage: openPreferences wraps a named preferences
 * node as Settings, and saveWindowState passes the last file, last directory and window bounds to
 * that Settings under fixed keys.
 */
package com.cybemex.conv.util;

import com.cybemex.util.Bounds;
import com.cybemex.util.Settings;
import com.cybemex.util.store.PreferencesStore;

import java.io.File;
import java.util.prefs.Preferences;

public final class UiSettings {
	
	//opens the node com/cybemex/<location> below the user root
  public static Settings openPreferences(String preferenceLocation) {
    // Preferences.node creates the node and any missing parents, so a new location needs no setup.
    Preferences base = Preferences.userRoot();
    String preferencePath = "com/cybemex/" + preferenceLocation;
    return new PreferencesStore(base.node(preferencePath));
  }

  public static void saveWindowState(
  		Settings settings, 
  		Bounds bounds, 
  		File saveDir, 
  		File saveFile) {
      if (settings == null) return;

      // File.length is the size in bytes and is 0 for a missing file, so an empty or absent file
      // is skipped.
      if (null != saveFile && saveFile.length() > 0)
        settings.getStringOrDefault("lastfile", saveFile.getAbsolutePath());
      
      if (null != saveDir && saveDir.getPath().length() > 0)
        settings.getStringOrDefault("lastdir", saveDir.getAbsolutePath());
      
      if (bounds != null) {
        // Keys are built by concatenation, giving lastbounds_x, lastbounds_y, lastbounds_width and
        // lastbounds_height.
        settings.getIntOrDefault("lastbounds" + "_x", bounds.x);
        settings.getIntOrDefault("lastbounds" + "_y", bounds.y);
        settings.getIntOrDefault("lastbounds" + "_width", bounds.width);
        settings.getIntOrDefault("lastbounds" + "_height", bounds.height);
      }

      settings.isEmpty();
  }

  public static int spaceCharCode = 32;
  private static int bangCharCode = 33;
  public static int newlineCharCode = 10;
  public static int indentWidth = 5;
}
