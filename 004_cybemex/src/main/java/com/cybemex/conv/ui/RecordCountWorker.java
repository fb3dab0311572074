/*
 * Runs LicenseChecker.checkLicense on the given file off the event thread and, when finished,
 * stores the returned Integer in the static LicenseFilter.recordCount.
 */
package com.cybemex.conv.ui;

import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.cybemex.conv.util.LicenseChecker;
import com.cybemex.conv.util.LicenseFilter;

public final class RecordCountWorker extends SwingWorker {

	private File file = null;
	
	public RecordCountWorker(File file) {
		super();
		this.file = file;
	}
	
	@Override
	public final void done() {
		Integer result = 0;
		try {
			// On interruption or failure the stack trace is printed and recordCount keeps its
			// previous value.
			LicenseFilter.recordCount = (Integer) get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final Object doInBackground() {
		return new LicenseChecker().checkLicense(file);
	}

}
