/*
 * Opens a per-app user preference node and saves the last file, the last directory and the window
 * bounds into it, flushing at the end.
 */
package com.cybemex.conv.util;

public final class SessionPrefs {
	public static int 	SPACE_CODE = 32;
	private static int 	PUNCT_CODE = 33;
	public static int 	NEWLINE_CODE = 10;
	public static int	recentLimit = 5;
	
	/**
	 * Settings live under the user preference node "com/cybemex/" plus the app name. For example,
	 * "conv" gives "com/cybemex/conv".
	 */
	public static com.cybemex.util.PreferenceStore openPrefs(String app) {
		// The node hangs under the user root, so settings are kept per user.
		com.cybemex.util.PreferenceStore p = 
		new com.cybemex.util.ui.PreferencesStore(
				java.util.prefs.Preferences.userRoot().node("com/cybemex/" + app));
		return p;
	}
	
	public static void saveSession(com.cybemex.util.PreferenceStore ps, com.cybemex.util.Bounds wb, 
			java.io.File activeInputDir, java.io.File currentNewFile) {
		if (ps == null)
			return;
		// File.length returns 0 for a missing or empty file, so such a file is not stored and the
		// previous value is left as it was.
		if (currentNewFile != null && currentNewFile.length() > 0)
			ps.storeString("lastfile", currentNewFile.getAbsolutePath());
		if (activeInputDir != null && activeInputDir.length() > 0)
			ps.storeString("lastdir", activeInputDir.getAbsolutePath());
		if (wb != null) {
			ps.storeInt("lastbounds_x", wb.x);
			ps.storeInt("lastbounds_y", wb.y);
			ps.storeInt("lastbounds_width", wb.width);
			ps.storeInt("lastbounds_height", wb.height);				
		}
		ps.flush();		
	}
}
