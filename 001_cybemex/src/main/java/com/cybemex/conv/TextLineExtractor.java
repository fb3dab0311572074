/*
 * Text extraction pass that filters glyphs before PDFTextStripper groups them, then cleans each
 * emitted string and splits it into words for PageBuilder. processTextPosition drops glyphs taller
 * than 100 units, glyphs left of 0 or past the page's right edge, and glyphs that are white in
 * both stroke and fill RGB. writeString drops footer text and separator runs, strips dot leaders
 * and runs around titles, removes spacing glyphs, splits on delimiters and passes each word with
 * its positions and page index to layoutWords. startPage sets the right edge used for filtering,
 * and writePageEnd advances the page index stamped on later words. Progress is reported through
 * BKProgressUpdate as characters are written.
 */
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

/*
 * A custom PDFTextStripper that splits text into words for the page builder and reports progress
 */

public final class TextLineExtractor
    extends PDFTextStripper
{
    /**
     * The constructor fixes minProgress at 1 and takes maxProgress from max.
     */
    private int minProgress, maxProgress;
    
    private int pageIndex = 0;
    
    private BKProgressUpdate progress;
    
    /**
     * Number of writeString calls since progress was last reported.
     */
    private int pendingUpdates;
    
    /**
     * Grows both at each progress report and by the length of every word passed to the builder.
     */
    private long charsWritten;
    
    /**
     * Divisor for progress; with 0, the fraction works out to NaN and the int cast gives
     * minProgress.
     */
    private long totalChars;
    
    /**
     * Counts and character totals of strings that contain at least one digit versus those that
     * contain none.
     */
    int numericCount = 0;
    
    int numericChars = 0;
    
    int nonNumericCount = 0;
    
    int nonNumericChars = 0;
    
    /**
     * Direction of the first word written; NaN until then, and a later word with a different
     * direction ends that writeString call.
     */
    private float lastDir = Float.NaN;
    
    /**
     * Right limit of the page set by startPage; NaN disables the right-edge test.
     */
    private float pageRight = Float.NaN;
    
    private PageBuilder output;
    
    private QTInput input;
    
    public TextLineExtractor(QTInput input, PageBuilder output, float tolerance, long totalChars, BKProgressUpdate progress, int min, int max)
        throws IOException
    {
        Pattern.compile("(" + TextLineExtractor.titlePattern + ")");
        // Color operators are registered so the graphics state carries real stroking and
        // non-stroking colors for the white-text test below.
        addOperator(new SetStrokingDeviceCMYKColor());
        addOperator(new SetNonStrokingDeviceCMYKColor());
        addOperator(new SetNonStrokingDeviceRGBColor());
        addOperator(new SetStrokingDeviceRGBColor());
        addOperator(new org.apache.pdfbox.contentstream.operator.color.SetStrokingColor());
        addOperator(new SetStrokingColorN());
        addOperator(new org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor());
        addOperator(new SetNonStrokingColorN());
        
        addOperator(new SetNonStrokingDeviceGrayColor());
        addOperator(new SetStrokingDeviceGrayColor());
        addOperator(new SetStrokingColor());
        // scale spacing tolerance, if input PDF 'zoomed' (using scaled images).
        super.setSpacingTolerance(super.getSpacingTolerance() * tolerance);
        super.setAverageCharTolerance(super.getAverageCharTolerance() * tolerance);
        
        this.output = output;
        this.input = input;
        this.progress = progress;
        this.totalChars = totalChars;
        this.maxProgress = max;
        this.minProgress = 1;
    }
    
    @Override
    protected void processTextPosition(TextPosition text)
    {
    	// With no builder, no glyph reaches the stripper, so writeString is never called.
    	if (output == null) return;
    	
        // filter out big fonts
        if (text.getHeight() > 100) return;
    
        // skip text out of page width
        if (!Float.isNaN(pageRight) && text.getX() > pageRight || text.getX() < 0) return;
        
        float[] color1 = getGraphicsState().getStrokingColor().getComponents();
        float[] color2 = getGraphicsState().getNonStrokingColor().getComponents();
        PDColor c1 = getGraphicsState().getStrokingColor();
        PDColor c2 = getGraphicsState().getNonStrokingColor();
        PDColorSpace cs1 = getGraphicsState().getStrokingColorSpace();
        PDColorSpace cs2 = getGraphicsState().getNonStrokingColorSpace();
        
        if (c1 != null && c2 != null && cs1 != null && cs2 != null)
        {
        }
        
        // check for invisible (white) text
        if (color1.length == 3 && color1[0] == 1 && color1[1] == 1 && color1[2] == 1 && color2.length == 3 && color2[0] == 1 && color2[1] == 1 && color2[2] == 1)
        {
                return;
        }
        super.processTextPosition( text );
    }
    
    // text containing at least one word char or one of & $ # / -
    private static String wordPattern = ".*[\\w&$#/\\-]+.*";
    
    private static String separatorChars = "[\\-*\\s]";
    
    private static String separatorRun = separatorChars + "{5,}";
    
    private static String titlePattern = "[A-Z][A-Za-z\\s\\/\\&\\,]{4,}[A-Za-z]";

    protected void writeString(String text, List<TextPosition> positions)
    {
        List<TextPosition> pos;

        String[] parts;
        
        pendingUpdates++;
        // Progress is reported only on every 51st call.
        if (progress != null && pendingUpdates > 50)
       	{
            charsWritten += text.length();
            // With max 100, totalChars 1000 and charsWritten 50, min(500, 1000)/1000 = 0.5 gives 1
            // + 49 = 50; the factor of 10 makes the bar reach max once a tenth of totalChars has
            // been counted.
            progress.setProgress(minProgress + (int)((maxProgress - minProgress) * (Math.min(charsWritten*10d, totalChars)/totalChars)));
            pendingUpdates = 0;
        }
       
        if (text.matches(".*[0-9].*"))
        {
        	numericCount++;
        	numericChars += text.length();
        }
        else 
        {
        	nonNumericCount++;
        	nonNumericChars += text.length();
        }
        
        // pad positions when the text is longer than them
        if (text.length() > positions.size())
        {
            // The last position is repeated so that every character index has a position for the
            // substring and subList arithmetic below.
            for(int i = positions.size(); i < text.length(); i++)
            {
                positions.add(positions.get(positions.size()-1));
            }
        }
        
        // text below the usual page length
        if (positions.get(0).getY() > 1008) 
        {
        	// The too-long mark is set before the footer test, because any y over 1008 also
        	// exceeds 990.
        	this.output.markPageTooLong();
        }
        
        // don't process in footer area
        if (positions.get(0).getY() > 990)
        {
            // A string whose first glyph lies below 990 is dropped in full.
            return;
        }

        if (text.endsWith("\r")) text = text.substring(0, text.length()-1);
        
        // filter out word with no actual chars/number
        if (!text.matches(wordPattern)) return;
        // filter out word that is one long char run like ------ or *****
        if (text.matches("^"+separatorChars+"{3,}$")) return;
        
        // drop dot leader characters lying below the word's text
        if (text.contains("....."))
        {
            // Finds the topmost y among letter and digit glyphs; if there are none, minY stays at
            // MAX_VALUE and no dot is dropped.
            float minY = Float.MAX_VALUE;
            // get min y
            for (TextPosition position: positions)
            {
                if (position.getUnicode().matches("[\\d\\w]"))
                {
                    minY = Math.min(position.getY(), minY);
                }
            }
            // drop '.' positions between 2 and 4 space widths below min y
            String newWords = "";
            List<TextPosition> newPositions = new ArrayList();
            for (TextPosition position : positions)
            {
                // With a space width of 3 and minY 500, dots with y from 506 to 512 are removed
                // and every other glyph is kept.
                if (!position.getUnicode().equals(".") || position.getY() < minY + 2 * position.getWidthOfSpace() || position.getY() > minY + 4 * position.getWidthOfSpace())
                {
                    newWords += position.getUnicode();
                    newPositions.add(position);
                }
            }
            input.log("**Replacing '" + text + "' with '" + newWords + "'");
            text = newWords;
            positions = newPositions;
        }
        
        // strip leading or trailing runs of dashes/whitespace around a title
        if (text.matches("^" + separatorRun + titlePattern + ".*") || text.matches(".*" + titlePattern + separatorRun + "$"))
        {
            // For "-----SUMMARY OF COVERAGE", five or more separators before a capitalised title
            // are removed; positions become a view over the title's characters, found with
            // indexOf.
            String title = text.replaceAll("^" + separatorRun, "").replaceAll(separatorRun+"$", "").trim();
            int start = text.indexOf(title);
            positions = positions.subList(start, start+title.length());
            text = title;
        }
        
        // Six or more leading dots before at least two word characters are removed, so "......12"
        // becomes "12".
        if (text.matches("(\\.){6,}(\\w+[\\.,]?\\w+)"))
        {
            String title = text.replaceFirst("(\\.){6,}","");
            int start = text.indexOf(title);
            positions = positions.subList(start, start+title.length());
            text = title;
        }
        
        // mark spaces for removal, unless they separate text
        // with a big gap from previous text
        
        if (text.contains(" ") || text.contains("_"))
        {
            boolean fixedText = false;
            TextPosition lastPosition = null;
            TextPosition lastNonSpacePosition = null;
            // One flag per position; the extra slot is never set by the loop.
            boolean[] remove = new boolean[positions.size()+1];
            int index = 0;
            int len = text.length();

            // Thresholds scale with the first glyph's space width; with s=4, small is 0.5, big is
            // 10 and the leeway is 1.
            float s = positions.get(0).getWidthOfSpace();
            
            float smallSpaceWidth = 0.125f * s;
            float bigSpaceWidth = (float)(2.5 * s);
            float xLeeway = 0.25f * s;

            
            for(TextPosition position : positions)
            {
                boolean isSpace = position.getUnicode().equals(" ");
                remove[index] = false;
                // drop leading spaces
                if (isSpace && lastNonSpacePosition == null)
                {
                    // Spaces before the first non-space glyph are always removed.
                    remove[index] = true;
                }
                if(lastPosition != null)
                {
                    // next item is a space and close enough to last non-space word
                    if (isSpace && lastNonSpacePosition == lastPosition && Math.abs(lastPosition.getX()-position.getX()) < xLeeway)
                    {
                        remove[index] = true;
                    }
                    // previous space lies almost on the current position
                    if (lastPosition.getUnicode().equals(" ") && Math.abs(lastPosition.getX()-position.getX()) < smallSpaceWidth)
                    {
                        // The previous space is removed when the current glyph sits almost on top
                        // of it.
                        remove[index-1] = true;
                    }
                    if (isSpace && Math.abs(lastPosition.getX()-position.getX()) < 0.6)
                    {
                        remove[index] = true;
                    }
                    // see if not space, and has a big gap from previous text (non-space), in which case
                    // spaces are probably significant ie  'POLICY NUMBER:   1234567'
                    if(!isSpace && lastNonSpacePosition != null && Math.abs(lastNonSpacePosition.getX() - position.getX()) > bigSpaceWidth)
                    {
                        // A large gap since the last non-space glyph restores only the space just
                        // before, so a single separating space is kept.
                        remove[index-1] = false;
                    }
                }
                lastPosition = position;
                if (!isSpace)
                {
                    lastNonSpacePosition = position;
                }
                index++;
            }
            
            // if any to remove, remove spaces from text
            for (boolean b : remove) 
            { 
                if (b) fixedText = true; 
            }
            if (fixedText)
            {
                // remove spaces
                input.loga("Removed spaces from '" + text);
                text = "";
                int i = 0;
                for(Iterator<TextPosition> it = positions.iterator(); it.hasNext();)
                {
                    TextPosition position = it.next();
                    // i is incremented before the length test, so positions at index len or beyond
                    // are removed even when not flagged.
                    if (!remove[i++] && i <= len)
                    {
                        text += position.getUnicode();
                    }
                    else
                    {
                        it.remove();
                    }
                }
                input.log("' to get '" + text + "'");
            }
        }
        
        // Removals can leave fewer positions than characters, so padding is repeated.
        if (text.length() > positions.size())
        {
            for(int i = positions.size(); i < text.length(); i++)
            {
                positions.add(positions.get(positions.size()-1));
            }
        }
       
        String textOut = text.replace('\u00af', '-');
        // Splits on a period not next to a digit, space, middle dot, bullet, tab, bar or no-break
        // space; "Total.Amount 3.50" gives "Total", "Amount" and "3.50".
        parts = textOut.split("(?<!\\d)\\.(?!\\d)|[ \u00b7\u2022\\t\\|\u00a0]");
        
        // i is the position index where the current part starts, and r holds the characters moved
        // out of a part by a split.
        int i = 0;
        int r = 0;
        
        for(String part: parts)
        {
            if (part.length() > 0)
            {
                charsWritten += part.length();
                // Copied so that the subList calls below work on a separate list.
                pos = new ArrayList(positions.subList(i, i+part.length()));
                float xOffset = 0;
                
                // split a word where x goes backwards, eg overlapping stamped text
                for(int j = 0; j < part.length(); j++)
                {
                    if (j==0)
                    {
                        xOffset = pos.get(0).getX();
                        // words with a different text direction are not mixed
                        if (Float.isNaN(lastDir))
                        {
                            lastDir = pos.get(0).getDir();
                        }
                        else if(pos.get(0).getDir() != lastDir)
                        {
                            // Returning here drops this part and every later part of the same
                            // string.
                            return;
                        }
                    }
                    else if (pos.get(j).getX() < xOffset)
                    {
                        // break before j pos, split words
                        String word = part.substring(0, j);
                        List<TextPosition> words = new ArrayList(pos.subList(0, j));
                        output.layoutWords(output.new Word(word, words, this.pageIndex));
                        // continue on with rest of word
                        part = part.substring(j);
                        pos = new ArrayList(pos.subList(j, pos.size()));
                        r = j;
                        break;
                    }
                }
                
                output.layoutWords(output.new Word(part, pos, this.pageIndex));
            }
            // The +1 skips the one-character delimiter; if "ABCD" splits at j=2, part is "CD" and
            // i advances by 2+2+1 = 5.
            i += part.length() + r + 1;
            r = 0;
        }
    }

    @Override
    public void writePageEnd() throws IOException
    {
        super.writePageEnd();
        // Incremented after the stripper ends the page, so later words carry the next page index.
        pageIndex++;
    }

    @Override
    public void startPage(PDPage page) throws IOException
    {
        PDRectangle mediaBox =  page.getMediaBox();
        if (mediaBox != null)
        {
            Integer rotation = ((PDPage)page).getRotation();
            // A 90- or 270-degree rotation swaps the page's width and height, so the height becomes
            // the right limit.
            if (rotation != null && (rotation==90 || rotation==270)) pageRight = mediaBox.getHeight();
            else pageRight = mediaBox.getWidth();
        }
        else pageRight = Float.NaN;
        
        // pageRight is set before the stripper starts the page so that it is in force for the
        // first glyph.
        super.startPage(page);
    }
    

}
