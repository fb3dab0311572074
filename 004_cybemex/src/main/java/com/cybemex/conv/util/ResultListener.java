/*
 * Callback that receives an array of Integer results via setResults.
 */
package com.cybemex.conv.util;

public interface ResultListener {

	void setResults(Integer[] result);

}
