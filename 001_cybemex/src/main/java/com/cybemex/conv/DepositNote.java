/*
 * Holds a deposit's date cell, description cell and note text, and formats them as a one-line
 * summary.
 */
package com.cybemex.conv;

final class DepositNote
{
    public DepositNote(NoteContext contextArg, TextRow firstRowArg, Cell2 dateArg, Cell2 dnArg, String noteArg)
    {
        msDep = dnArg;
        mdtDep = dateArg;
        msNote = noteArg;
    }
    
    @Override
    public final String toString()
    {
        // Reads text from both cells, so both must be non-null when printed.
        return "Deposit on: " + mdtDep.getText() + " for " + msDep.getText() + "  " + msNote;
    }
    
    Cell2    msDep; // payee
    Cell2    mdtDep; // date and time
    String  msNote;
}
