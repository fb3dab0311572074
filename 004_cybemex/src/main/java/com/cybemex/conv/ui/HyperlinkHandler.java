package com.cybemex.conv.ui;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens a link of the trial notice in the browser when it is clicked.
 */
public class HyperlinkHandler implements HyperlinkListener {
	private final TrialNotice notice;

	public HyperlinkHandler(TrialNotice notice) {
		this.notice = notice;
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// A link whose URL is null is ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
			try {
				Desktop.getDesktop().browse(e.getURL().toURI());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
