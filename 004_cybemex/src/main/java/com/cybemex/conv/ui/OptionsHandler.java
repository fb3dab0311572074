/*
 * Declares three operations that tie option handling to a TextCleaner: apply with a flag,
 * applyFrom, and clear.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.TextCleaner;

public interface OptionsHandler {
    void apply(TextCleaner conv, boolean q);

    void applyFrom(TextCleaner conv);

    void clear();
}
