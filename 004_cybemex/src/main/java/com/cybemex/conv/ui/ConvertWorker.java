/*
 * Runs a converter on a Swing background thread and reports progress through the BKProgressUpdate
 * methods. doInBackground passes the static writer and this worker to Convert and returns the
 * resulting Integer array, which callbacks fetch with get(). done then closes the writer, disposes
 * the progress frame and calls the callback. window must be set before done or any progress method
 * runs.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.BaseConverter;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.Callback;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * backgrounds the conversion
 */
public final class ConvertWorker extends SwingWorker implements
                BKProgressUpdate {

	ReadProgressPanel window;
	Callback callback;
	/**
	 * Static and package-visible, so every worker converts into the same writer.
	 */
	static QTWriter writer;
	
	private BaseConverter converter;
	private Integer[] results;

	/**
	 * @param converter run on the worker thread
	 */
	public ConvertWorker(BaseConverter converter) {

		this.converter = converter;
	}

	@Override
	public final void done() {
			
		if (writer != null)
			writer.closeOutput(null);
			
		if (this.window.dialogFrame != null)
			window.dialogFrame.dispose();
		
		if (callback != null)
			callback.onDone();
	}

	/* (non-Javadoc)
	 * @see com.cybemex.conv.util.BKProgressUpdate#updateProgress(int)
	 */
	@Override
	public final void updateProgress(int progress) {

		// SwingWorker.setProgress accepts only 0 to 100 and fires a "progress" property change on
		// the event thread.
		super.setProgress(progress);
	}
	
	public final JProgressBar getProgressBar() {
		
		return window.getProgressBar();
	}
	
	/* (non-Javadoc)
	 * @see com.cybemex.conv.util.BKProgressUpdate#finishProgress(boolean)
	 */
	@Override
	public final void finishProgress(boolean indeterminate) {
		
		JProgressBar pb;
		if ((pb = window.getProgressBar()) != null) {
			
			pb.setIndeterminate(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.cybemex.conv.util.BKProgressUpdate#setWindowTitle(java.lang.String)
	 */
	@Override
	public final void setWindowTitle(String bufferTitle) {
		
		JFrame frame;
		if ((frame = window.dialogFrame) != null)
			frame.setTitle(bufferTitle);
	}

	
	@Override
	public final Object doInBackground() {
		
		results = converter.Convert(writer, this);
		
		return results;
	}

	
}
