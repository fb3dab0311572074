/*
 * Prints a JEditorPane across pages by walking its view tree and painting only the leaf views that
 * fit on the current page. The PrinterJob calls print once per page index. pageOffset (the sum of
 * earlier page heights) and pageTop (where the next page should start) carry the layout from one
 * page to the next, and lastPage keeps a repeated request for the same page from advancing them.
 * setEditorPane must be called before printDocument, which shows the print dialog and starts the
 * job.
 */
package com.cybemex.conv.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JEditorPane;
import javax.swing.text.View;

public final class HtmlPrinter implements Printable {

	private int lastPage, depth;
	private JEditorPane editorPane;
	private double pageTop, pageOffset;		
	private boolean fitToWidth;
	private PageFormat pageFormat;
	private PrinterJob printerJob;

	{
		lastPage = -1;
		pageTop = pageOffset = 0.0;
		fitToWidth = true;
		depth = 0;
		pageFormat = new PageFormat();
		printerJob = PrinterJob.getPrinterJob();
	}

	public HtmlPrinter() {
		this("Java Print");
	}

	public HtmlPrinter(String title) {
		printerJob.setJobName(title);
	}

	@Override
	public final int print(Graphics g, PageFormat pageFormat, int pageIndex) {

		depth = 0;
		double widthScale = 1.0;
		Graphics2D g2d = (Graphics2D) g;
		// Laying the pane out at the printable width with unlimited height makes its preferred
		// height the full document height used for the allocation below.
		editorPane.setSize((int) pageFormat.getImageableWidth(), Integer.MAX_VALUE);
		editorPane.validate();
		View view = editorPane.getUI().getRootView(editorPane);
		// Example: a pane needing 720 points on a 468-point-wide page gives widthScale 0.65, and
		// the clip is divided by the same factor so it is expressed in the scaled coordinates.
		if (this.fitToWidth && editorPane.getMinimumSize().getWidth() > pageFormat.getImageableWidth()) {
			widthScale = pageFormat.getImageableWidth() / editorPane.getMinimumSize().getWidth();
			g2d.scale(widthScale, widthScale);
		}
		g2d.setClip((int) (pageFormat.getImageableX()/widthScale), (int) (pageFormat.getImageableY()/widthScale), 
				    (int) (pageFormat.getImageableWidth()/widthScale), (int) (pageFormat.getImageableHeight()/widthScale));
		// State advances only the first time a page index is seen, because a print job may render
		// one page more than once. Example: with a 648-high page and a paragraph at y 600 that
		// runs past the bottom, pageTop becomes 600, so page 1 starts with pageOffset 600 and
		// draws that paragraph at its top.
		if (pageIndex > lastPage) {
			lastPage = pageIndex;
			pageOffset += pageTop;
			pageTop = g2d.getClipBounds().getHeight();
		}
		g2d.translate(g2d.getClipBounds().getX(), g2d.getClipBounds().getY());
		Rectangle allocation = new Rectangle(0, (int)-pageOffset, 
				(int) editorPane.getMinimumSize().getWidth(),
				(int) editorPane.getPreferredSize().getHeight());	
		boolean paintedAnything = this.paintView(g2d, allocation, view);
		if (paintedAnything) {
			return Printable.PAGE_EXISTS;
		} else { // showed nothing - finished
			// Resetting lets the same printer run another job from the first page.
			pageOffset = pageTop = 0.0;
			lastPage = -1;
			return Printable.NO_SUCH_PAGE;
		}
	}

	public final void printDocument() {
		if (editorPane == null) {
			return;
		}
		HtmlPrinter printCopy = this;
		printerJob.setPrintable(printCopy, printCopy.pageFormat);
		boolean ok = printCopy.printerJob.printDialog();
		if (ok) {
			printerJob.setPrintable(printCopy, printCopy.pageFormat);
			try {
				printerJob.print();
			} catch (PrinterException ex) {
				pageOffset = pageTop = 0.0;
				lastPage = -1;
				System.out.println("Error Printing Document");
			}		
		}
	}

	/**
	 * Returns true when any leaf is not wholly above the page, so leaves below the page also count
	 * and keep the job asking for more pages. Only leaves wholly inside the clip are painted,
	 * except ones taller than a page, which are painted clipped.
	 */
	private boolean paintView(Graphics2D graphics2D, Shape allocation, View paintFrom) {

		depth++;
		boolean paintedAnything = false;
		Rectangle clipBounds = graphics2D.getClipBounds();
		if (paintFrom.getViewCount() > 0 && 
			! paintFrom.getElement().getName().equalsIgnoreCase("td")) {
			// cycle through subviews, but do not descend into table cells
			for (int iView = 0; iView < paintFrom.getViewCount(); iView++) {
				Shape shape = paintFrom.getChildAllocation(iView, allocation);
				if (shape != null) {
					if (this.paintView(graphics2D, shape, paintFrom.getView(iView))) {
						paintedAnything = true;
					}
				}
			}
		} else if (allocation.getBounds().getMaxY() >= clipBounds.getY()) {
			paintedAnything = true;
			if (allocation.getBounds().getHeight() > clipBounds.getHeight() &&
					allocation.intersects(clipBounds)) {
				paintFrom.paint(graphics2D, allocation);
			} else {
				if (allocation.getBounds().getY() >= clipBounds.getY()) {
					if (allocation.getBounds().getMaxY() <= clipBounds.getMaxY()) {
						paintFrom.paint(graphics2D, allocation);
					} else { // top in range, bottom too far down
						// Keeps the smallest top among the leaves cut off at the bottom, so the
						// next page begins with the first of them.
						if (allocation.getBounds().getY() < pageTop) {
							pageTop = allocation.getBounds().getY();
						}
					}
				}
			}
		}
		depth--;
		return paintedAnything;
	}

	/**
	 * The pane is laid out and painted directly by print, so it must be set before printing.
	 */
	public final void setEditorPane(JEditorPane pane) {
		editorPane = pane;
		String contentType = editorPane.getContentType();
		HtmlPrinter printCopy = this;
		editorPane.setContentType(contentType);		
		editorPane.getDocument().putProperty("i18n", Boolean.TRUE);
	}
}
