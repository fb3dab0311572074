package com.cybemex.util;

/** The interface for logging events in the user interface.
 *
 */
public interface QTStatusText {

    /**
     * The plain appends may be suppressed while block(true) is in effect; the EvenIfBlocked forms
     * write anyway.
     */
    void append(String descr);
    public int getLineCount();
    public void setCaretPosition(int i);
    public void setCaretPositionEnd();

    /**
     * Returns a boolean whose meaning the interface does not fix.
     */
    public boolean block(boolean block) ;
    public boolean isBlocked();

    void appendln(String descr);
    public void appendEvenIfBlocked(String descr);
    public void appendlnEvenIfBlocked(String descr);
    public void setLimit(int size);
    public void appendImpt(String descr);
    public void appendlnImpt(String descr);
    public void appendlnImptEvenIfBlocked(String descr);
    public void appendlnWarn(String descr);
    public void appendlnWarnEvenIfBlocked(String descr);
    public void appendlnError(String appendln);
    public void close();

    /** Members the logs PlainTextLog and HtmlLog implement and QTInput and the conversion engines call. */
    default void newConversion(String fname) {
    }

    default void appendrow(String descr) {
        appendln(descr);
    }

    default void appendrowx(String descr) {
        appendrow(descr);
    }

}
