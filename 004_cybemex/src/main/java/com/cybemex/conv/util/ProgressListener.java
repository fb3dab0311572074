package com.cybemex.conv.util;

/**
 * Callback for reporting the progress of a running conversion.
 */
public interface ProgressListener {
	void setPercent(int percent);
	void setBusy(boolean busy);
	void setMessage(String message);
}
