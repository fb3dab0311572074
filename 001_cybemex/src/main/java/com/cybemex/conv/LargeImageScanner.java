/*
 * Scans one page's content stream for raster images drawn with Do and estimates their resolution
 * in pixels per inch from the image size and the current transformation matrix. Form XObjects are
 * replayed through showForm, so images inside forms reach processOperator as well. Only images
 * drawn larger than 5.5 by 7.5 inches are measured, and the smaller of their horizontal and
 * vertical resolutions feeds the value returned by findLargestImage. imageCount, largeCount,
 * maxSize and maxScale are reset on each call, while largeImageCount and errorCount keep growing
 * across pages.
 */
package com.cybemex.conv;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/** Checks the maximum size/resolution of any raster image */
public final class LargeImageScanner
    extends PDFStreamEngine
{
    /**
     * Largest resolution found on the current page, or 0 when no image passes the size and range
     * tests.
     */
    private int maxSize;
    
    int imageCount, largeImageCount, largeCount, errorCount;
    
    /**
     * Largest drawn width (index 0) and absolute drawn height (index 1) in inches seen on the
     * current page.
     */
    float[] maxScale = new float[2];

    /**
     * Registers the operators that update the transformation matrix and graphics state, plus Do,
     * so the matrix read in processOperator is the one in force when each image is drawn.
     */
    public LargeImageScanner() 
    {
        addOperator(new Concatenate());
        addOperator(new DrawObject());
        addOperator(new SetGraphicsStateParameters());
        addOperator(new Save());
        addOperator(new Restore());
        addOperator(new SetMatrix());
    }

    /**
     * Returns the best resolution found on the page; an IOException is printed and whatever
     * maxSize was reached before it is still returned.
     */
    public int findLargestImage(PDPage page)
    {
        maxSize = 0;
        largeCount = imageCount = 0;
        maxScale[0] = maxScale[1] = 0f;
        
        try
        {
            super.processPage(page);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return maxSize;
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
    {
        String operation = operator.getName();
        // Do is handled here instead of being passed to the registered DrawObject processor, so
        // images are measured rather than drawn.
        if("Do".equals(operation))
        {
            COSName objectName = (COSName)operands.get( 0 );
            // get the PDF object
            try 
            {
                // getResources gives the resources of the stream being processed, which are the
                // form's own resources while showForm is running.
                PDXObject xobject = getResources().getXObject( objectName );
                if( xobject instanceof PDImageXObject)
                {
                    imageCount++;
                    
                    PDImageXObject img = (PDImageXObject)xobject;
                    int w = img.getWidth();
                    int h = img.getHeight();
                    Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                    // 1 inch == 72 units
                    float scaleX = ctm.getScalingFactorX() / 72f;
                    float scaleY = ctm.getScalingFactorY() / 72f;
                    maxScale[0] = Math.max(maxScale[0], scaleX);
                    maxScale[1] = Math.max(maxScale[1], Math.abs(scaleY));
                    
                    // For example, a 2550 x 3300 pixel image drawn at 8.5 x 11 inches passes and
                    // gives 300 x 300 pixels per inch, so maxSize becomes at least 300.
                    if (scaleX > 5.5f && scaleY > 7.5f)
                    {
                        largeImageCount++;
                        largeCount++;
                        int width = (int)(w/scaleX);
                        int height = (int)(h/scaleY);
                        // Both bounds are exclusive, so resolutions of exactly 50 or 2500 are
                        // ignored.
                        if (width > 50 && width < 2500 && height > 50 && height < 2500)
                        {
                            maxSize = Math.max(maxSize, Math.min(width, height));
                        }
                    }
                }
                else if (xobject instanceof PDFormXObject) 
                {
                    PDFormXObject form = (PDFormXObject)xobject;
                    showForm(form);
                }
            } catch (MissingImageReaderException e)
            {
            	//can occur for unsupported image formats
            	e.printStackTrace();
            	// An image that cannot be decoded is counted as an error and also as a large
            	// image.
            	errorCount++;
            	largeImageCount++;
            }
        } else {
            super.processOperator(operator,operands);
        }
    }
}
