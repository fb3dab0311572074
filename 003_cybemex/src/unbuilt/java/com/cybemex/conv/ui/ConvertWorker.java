/*
 * Runs an ImportConverter on a SwingWorker thread with the shared static writer and forwards
 * converter progress to the worker's progress property. When finished, it closes the writer,
 * disposes the progress window and notifies the callback.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.ImportConverter;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.util.ActionCallback;
import com.cybemex.conv.util.BKProgressUpdate;

import javax.swing.SwingWorker;

public final class ConvertWorker extends SwingWorker implements BKProgressUpdate {
	private ImportConverter converter;
	/**
	 * Static, so all workers share one writer; it must be assigned before execute because
	 * doInBackground hands it to the converter.
	 */
	static QTWriter writer;
	private Integer[] results;
	ActionCallback listener;
	ProgressDialog dialog;

	public ConvertWorker(ImportConverter converter) {
		this.converter = converter;
	}

	@Override
	public final void done() {
		if (writer != null) {
			writer.closeOutput(null);
		}

		// dialog must be set before the worker finishes, because done dereferences it without a
		// check.
		if (dialog.window != null) {
			dialog.window.dispose();
		}

		if (listener != null) {
			listener.notifyDone();
		}
	}

	@Override
	public final void onProgress(int currentProgress) {
		super.setProgress(currentProgress);
	}

	@Override
	public final Object doInBackground() {
		ConvertWorker me = this;

		me.results = me.converter.Convert(writer, me);

		return me.results;
	}
}
