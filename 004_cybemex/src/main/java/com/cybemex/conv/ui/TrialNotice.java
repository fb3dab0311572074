/*
 * Callback run when a conversion finishes: it closes the input, collects the worker's result array
 * when a worker was given, and shows a warning dialog about trial limits with purchase links. The
 * HTML message comes from the space-separated words of conversionInfo: the first names the
 * product, the second selects Connect or Convert wording, and an optional third "Pro" adds the
 * version. Subclasses override onDone and call showTrialMessage themselves.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.Callback;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.TextUtil;

import java.awt.Container;
import java.awt.Font;
import java.util.concurrent.ExecutionException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TrialNotice implements Callback {

	QTInput input;
	private Container parent;
	private ConvertWorker worker;
	private boolean runLiveMode;
	/**
	 * Package-visible so subclasses can read it after onDone; it stays null without a worker or
	 * when get() fails.
	 */
	Integer[] results;
	private String conversionInfo;
	private String outputType;

	public TrialNotice(
			QTInput input,
			String conversionInfo,
			String outputType,
			boolean runLiveMode,
			Container parent) {
		this(null,null,input,conversionInfo,outputType,runLiveMode,parent);
	}
	
	public TrialNotice(ConvertWorker worker, LogTextPane console, QTInput input,
			String conversionInfo, String outputType,
			boolean runLiveMode, Container parent) {
		
		
		this.worker = worker;
		this.input = input;
		this.conversionInfo = conversionInfo;
		this.parent = parent;
		this.outputType = outputType;
		this.runLiveMode = runLiveMode;
	}

	// override point
	@Override
	public void onDone() {
		
		input.close();
		
		if (worker != null) {
			try{
				results = (Integer[]) worker.get();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (ExecutionException ex) {
				ex.printStackTrace();
			}
		}
		
		showTrialMessage();
	}

	/**
	 * Does nothing without conversionInfo or a parent; otherwise conversionInfo needs at least two
	 * words, since CI[1] is read.
	 */
	final void showTrialMessage() {
		
		if (conversionInfo == null) return;
		
		if (parent == null) return;
		
		String version = "";
		String extra;
		
		String[] CI;
		// For example, "csv connect Pro" gives version "Pro" and verb "Connect".
		if ((CI = conversionInfo.split(" ")).length > 2 && CI[2].equals("Pro"))
			version = "Pro";
		
		String verb = "Convert";
		if (CI[1].toLowerCase().contains("connect")) {
			verb = "Connect";
		}
		
		// Uses upload wording for Connect and save wording with the output file type otherwise;
		// the count comes from UiSettings, chosen by whether the product name starts with csv.
		extra = "<html>Trial mode will only "+ (verb.equals("Connect") ? "upload " : "save ")
		+(CI[0].toLowerCase().startsWith("csv") ? UiSettings.indentWidth : UiSettings.newlineCharCode)
				+" transactions"
				+(verb.equals("Connect") ? "" : (" to the ."+outputType.toLowerCase()+" file"))+".<br>";		
		
		// check trial mode
		if (this.conversionInfo.contains(TextUtil.space + TextUtil.capitalize(TextUtil.seventhLabel)))
			extra = "<html>Trial has expired.<br>";
		
		if (runLiveMode) {
			extra = extra + "Please do further testing with RunLive or purchase<br> " +CI[0]+", both at ";
		} else {
			extra = extra + "To purchase " +CI[0].toLowerCase()+" "+verb+" "+version+" please visit <br> ";
		}
		
		extra = extra + "<a href=\"" +ConverterWindow.purchaseUrl(this.conversionInfo) + "\"> www.vendor.example</a></html>";
		JLabel label = new JLabel();
		Font font = label.getFont();
		
		// create some css from the label's font
		StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
		style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
		style.append("font-size:" + (font.getSize()+2) + "pt;");
		 
		// html content
		JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
				+extra
				+
				"some text, and <a href=\"https://www.vendor.example/shop/"+CI[0]+"-convert"+
				(version.length() > 0 ? "-pro":"")+
				(this.conversionInfo.contains("PDF+") ? "-plus":"")
				+"/\"> www.vendor.example</a>"+
				"</body></html>");
		 
		// handle link events
		ep.addHyperlinkListener(new HyperlinkHandler(this));
		ep.setEditable(false);
		ep.setBackground(label.getBackground());
		
		// show
		if (!conversionInfo.contains(TextUtil.wrapWithSpaces(TextUtil.firstLabel)) &&
				!conversionInfo.contains(TextUtil.wrapWithSpaces(TextUtil.thirdLabel))
				)
		JOptionPane.showMessageDialog(parent,
			    ep,
			    "Warning",
			    JOptionPane.WARNING_MESSAGE);
	}

}
