/*
 * When the main window is closing, saves the settings, a snapshot of the frame bounds, and the
 * last directory and file through UiSettings.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.UiSettings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowClosingListener extends WindowAdapter {
	private ConverterWindow w;

	MainWindowClosingListener(ConverterWindow w) {
		this.w =w;
	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		UiSettings.saveWindowState(w.settings, w.frame.snapshotBounds(), w.getLastDir(), w.getLastFile());
	}
}
