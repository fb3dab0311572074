/*
 * Holds a fee's date cell, description cell and note text, and formats them as a one-line summary.
 */
package com.cybemex.conv;

final class FeeNote
{
    public FeeNote(NoteContext contextArg, TextRow firstRowArg, Cell2 dateArg, Cell2 dnArg, String noteArg)
    {
        msDesc = dnArg;
        mdtTrn = dateArg;
        msNote = noteArg;
    }
    
    @Override
    public final String toString()
    {
        // Reads text from both cells, so both must be non-null when printed.
        return "Fee: on " + mdtTrn.getText() + " for " + msDesc.getText() + "  " + msNote;
    }
    
    Cell2 msDesc; // payee
    Cell2 mdtTrn; // date and time
    String msNote;
}
