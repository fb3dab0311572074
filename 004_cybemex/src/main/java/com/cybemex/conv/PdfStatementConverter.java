/*
 * Converts a PDF bank statement into transactions, first by reading its embedded text and, if that
 * fails and PDF+ is enabled, by rendering pages to images and running text recognition. The
 * constructor fixes the payee filter, separator, the ten compiled removal patterns and debug
 * logging. Convert loads the PDF with PDFBox at several text spacing factors, feeding phrases
 * through PositionedTextStripper into StatementParser, and hands the parsed rows to
 * StatementExtractor once the text looks like a statement. Otherwise pages become 300 DPI PNG temp
 * files, NicomOCR reads them, rows are reassembled and PinPointRecognizer extracts transactions,
 * with a second, stricter pass when pinpoint refinement returns values. The fields pdDocument,
 * textAnalyzer and spacingFactor are reassigned as each pass runs, and any document still open is
 * closed in the finally block.
 */
package com.cybemex.conv;

import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.OptionLabels;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.util.AppPaths;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;

public final class PdfStatementConverter extends BaseConverter {

	/**
	 * Rebuilt for every spacing factor and every recognition pass; kept as a field so the check
	 * after the text loop can see the last pass.
	 */
	private StatementParser textAnalyzer;
	private PositionedTextStripper phraseReader;
	/**
	 * Set to null after each close, so the finally block only closes a document left open by an
	 * early return or exception.
	 */
	private PDDocument pdDocument;
	/**
	 * Filled in the constructor from options.removePatterns and shared with every extractor and
	 * recognizer built in Convert.
	 */
	private Pattern[] payeePatterns = new Pattern[10];
	private boolean sortByAmount, noPayeeFilter, debugLog;
	private String separator, password;
	private String[] payeeKeywords = new String[0];
	private OptionsPDF options;
	private float spacingFactor;
	/**
	 * ocrProgressStart and ocrProgressEnd bound the share of the progress bar used while rendering
	 * pages; pageThreshold goes to the stripper as is and doubled to 20 for the extractor.
	 */
	private static int pageThreshold = 10,
			ocrProgressStart = 10,
			ocrProgressEnd = 30,
			ocrMinWords = 30,
			ocrMinConfidence = 75,
			ocrRetryConfidence = 85,  // used for the second pass after PinPoint refinement
			finalProgress = 95;


