package com.cybemex.conv.ui;

import java.io.IOException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Follows a link of the help page inside the help window; Contents goes back to the start page.
 */
final class HelpLinkListener implements HyperlinkListener {
	private final HelpWindow window;

	HelpLinkListener(HelpWindow window) {
		this.window = window;
	}

	@Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		// Hover events are ignored; only a click changes the page.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				window.editorPane.setPage(e.getURL());
			} catch (IOException ioe) {
				// If loading fails, the current page stays shown.
				ioe.printStackTrace();
			}
		}
	}
}
