/*
 * Prints a JEditorPane across pages by laying it out at the page's printable width and, for each
 * page index, painting only the leaf views that fit on that page. yOffset and pageHeight carry the
 * current page's top and height between print calls. paintView shortens pageHeight to the top of
 * any leaf cut at the bottom, so that leaf starts the next page. The job calls print until it gets
 * NO_SUCH_PAGE, which also resets this state for a later print.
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

public final class EditorPanePrinter implements Printable {
	/**
	 * print may be called more than once for the same index, and only a new, higher index advances
	 * yOffset.
	 */
	private int lastPage = -1;
	private JEditorPane editorPane;
	private double pageHeight = 0;
	private double yOffset = 0;
	private boolean fitToWidth = true;
	private int depth = 0;
	private PageFormat pageFormat = new PageFormat();
	private PrinterJob printerJob = PrinterJob.getPrinterJob();

	public EditorPanePrinter() {
		this("Java Print");
	}

	public EditorPanePrinter(String jobName) {
		printerJob.setJobName(jobName);
	}

	@Override
	public final int print(Graphics g, PageFormat pFormat, int pageIndex) {
		depth = 0;

		Graphics2D g2 = (Graphics2D) g;
		double scale = 1.0;

		editorPane.setSize((int) pFormat.getImageableWidth(), Integer.MAX_VALUE);
		editorPane.validate();

		View rootView = editorPane.getUI().getRootView(editorPane);

		// Wide content is scaled down: a minimum width of 800 with a printable width of 400 gives
		// a scale of 0.5, and the clip is divided by the scale.
		if (fitToWidth == true && editorPane.getMinimumSize().getWidth() > pFormat.getImageableWidth()) {

			scale = pFormat.getImageableWidth() / editorPane.getMinimumSize().getWidth();
			g2.scale(scale, scale);
		}

		g2.setClip((int) (pFormat.getImageableX() / scale), (int) (pFormat.getImageableY() / scale),
				(int) (pFormat.getImageableWidth() / scale), (int) (pFormat.getImageableHeight() / scale));

		// Example: page 0 has a clip height of 700 and a leaf cut at y 650, which leaves
		// pageHeight at 650, so page 1 starts at yOffset 650.
		if (pageIndex > lastPage) {
			lastPage = pageIndex;
			yOffset += pageHeight;
			pageHeight = g2.getClipBounds().getHeight();
		}

		g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());

		// The root allocation is shifted up by yOffset so the current page's slice falls inside
		// the clip; false means no content remains from this page's top down.
		if (paintView(g2, new Rectangle(0, (int) (-yOffset), (int) editorPane.getMinimumSize().getWidth(),
				(int) editorPane.getPreferredSize().getHeight()), rootView)) {
			return Printable.PAGE_EXISTS;
		}

		yOffset = 0;
		pageHeight = 0;
		lastPage = -1;
		return Printable.NO_SUCH_PAGE;
	}

	public final void printDocument() {
		if (editorPane == null) {
			return;
		}

		EditorPanePrinter printer = this;

		printerJob.setPrintable(printer, printer.pageFormat);

		if (printer.printerJob.printDialog() == false) {
			return;
		}

		printer.printerJob.setPrintable(printer, printer.pageFormat);

		try {
			printer.printerJob.print();

		} catch (PrinterException e) {
			printer.yOffset = 0;
			printer.pageHeight = 0;
			printer.lastPage = -1;
			System.out.println("Error Printing Document");
		}
	}

	/**
	 * Returns true if any leaf ends at or below the clip top. td cells count as leaves, so each
	 * cell is painted or pushed to the next page as a whole. A leaf taller than the page is
	 * painted clipped, and one fully inside is painted. One crossing the bottom lowers pageHeight,
	 * and one starting above the top belongs to an earlier page.
	 */
	private boolean paintView(Graphics2D g2, Shape allocation, View view) {
		depth++;
		boolean retValue = false;
		Rectangle clip = g2.getClipBounds();

		if (view.getViewCount() > 0 && !view.getElement().getName().equalsIgnoreCase("td")) {

			for (int i = 0; i < view.getViewCount(); i++) {
				Shape newAlloc;

				if ((newAlloc = view.getChildAllocation(i, allocation)) != null
						&& paintView(g2, newAlloc, view.getView(i))) {
					retValue = true;
				}
			}
		} else {
			if (allocation.getBounds().getMaxY() >= clip.getY()) {
				retValue = true;

				if ((allocation.getBounds().getHeight() > clip.getHeight() && allocation.intersects(clip))) {
					view.paint(g2, allocation);
				} else {
					if (allocation.getBounds().getY() >= clip.getY()) {
						if (allocation.getBounds().getMaxY() <= clip.getMaxY()) {
							view.paint(g2, allocation);
						} else {
							if (allocation.getBounds().getY() < pageHeight) {
								pageHeight = allocation.getBounds().getY();
							}
						}
					}
				}
			}
		}

		depth--;
		return retValue;
	}

	public final void setEditorPane(JEditorPane ep) {
		editorPane = ep;

		String contentType = ep.getContentType();
		EditorPanePrinter printer = EditorPanePrinter.this;

		printer.editorPane.setContentType(contentType);
		printer.editorPane.getDocument().putProperty("i18n", Boolean.TRUE);
	}
}
