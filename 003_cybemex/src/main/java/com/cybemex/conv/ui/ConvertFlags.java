package com.cybemex.conv.ui;

/**
 * Mutable conversion switches shared with the frame, set in the constructor.
 */
public final class ConvertFlags {

    //Read dates as m/d/yyyy (versus d/m/yyyy)
    boolean readUsDates;

    //Write dates as m/d/yyyy (versus d/m/yyyy)
    boolean writeUsDates;

    //Decompose splits indicator
    boolean decomposeSplits;

    //Indicates CSV rather than QIF processing
    boolean csvMode;

    boolean pdfOutput;

    boolean previewEnabled;

    /**
     * The owner is accepted but not kept.
     */
    public ConvertFlags(ConverterFrame owner) {}

}
