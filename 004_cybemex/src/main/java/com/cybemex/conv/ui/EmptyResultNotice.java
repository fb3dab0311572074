/*
 * After the inherited trial-notice handling, unblocks the log console and, when the first result
 * count is zero, appends a hint about configuring column names.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.QTInput;

import java.awt.Container;

public final class EmptyResultNotice extends TrialNotice      {


	private boolean showColumnHint;
	private LogTextPane console;

	public EmptyResultNotice(ConvertWorker worker,
				QTInput input,
				String conversionInfo,
				String outputType,
				Container parent,
				LogTextPane console,
				boolean showColumnHint) {
				
		super(worker,
			console,
			input, 
			conversionInfo,
			outputType,
			false,
			parent);

		this.showColumnHint = showColumnHint;
		this.console = console;
	}

	@Override
	public final void onDone() {
		super.onDone();
		
		console.block(false);
		
		// results stays null if the worker's get() failed; a positive first count means output was
		// produced, so no hint is shown.
		if (this.results != null) {
			
			if (results[0].intValue() > 0)
				return;
			
			console.append("");
			if (showColumnHint) {
				console.appendlnError("Check column names at bottom of Preview screen.");
				return;
			}
			else
				console.appendlnError("Run with Preview to configure column names.");
		}
	}

}
