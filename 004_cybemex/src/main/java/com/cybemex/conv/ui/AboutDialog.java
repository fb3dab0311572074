package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class AboutDialog extends JDialog {

	private final JPanel contentPanel = new JPanel();
	private final JPanel buttonPanel;
	JButton downloadButton;
	String version; 
	JLabel statusLabel;

	public AboutDialog(JFrame frame, String aboutWhat, String ver, String code,
			String webBase) {
		super(frame, "About " + aboutWhat); 
		this.version = ver;
		setBounds(100, 100, 420, 360);
		this.getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		// A GridLayout with zero rows and one column makes each added component a new equal-height
		// row, so the order of the add calls below is the on-screen order.
		contentPanel.setLayout(new GridLayout(0, 1, 0, 0));
		// Italicizes every occurrence of Express in the name; JLabel renders the tag only because
		// the text is wrapped in html tags.
		String htmlName = aboutWhat.replace("Express", "<i>Express</i>");
		final JLabel titleLabel = new JLabel("<html>" + htmlName
				+ (code.contains("PDF+") ? " with PDF + " : "") + "</html>");
		titleLabel.setFont(new Font(ConverterWindow.defaultFont.getFontName(),
				Font.BOLD, 24));
		contentPanel.add(titleLabel);
		final JLabel companyLabel = new JLabel(
				"(C) Copyright 2012-2016 by Example Software LLC");
		companyLabel.setFont(new Font(ConverterWindow.defaultFont.getFontName(),
				Font.BOLD, ConverterWindow.defaultFont.getSize()));
		contentPanel.add(companyLabel);
		JLabel versionLabel = new JLabel("Version " + ver);
		versionLabel.setFont(ConverterWindow.defaultFont);
		contentPanel.add(versionLabel);
		JLabel notesLabel = new JLabel("New label");
		int pos, pos2;
		String expDate = "Trial version";  // default is unlicensed
		String pdf = null;
		boolean isLicensed = false;
		// The license text is found case-insensitively, and pos must be above zero, so a code that
		// begins with license stays a trial. Example: code "K license ok PDF+ pack" gives pos 2
		// and expDate "License ok PDF+ pack", the first letter replaced by a capital L; pos2 is
		// then 11, splitting it into expDate "License ok " and pdf "PDF+ pack".
		pos = code.toLowerCase().indexOf("license");
		if (pos > 0) {
			isLicensed = true;
			expDate = "L" + code.substring(pos+1);
			pos2 = expDate.indexOf("PDF+");
			if (pos2 > 0) {
				pdf = expDate.substring(pos2);
				expDate = expDate.substring(0,pos2);
			}
		}
		notesLabel.setText(expDate);
		notesLabel.setFont(ConverterWindow.smallFont);
		contentPanel.add(notesLabel);
		// The PDF note gets its own row only when it is longer than ten characters; "PDF+ pack"
		// from the example above has nine and is not shown.
		if (pdf != null && pdf.length() > 10) {
			notesLabel = new JLabel("New label");
			notesLabel.setText(pdf);
			notesLabel.setFont(ConverterWindow.smallFont);
			contentPanel.add(notesLabel);
		}
		JPanel urlPanel = new JPanel();
		contentPanel.add(urlPanel);
		urlPanel.setLayout(new BorderLayout(0, 0));
		// The anchor in the button text only styles it; a click runs WebsiteLinkListener with
		// webBase, and the href is not followed.
		JButton urlButton = new JButton("<html> <a href=\"https://www.vendor.example\">"
				+ " www.vendor.example</a></html>");
		urlPanel.add(urlButton, BorderLayout.WEST);
		// No fill and a one-pixel empty border below make the button look like a plain link.
		urlButton.setContentAreaFilled(false);
		urlButton.setBounds(new Rectangle(2,2,2,2));
		urlButton.setMaximumSize(new Dimension(123, 23));
		urlButton.setBorder(new EmptyBorder(1,1,1,1));
		urlButton.addActionListener(new WebsiteLinkListener(this, webBase));
		urlButton.setToolTipText("Visit www.vendor.example");
		urlButton.setFont(new Font(ConverterWindow.defaultFont.getFontName(),
				Font.BOLD, ConverterWindow.defaultFont.getSize()));

		// The button is placed only for licensed codes, but its listener is attached either way.
		JButton updateButton = new JButton("Check for updates");
		if (isLicensed) {
			urlPanel.add(updateButton, BorderLayout.EAST);
		}
		updateButton.addActionListener(new UpdateChecker(this, webBase));
		updateButton.setToolTipText("Check if a new version is available");
		updateButton.setFont(ConverterWindow.defaultFont);
		// Starts as blank placeholder text, right-aligned in its own grid row.
		statusLabel = new JLabel("   ");
		statusLabel.setFont(ConverterWindow.defaultFont);
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		contentPanel.add(statusLabel);
		JPanel panel2 = new JPanel(new BorderLayout());
		downloadButton = new JButton("Download");
		downloadButton.addActionListener(new DownloadLauncher(this, webBase, code));
		downloadButton.setToolTipText("Download and save new version.  Then reinstall");
		downloadButton.setFont(ConverterWindow.defaultFont);
		// Created hidden, and nothing in this constructor shows it, so its row stays empty until
		// something calls setVisible(true).
		downloadButton.setVisible(false);
		panel2.add(downloadButton, BorderLayout.EAST);
		contentPanel.add(panel2);
		
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			final JButton okButton = new JButton("OK");
			okButton.setFont(ConverterWindow.defaultFont);
			okButton.addActionListener(new CloseDialogListener(this));
			okButton.setActionCommand("OK");
			// FlowLayout ignores the SOUTH constraint; the panel's right alignment is what places
			// OK.
			buttonPanel.add(okButton, BorderLayout.SOUTH);
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			// As the default button, OK is triggered by Enter anywhere in the dialog.
			this.getRootPane().setDefaultButton(okButton);
		}
	}

}
