/*
 * Converts a PDF bank statement into transactions along a path chosen by options.docType. For type
 * 1, extracted text feeds a CheckNumberParser whose checks DocumentConverter turns into a summary.
 * For type 0, text is extracted repeatedly with a widening spacing factor until YearResolver finds
 * a dense enough table, which TransactionExtractor parses. When too little text is found and
 * options.debugMode is set, each page is rendered to a temporary PNG and passed through text
 * recognition; the words are grouped into rows by a YearResolver and parsed by PinPointCorrector.
 * The shared pdDocument field is loaded, closed and nulled on each pass, and qtinput must be
 * restarted before any reload.
 */
package com.cybemex.conv;

import com.cybemex.conv.gui.ConvertWorker;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.LineSegment;
import com.cybemex.conv.util.OptionsCell;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.conv.util.SettingsLabels;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.util.DebugFlags;

import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Convert reads the configuration stored by configure, and the document and stripper fields below
 * are reused across its passes.
 */
public final class PdfStatementConverter extends Converter 
{
 /**
  * Document open for the current pass; it is set to null after each close so the finally block in
  * Convert closes only a document that is still open.
  */
 private PDDocument pdDocument;
 /**
  * Word spacing multiplier given to TextLineExtractor; it is tried from 1 to 3 in steps of 0.5
  * during text extraction, or fixed from options.ocrAspect.
  */
 private float spacingFactor;
 
 private TextLineExtractor textStripper;
 private boolean guided;
 private boolean defaultColumns;
  private boolean debugMode;
 
  private String password;
  private com.cybemex.conv.util.OptionsPDF options;
  /**
   * Filled in configure from options.removePatterns, which is read at exactly ten indexes, so that
   * array needs at least ten entries.
   */
  private Pattern[] phrasePatterns = new Pattern[10];
  /**
   * Empty only when default columns are used and the inherited title is no longer than
   * SessionPrefs.SPACE_CODE; otherwise it is a comma.
   */
  private String separator; // column separator
  /**
   * Stays empty when no column list is given.
   */
  private String[] columnNames = new String[0];
  private String decodeErrorMessage 
  = "Unspecified error decoding the PDF file." +
 		   "\nThis can often be corrected by re-saving the file from a program such as Adobe Acrobat Pro";
  
 // processing constants
 private static int pageBatch = 10;
 /**
  * Progress percentages bounding the page-rendering phase, from 10 to 30.
  */
 private static int progressStart = 10;
 private static int progressEnd = 30;
 /**
  * The pass length and minimum density for recognition; the pinpoint density of 85 is used for the
  * second parse after refinement.
  */
 private static int ocrPassLength = 30;
 private static int ocrMinDensity = 75;
 private static int pinPointMinDensity = 85;
 /**
  * Progress value sent when processing ends, also passed to the parsers as their end point.
  */
 private static int progressDone = 95;
 
 /**
  * This constructor does not use its guided and columnNames arguments; it configures as guided
  * with default columns.
  */
 public PdfStatementConverter(final QTInput qti, final String accountNumber, final String accountType, final String checkSeed, final com.cybemex.conv.util.OptionsPDF options, final boolean guided, final String columnNames, final String pdfPassword) 
 {
        super ( qti, accountNumber, accountType, checkSeed );
        configure(options,true,null, pdfPassword);
 }

public PdfStatementConverter(final QTInput qti, final String accountNumber, final com.cybemex.conv.util.OptionsPDF options, 
    final boolean guided, final String columnNames, final String pdfPassword)
 {
        super ( qti, accountNumber );
        configure(options,guided,columnNames, pdfPassword);
 }

