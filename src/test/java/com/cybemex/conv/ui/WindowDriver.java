package com.cybemex.conv.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds the window's buttons and dialogs for the window tests. */
public final class WindowDriver {

	/**
	 * Depth-first search for the first button whose text equals `text` exactly; null when none
	 * matches.
	 */
	public static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Returns the first descendant of `c` that is an instance of `type`, searching depth-first, or
	 * null. `c` itself is never checked.
	 */
	public static <T> T component(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = component((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Waits up to ten seconds for a showing window of the type, or a showing window holding one. */
	public static <T> T showing(Class<T> type) throws InterruptedException {
		// 100 tries 100 ms apart. Callers assert the result is not null, so a window that never
		// appears fails the test.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Disposed or hidden windows still returned by getWindows are skipped.
				if (!w.isShowing())
					continue;
				if (type.isInstance(w))
					return type.cast(w);
				T t = component(w, type);
				if (t != null)
					return t;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Presses the window's Settings button and waits for its dialog. */
	public static AccountSettingsDialog openSettings(ConverterWindow window) throws InterruptedException {
		// Queued rather than waited on, so showing can poll for the dialog while it is open.
		SwingUtilities.invokeLater(() -> window.actionPerformed(new ActionEvent(window, 0, "Settings")));
		return showing(AccountSettingsDialog.class);
	}
}
