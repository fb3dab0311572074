/*
 * Starts a ConvertWorker and, when given a window, shows a small frame with a progress bar over
 * it. The constructor registers itself as the worker's property listener, gives the worker itself,
 * the callback and the writer, and then executes it. Progress events switch the bar from
 * indeterminate to the reported value. awaitResult polls the worker once a second until it is
 * done, reads its Integer array and disposes the frame.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.util.Callback;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress panel shown while the worker reads a file
 */
public final class ReadProgressPanel extends JPanel implements PropertyChangeListener {
	private JProgressBar progressBar  = null;
	public JFrame dialogFrame = null;
	private ConvertWorker worker;

	public ReadProgressPanel(Container window, ConvertWorker worker, QTWriter qwriter, LogTextPane errors, Callback callback) {
		super(new BorderLayout());
		
		this.worker = worker;

		// With a null window, no bar or frame is built, but the worker still runs.
		if (window != null) {
			progressBar = new JProgressBar(0, 100);
			progressBar.setValue(0);
			progressBar.setStringPainted(true);
	
			JPanel panel = new JPanel();
			panel.add(progressBar);
			add(panel, BorderLayout.PAGE_START);
			setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	
			// Create and set up the window.
			dialogFrame = new JFrame("Reading file                            ");
			dialogFrame.setDefaultCloseOperation(
					JFrame.DISPOSE_ON_CLOSE);
			dialogFrame.setResizable(false);
			this.setOpaque(true); // content panes must be opaque
			dialogFrame.setContentPane(this);
			Dimension dlgSize = new Dimension(300, 110);
			dialogFrame.setMinimumSize(dlgSize);

			Dimension size = window.getSize();
			Point loc = window.getLocation();
			// A window with no size leaves the frame unpositioned and never shown. For an 800x600
			// window at (100,50), the frame is placed at x=(800-300)/2+100=350 and
			// y=(600-110)/2+50=295.
			if (size.width>0 && size.height>0) {
				dialogFrame.setLocation(
						(size.width-dlgSize.width)/2 + loc.x,
						(size.height-dlgSize.height)/2 + loc.y);
	
				if (window instanceof JFrame) {
					dialogFrame.setIconImage(((JFrame)window).getIconImage());
				}
				
				// Display the window.
				dialogFrame.pack();
				dialogFrame.setVisible(true);
				// The bar stays indeterminate until the first progress event arrives.
				progressBar.setIndeterminate(true);
			}
		}

		// listener added to worker
		this.worker.addPropertyChangeListener(this);

		// The worker's fields are all set before execute, so the background task sees them from
		// its start.
		this.worker.window =  this;
		this.worker.callback =  callback;
		this.worker.writer =  qwriter;
		this.worker.execute();

	}
	
	/**
	 * Wait for worker thread to finish
	 */
	public Integer[] awaitResult() {
		// Blocks the calling thread, checking once per second.
		while (!worker.isDone()) {
			ColumnSpec.sleepMillis(1000);
		}
		// Stays null if get throws, and the exception is only printed.
		Integer result[] = null;
	    try {
	    	result = (Integer[]) worker.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("        removing progressbar");
		if (dialogFrame != null) {
			dialogFrame.dispose();
		}
		// Cleared even when no frame was built, so a second call finds nothing to dispose.
		dialogFrame = null;
		System.out.println("        removed progessbar");
		
		return result;
	}


	 /**
     * Monitor the bar's progress property
     */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only progress events change the bar, and only when a bar was built.
		if ("progress" == evt.getPropertyName() && progressBar != null) {
			int progress = (Integer) evt.getNewValue();
			progressBar.setIndeterminate(false);
			progressBar.setValue(progress);
		}
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}
}
