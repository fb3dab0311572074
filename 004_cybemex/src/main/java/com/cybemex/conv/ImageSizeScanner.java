/*
 * Measures how finely scanned a page's large images are by running the page's content stream
 * through PDFBox's engine. Only transform and graphics-state operators and Do are handled, so the
 * current matrix stays right when a Do names an image. Each image drawn larger than 5.5 by 7.5
 * inches is sized in pixels per inch on both axes. The largest of the lower axis values that falls
 * between 51 and 2499 is kept.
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

public final class ImageSizeScanner extends PDFStreamEngine {

	/**
	 * measurePage resets largeImageCount and totalImages, but never imageCount, so imageCount
	 * builds up over every page measured.
	 */
	int largeImageCount, totalImages, imageCount;
	
	private int maxImageSize;
	
	/**
	 * Without Concatenate, Save, Restore and SetMatrix, the transformation matrix read for each
	 * image would not follow the page's own transforms.
	 */
	public ImageSizeScanner() {
		addOperator(new Concatenate());
		addOperator(new DrawObject());
		addOperator(new SetGraphicsStateParameters());
		addOperator(new Save());
		addOperator(new Restore());
		addOperator(new SetMatrix());
	}
	
	/**
	 * Returns 0 when no image qualifies; an IOException is printed and the value found so far is
	 * returned.
	 */
	public final int measurePage(PDPage page) {
		/** Reset for new page */
		maxImageSize = 0;
		largeImageCount = totalImages = 0;
        try {
            super.processPage(page);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return maxImageSize;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override protected final void processOperator(Operator operator, List<COSBase> arguments) throws IOException {
        String operation = operator.getName();
        
        if ("Do".equals(operation))
        {
            COSName objectName = (COSName) arguments.get( 0 );
            try {
				PDXObject xobject = getResources().getXObject( objectName );
				if( xobject instanceof PDImageXObject)
	            {
					/** We've got an image to examine */
					totalImages++;
					PDImageXObject image = (PDImageXObject)xobject;
					
					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();
					
					// For the image's width and height in pixels, calculate the size as printed in 
					// drawUnits, and hence in inches. 
					Matrix ctm =  getGraphicsState().getCurrentTransformationMatrix();
				    float drawWidth = ctm.getScalingFactorX();
				    float drawHeight = ctm.getScalingFactorY();

					// The matrix scales to user-space units of 1/72 inch, so 612 units gives 8.5
					// inches.
					float inchWidth = ((float)drawWidth)/72f;
					float inchHeight = ((float)drawHeight)/72f;

					// Only consider images drawn larger than 5.5 by 7.5 inches. 
					if (inchWidth > 5.5 && inchHeight > 7.5) { // Get close to likely page size of A4 or letter
						imageCount++;
						largeImageCount++;

						// Pixels per inch: 2550 pixels drawn 8.5 inches wide gives 300.
						int pxWidth = (int) (imageWidth / inchWidth);
						int pxHeight = (int) (imageHeight / inchHeight);
						if (pxWidth > 50 && pxWidth < 2500 && pxHeight > 50 && pxHeight < 2500) {

							// Keep the highest resolution seen, taking the lower of the two axes' pixels per inch.
							maxImageSize = Math.max(maxImageSize, Math.min(pxWidth, pxHeight) );
						}
					}
	            }
	            else if( xobject instanceof PDFormXObject)
	            {
	            	PDFormXObject form = (PDFormXObject)xobject;
	                // Runs the form's own content through this engine, so images inside forms
	                // reach this method too.
	                showForm(form);
	            }
			} catch (MissingImageReaderException e) {
				// Counts toward imageCount but adds no size.
				imageCount++;
			}
        } else {
        	super.processOperator(operator, arguments);
        }
    }
	
}
