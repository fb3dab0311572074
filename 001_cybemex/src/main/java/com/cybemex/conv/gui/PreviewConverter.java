/*
 * Runs a normal conversion, then unblocks the status log and, when no transactions were produced,
 * tells the user where to set up column names. The hint depends on whether the run was a preview.
 */
package com.cybemex.conv.gui;

import com.cybemex.conv.util.QTInput;

import java.awt.Container;

/** Converter that reports missing column configuration once the conversion has finished */
public final class PreviewConverter extends Converter {
	private ImportStatus log;
	private boolean checkColumns;

	public PreviewConverter(ConvertWorker h, QTInput input, String inFileName, String outFileName,
			Container canvas, ImportStatus status, boolean isPreview) {
		super(h, status, input, inFileName, outFileName, false, canvas);
		checkColumns = isPreview;
		log = status;
	}

	@Override
	public final void finish() {
		super.finish();
		// Runs after the parent's finish, so summary holds the final count.
		log.block(false);
		if (summary != null && summary.transactionCount <= 0) {
			log.append("");
			// A preview points to the column names on its screen; a normal run suggests running a
			// preview.
			if (checkColumns)
				log.appendlnError("Check column names at bottom of Preview screen.");
			else log.appendlnError("Run with Preview to configure column names.");
		}
	}
}
