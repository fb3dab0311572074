/*
 * Builds the results-log area inside a given container: an optional block of action buttons above
 * a styled log pane, and, when type is above 1, a second plain text area below under its own
 * header. Save Log, Clear Log, Settings, Purchase or Web Site, License, Help and About all share
 * actionHandler, so that handler has to tell the buttons apart itself; Convert and Import have
 * their own handlers. Callers write through the public logPane and resultsArea fields and switch
 * Import on and off with setImportEnabled.
 */
package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for displaying the Results Log
 * Action buttons are created in one panel, log results in another
 */
public final class LogPanel {
	/**
	 * Exists only when type is above 1 and is null otherwise, so callers must check before writing
	 * to it.
	 */
	public JTextArea resultsArea;
	private JButton importButton;
	public LogTextPane logPane;

	/**
	 * Delegates with no buttons, the Purchase label and null handlers; the buttons argument is
	 * passed on as false.
	 */
	public LogPanel(Container mainFrame, int type, String headerText, boolean buttons) {
		this(mainFrame, type, headerText, false, false, null, null, null);
	}
	
	public LogPanel(Container mainFrame, int type, String headerText, boolean buttons, boolean showWebsite, 
			ActionListener actionHandler, ActionListener convertHandler, ActionListener importHandler) {
		
		// Replaces the container's layout, so anything it held that relied on another layout is
		// laid out again by BorderLayout.
		mainFrame.setLayout(new BorderLayout(0, 0));

		
		/*
		 * Main panel, wider when the Import button is shown
		 */
		JPanel mainPanel = new JPanel();
		// The Import button needs extra room: 820 wide with an import handler, 700 without, always
		// 550 high.
		mainPanel.setPreferredSize(new Dimension(importHandler==null ? 700 : 820, 550));
		// Type 1 lets the panel fill the container; other types place it at the top so the second
		// panel can go at the bottom.
		mainFrame.add(mainPanel, type==1 ? BorderLayout.CENTER : BorderLayout.NORTH);
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		
		/*
		 * Panel for action buttons
		 */
		if (buttons) {
			JPanel buttonWrapperPanel = new JPanel(new BorderLayout());
			
			// Flows downward and wraps, so each "wrap" starts a new column; Settings and Convert
			// span two cells.
			JPanel centerPanel = new JPanel(new MigLayout("fillx, flowy", "fill",
					"align top"));
	
			RolloverButton buttonSaveLog = new RolloverButton("Save Log", ConverterWindow.defaultFont);
			centerPanel.add(buttonSaveLog, "center");
			buttonSaveLog.addActionListener(actionHandler);
	
			RolloverButton buttonClearLog = new RolloverButton("Clear Log", ConverterWindow.defaultFont);
			centerPanel.add(buttonClearLog, "center, wrap");
			buttonClearLog.addActionListener(actionHandler);
	
			RolloverButton settingsButton = new RolloverButton("Settings", ConverterWindow.titleFont);
			settingsButton.addActionListener(actionHandler);
			centerPanel.add(settingsButton, "span 1 2, wrap");
			
			RolloverButton convertButton = new RolloverButton("Convert", ConverterWindow.titleFont);
			convertButton.addActionListener(convertHandler);
			centerPanel.add(convertButton, "span 1 2, wrap");
	
			if (importHandler != null) {
				importButton = new RolloverButton("Import", ConverterWindow.titleFont);
				importButton.addActionListener(importHandler);
				
				centerPanel.add(importButton, "span 1 2, wrap");
				// Import starts disabled until a caller enables it.
				setImportEnabled(false);
			}
			
			
			// The same button reads "Web Site" or "Purchase" but goes to the same actionHandler
			// either way.
			RolloverButton buttonPurchase = new RolloverButton(showWebsite ? "Web Site" : "Purchase", ConverterWindow.defaultFont);
			centerPanel.add(buttonPurchase, "center");
			buttonPurchase.addActionListener(actionHandler);
	
			RolloverButton buttonLicense = new RolloverButton("License", ConverterWindow.defaultFont);
			centerPanel.add(buttonLicense, "center, wrap");
			buttonLicense.addActionListener(actionHandler);
	
			RolloverButton buttonHelp = new RolloverButton("Help", ConverterWindow.defaultFont);
			centerPanel.add(buttonHelp, "center");
			buttonHelp.addActionListener(actionHandler);
	
			RolloverButton buttonAbout = new RolloverButton("About", ConverterWindow.defaultFont);
			centerPanel.add(buttonAbout, "center");
			buttonAbout.addActionListener(actionHandler);
	
			// attach content to BorderLayout of outer buttonPanel
	
			centerPanel.setBackground(new Color(0xfff1f0e2, true)); // for visual border
			
			buttonWrapperPanel.setBackground(new Color(0xffffff));
			
			buttonWrapperPanel.add(centerPanel, BorderLayout.CENTER);
			mainPanel.add(buttonWrapperPanel, BorderLayout.NORTH);
		}
		
		// Results text area Header

		JTextField resultLabel = new JTextField();
		resultLabel.setForeground(SystemColor.text);
		resultLabel.setBackground(SystemColor.activeCaption);
		resultLabel.setBorder(new EmptyBorder(6, 20, 6, 6));
		resultLabel.setFont(ConverterWindow.smallFont);
		resultLabel.setText("Results Log:");
		resultLabel.setColumns(10);

		// Text pane for the log results

		logPane = new LogTextPane();
		logPane.setBorder(new EmptyBorder(0, 4, 0, 4));
		logPane.setFont(ConverterWindow.monoFont);
		
		JScrollPane logPaneScroll = new JScrollPane();
		logPaneScroll.setViewportView(logPane);
		// The header sits above the log as the scroll pane's column header.
		logPaneScroll.setColumnHeaderView(resultLabel);
		logPaneScroll.setPreferredSize(new Dimension(700, 500));
		mainPanel.add(logPaneScroll, BorderLayout.CENTER);
		// Adding 0xff000000 sets the alpha byte to fully opaque, provided the theme value's top
		// byte is zero.
		mainPanel.setBorder(BorderFactory.createMatteBorder(2,2,2,2,
				new Color(ColorTheme.backgroundColor+0xff000000, true)));
		
		// For type 2 and above the main panel shrinks from 550 to 270 high and a 300-high panel is
		// added below it.
		if (type>1) {
			// resize main panel to make room for the second log panel
			mainPanel.setPreferredSize(new Dimension(700, 270));
			JPanel errorPanel = new JPanel();
			errorPanel.setPreferredSize(new Dimension(700, 300));
			mainFrame.add(errorPanel, BorderLayout.SOUTH);
			errorPanel.setLayout(new BorderLayout(0, 0));
		
			// Second text area Header
		
			JTextField errorLabel = new JTextField();
			errorLabel.setForeground(SystemColor.text);
			errorLabel.setBackground(SystemColor.activeCaption);
			errorLabel.setBorder(new EmptyBorder(6, 20, 6, 6));
			errorLabel.setFont(ConverterWindow.smallFont);
			// headerText is used only for this second header.
			errorLabel.setText(headerText);
			errorPanel.add(errorLabel, BorderLayout.NORTH);
			errorLabel.setColumns(10);

		
			resultsArea = new JTextArea();
			resultsArea.setBorder(new EmptyBorder(0, 4, 0, 4));
			resultsArea.setFont(ConverterWindow.monoFont);
			JScrollPane errorsScroll = new JScrollPane();
			errorsScroll.setViewportView(resultsArea);
			errorsScroll.setPreferredSize(new Dimension(600, 250));
			errorPanel.add(errorsScroll, BorderLayout.CENTER);
		} else {
			resultsArea = null;
		}

	}
	
	/**
	 * Does nothing when no Import button was built, as with a null importHandler or no buttons.
	 */
	public void setImportEnabled(boolean b) {
		if (importButton != null)
			importButton.setEnabled(b);
	}
	
}
