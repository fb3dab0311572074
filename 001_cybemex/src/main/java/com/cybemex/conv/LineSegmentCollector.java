/*
 * Collects long vertical line segments from a page's path construction and stores them as
 * DashedVerticalLine objects in a coordinate space where pages are stacked downward. lastPoint
 * tracks the current point: moveTo sets it, lineTo records a segment from it and then moves it,
 * and curves or rectangles clear it so no segment is built across them. Y values are flipped
 * against the media box height and shifted by 1000 units per page number. renderPage processes the
 * page content and then each annotation's appearance; clipping, filling, stroking, shading and
 * images are ignored.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.DashedVerticalLine;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public final class LineSegmentCollector
    extends PDFGraphicsStreamEngine
{
    /**
     * Null means there is no start point, so the next lineTo records nothing.
     */
    private Point2D.Float lastPoint;
    private float pageHeight;
    private float pageOffset;

    protected LineSegmentCollector(PDPage page, int pageNum) 
    {
        super( page );
        pageHeight = page.getMediaBox().getHeight();
        // Page 2, for example, is shifted down by 2000 units.
        pageOffset = pageNum * 1000f;
    }

    /**
     * getAnnotations is read after the page content, so annotation lines are added after those of
     * the page body.
     */
    public void renderPage() throws IOException {
        processPage(getPage());
        List<PDAnnotation> annotations = getPage().getAnnotations();
        for (PDAnnotation annotation : annotations) 
        {
            showAnnotation(annotation);
        }
    }

    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        lastPoint = null;
    }

    @Override
    public void clip(int windingRule) {
    }

    public void closePath() {
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        lastPoint = null;
    }

    public void drawImage(PDImage pdImage) {
    }

    public void endPath() {
    }
    public void fillAndStrokePath(int windingRule) {
    }
    public void fillPath(int windingRule) {
    }

    public Point2D getCurrentPoint() 
    {
        return lastPoint;
    }

    /**
     * Raw list holding DashedVerticalLine entries in the order they were drawn.
     */
    ArrayList segments = new ArrayList();

    public void lineTo(float x, float y) throws IOException
    {
        if (lastPoint != null)
        {
            PDGraphicsState graphicsState = super.getGraphicsState();
            float[] dashes = graphicsState.getLineDashPattern().getDashArray();
            graphicsState.getStrokingColorSpace().getInitialColor().toRGB();
        
            // collect long vertical lines, in page-stacked coordinates
            if (x == lastPoint.x && Math.abs(y - lastPoint.y) > 350f)
            {
                // With pageHeight 792 and page 1, a line from y=100 to y=600 is stored from 1192
                // to 1692; points above the top edge clamp to the page offset, and the dashed flag
                // is set when the dash array is non-empty.
                segments.add(new DashedVerticalLine(lastPoint.x, pageOffset + Math.max(pageHeight - Math.max(lastPoint.y, y),0), x, pageOffset + Math.max(pageHeight - Math.min(lastPoint.y, y),0), dashes.length > 0));
            }
        }
        // The current point moves even when no segment is recorded.
        lastPoint = new Point2D.Float(x, y);
    }

    public void moveTo(float x, float y) {
        lastPoint = new Point2D.Float(x, y);
    }

    @Override
    public void shadingFill(COSName shadingName) {
    }

    @Override
    public void strokePath() {
    }
}
