/*
 * Declares what a status text sink must offer: several ways to append text, caret placement, a
 * line-count query, a limit setting, and a block flag that can be read back.
 */
package com.cybemex.conv.util;

public interface QTStatusText {

    void append(String arg);

    int getLineCount();

    void setCaretPosition(int pos);

    void setCaretPositionEnd();

    /**
     * Both the argument and the returned boolean get their meaning only from each implementation.
     */
    boolean block(boolean arg);
    boolean isBlocked();

    void appendln(String text);
    void appendEvenIfBlocked(String text);
    void appendlnEvenIfBlocked(String text);

    void setLimit(int limit);
    void appendImpt(String text);
    void appendlnImpt(String text);
    void appendlnImptEvenIfBlocked(String text);
    void appendlnWarn(String text);
    void appendlnWarnEvenIfBlocked(String text);
    void appendlnError(String text);

}