 /**
  * Copies the options into fields and derives the separator, column names and removal patterns,
  * using qtinput and title from the superclass.
  */
 private void configure(final com.cybemex.conv.util.OptionsPDF options, final boolean guided, final String columnNames, final String password)
 {
  this.usDates = options.readUsDates;
      
  this.guided = guided;
  this.password = password;
  // From here on this.options is the converted copy, and the removal patterns below are read from
  // it rather than from the argument.
  this.options = options.toPatterns();                                     // Converts fields to objects
  this.defaultColumns      = columnNames == null;
  this.separator        = (defaultColumns && this.title.length() <= SessionPrefs.SPACE_CODE) ? "" : ",";
  if (columnNames != null)
  {
   // Example: "Date,Payee,OrigPayee,Amount" becomes Date, Payee and Amount.
   this.columnNames =
      columnNames.replace(",OrigPayee", "").split(",");
  }
  // define text editing patterns
  for (int p = 0; p < 10; ++p)
  {
   phrasePatterns[p] = Pattern.compile(this.options.removePatterns[p]); // precompile removal patterns 
  }
  //--------------------------------------------------------------------
  // enable debugging if MTDEBUG=on
  //--------------------------------------------------------------------

  debugMode = DebugFlags.isEnabled();
  try
  {
   // If MTDEBUG is unset, getenv returns null and equals throws; the empty catch absorbs this, and
   // debugMode keeps the value DebugFlags gave it.
   if (System.getenv("MTDEBUG").equals("on"))
   {
    qtinput.setLog(true);
    debugMode = true;

    qtinput.log("\n======================\n\n");
   }
  }
  catch (Exception e)
  {
  }   
 } 

