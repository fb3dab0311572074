package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetStrokingDeviceRGBColor;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Filters and splits the extracted text into positioned words and passes them to the
 * StatementParser one word at a time.
 */
public final class PositionedTextStripper extends PDFTextStripper {
	
	private int pageIndex = 0;
	
	/**
	 * These count runs and characters with and without digits; the caller can read them to judge
	 * how numeric the text is.
	 */
	int digitRuns = 0, digitLength = 0, nonDigitRuns = 0, nonDigitLength = 0;
	
	private int progressBase, progressTotal;
	
	private int updateCounter;
	
	private long charsProcessed, expectedChars;
	
	/**
	 * Direction in which the text runs, taken from the first word processed.
	 * Initialised to an illegal value until then.
	 */
	private float textDirection = Float.NaN;
	
	private float pageWidthLimit = Float.NaN;
	
	private StatementParser lineSink;
	
	private QTInput logger;
	
	/** Receives the progress of this processing task */
	private BKProgressUpdate progress;
	
	
	public PositionedTextStripper(QTInput logRow2, StatementParser lineSink, float scaleTolerance, long estimatedTotalChars,
			BKProgressUpdate progress, int progressBase, int progressTotal) throws IOException {
		super();
		
		// The compiled pattern is not kept, so this only checks that capitalizedPattern compiles.
		Pattern trialPattern = Pattern.compile("(" + capitalizedPattern + ")");

		// For each referenced drawing operation, process the color RGB, etc
		super.addOperator(new SetStrokingDeviceCMYKColor());
		super.addOperator(new SetNonStrokingDeviceCMYKColor());
		super.addOperator(new SetNonStrokingDeviceRGBColor());
		super.addOperator(new SetStrokingDeviceRGBColor());
		super.addOperator(new SetStrokingColor());
		super.addOperator(new SetStrokingColorN());
		super.addOperator(new SetNonStrokingColor());
		super.addOperator(new SetNonStrokingColorN());
		super.addOperator(new SetNonStrokingDeviceGrayColor());
		super.addOperator(new SetStrokingDeviceGrayColor());
		// These two colour operators are registered again here, which repeats the earlier
		// registrations.
		super.addOperator(new SetNonStrokingColor());
		super.addOperator(new SetStrokingColor());
				
		// Scales the library's tolerances for inserting spaces between glyphs, so a larger
		// scaleTolerance needs bigger gaps before text is split.
		super.setSpacingTolerance(super.getSpacingTolerance() * scaleTolerance);
		super.setAverageCharTolerance(super.getAverageCharTolerance() * scaleTolerance);
				
		this.lineSink = lineSink;
		this.logger = logRow2;
		
		this.progress = progress;	
		this.expectedChars = estimatedTotalChars;
		this.progressTotal = progressTotal;
		// progressBase is always 1; the constructor argument is not used.
		this.progressBase = 1;
	}

	/** Ignore very tall text, text beyond the page width or left of the page,
	 * and text that is both stroked and filled in white.
	 */

	@Override
	protected final void processTextPosition(TextPosition text) {
		
		if (this.lineSink == null) {
			return;
		}
			
		// getHeight is the glyph height, despite the variable name.
		float topY =  text.getHeight();
		if (topY > 100) {
			// Ignore very tall glyphs.
			return;
		}
		
		// Ignore words which exceed the cropped page width.
		if ( (!Float.isNaN(pageWidthLimit) && text.getX() > pageWidthLimit) || text.getX() < 0) return;
			
		/** Ignore white/alpha coloured elements
		 * Get the component colours that generated the current text, for both the stroking color (how the character is stroked)
		 and non-stroking color (how this and other glyphs are filled)
		*/
		float strokingComps[] = getGraphicsState().getStrokingColor().getComponents();
		float nonStrokingComps[] = getGraphicsState().getNonStrokingColor().getComponents();
		PDColor strokingColor = getGraphicsState().getStrokingColor();
		PDColor nonStrokingColor = getGraphicsState().getNonStrokingColor();
		PDColorSpace strokeColorSpace = getGraphicsState().getStrokingColorSpace();
		PDColorSpace nonStrokeColorSpace = getGraphicsState().getNonStrokingColorSpace();	
		
		if (strokingColor != null && nonStrokingColor != null && strokeColorSpace != null && nonStrokeColorSpace != null) {
		}
		// Text that is white for both stroke and fill in an RGB colour space is invisible and
		// skipped; other colour spaces are not tested.
		if (strokingComps.length == 3 && strokingComps[0] == 1 && strokingComps[1] == 1 && strokingComps[2] == 1) {
			if (nonStrokingComps.length == 3 && nonStrokingComps[0] == 1 && nonStrokingComps[1] == 1 && nonStrokingComps[2] == 1) {
				return;
			}
		}
		
		super.processTextPosition(text);
	}

