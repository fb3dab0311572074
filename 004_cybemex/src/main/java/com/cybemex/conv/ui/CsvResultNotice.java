/*
 * Callback for CSV conversions. Once the worker finishes, it closes the input, fetches the result
 * array, shows the trial notice when the first count is zero, and otherwise hands the results to
 * the result listener.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.Callback;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.ResultListener;
import com.cybemex.util.Settings;

import java.awt.Container;

public final class CsvResultNotice extends TrialNotice implements Callback {

	private Settings settings;
	private ConvertWorker worker2;
	private ResultListener resultHandler;

	public CsvResultNotice(ConvertWorker worker,
			  String conversionInfo,
			  QTInput input,
			  Container parent,
			  ResultListener resultHandlin,
			  Settings settings) {
			  
		super(input,conversionInfo,"csv", false,parent);
		this.worker2 = worker;
		this.resultHandler = resultHandlin;
		this.settings = settings;
		
	}

	@Override
	public final void onDone() {
		
		input.close();
		
		Integer[] results = null;
		try{
			// If get() fails, the error is printed and no results are handed on.
			results = (Integer[]) worker2.get();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		// A zero first count triggers the trial dialog instead of passing the results on.
		if (results[0].intValue() == 0) {
			super.showTrialMessage();
			return;
		}
		
		Integer errorCnt;
		// results[3] is checked for null before unboxing; only a zero value leads to the settings
		// lookup.
		if ((errorCnt = results[3]) != null && errorCnt.intValue() == 0) {
			
			settings.getStringOrDefault("Template", "");
		}
		
		if (resultHandler != null)
			resultHandler.setResults(results);
	}

}
