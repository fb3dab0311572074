/*
 * Recognises short check-number text (one or two digits with an optional space and lowercase
 * letter) and, on each new line, stores the digits as the cell's kind and any trailing letter as
 * its label.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.OptionsCell;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.FileImporter;
import com.cybemex.util.QTStatusText;

import java.util.ArrayList;

public final class CheckNumberParser extends PageBuilder
{
    public CheckNumberParser(Converter converterArg, OptionsPDF optionsArg, ArrayList rowsArg, OptionsCell optionsCell, QTStatusText qstArg)
    {
        super(true, true, converterArg, 1.0f, optionsArg, rowsArg, optionsCell, qstArg);
    }
    
    @Override
    public final boolean acceptsText(String text) { return text.matches("^[1-9][0-9]? ?[a-z]?$");}

    @Override protected final void onNewLine(Cell2 cell2Arg)
    {
      cell2Arg.kind = FileImporter.parseNumber(cell2Arg.text.replaceAll("[^\\d]", ""));
      
      // a trailing letter is kept as the check number's suffix
      if (cell2Arg.text.matches(".*[a-zA-Z]$"))
        cell2Arg.label = cell2Arg.text.substring(cell2Arg.text.length() - 1);
    }   
}
