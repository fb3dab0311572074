package com.cybemex.conv.util;

/**
 * Called on the event thread when a conversion worker has finished.
 */
public interface Callback {
	void onDone();
}
