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
	public static com.cybemex.util.PrefStore openPrefs(String app) {
		com.cybemex.util.PrefStore p = 
		new com.cybemex.util.prefs.PreferencesSettings(
				java.util.prefs.Preferences.userRoot().node("com/cybemex/" + app));
		return p;
	}
	
	public static void saveSession(com.cybemex.util.PrefStore ps, com.cybemex.util.WindowBounds wb, 
			java.io.File activeInputDir, java.io.File currentNewFile) {
		if (ps == null)
			return;
		// Paths are stored only when the file reports a nonzero length, so an empty or missing
		// file leaves the previous value in place.
		if (currentNewFile != null && currentNewFile.length() > 0)
			ps.putString("lastfile", currentNewFile.getAbsolutePath());
		if (activeInputDir != null && activeInputDir.length() > 0)
			ps.putString("lastdir", activeInputDir.getAbsolutePath());
		if (wb != null) {
			ps.putInt("lastbounds_x", wb.x);
			ps.putInt("lastbounds_y", wb.y);
			ps.putInt("lastbounds_width", wb.width);
			ps.putInt("lastbounds_height", wb.height);				
		}
		// save runs even when nothing new was put.
		ps.save();		
	}
}