	/**
	 * A null options2 turns off payee filtering. Otherwise ",OrigPayee" is removed and the rest is
	 * split on commas, so "Payee,Memo,OrigPayee" gives the keywords Payee and Memo. The separator
	 * is empty only when there is no filter and the filename length is at most
	 * UiSettings.spaceCharCode.
	 */
	public PdfStatementConverter(QTInput qifile, String filename, OptionsPDF options, boolean sort, String options2, String password) {
		super(qifile, filename);
		super.usDates = options.readUsDates;
		sortByAmount = sort;
		this.password = password;
		// Convert later changes firstRow, firstColumn, ocrBlur and ocrAspect on the object stored
		// here.
		this.options = options.copyWithPatterns();
		noPayeeFilter = options2 == null;
		separator = (noPayeeFilter && filename.length() <= UiSettings.spaceCharCode) ? "" : ",";
		if (options2 != null) payeeKeywords = options2.replace(",OrigPayee", "").split(",");

		// Needs at least ten removal patterns; an invalid expression throws from the constructor.
		for (int i = 0; i < 10; i++) payeePatterns[i] = Pattern.compile(this.options.removePatterns[i]);
		
		// Debug logging is on when the data file exists or when MTDEBUG is "on", which also starts
		// the input log.
		debugLog = AppPaths.dataFileExists();
		try {
			// getenv returns null when MTDEBUG is not set
			if (System.getenv("MTDEBUG").equals("on")) {
				qtinput.setLog(true);
				debugLog = true;
				qtinput.log("\n======================\n\n");
			}
		} catch (Exception e) {}
	}
	/**
	 * Parse PDF file into transactions
	 * @param qtw output destination
	 * @return conversion results
	 */
	@Override
	public Integer[] Convert(QTWriter qtw, BKProgressUpdate totalTransactions) {
		// Status messages go to the input's status object for the whole conversion.
		status = qtinput.status;
		if (totalTransactions != null)
			totalTransactions.finishProgress(false);

		// The messages that follow only echo settings that change processing. A negative or
		// reversed page range is reset to -1 and -1, meaning all pages; firstRow 3 with
		// firstColumn 1 becomes -1 and -1, while 0 and 2 is reported as pages 1 through 3.
		qtinput.log("Guiding account type is " + options.accountType);

		// firstRow and firstColumn give the range of pages to process
		if (options.firstRow >= 0 && options.firstColumn >= 0 && options.firstColumn >= options.firstRow)
			status.appendln("Processing PDF statment page " + (options.firstRow+1) + " through page " + (options.firstColumn+1)+ ".");
		else options.firstRow = options.firstColumn = -1;
		if (options.pageWidth > 5.0f) status.appendln("PDF page width set to " + options.pageWidth);
		if (options.ocrBlur > 5 && options.enabled) status.appendln("Text recognition set for dot matrix fonts");
		if (options.year > 1960 && options.year < 2050) status.appendln("Year override set to " + options.year);
		// Patterns of five characters or fewer are not reported, and the message omits the
		// pattern's first character.
		if (options.startPattern != null && options.startPattern.length() > 5) status.appendln("Starting processing at line matching " + options.startPattern.substring(1));
		if (options.endPattern != null && options.endPattern.length() > 5) status.appendln("Stopping processing at line matching " + options.endPattern.substring(1));

		// Built before any parsing so that every exit path, including the catch block, can return
		// through reportError.
		StatementExtractor extractor = new StatementExtractor(this, totalTransactions, status, options, payeePatterns, payeeKeywords, separator, sortByAmount, noPayeeFilter, false);
		Integer[] results, tresults;
		ArrayList pinpointResults;
		float minimumSpacing, maximumSpacing;
		
		try {
			int phraseCount = 0, specialPages = 0;
			boolean fileRead = false;
		    if (!options.doOcr) {

			  if (options.enabled) status.appendlnImptEvenIfBlocked("Starting text-only PDF processing (without PDF+)");
			  if (totalTransactions != null) totalTransactions.updateProgress(1);  // start progress bar for pdf processing

			  // a non-zero checksRatio fixes the spacing factor, otherwise factors from 1.0 to 3.0 are tried
			  minimumSpacing = 1.0f;
			  maximumSpacing = 3.0f;
			  // A checksRatio of -2.0 gives a single pass at factor 2.0; the sign only matters
			  // later, where a negative value selects blur 5 for recognition.
			  if (options.checksRatio != 0.0d) minimumSpacing = maximumSpacing = Math.abs(options.checksRatio);

			  // With no fixed ratio this tries 1.0, 1.5, 2.0, 2.5 and 3.0, stopping at the first
			  // factor whose text passes the checks below.
			  for (spacingFactor = minimumSpacing; spacingFactor <= maximumSpacing; spacingFactor += 0.5f) {

				// Every pass after the first reopens the input, because the previous load consumed
				// the stream.
				if (fileRead) {
					if (qtinput.restart())
						istream = qtinput.is;
					else
						return extractor.reportError("File could not be reopened");
				}
				fileRead = true;
				pdDocument = PDDocument.load(istream, password);
				
				textAnalyzer = new StatementParser(usDates, sortByAmount, this, spacingFactor, options, status);
				// The stripper passes positioned phrases to textAnalyzer and counts digit and
				// non-digit run lengths used for the density test.
				phraseReader = new PositionedTextStripper(qtinput, textAnalyzer, spacingFactor, filelength, totalTransactions, 1, pageThreshold);
				phraseReader.setSortByPosition(true);
				phraseReader.setStartPage(0);
				phraseReader.setEndPage(pdDocument.getNumberOfPages());
				try {
				  phraseReader.getText(pdDocument);  // process all PDF phrases
				}
				catch ( IOException e ) {
					// An unexpected end of file keeps the phrases read so far; any other
					// IOException goes to the outer handler.
					if (e.toString().contains("End-of-File, expected line")) {  //continue to process PDF even if EOF error
						status.appendlnError("PDF file ended unexpectedly.  Results may be incomplete.");
					}
					else  throw e;
				}
				phraseCount = textAnalyzer.finishParsing();
				pdDocument.close();
				pdDocument = null;

				// Under 50 phrases counts as no readable text, so no further factor is tried and
				// control falls through to the recognition path.
				if (phraseCount < 50)
					break;
				if (textAnalyzer.pageHeight > 1000.0f) status.appendlnError("Found page(s) which exceed maximum page length of 14\"");

				// Average length of digit runs and of non-digit runs, with a zero run count
				// treated as 1; 500 digit characters in 100 runs gives 5.0.
				float[] density = {(float) phraseReader.digitLength/
						(phraseReader.digitRuns > 0.0f ? phraseReader.digitRuns : 1),
						(float) phraseReader.nonDigitLength /
						(phraseReader.nonDigitRuns > 0.0f ? phraseReader.nonDigitRuns : 1)};
				qtinput.log("\n** Phrase densites are " + density[0] + ", " + density[1] + " with spacing factor of " + spacingFactor + "\n");
				// Returns the number of statement pages within the page range, after unusable
				// pages are removed.
				specialPages = textAnalyzer.pruneSpecialPages(options.firstRow, options.firstColumn);
				// A pass is accepted when pages remain, more than 10 rows survive header and
				// footer removal, and the densities meet either pair: 5.0 and 4.6 pass the first,
				// 6.5 and 4.2 the second, while 5.0 and 4.2 fail and the next factor is tried.
				if (specialPages > 0 && textAnalyzer.dropHeadersAndFooters().size() > 10 &&
				       (density[0] > 4.0d && density[1] > 4.5d || density[0] > 6.0d && density[1] > 4.0d)) {
					
					  status.appendln("Using a text spacing factor of " + spacingFactor);
					  tresults = extractor.extractTransactions(qtw, filelength, textAnalyzer, specialPages, pageThreshold << 1, finalProgress);

					  // Transactions are written only when extraction counted some; otherwise the
					  // raw result is returned.
					  results = tresults[0] > 0 ? extractor.writeTransactions(null) : tresults;
					  // On an empty result the file is reopened to count images, so the user can
					  // be told the statement may need processing as a scan.
					  if ((results.length == 1 || results.length > 4 && results[4] == 0) && qtinput.restart()) {
						istream = qtinput.is;
						pdDocument = PDDocument.load(istream, password);
					    // get image counts for image scanned notification
						int pageCount;
						ImageSizeScanner imageScan = new ImageSizeScanner();
						pageCount = pdDocument.getNumberOfPages();
						// A page that fails to scan is skipped so the rest can still be counted.
						for (PDPage pd : pdDocument.getPages())
							try {
							  imageScan.processPage(pd);
							}
							catch (Exception E) {}
					    pdDocument.close();
					    pdDocument = null;
					    // The hint is shown unless the scanner's image count is below the page
					    // count and total images stay within 1000 per page.
					    if (!(imageScan.imageCount < pageCount && imageScan.totalImages <= 1000 * pageCount)) {
					    	status.appendlnWarn("Statement was processed as a searchable PDF.");
					    	status.appendlnImpt("To process as a scanned image "
							+ (options.enabled ? "select Settings option for '" + OptionLabels.ocrOption + "'" : "please upgrade to PDF+"));
					    }
					  }
					  return results;
				}
			  }
		    }

			// Only chooses the wording of the final no-text message.
			boolean onWindows = System.getProperty("os.name").toLowerCase().contains("win");
			// Text that formed enough rows or phrases on statement pages but failed extraction is
			// reported as uninterpretable rather than sent to recognition.
			if (textAnalyzer != null && (textAnalyzer.dropHeadersAndFooters().size() >= 10 || phraseCount >= 100) && specialPages != 0)
				return extractor.reportError("\nPDF Statment could not be interpreted.\n ");

			if (options.enabled) {
				if (totalTransactions != null) totalTransactions.updateProgress(5);
				// Reopen only when the text path already consumed the stream.
				if (fileRead) {
					if (qtinput.restart())
						istream = qtinput.is;
					else
						return extractor.reportError("File could not be reopened");
				}

				// A null class skips recognition and ends with the PDF+ start error below.
				Class ocrClass = ColumnSpec.loadOcrClass();
				
				status.appendlnImptEvenIfBlocked((options.doOcr ? "" : "Readable text not found. ") + "Starting PDF+ text recognition.");
				if (ocrClass != null) {
				  NicomOCR recognizer = null;
				  try {
					if (options.checksRatio != 0.0f) {
						spacingFactor = Math.abs(options.checksRatio);
						status.appendln("Recognizing with a spacing factor of " + spacingFactor);
						// The aspect is the reciprocal of the spacing, so 2.0 gives 0.5; the
						// parser later turns it back into a spacing, with 0 read as 1.0.
						options.ocrAspect = 1.0f / spacingFactor;
					}
					// Negative ratios select blur 5, the dot matrix setting echoed earlier; any
					// other ratio clears it.
					options.ocrBlur = (options.checksRatio < 0.0f) ? 5 : 0;
			
					pdDocument = PDDocument.load(istream, password);
				    PDPageTree pdPages = pdDocument.getDocumentCatalog().getPages();
					
					if (totalTransactions != null) totalTransactions.setWindowTitle("Saving images");
					List<String> imageFileNames = new ArrayList<String>();
					int pageCount = pdPages.getCount();
					
					// get image resolution for image scanned notification
				    ImageSizeScanner imageScan = new ImageSizeScanner();
				    
				    boolean ocrColorMode = true;
					// Only pages in range are rendered, but progress advances for every index;
					// with 4 pages, i = 1 gives (2/4) * 20 + 10 = 20.
					for ( int i = 0; i < pageCount; i++ ) {
						if (options.firstRow < 0 || options.firstColumn < 0 || (i >= options.firstRow && i <= options.firstColumn)) {
							PDPage pg = pdDocument.getPage(i);
							int dpi = imageScan.measurePage(pg);
							// Colour mode is turned off once the scanner has seen no large image
							// but more than 10 images, and stays off for later pages.
							if (imageScan.largeImageCount == 0 && imageScan.totalImages > 10) ocrColorMode = false;
							String resStat = "Resolution of page " + (i + 1) + " is " +  dpi + " DPI.";
							// Above 275 DPI is reported plainly, 1 to 275 with a warning, and 0 or
							// less not at all.
							if (dpi > 275)
								status.appendln(resStat);
							else if (dpi > 0)
								status.appendlnWarn(resStat + " Recommended is 300 DPI.");
							PDFRenderer pdfRenderer = new PDFRenderer(pdDocument);
							BufferedImage image = pdfRenderer.renderImageWithDPI(i, 300.0f);
				            if (image == null) {
				            	continue;  // skips the progress update for this page
				            }
				            // Temp names carry the 1-based page number; only successfully written
				            // files are listed for recognition.
				            File temp = File.createTempFile("mt" + (i+1) + "_", ".png");
							qtinput.log("Writing image:" + temp.getAbsolutePath());
							try {
							  ImageIO.write(image, "png", temp);
							  imageFileNames.add(temp.getAbsolutePath());
							} catch (Exception e) {
								return extractor.reportError("\nError when saving images, check that disk is not full");
							}
						}
						if (totalTransactions != null) totalTransactions.updateProgress((int)(((i+1.0)/pageCount) * 
									(ocrProgressEnd - ocrProgressStart)) + ocrProgressStart);
					}
					if (totalTransactions != null) totalTransactions.updateProgress(ocrProgressEnd);

				    System.gc();  // free memory before recognition
							
			        // The recognizer only gets a progress bar when progress is reported by a
			        // ConvertWorker.
			        JProgressBar pb = totalTransactions instanceof ConvertWorker ? ((ConvertWorker) totalTransactions).getProgressBar(): null;
				    try {
				      recognizer = new NicomOCR(ElementTables.shiftChars("sddfru_a_ddf"), imageFileNames, pb, options.ocrAspect, 
				    		         options.ocrBlur, ocrColorMode, debugLog);
				    }
				    catch (NoSuchMethodError e) {
					  e.printStackTrace();
				      return extractor.reportError("PDF+ could not be invoked.  Please check the installation");
				    }
					if (totalTransactions != null) totalTransactions.setWindowTitle("Running text recognition");

					// Keeps the thresholds of 30 words and 75 confidence; fewer than 10 words ends
					// conversion after closing the recognizer.
					ArrayList<WordOCR> ocrWords = recognizer.doOCR(ocrMinWords, ocrMinConfidence);
					if (ocrWords == null || ocrWords.size() < 10) {
						recognizer.closeOCR();
						recognizer = null;
						return extractor.reportError("No text was found during text recognition");
					}

					// Process recognized text
					if (totalTransactions != null) totalTransactions.setWindowTitle("Processing data");
					float ocrSpacing = options.ocrAspect == 0.0f ? 1.0f :  1.0f / options.ocrAspect;
					textAnalyzer = new StatementParser(usDates, sortByAmount, this, ocrSpacing, options, status);

					// words returned by row assembly are inserted into the OCR list after their source word
					ArrayList<ArrayList<WordOCR>> ocrStrings = new ArrayList<ArrayList<WordOCR>>();
					ArrayList<WordOCR> lineStrings;
					ArrayList<Integer> ocrIndeces = new ArrayList<Integer>();
					
					// assembleRows returns the words of rows it completes; each group is queued
					// with the position just after the word that completed it, found by indexOf.
					for (WordOCR onote : ocrWords) {
						ArrayList<Word> rowWords = textAnalyzer.assembleRows(new Word(textAnalyzer, onote));
						if (rowWords.size() > 0) {
							lineStrings = new ArrayList<WordOCR>();
							for (Word w : rowWords)
								lineStrings.add(w.ocrWord);
							ocrStrings.add(lineStrings);
							ocrIndeces.add(ocrWords.indexOf(onote) + 1);
						}
					}
					// Groups are inserted in order, and accum shifts later positions by the words
					// already added: groups of 2 at 3 and 1 at 7 go in at 3 and then 9.
					int accum = 0, gx = 0;
					for (ArrayList<WordOCR> lstring : ocrStrings) {
						ocrWords.addAll(ocrIndeces.get(gx++) + accum, lstring);
						accum += lstring.size();
					}

					textAnalyzer.finishParsing();
					
					// No statement pages after recognition means the document is rejected.
					if (textAnalyzer.pruneSpecialPages(-1, -1) == 0) {
						recognizer.closeOCR();
						recognizer = null;
						return extractor.reportError("Document does not appear to be a bank statement");
					}

					PinPointRecognizer ppRecognizer = new PinPointRecognizer(this, totalTransactions, status, options,
							  payeePatterns, payeeKeywords, separator, sortByAmount, noPayeeFilter, recognizer);
					results = ppRecognizer.extractTransactions(qtw, filelength, textAnalyzer, imageFileNames.size(),
							                                     ocrMinConfidence, finalProgress);
					if (totalTransactions != null) totalTransactions.updateProgress(80);
					pinpointResults = null;
				
					// Refinement runs unless the fifth result is 1, or when the result has fewer
					// than five entries.
					if (results.length < 5 || results[4] != 1) {
						if (totalTransactions != null) totalTransactions.setWindowTitle("Refining values with PinPoint recognition");

						if ((pinpointResults = ppRecognizer.recognizePinPoints(ocrWords)) != null
								&& pinpointResults.size() > 0) {
							// The words are sorted before a fresh parser and recognizer re-run
							// extraction at confidence 85.
							Collections.sort(ocrWords);
							textAnalyzer = new StatementParser(usDates, sortByAmount, this, ocrSpacing, options, status);
							for (WordOCR onote : ocrWords)
								textAnalyzer.assembleRows(new Word(textAnalyzer, onote));
							textAnalyzer.pruneSpecialPages(-1, -1);

							ppRecognizer = new PinPointRecognizer(this, totalTransactions, status, options,
									payeePatterns, payeeKeywords, separator, sortByAmount, noPayeeFilter, recognizer);
							results = ppRecognizer.extractTransactions(qtw, filelength, textAnalyzer, imageFileNames.size(),
									                                   ocrRetryConfidence, finalProgress);
						}
					}

					if (totalTransactions != null) totalTransactions.setWindowTitle("Final processing");
					if (totalTransactions != null) totalTransactions.updateProgress(finalProgress);

					// Temp images are only scheduled for deletion when the JVM exits.
					for (String f : imageFileNames) {
						File deleteFile = new File(f);
						deleteFile.deleteOnExit();  // guarantee cleanup if necessary
					}
					recognizer.closeOCR();
					recognizer = null;
					// pinpointResults is null when refinement was skipped or found nothing.
					if (results[0] > 0)
						return ppRecognizer.writeTransactions(pinpointResults);
					return results;
				  } catch (OutOfMemoryError e) {
					if (recognizer != null) recognizer.closeOCR();
					status.appendlnError("The conversion ran out of memory");
					status.appendln("Possible causes are that the pages are much bigger than typical size paper,\n or that the scanned resolution is over 600 DPI.");
					return extractor.reportError("");
				  } catch (Exception e) {
					if (recognizer != null) recognizer.closeOCR();
					throw e;
				  }
				}
				return extractor.reportError("PDF+ could not be started.  Please check the installation.");
			}
		    return extractor.reportError("\nNo text was found in the PDF file" +
		    		(onWindows ? ".\nTo process scanned or encrypted PDF's please purchase the PDF+ AddOn" : ", it may be scanned or encrypted") + ".\n");

		} catch (Throwable ex) {

			// Reports the error with two stack frames, or four when there is no progress object;
			// the full trace goes to the log only in debug mode.
			status.appendlnError("Unknown termination error.");
			status.appendln(ex.toString());
			StackTraceElement[] trace = ex.getStackTrace();
			if (debugLog) {
			  for (StackTraceElement t : trace) qtinput.log(t.toString());
			  ex.printStackTrace();
			}
			status.appendln("  at " + trace[0].toString());
			status.appendln("     " + trace[1].toString());
			if (totalTransactions == null) {
				status.appendln("     " + trace[2].toString());
				status.appendln("     " + trace[3].toString());
			}
			status.appendln("Please report at support.example\n");

			return extractor.reportError("");

		} finally {
			// Closes a document left open by an early return or exception; a close failure is
			// reported but not rethrown.
			try {
				if (pdDocument != null)
					pdDocument.close();	
			} catch (IOException e) {
				status.appendlnError("Close error\n");
				status.append(e.toString() + "\n");
				if (debugLog) {
					e.printStackTrace();
					for (StackTraceElement t : e.getStackTrace())
						status.append(t.toString() + "\n");
				}
			}
			status.setCaretPositionEnd();
		}
	}
}
