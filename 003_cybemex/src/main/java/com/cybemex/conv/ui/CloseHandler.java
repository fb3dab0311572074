/*
 * When the window is closing, saves the owner's preferences, captured frame bounds, last directory
 * and last file through SessionPrefs.
 */
package com.cybemex.conv.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseHandler extends WindowAdapter {

  private ConverterFrame owner;

	CloseHandler(ConverterFrame w) {
		this.owner = w;
	}

  @Override
  public final void windowClosing( WindowEvent e ) {
	com.cybemex.conv.util.SessionPrefs.saveSession(this.owner.settings, this.owner.frame.captureBounds(), this.owner.getLastDir(), this.owner.getLastFile());
  }
}
