/*
 * A callback run when a conversion finishes. It closes the input and, when productInfo and a
 * parent are present, shows an HTML warning dialog about the trial limit or expiry, with purchase
 * links. The wording comes from the space-separated words of productInfo. The first word names the
 * product, the second chooses between upload and save wording, and a third word of Pro selects the
 * Pro edition.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.ActionCallback;
import com.cybemex.conv.util.FormatNames;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.Constants;

import java.awt.Container;
import java.awt.Font;
import java.util.concurrent.ExecutionException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class TrialNotice implements ActionCallback {
	private QTInput input;
	private String productInfo;
	private String extension;
	private Container parent;
	private boolean testingMode;
	private ConvertWorker worker = null;

	public TrialNotice(QTInput input, String productInfo, String extension, boolean testingMode, Container parent) {
		this(null, null, input, productInfo, extension, true, parent);
	}

	private TrialNotice(ConvertWorker worker, ConvertDialog dialog, QTInput input, String productInfo, String extension,
			boolean testingMode, Container parent) {
		this.input = input;
		this.productInfo = productInfo;
		this.parent = parent;
		this.extension = extension;
		this.testingMode = testingMode;
	}

	@Override
	public final void notifyDone() {
		// The input is closed before any notice is built or shown.
		input.close();

		if (worker != null) {
			try {
				worker.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		TrialNotice me = this;

		if (productInfo != null) {
			if (me.parent != null) {
				String license;
				String[] parts;
				// productInfo needs at least two words because parts[1] is read without a check.
				// For example, QIF Convert Pro gives product QIF, edition Pro, brand Convert and
				// save wording.
				String editionName = (parts = me.productInfo.split(" ")).length > 2 && parts[2].equals("Pro") ? "Pro"
						: "";
				String brand;
				boolean isConnect;

				if (isConnect = parts[1].toLowerCase().contains("connect")) {
					brand = "Connect";
					license = "upload ";
				} else {
					brand = "Convert";
					license = "save ";
				}

				// The limit count comes from FormatNames, using the CSV limit when the product
				// name starts with csv in any case. The file clause, such as to the .qif file, is
				// added only for save wording.
				String noticeType = (parts[0].toLowerCase().startsWith("csv") ? FormatNames.csvTrialLimit : FormatNames.trialLimit)
						+ " transactions"
						+ (isConnect ? "" : " to the ." + me.extension.toLowerCase() + " file");

				noticeType = "<html>Trial mode will only " + license + noticeType + ".<br>";

				// If productInfo contains a space followed by the capitalized
				// Constants.stringSeven, the expiry notice replaces the limit text.
				if (me.productInfo.contains(Constants.space + Constants.capitalize(Constants.stringSeven))) {
					noticeType = "<html>Trial has expired.<br>";
				}

				// testingMode chooses between test-run wording and purchase wording; either way
				// the text ends in a link whose target comes from ConverterFrame.purchaseUrl.
				String htmlContent = me.testingMode ? noticeType + "Please do further testing with RunLive or purchase<br> "
					+ parts[0] + ", both at "
					: noticeType + "To purchase " + parts[0].toLowerCase() + " " + brand + " " + editionName
						+ " please visit <br> ";

				htmlContent = htmlContent + "<a href=\"" + ConverterFrame.purchaseUrl(me.productInfo)
						+ "\"> www.vendor.example</a></html>";

				JLabel label = new JLabel();
				Font font = label.getFont();
				// The inline style copies the label's font family and weight, two points larger,
				// so the HTML matches the dialog's default font.
				StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");

				style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
				style.append("font-size:" + (font.getSize() + 2) + "pt;");

				JEditorPane ep_content = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
						+ htmlContent + "some text, and <a href=\"http://www.vendor.example/shop/" + parts[0]
						+ "-convert" + (editionName.length() > 0 ? "-pro" : "")
						+ (me.productInfo.contains("PDF+") ? "-plus" : "") + "/\"> www.vendor.example</a></body></html>");

				// Link clicks go to TrialLinkListener, and the pane is made read-only with the
				// label's background so it reads as plain dialog text.
				ep_content.addHyperlinkListener(new TrialLinkListener(me));

				ep_content.setEditable(false);
				ep_content.setBackground(label.getBackground());

				// The dialog is skipped when productInfo contains the padded Constants.stringOne
				// or Constants.stringThree.
				if (!me.productInfo.contains(Constants.pad(Constants.stringOne)) && !me.productInfo.contains(Constants.pad(Constants.stringThree))) {
					JOptionPane.showMessageDialog(me.parent, ep_content, "Warning", JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}
}
