/*
 * Lets the user pick one worksheet name from a list and returns the chosen index. The list starts
 * with the first entry highlighted and selectedIndex at 0. WorksheetSelectionListener updates that
 * field once a selection settles, and the OK button's listener disposes the dialog. getSelection
 * shows the dialog through the parent's showCentered, then returns the field.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.ui.CenteredDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public final class WorksheetSelectDialog extends CenteredDialog {

	/**
	 * Holds -1 if the user clears the selection, since the listener copies JList's
	 * getSelectedIndex.
	 */
	Integer selectedIndex;
	
	public WorksheetSelectDialog(JFrame frame, ArrayList<String> worksheetNames) {
		super(frame);

		setTitle("Select Worksheet");
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		// Create a new listbox control
		DefaultListModel<String> model = new DefaultListModel<>();
		for (String name: worksheetNames)
			model.addElement(name);
		
		JList<String> list = new JList<>(model);
		// Allows a contiguous range to be selected, but only the lowest selected index is
		// recorded.
		list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		list.setVisibleRowCount(10);
		list.setFont(ConverterWindow.defaultFont);
		
		// Select the first one
		list.setSelectedIndex(0);
		JScrollPane listScroller = new JScrollPane(list);
		// Shows about three rows at this height, despite the visible row count of 10.
		listScroller.setPreferredSize(new Dimension(250, 80));
		buttonPanel.add(listScroller);

		// Listen for when the selection changes.
		list.addListSelectionListener(new WorksheetSelectionListener(this, list));

		// default selection: the first sheet, highlighted above
		selectedIndex = 0;
		
		contentPanel.add(buttonPanel,BorderLayout.CENTER);

		JPanel remPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.setFont(ConverterWindow.defaultFont);
		remPanel.add(okButton);
		contentPanel.add(remPanel, BorderLayout.SOUTH);
		okButton.addActionListener(new DialogOkListener(this));
	}

	/**
	 * Calls the parent's showCentered directly, because the override below calls back into this
	 * method.
	 */
	public Integer getSelection() {
		super.showCentered();
		return selectedIndex;
	}


	@Override
	public Object showCentered() {
		return getSelection();
	}
	
}