	private static String wordPattern = ".*[\\w&$#/\\-]+.*";

	private static String separatorChars  = "[\\-*\\s]";
	private static String separatorRun  =  separatorChars + "{5,}";
	private static String capitalizedPattern = "[A-Z][A-Za-z\\s\\/\\&\\,]{4,}[A-Za-z]";
	
	protected void writeString(String string, List<TextPosition> textPositions) {
		
		updateCounter++;
			
		/** Update the progress indicator */
		if (this.progress != null && this.updateCounter > 50) {
			// Characters are counted only on each 51st call, so charsProcessed undercounts between
			// updates.
			this.charsProcessed += (long) string.length();
			// We approximate the used progress by placing some way in to this job's expected range.
			int currentProgress = (int) ((this.progressTotal - this.progressBase)
					* (Math.min(charsProcessed * 10.0, this.expectedChars) / this.expectedChars)) + this.progressBase;
			this.progress.updateProgress(currentProgress);
			updateCounter = 0;
		}
		
		boolean bDigit = string.matches(".*[0-9].*");
		if (bDigit) {
			digitRuns++;
			digitLength += string.length();
		} else {
			nonDigitRuns++;
			nonDigitLength += string.length();
		}
		
		/** 
		 * Ensure that the positions array equals the string length. This might not be the case as inter-word spaces are 
		 * sometimes added  in. 
		 */
		if (string.length() > textPositions.size()) {
			// Pads by repeating the last position so that index i of the string always has a
			// position.
			for (int i = textPositions.size(); i < string.length(); i++) {
				textPositions.add(textPositions.get(textPositions.size() - 1));
			}
		}
			
		if (string.endsWith("\r")) string = string.substring(0, string.length() - 1);
		
		/** Avoid empty words, or words without text within */
		if (! string.matches(wordPattern)) return; 
		/** Avoid words which are just runs of spaces or asterisks */
		if (string.matches("^" + separatorChars + "{3,}$")) return;

		// Consider a case where strings of many dots are used, such as leaders; drop the dots
		// lying between 2 and 4 space widths below the highest letter or digit
		if (string.contains(".....")) {
			StringBuilder sb = new StringBuilder();
			ArrayList<TextPosition> positions = new ArrayList<TextPosition>();
			
			// First, find out what the minimum Y value is
			float minY = Float.MAX_VALUE;
			for (TextPosition pos : textPositions) {
				if (pos.getUnicode().matches("[\\d\\w]")) {
					minY = Math.min(pos.getY(), minY);
				}
			}
			
			for (TextPosition pos : textPositions) {
				// Keeps dots within 2 to 4 space widths of the highest letter or digit in Y; other
				// dots are dropped as leaders.
				if (pos.getUnicode().equals(".") && !(pos.getY() < minY + 2 * pos.getWidthOfSpace())
						&& !(pos.getY() > minY + 4 * pos.getWidthOfSpace())) {
					// Eliminate character
				} else {
					sb.append(pos.getUnicode());
					positions.add(pos);
				}
			}
			logger.log("**Replacing '" + string + "' with '" + sb.toString() +  "'");
			string = sb.toString();
			textPositions = positions ;
		}
		
		// Resolve strings that start or end with sequences of separators
		if (string.matches("^" + separatorRun + capitalizedPattern + ".*")
			|| string.matches(".*" + capitalizedPattern + separatorRun + "$") ) {
				String newText = string.replaceAll("^" + separatorRun,"").replaceAll(separatorRun + "$","");
				newText = newText.trim();
				// Assumes the trimmed text occurs once inside the original so its index maps onto
				// textPositions.
				int posIdx = string.indexOf(newText);
				textPositions = textPositions.subList(posIdx, posIdx + newText.length());
				string = newText;
		}
		
		// Similarly handle runs of dots at the start
		
		if (string.matches("(\\.){6,}(\\w+[\\.,]?\\w+)")) {
			String newText = string.replaceFirst("(\\.){6,}", "");
			int startIdx = string.indexOf(newText);
			textPositions = textPositions.subList(startIdx, startIdx + newText.length());
			string = newText; 
		}

		TextPosition prevPos = null;
		ArrayList skip = new ArrayList(textPositions.size());
		
		// Flag space characters that sit at almost the same X position as the character
		// next to them, so that they can be removed from the word.
		boolean[] bRemoves = new boolean[textPositions.size() + 1]; // flag to remove the 'nth' element
		
		int i = 0;
		/** If the word does not contain any spaces or underscores, assume it does not contain any inter-word spaces */
		if (string.contains(" ") || string.contains("_")) {
			for (TextPosition pos : textPositions) {
				if (prevPos != null) {
					if (string.contains("DE P OS I T")) {
						
						logger.log("Char '" + pos.getUnicode()  + "' dx = " 
								+ StatementParser.threeDecimalFormat.format(Math.abs(prevPos.getX() - pos.getX()))
								+  ", wdith " + StatementParser.threeDecimalFormat.format(pos.getWidth()) 
								+ ", wdithofspace " + StatementParser.threeDecimalFormat.format(pos.getWidthOfSpace()));
					}

					bRemoves[i] = false;
					
					// A space almost at the same X as the following glyph is treated as inserted
					// padding and removed.
					if (prevPos.getUnicode().equals(" ") && Math.abs(prevPos.getX() - pos.getX()) < 0.6 ) {
						bRemoves[i - 1] = true;
					}
					
					if (pos.getUnicode().equals(" ") && Math.abs(prevPos.getX() - pos.getX()) < 0.6 ) {
						bRemoves[i] = true;
					}
				}
				prevPos = pos; 
				i++;
			}
		}
		
		boolean bTokensRemoved = false;
		for (boolean b : bRemoves) { if (b) { bTokensRemoved = true; break;} }
		
		if  (bTokensRemoved) {
			i = 0;
			// Re-write the word, and the list of textPositions, to exclude any textPosition
			// flagged for removal
			StringBuilder newText = new StringBuilder();
			// The skip list is not read later.
			skip.add(new Boolean(false));
			for (Iterator<TextPosition> it = textPositions.iterator(); it.hasNext();) { 
				TextPosition next = it.next();
				
				if (bRemoves[i++]) {
					// Remove it
					it.remove();
				} else {
					newText.append(next.getUnicode());
				}
			}
			
			string = newText.toString();
		}
		
		
		// Handle case where there are more characters than textpositions.
		if (string.length() > textPositions.size()) {
			for(int a = textPositions.size(); a < string.length(); a++) {
				textPositions.add(textPositions.get(textPositions.size()-1));
			}
		}
		
		// Now, split the string into separate word tokens
		String[] words = string.split("(?<!\\d)\\.(?!\\d)|[ \\u00B7\\u2022\\u2022\\t\\|\\u00A0]");
	
		int i2 = 0;
		
		/** scan string, may have to split into two words */
		for (String word : words) {
			int splitIdx = 0; 
			if (word.length() > 0) {
				this.charsProcessed+=word.length();
				// Each split character is assumed to take exactly one position, as i2 advances by
				// one after every word.
				List<TextPosition> subPositions = new ArrayList(textPositions.subList(i2, i2 + word.length()));
				/** Need to split words whenever an intraword character goes 'backwards' on the X axis */
				
				float prevX = 0;
				for (int j = 0; j < word.length(); j++) {
					if (j == 0) {
						prevX = subPositions.get(j).getX();
						
						/** Stop at text written in a direction other than that 
						 * of the first word.
						 */
						if (!Float.isNaN(this.textDirection)) {
							// Text in a different direction from the first word ends the whole
							// string, not just this word.
							if (subPositions.get(j).getDir() != this.textDirection) return;
						} else {
							this.textDirection = subPositions.get(j).getDir();
						}
					} else {
						TextPosition nextPos = subPositions.get(j);
						// A backward step in X means two words were joined; only the first such
						// split is made.
						if (nextPos.getX() < prevX) {
							splitIdx = j;
							break; 
						}
					}
				}
				if (splitIdx > 0) {
					String newWord = word.substring(0, splitIdx);
					lineSink.assembleRows(new Word(lineSink, newWord, new ArrayList(subPositions.subList(0, splitIdx)), this.pageIndex));
					// Adjust word to get rid of previous part
					word = word.substring(splitIdx);
					subPositions = new ArrayList(subPositions.subList(splitIdx, subPositions.size()));
				}
					
				// Pass the (remaining) word on to the parser
				lineSink.assembleRows(new Word(lineSink, word, subPositions, this.pageIndex));
			}
			
			
			// Increment the offset past the end of this word
			i2+=splitIdx + word.length() + 1; 
		}
	}
	@Override
    public final void writePageEnd() throws IOException
    {
        super.writePageEnd();
        // Page indexes start at 0 and go up by one at each page end, so words are tagged with
        // their page.
        this.pageIndex++;
    }


	@Override
	public final void startPage(PDPage page) throws IOException {
		PDRectangle mediaBox = page.getMediaBox();
		if (mediaBox != null) {
			Integer rotation = page.getRotation();
			// A page rotated by 90 or 270 uses its media box height as the width limit; other
			// rotations use the width.
			this.pageWidthLimit = (rotation != null && (rotation == 90 || rotation == 270) ? mediaBox.getHeight()  : mediaBox.getWidth());
		} else {
			this.pageWidthLimit = Float.NaN; 
		}
		super.startPage(page);
	}
}