 /**
  * Converts the PDF document, trying text extraction first and PDF+ text recognition
  * when no usable text is found.
  */
 @SuppressWarnings("unchecked")
 @Override
 public final TransactionSummary Convert (final QTWriter qtw, final BKProgressUpdate verticalPrint)
 {
 // Every path below reports through this status object taken from qtinput.
 status = qtinput.status;
 System.out.println("Status object "+status.getClass().getName()+"  "+status.toString());
 if (verticalPrint != null)
 {
  verticalPrint.a(false);
 }
 // When a load fails in the text loop, this later skips recognition and leads to the "could not be
 // interpreted" failure.
 boolean ocrDiagReported = false;  // set when the document could not be loaded
 TransactionExtractor extractor;
 // Document type 1: a single text extraction into a CheckNumberParser, whose checks are then
 // converted.
 if (options.docType == 1)
 {
  com.cybemex.conv.util.OptionsCell opts = new com.cybemex.conv.util.OptionsCell(true, false, false);

  try 
  {
   
   this.pdDocument = PDDocument.load(istream, password);
   // collectLineSegments reads pdDocument, so it must run after the load above.
   CheckNumberParser cnp = new CheckNumberParser(this, options, collectLineSegments(), opts, status);
   textStripper = new TextLineExtractor(qtinput, cnp, 1.0f, filelength, verticalPrint, 1, pageBatch);
   textStripper.setSortByPosition(true);
   textStripper.setStartPage(0);
   textStripper.setEndPage(pdDocument.getNumberOfPages());
   try
    {
     textStripper.getText(pdDocument);
    }
    catch(java.io.IOException iox)
    {
     // A truncated file surfaces as an IOException with this message; it is reported and the text
     // read so far is kept, while any other IOException goes to the catch below.
     if (!iox.toString().contains("End-of-File, expected line"))
    {
      throw iox;
    }
     else
    {
    status.appendlnError("PDF file ended unexpectedly.  Results may be incomplete.");
    }
    }
   cnp.parseChecks();

   pdDocument.close();
   pdDocument = null;
   return new DocumentConverter(this, verticalPrint, status,options).convert(cnp);
  } 
  catch (Exception e1) 
  {
   e1.printStackTrace();
   // Any failure on this path gives a zero-transaction summary and adds nothing to status.
   return new TransactionSummary(0);
  } 
 }
 // Document type 0: text extraction first, and text recognition when the text is not enough.
 if (options.docType == 0)
 {
  YearResolver yr = null;
  ArrayList reducedLineSegments = new ArrayList();
  int pageCount = 0;
  com.cybemex.conv.util.OptionsCell opts = new com.cybemex.conv.util.OptionsCell(false, true, true);
  qtinput.log("Guiding account type is "+options.accountType);
  // A valid range keeps zero-based page indexes, shown one-based (0 and 4 print as pages 1 through
  // 5); a negative or reversed range resets both to -1, meaning all pages.
  if (! (options.firstColumn < 0 || options.lastColumn < 0 || options.lastColumn < options.firstColumn))
  {
   status.appendln("Processing PDF statment page "+(options.firstColumn+1)+" through page "+(options.lastColumn+1)+".");
  }
  else
  {
   options.firstColumn = options.lastColumn = -1;
  }
  if (options.pageWidth > 5.0f)
  {
   status.appendln("PDF page width set to "+options.pageWidth);
  }
  if ((options.ocrBlur > 5) && options.debugMode)
  {
   status.appendln("Text recognition set for dot matrix fonts");
  }
  if (options.year > 1960 && options.year < 2050)
  {
   status.appendln("Year override set to "+options.year);
  }
  // substring(1) drops the first character of the stored pattern when echoing it.
  if (options.start != null && options.start.length() > 5)
  {
   status.appendln("Starting processing at line matching "+options.start.substring(1));
  }
  if (options.end != null && options.end.length() > 5)
  {
   status.appendln("Stopping processing at line matching "+options.end.substring(1));
  }
  if (options.oneCurrencyColumn)
  {
   status.appendln("Using single column currency option.");
  }
  // Created before any loading so that every failure below can be reported through reportFailure.
  extractor = new TransactionExtractor(this, verticalPrint, status,
    options, phrasePatterns, columnNames, separator, guided, defaultColumns, false);
  
  try
  {
  try
  {
  // Becomes 1 once a load has consumed istream; every later load first restarts qtinput and takes
  // its new stream.
  int rowCount = 0;  // non-zero once the input has been read and must be reopened
  if (!options.doOcr)
  {
    options.enabled = false;
    if (options.debugMode)
    {
    status.appendlnImptEvenIfBlocked("Starting text-only PDF processing (without PDF+)");
    }
  
  if (verticalPrint != null)
  {
   verticalPrint.a(1);
  }
  
  /**
   * Start with a spacing factor of 1 and widen it up to 3 until a table with
   * enough phrase density is found.
   */
  spacingFactor = 1f;
  float spacingFactorMax = 3f;
  // A nonzero ocrAspect fixes a single pass at its absolute value: -2 gives one pass at 2, and a
  // rejected table then raises the factor to 2.5, which ends the loop.
  if (options.ocrAspect.floatValue() != 0d)
  {
   spacingFactor = Math.abs(options.ocrAspect.floatValue());
   spacingFactorMax = spacingFactor;
  }
  // With no override the loop tries 1, 1.5, 2, 2.5 and 3, so there are at most five passes.
  while (spacingFactor <= spacingFactorMax)
  {
   if (rowCount != 0)
   {
    if (!qtinput.restart()) return extractor.reportFailure("File could not be reopened");
    istream=qtinput.is;
   }
   rowCount = 1;
   try
   {
    pdDocument = PDDocument.load(istream, password);
   }  
   catch (Exception e)
   {
    e.printStackTrace();
    status.appendlnWarn(decodeErrorMessage);
    ocrDiagReported = true;
    // Leaving the loop here keeps yr from any earlier pass and skips recognition through
    // ocrDiagReported.
    break;
   }
      yr = new YearResolver(usDates, guided, this,spacingFactor,options, collectLineSegments(),opts, status);
      textStripper = new TextLineExtractor(qtinput, yr, spacingFactor, filelength, verticalPrint, 1, pageBatch);
      textStripper.setSortByPosition(true);
      textStripper.setStartPage(0);
      textStripper.setEndPage(pdDocument.getNumberOfPages());
      try
      {
       textStripper.getText(pdDocument);
      }
      catch(java.io.IOException iox)
      {
       if (!iox.toString().contains("End-of-File, expected line"))
      {
        throw iox;
      }
       else
      {
      status.appendlnError("PDF file ended unexpectedly.  Results may be incomplete.");
      }
      }
      // With fewer than 50 from finish, the loop stops and control falls to the recognition test
      // below.
      pageCount = yr.finish();
      pdDocument.close();
      pdDocument = null;
      if (pageCount < 50) 
    { 
      break;  // too little text, use the recognition method
    }
      if (yr.maxPageHeight > 1000f) status.appendlnError("Found page(s) which exceed maximum page length of 14\"");
      
      // Average characters per numeric phrase and per non-numeric phrase; each count is floored at
      // 1 so an empty page set does not divide by zero.
      float[] phraseDensity = new float[]{
        (float) textStripper.numericChars / (textStripper.numericCount > 0f ? textStripper.numericCount : 1),
        (float) textStripper.nonNumericChars / (textStripper.nonNumericCount > 0f ? textStripper.nonNumericCount : 1)};
      qtinput.log("\n** Phrase densites are "+phraseDensity[0]+", "+phraseDensity[1]+" with spacing factor of "+spacingFactor+"\n");
             

      reducedLineSegments = yr.selectRows(options.firstColumn, options.lastColumn);

      // A pass is rejected when no rows are selected, there are 10 or fewer columns, or both
      // density pairs fail. Example: 5.0 and 4.6 pass the first pair, but 5.0 and 4.2 fail both,
      // so the factor rises by 0.5.
      if (reducedLineSegments.size() <= 0 || yr.getColumns().size() <= 10 || 
          ! ((phraseDensity[0] > 4.0 && phraseDensity[1] > 4.5) || (phraseDensity[0] > 6.0 && phraseDensity[1] > 4.0)))
      {
        spacingFactor += .5f;
        continue; // next spacing factor 
      }
      
      status.appendln("Using a text spacing factor of "+spacingFactor);
      // pageBatch<<1 is 20.
      TransactionSummary hdrSummary = extractor.parse(qtw,filelength, yr, pageBatch<<1, progressDone);
      if (hdrSummary.transactionCount > 0)
      {
        hdrSummary = extractor.writeTransactions(null);
      }
      if (hdrSummary.transactionCount == 0 || !hdrSummary.hasFooter )
      { 
        // isImageOnly restarts the input and reloads the document to count images.
        if (isImageOnly())  // only suggest recognition if the pages look like scanned images
        {
         status.appendlnWarn("Statement was processed as a searchable PDF.");
         status.appendlnImpt("To process as a scanned image "+(options.debugMode ? "select Settings option for '"+SettingsLabels.ocrHelp+"'" : "please upgrade to PDF+"));
        }
      }
      // An accepted table always returns here, so the recognition code runs only after the loop
      // ends by break or runs out of factors.
      return hdrSummary;
  } // end while used to repeat for spacingFactor if necessary to find the table
    
  } // end of !doOCR section
  
  boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
  // Recognition is tried only if no load failed and extraction never ran, found fewer than 10
  // columns on fewer than 100 pages, or selected no rows.
  if (!ocrDiagReported && 
      (yr == null || 
      (yr.getColumns().size() < 10 && pageCount < 100) || 
      reducedLineSegments.size() <= 0))
  {

      // Recognition also needs options.debugMode; without it, control reaches the "No text was
      // found" failure.
      if (options.debugMode)
    {
    if (verticalPrint != null)
    {
    verticalPrint.a(5);
    }

    if (rowCount != 0)
    {
    if (!qtinput.restart()) return extractor.reportFailure("File could not be reopened");
    istream=qtinput.is;
    }

  // If no engine class is found, this branch ends in the "could not be started" failure.
  Class ocrEngineClass = PdfPlusLoader.findEngineClass();
  status.appendlnImptEvenIfBlocked(((options.doOcr) ? "" : "Readable text not found. ") + "Starting PDF+ text recognition.");
  if (ocrEngineClass != null)
  {
  options.enabled = true;
  NicomOCR ocr = null;

  try
  {
   // A nonzero ocrAspect sets the recognition scale to its reciprocal, so 2 gives 0.5. A negative
   // value also sets blur to 5; otherwise blur is 0.
   if (options.ocrAspect.floatValue() != 0f)
   {
        spacingFactor = Math.abs(options.ocrAspect.floatValue());
        status.appendln("Recognizing with a spacing factor of "+spacingFactor);
        options.ocrScale = 1f / spacingFactor;
   }
   options.ocrBlur = (options.ocrAspect.floatValue() < 0 ? 5 : 0);  // a negative spacing value also sets the blur
   try
   {
    // This load uses the supplied password, like the text-extraction load.
    pdDocument = PDDocument.load(istream, password);
   }  
   catch (Exception e)
   {
    e.printStackTrace();
    // A failed load is only warned about here, and the page lookup below then runs on whatever
    // pdDocument holds.
    status.appendlnWarn(decodeErrorMessage);
   }

   PDPageTree allPages = pdDocument.getDocumentCatalog().getPages();
 
  if (verticalPrint != null)
  {
   verticalPrint.a("Saving images");
  }
  List<String> tempImageList = new ArrayList<String>();
  pageCount = allPages.getCount();
  LargeImageScanner imageScanner = new LargeImageScanner();
  boolean highResAlert = true;
  for (int pageIndex = 0; pageIndex < pageCount; pageIndex++)
  {
    // Only pages inside the validated range are rendered; when the range has been reset to -1,
    // every page is.
    if (options.firstColumn < 0 || options.lastColumn < 0 || (pageIndex >= options.firstColumn && pageIndex <= options.lastColumn))
    {
     float[] biggestImage = imageScanner.maxScale;
     if (biggestImage[0] > 14.0 || biggestImage[1] > 14.0)
     {
      status.appendlnWarn("Image dimension on page "+(pageIndex+1)+" is great than 14\" ("+TransactionExtractor.oneDecimal.format(biggestImage[0])+"\" by "+TransactionExtractor.oneDecimal.format(biggestImage[1])+"\").\n You should rescan or print-to-fit the document to a letter, legal, or A4 page size.");
     }
     int resolution = imageScanner.findLargestImage(pdDocument.getPage(pageIndex));
     if (imageScanner.largeCount == 0 && imageScanner.imageCount > 10)
     {
      highResAlert = false;
     }
     String res = "Resolution of page "+(pageIndex+1)+" is "+resolution+" DPI.";
     // Above 275 DPI is reported as information and 1 to 275 as a warning; a zero result together
     // with scan errors is reported as an unreadable image format.
     if (resolution > 275) status.appendln(res);
     else if (resolution > 0) status.appendlnWarn(res+" Recommended is 300 DPI.");
     else if ( (resolution == 0) && (imageScanner.errorCount > 0))
     {
      status.appendlnWarn("Incompatible image format found on page "+(pageIndex+1)+".\nThis can generally be corrected by doing a Print-to-image from a program such as Adobe Acrobat Pro");
     }
     // Each page is rendered at 300 DPI into its own temporary PNG, in page order, and that list
     // order is what the recognition engine receives.
     BufferedImage img = new PDFRenderer(pdDocument).renderImageWithDPI(pageIndex,300.0f); 
     if(img == null)
     {
       // A page that returns no image adds nothing to the image list.
       continue;  // no progress update for a page that could not be rendered
     }
       File tFile = File.createTempFile("mt"+(pageIndex+1)+"_", ".png");
       qtinput.log("Writing image:"+tFile.getAbsolutePath());
      try
      {
       ImageIO.write(img, "png", tFile);
       tempImageList.add(tFile.getAbsolutePath());
      }
      catch (Exception e)
      {
       return extractor.reportFailure("\nError when saving images, check that disk is not full");
      }
    }
    if (verticalPrint != null)
    {
     // Example: page 5 of 10 gives (5/10)*20+10, which is 20 percent.
     verticalPrint.a((int)((pageIndex+1.)/pageCount * (progressEnd - progressStart)) + progressStart);
    }
  } // end main loop through pages

   if (verticalPrint != null)
   {
    verticalPrint.a(progressEnd);
   }
    System.gc(); // make a attempt to have JVM compact Java memory
   JProgressBar crtProgressBar = null;
   if (verticalPrint instanceof ConvertWorker) crtProgressBar = ((ConvertWorker)verticalPrint).getProgressBar();
   try
   {
   ocr = new NicomOCR(ObfuscatedStrings.decode("sddfru_a_ddf"),tempImageList,crtProgressBar,options.ocrScale,options.ocrBlur,highResAlert,debugMode);
   }  
   catch (NoSuchMethodError nsme)
   {
    nsme.printStackTrace();
    return extractor.reportFailure("PDF+ could not be invoked.  Please check the installation");
   }
   if (verticalPrint != null)
   {
    verticalPrint.a("Running text recognition");
   }
   
   ArrayList<WordOCR> nicomWords = ocr.doOCR(ocrPassLength,ocrMinDensity);
   // Fewer than 10 recognized words counts as no text.
   if ((nicomWords == null) || nicomWords.size() < 10)
   {
    return extractor.reportFailure("No text was found during text recognition");
   }

    // Each page's engine lines are converted into LineSegment lists for YearResolver; if the
    // engine reports none, reducedSegments stays null.
    ArrayList<ArrayList<Line2D.Float>> lineSegments = ocr.getLines();
    ArrayList<ArrayList<LineSegment>> reducedSegments = null;
    if (lineSegments != null)
    {
     reducedSegments = new ArrayList<ArrayList<LineSegment>>();
     for (ArrayList<Line2D.Float> lineSegment : lineSegments)
     {
      ArrayList<LineSegment> reducedSegmentList = new ArrayList<LineSegment>();
      for (Line2D.Float float1 : lineSegment)
      {
       reducedSegmentList.add(new LineSegment(float1.x1, float1.y1, float1.x2, float1.y2, false));
      }
      reducedSegments.add(reducedSegmentList);
     }
    }

   if (verticalPrint != null)
   {
    verticalPrint.a("Processing data");
   }

   
   // Example: a scale of 0.5 gives 2, undoing the scale set above; a zero scale counts as 1.
   float yrSpacingFactor = options.ocrScale.floatValue() == 0 ? 1f : 1f/options.ocrScale.floatValue();  // reverse the recognition scale
   YearResolver ocrProcessor = new YearResolver(usDates, guided, this,yrSpacingFactor,options, reducedSegments, opts, status);
  
   ArrayList<ArrayList<WordOCR>> nicomRows = new ArrayList<ArrayList<WordOCR>>();
   ArrayList<Integer> phraseStartEmptyCount = new ArrayList<Integer>();  // insertion position for each returned phrase
   // When addWord completes a phrase, the phrase words are kept as a row, together with the
   // position just after the word that completed it.
   for(Iterator<WordOCR> it = nicomWords.iterator(); it.hasNext();)
   {
    WordOCR nicomWord = it.next();
    ArrayList<YearResolver.Word> phraseList = ocrProcessor.addWord(ocrProcessor.new Word(nicomWord));
    if (phraseList.size() > 0)
    {
     ArrayList<WordOCR> phrtTextList = new ArrayList<WordOCR>();
     for(Iterator<YearResolver.Word> phit = phraseList.iterator(); phit.hasNext();)
      phrtTextList.add(phit.next().text);
     nicomRows.add(phrtTextList);
     phraseStartEmptyCount.add(nicomWords.indexOf(nicomWord)+1);
    }
   }
   // Rows are inserted back into nicomWords, with each insert shifted by the sizes already
   // inserted. Example: a 2-word row after index 3 goes in at 4, and a row recorded after index 7
   // goes in at 8+2=10.
   int nextEmptyPositionsStart = 0;
   int nicomRowIndex = 0;
   for(Iterator<ArrayList<WordOCR>> nicomIter = nicomRows.iterator(); nicomIter.hasNext();)
   {
    ArrayList<WordOCR> nicomRow = nicomIter.next();
    nicomWords.addAll(phraseStartEmptyCount.get(nicomRowIndex++)+nextEmptyPositionsStart,nicomRow);
    nextEmptyPositionsStart+=nicomRow.size();
   }
  ocrProcessor.finish();
  ArrayList selectedRows = ocrProcessor.selectRows(-1, -1);
  // No selected rows means no table was recognized.
  if (selectedRows.size() == 0) return extractor.reportFailure("Document does not appear to be a bank statement");
  
  PinPointCorrector corrector = new PinPointCorrector(this, verticalPrint, status,options, phrasePatterns, columnNames, separator, guided, defaultColumns, ocr);
   TransactionSummary summary = corrector.parseRows(qtw,filelength, ocrProcessor, ocrMinDensity, progressDone);
   if (verticalPrint != null) verticalPrint.a(80);
   ArrayList<WordOCR> reducedWords = null;
   // With no footer, the words are refined by PinPoint recognition. If it returns words, the
   // sorted list is regrouped by a fresh YearResolver and parsed again at the higher minimum
   // density.
   if (!summary.hasFooter)
   {
    if (verticalPrint != null)
     verticalPrint.a("Refining values with PinPoint recognition");
    reducedWords =corrector.runPinPointRecognition(nicomWords);
    if (reducedWords != null && reducedWords.size() > 0)
    {
     Collections.sort(nicomWords);
     ocrProcessor = new YearResolver(usDates, guided, this,yrSpacingFactor,options, reducedSegments, opts, status);
     for(Iterator<WordOCR> it = nicomWords.iterator(); it.hasNext();)
     {
      ocrProcessor.addWord(ocrProcessor.new Word(it.next()));
     }
  ocrProcessor.selectRows(-1, -1);
  corrector = new PinPointCorrector(this, verticalPrint, status,options, phrasePatterns, columnNames, separator, guided, defaultColumns, ocr);
   summary = corrector.parseRows(qtw,filelength, ocrProcessor, pinPointMinDensity, progressDone);
    }
   }
   
   if (verticalPrint != null)
   {
    verticalPrint.a("Final processing");
   }
   if (verticalPrint != null)
   {
    verticalPrint.a(progressDone);
   }
   // The temporary images are removed only when the JVM exits.
   for (String tempImage : tempImageList)
   {
    new File(tempImage).deleteOnExit();
   }
   ocr.closeOCR();
   ocr = null;
    if (summary.transactionCount > 0)
   {
     // reducedWords is null here when no refinement ran.
     return corrector.summarize(reducedWords);
   }
   return summary;
 }
 catch (OutOfMemoryError OoMem)
 {
 // Before reporting, the engine is closed so its resources are released.
 if (ocr != null) ocr.closeOCR();
 status.appendlnError("The conversion ran out of memory");
 status.appendln("Possible causes are that the pages are much bigger than typical size paper,\n or that the scanned resolution is over 600 DPI.");
 return extractor.reportFailure("");
 }
 
 catch (Exception e)
 {
 // Other exceptions close the engine and are rethrown to the Throwable catch below.
 if (ocr != null) ocr.closeOCR();
 throw e;
 }
 }
  return extractor.reportFailure("PDF+ could not be started.  Please check the installation.");
 }
  return extractor.reportFailure("\nNo text was found in the PDF file"
     + (isWindows ? ".\nTo process scanned or encrypted PDF's please purchase the PDF+ AddOn" : ", it may be scanned or encrypted")
     + ".\n");
 }  // end of text not found test
  return extractor.reportFailure("\nPDF Statment could not be interpreted.\n ");
 }
 catch (Throwable t)
 {
  status.appendlnError("Unknown termination error.");
  status.appendln(t.toString());
  StackTraceElement[] stackTrace = t.getStackTrace();
  if (debugMode)
  {
   for (StackTraceElement element : stackTrace)
   {
    qtinput.log(element.toString());
   }
   t.printStackTrace();
  }
  status.appendln("  at "+stackTrace[0].toString());
  status.appendln("     "+stackTrace[1].toString());
  if (verticalPrint == null)
  {
   status.appendln("     "+stackTrace[2].toString());
   status.appendln("     "+stackTrace[3].toString());
  }
  status.appendln("Please report at support.example\n");
  return extractor.reportFailure("");
 }
 }
 finally
 {
  try
  {
   if (pdDocument != null)
   {
    pdDocument.close();
   }
  }
  catch (IOException e)
  {
   status.appendlnError("Close error\n");
   status.append(e.toString()+"\n");
   if (debugMode)
   {
    e.printStackTrace();
    for (StackTraceElement element : e.getStackTrace())
    {
     status.append(element.toString()+"\n");
    }
   }
  }
  status.setCaretPositionEnd();
 }
 }
 // Other document types produce an empty summary.
 if (options.docType == 2)
 {
 return new TransactionSummary(0);
 }
 return new TransactionSummary(0);
  }

