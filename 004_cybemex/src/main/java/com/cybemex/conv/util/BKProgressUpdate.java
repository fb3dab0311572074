/*
 * Receives progress percentages, the end of work and title text.
 */
package com.cybemex.conv.util;

public interface BKProgressUpdate {
	void updateProgress(int percent);
	void finishProgress(boolean busy);
	void setWindowTitle(String message);
}
