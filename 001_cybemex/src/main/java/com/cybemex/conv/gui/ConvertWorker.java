package com.cybemex.conv.gui;

import com.cybemex.conv.ConversionEngine;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.ConversionCallback;
import com.cybemex.conv.util.TransactionSummary;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Runs the conversion engine in a background thread
 * and updates a progress window.
 */
public final class ConvertWorker extends SwingWorker implements BKProgressUpdate {

	/** currently active progress window*/
	ProgressWindow progressWindow;
	/** thread call-back object */
	ConversionCallback callback;
	/** single writer instance that is closed when the worker is done */
	static QTWriter writer = null;
	private ConversionEngine converter;
	private TransactionSummary result;
	
	/** 
	 * @param convert conversion engine instance
	 */
	public ConvertWorker(ConversionEngine convert) {
		converter = convert;
	}

    /**
     * Executed in event dispatching thread after worker completes content.
     * Close the writer, dismiss the progress window and notify the callback
     */
    @Override
    public final void done() {
    	// The writer is static, so it is shared by all workers and closed by whichever one
    	// finishes.
    	if (writer != null) {
    		writer.closeOutput(null);
    	}
    	// done() runs on the event dispatch thread, so the progress window can be disposed here
    	// directly.
    	if (progressWindow.frame != null)
    		progressWindow.frame.dispose();
    	// The callback is notified last, after the output is closed and the window is gone.
    	if (callback != null)
    		callback.onComplete();
    }
    
    /**
     * Updates the progress value of this worker
     */
    @Override
    public final void updateProgress(int percent) {
    	// Forwards engine progress to SwingWorker, which fires a "progress" property change to
    	// listeners.
    	super.setProgress(percent);
    }
    
    /**
     * @return the progress bar of the active progress window
     */
    public final JProgressBar getProgressBar() {
    	// Fails if no progress window has been assigned before this is called.
    	return progressWindow.progressBar();
    }

    @Override
    public final void setIndeterminate(boolean t) {
    	JProgressBar b;
    	// The bar is always set determinate, whatever the argument asks for.
    	if ((b = progressWindow.progressBar()) != null)
    		b.setIndeterminate(false);
    }

    @Override
    public final void setTitle(String title) {
    	JFrame f;
    	ProgressWindow p = progressWindow;
    	if ((f = p.frame) != null)
    		f.setTitle(title);
        return;
    }

    /**
     * Default entry to the conversion process which is called when SwingWorker executes.
     */
    @Override
	public final Object doInBackground() {
    	// Runs on the worker thread with the shared static writer; the summary is kept so it stays
    	// available after completion.
    	result = converter.Convert(writer, this);
    	return result;
    }
}