 /**
  * Collects the line segments drawn on each page of the loaded document, one list per page.
  */
 private ArrayList collectLineSegments()
 {
  ArrayList rects = new ArrayList();
  int pageCount = pdDocument.getNumberOfPages();
  for (int p = 0; p < pageCount; p++)
  {
   PDPage page = pdDocument.getPage(p);
   LineSegmentCollector renderer = new LineSegmentCollector(page,p);
   try
   {
   renderer.renderPage();
   ArrayList segments = renderer.segments;
   for (Object s: segments)
   {
    qtinput.log(s.toString());
   }
    rects.add(segments);
   }
   catch (Exception pdfBoxExp)
   {
    if (debugMode) pdfBoxExp.printStackTrace();
    rects.add(new ArrayList());
   }
  }
  return rects;
 }

 /**
  * Reopens the input and reports whether its pages look like scanned images.
  */
 private boolean isImageOnly()
 {
  try 
  {
  boolean result = qtinput.restart();
  if (result == false)
  {
   return false;
  }
  istream=qtinput.is;
  pdDocument = PDDocument.load(istream, password);  
  LargeImageScanner imageScanner = new LargeImageScanner();
  int pageCount = pdDocument.getNumberOfPages();
  for(Iterator<PDPage> it = pdDocument.getPages().iterator(); it.hasNext();) 
  {
    PDPage imageItem = it.next();
     try
     {
    imageScanner.processPage(imageItem);
     }
     catch (Exception e)
     {
      
     }
  } 
  pdDocument.close();
  pdDocument = null;
  // Example: 5 pages with 5 large images is not hybrid, so the result is true. 3 large images in
  // 20 images over 5 pages is hybrid, so the result is false.
  boolean isDatasetHybrid = (imageScanner.largeImageCount < pageCount && imageScanner.imageCount <= pageCount * 1000);
  return !isDatasetHybrid;
 } catch (IOException e) {
  e.printStackTrace();
  return false;
 }
 }  

}
