/*
 * Extends the Swing file chooser with up to two extra buttons that close the dialog with their own
 * return codes, and enables each button only for files whose extension allows it. The constructor
 * searches the chooser's component tree for the approve button, then places the extra buttons
 * either beside it or in an accessory panel, and registers the chooser as its own property
 * listener. propertyChange then sets button states from per-extension bit flags. The listener
 * classes set convertPressed or extraPressed and click the cancel button, and showOpenDialog
 * clears those flags before showing the dialog and maps them to return codes 2 and 3 afterwards.
 */
package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * JFileChooser with buttons shown only when appropriate
 */
public final class ButtonFileChooser extends JFileChooser implements
		PropertyChangeListener {
	
	private JButton secondButton;
	private JButton convertButton;
	
	// used to monitor which button was pressed
	boolean convertPressed = false;
	/**
	 * Set by CheckListener just before it closes the dialog; showOpenDialog clears it before each
	 * showing.
	 */
	boolean extraPressed = false;
	
	// for convert button visibility
	boolean requireFileSelection = true;
	/**
	 * Text of the approve button, read after it is set to "Convert"; it identifies that button in
	 * the component tree and tells it apart from the cancel button.
	 */
	private String approveText;
	private Container buttonPanel;
	/**
	 * Package-visible so the listeners can click it; that ends the dialog with a cancel result,
	 * which showOpenDialog then replaces with a custom code.
	 */
	AbstractButton cancelButton;
	public javax.swing.JTextField fileNameField;
	private AbstractButton approveButton;
	private String[] extensions;
	/**
	 * Bit flags kept at the same index as extensions: 1 enables approve, 2 the convert button, 4
	 * the second button.
	 */
	private int[] extensionFlags;

	/**
	 * Always passes true for requireFileSelection; both extension arrays must be non-null, while
	 * the button texts and tooltips may be null.
	 */
	ButtonFileChooser(File bookdir, boolean showOpen,
			String buttonText2, String tooltip2, String buttonText3,
			String tooltip3, String[] fileExtensions, Integer[] fileExtFlags) {
		
		super(bookdir);
		this.initButtons(true, 
				buttonText2,
				tooltip2,
				buttonText3,
				tooltip3,
				fileExtensions,
				fileExtFlags);
	}

	private void initButtons(boolean requireFileSelection, String buttonText2,
			String tooltip2, String buttonText3, String tooltip3, String[] fileExtensions, Integer[] fileExtFlags) 
	{

		this.setPreferredSize(new Dimension(800,600));
		// assign label to button specification
		super.setApproveButtonText("Convert");
		super.setApproveButtonToolTipText("Process selected file");
		this.requireFileSelection = requireFileSelection;
		
		// Lowercased so that matching against the lowercased file extension in propertyChange
		// ignores case.
		extensions = new String[fileExtensions.length];
		for (int i=0; i < fileExtensions.length; i++) {
			extensions[i] = fileExtensions[i].toLowerCase();
		}

		// The loop runs over the extension count, so fileExtFlags needs at least as many entries
		// as fileExtensions.
		extensionFlags = new int[fileExtFlags.length];
		for (int i=0; i < fileExtensions.length; i++) {
			extensionFlags[i] = fileExtFlags[i].intValue();
		}
		
		// Without a second button text, the search, the extra buttons and the property listener
		// are all skipped, leaving a plain chooser.
		if (buttonText2 == null)
			return;
		
		int cnt1, cnt;
		int cnt3, cnt2;
		int cnt4, cnt5;
		
		approveText = this.getApproveButtonText();
		
		// locate the approve button and the panel holding it
		cnt = this.getComponentCount();
		// Walks down at most four container levels, testing the buttons at each level against
		// approveText; the labelled break stops at the first match, which matchApproveButton
		// records together with its parent panel.
		search:
		for (int i1 = 0; i1 < cnt; i1++) {
			Component comp1;
			if ((comp1 = super.getComponent(i1)) instanceof Container
					&& (cnt1 = ((Container) comp1).getComponentCount()) > 0) {
				for (int i2 = 0; i2 < cnt1; i2++) {
					Component comp2;
					if ((comp2 = ((Container) comp1).getComponent(i2)) instanceof Container
							&& (cnt2 = ((Container) comp2).getComponentCount()) > 0) {
						for (int i3 = 0; i3 < cnt2; i3++) {
							Component comp3;
							if ((comp3 = ((Container) comp2).getComponent(i3)) instanceof Container
									&& (cnt3 = ((Container) comp3).getComponentCount()) > 0) {
								for (int i4 = 0; i4 < cnt3; i4++) {
									Component comp4;
									if ((comp4 = ((Container) comp3).getComponent(i4)) instanceof Container
											&& (cnt4 = ((Container) comp4).getComponentCount()) > 0) {
										for (int i5 = 0; i5 < cnt4; i5++) {
											if (matchApproveButton(((Container) comp4).getComponent(i5), comp4))
												break search;
										}
									}
									if (matchApproveButton(comp4, comp3))
										break search;
								}
							}
							if (matchApproveButton(comp3, comp2))
								break search;
						}
					}
					if (matchApproveButton(comp2, comp1))
						break search;
				}
			}
		}
		
		// No button carrying the approve text was found, so no extra buttons or listeners are
		// added.
		if (buttonPanel == null)
			return;
		
		// The last button in the approve button's panel whose text differs from the approve text
		// becomes cancelButton, which the listeners click to close the dialog.
		for (int i = 0; i < buttonPanel.getComponentCount(); i++) {
			
			if (buttonPanel.getComponent(i) instanceof AbstractButton
					&& !((AbstractButton) buttonPanel.getComponent(i)).getText().equals(this.approveText)) {
				
				cancelButton = ((AbstractButton) buttonPanel.getComponent(i));
			}
		}
		
		convertButton = new JButton(buttonText2);
		convertButton.setToolTipText(tooltip2);
		
		// Makes the new button match the look and feel's approve button in font, border, margin,
		// colours and alignment.
		if (approveButton != null) assignSameAttributes(approveButton,convertButton); 
		
		convertButton.setActionCommand(buttonText2);
		
		secondButton = null;
		if (buttonText3 != null) {
			
			secondButton = new JButton(buttonText3);
			secondButton.setToolTipText(tooltip3);
		}
		
		if (buttonText3 != null) {
			
			if (approveButton != null) assignSameAttributes(approveButton,secondButton); 
			
			secondButton.setActionCommand(buttonText3);
		}
		
        // Only a Y-axis BoxLayout selects the vertical path; FlowLayout, a layout class named
        // ButtonAreaLayout, or an os.name starting with Mac all force the horizontal one.
        int jBoxVertical = 0;	// 0 -> JBoxHorizontal, 1 -> JBoxVertical
        LayoutManager flm;
        if ((flm = buttonPanel.getLayout()) instanceof BoxLayout && ((BoxLayout) flm).getAxis() == BoxLayout.Y_AXIS)
        	jBoxVertical = 1;
        if (flm instanceof FlowLayout)
        	jBoxVertical = 0;
        if (flm.getClass().getSimpleName().equals("ButtonAreaLayout"))
        	jBoxVertical = 0;
        if (System.getProperty("os.name").startsWith("Mac"))
        	jBoxVertical = 0;
        
		if (jBoxVertical == 0) {
			
			cnt = buttonPanel.getComponentCount();
			convertButton.setText(convertButton.getText());
		
			// On Mac the buttons are first inserted ahead of the panel's last two components.
			if (System.getProperty("os.name").startsWith("Mac")) {
				
				if (secondButton != null)
					buttonPanel.add(secondButton, cnt++ -2);
				buttonPanel.add(convertButton, cnt-2);
				
			}
			
			// Each insertion at index 0 shifts the others right, so the panel ends up starting
			// with convert, then the second button; a component already in the panel is moved, not
			// added twice.
			if (secondButton != null)
			buttonPanel.add(secondButton,0);
			
			buttonPanel.add(convertButton,0);
			
		} else {
			
			// Gives every button the largest preferred width so the column lines up; for example,
			// approve 80, cancel 90 and convert 120 make all three 120 pixels wide.
			cnt = approveButton.getPreferredSize().width;
			cnt3 = cancelButton.getPreferredSize().width;

			if (cnt3 > cnt)
				cnt = cnt3;
			
			cnt5 = convertButton.getPreferredSize().width;

			if (cnt5 > cnt)		// pick largest button size
				cnt = cnt5;		
			
			if (secondButton != null
					&& (cnt4 = secondButton.getPreferredSize().width) > cnt)
				cnt = cnt4;
			
			approveButton.setPreferredSize(new Dimension(cnt,approveButton.getPreferredSize().height));
			cancelButton.setPreferredSize(new Dimension(cnt,cancelButton.getPreferredSize().height));
			convertButton.setPreferredSize(new Dimension(cnt,convertButton.getPreferredSize().height));
			
			if (secondButton != null)
				secondButton.setPreferredSize(new Dimension(cnt,secondButton.getPreferredSize().height));

			// The extra buttons go into the chooser's accessory area, held at its bottom by the
			// outer BorderLayout.
			JPanel comp = new JPanel(new BorderLayout(0,0));
			JPanel jp;
			
			if (buttonText3 != null) {
				
				// Two columns: each row pairs a 20-pixel spacer with a centred button, with the
				// second button above convert.
				jp = new JPanel(new MigLayout("wrap 2"));
				jp.add(Box.createRigidArea(new Dimension(20,20)));
				jp.add(secondButton,"center");
				jp.add(Box.createRigidArea(new Dimension(20,20)));
				jp.add(convertButton,"center");
			}
			else {

				// The spacer fills the centre and the convert button sits on the south edge.
				jp = new JPanel(new BorderLayout());
				jp.add(Box.createRigidArea(new Dimension(1,6)));
				jp.add(convertButton,BorderLayout.SOUTH);
			}
			
			comp.add(jp,BorderLayout.SOUTH);
			super.setAccessory(comp);
		}
		 
		convertButton.addActionListener(new ConvertListener2(this));
		
		if (secondButton != null) secondButton.addActionListener(new CheckListener(this));
		
		// From here on, selection changes drive the button states through propertyChange.
		this.addPropertyChangeListener(this);
		
		// All action buttons start disabled; only propertyChange can enable them, once a file with
		// a listed extension is selected.
		approveButton.setEnabled(false);
		approveButton.setSelected(false);
		if (convertButton != null) convertButton.setEnabled(false);
		if (secondButton != null) secondButton.setEnabled(false);
	}
	
	/**
	 * When comp is a button whose text equals approveText, stores it and its parent panel and
	 * returns true, which ends the search in initButtons.
	 */
	private boolean matchApproveButton(Component comp, Component parentComp)
	{
		String s1;
		
		if ((comp  instanceof AbstractButton) && ((s1 = ((AbstractButton) comp).getText()) != null  && s1.equals(approveText)))
		{
			approveButton = ((AbstractButton) comp);
			buttonPanel = (Container) parentComp;
			return true;
		}
		return false;
	}

    private void assignSameAttributes(AbstractButton b1, AbstractButton b2) {
    	
    	b2.setFont(b1.getFont());
    	b2.setBorder(b1.getBorder());
    	b2.setMargin(b1.getMargin());
    	b2.setForeground(b1.getForeground());
    	b2.setBackground(b1.getBackground());
    	b2.setAlignmentX(b1.getAlignmentX());
    	b2.setAlignmentY(b1.getAlignmentY());
	}
	
	/**
	 * Acts only when the selected file changes to an existing regular file; a cleared selection, a
	 * directory, a name with no dot or an unlisted extension leaves every button as it was.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
        
		String prop;
		File f;
		int cnt;
		
		if (!(prop=evt.getPropertyName()).equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
			|| ((f = (File) evt.getNewValue()) == null
			    || !f.isFile()))
    		return;
    	
    	cnt = -1;
    	String name = f.getName();
    	
    	// Takes the text after the last dot, lowercased: "Data.QIF" gives "qif".
    	if (name.contains("."))
    	{
    		String ext = name.substring(name.lastIndexOf('.')+1).toLowerCase();
    		// Arrays.binarySearch finds the index only if extensions is in ascending order; a
    		// negative result counts as unknown.
    		cnt = Arrays.binarySearch(this.extensions, ext);
    	}
    	
		// When file selection is not required and a convert button exists, approve stays disabled
		// whatever the flags say.
		if (!this.requireFileSelection && convertButton != null)
		{
			approveButton.setEnabled(false);
		} 
		else if (cnt >= 0)
		{
			// Bit 1 controls approve; for example, flags 5 enable approve and the second button
			// but not convert.
			approveButton.setEnabled((extensionFlags[cnt] & 1) != 0);
			approveButton.setSelected((extensionFlags[cnt] & 1) != 0);
		}
		
		if (cnt >= 0)
		{
			if (convertButton != null) convertButton.setEnabled((extensionFlags[cnt] & 2) != 0);
			if (secondButton != null) secondButton.setEnabled((extensionFlags[cnt] & 4) != 0);
		}
	}

	
	/**
	 * Returns the chooser's own result unless an extra button closed the dialog: 2 for convert, 3
	 * for the second button, with 3 winning if both flags are set; clearing the flags first keeps
	 * a press from an earlier showing from leaking into this one.
	 */
	@Override
	public final int showOpenDialog(Component parent) 
	{
		int ret;
		extraPressed = convertPressed = false;

        ret = super.showOpenDialog(parent);
        
        // custom return codes for the extra buttons
        if (convertPressed == true)
        	ret = 2;
        
        if (extraPressed == true)
        	ret = 3;
        
        return ret;
	}

	
}
