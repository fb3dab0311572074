/*
 * Extends the Swing file chooser with one or two extra approve buttons that are enabled only when
 * the selected file's extension allows them. On construction it walks the chooser's component tree
 * to find the stock approve button, its panel and the file-name field. It then copies the stock
 * button's look onto the new buttons and places them either in that panel or in an accessory
 * panel. A property-change listener re-evaluates every button on each selection. showOpenDialog
 * turns the alternateApproved and customAction flags, which package listeners set before the
 * dialog closes, into result codes 2 and 3.
 */
package com.cybemex.conv.gui;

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
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** File chooser with extra approve buttons that are enabled by the selected file's extension */
public final class ConvertFileChooser extends JFileChooser implements PropertyChangeListener {
	/**
	 * Lowercased copies of validTypes; propertyChange looks them up with Arrays.binarySearch, so
	 * callers must pass them in ascending order or matches can be missed.
	 */
	private String[] extensions;
	/**
	 * Bit mask per extension, parallel to extensions: bit 1 enables the stock approve button, bit
	 * 2 the first added button, bit 4 the second; for example flags 6 enable both added buttons
	 * but not the stock one.
	 */
	private int[] extensionFlags;
	private String approveText;
	JTextField fileNameField;
	/**
	 * Stock approve button, identified by its text equalling approveText; the container holding it
	 * is kept in buttonPanel.
	 */
	private AbstractButton defaultApprove;
	private Container buttonPanel;
	/**
	 * When false and an added button exists, each selection leaves the stock approve button
	 * disabled; ApproveListener sets it back to true.
	 */
	boolean filterEnabled;
	/**
	 * Set by ApproveListener and cleared at the start of every showOpenDialog.
	 */
	boolean alternateApproved = false;
	boolean customAction = false;
	private JButton approveButton;
	private JButton secondaryButton;
	/**
	 * Last button in buttonPanel whose text is not approveText; ApproveListener clicks it to close
	 * the dialog, and showOpenDialog then overrides the cancel result with 2.
	 */
	AbstractButton cancelButton;

	/** construct a file chooser with approve and cancel buttons and extensions narrowing */
	ConvertFileChooser (File location, boolean filter,
			String buttonOneName, String buttonOneTip,
			String buttonTwoName, String buttonTwoTip,
			String[] validTypes, Integer[] flags) {
		// The superclass constructor builds the full chooser UI, which initialize must scan
		// afterwards.
		super(location);
		initialize(filter, buttonOneName, buttonOneTip, buttonTwoName, buttonTwoTip, validTypes, flags);
	}

	/** install listener to enable Approve button when a legal file is highlit */
	private void initialize(boolean filter,
			String buttonOneName, String buttonOneTip, String buttonTwoName, String buttonTwoTip,
			String[] validTypes, Integer[] flags) {
		super.setPreferredSize(new Dimension(800,600));
		super.setApproveButtonText("Convert");
		super.setApproveButtonToolTipText("Process selected file");
		filterEnabled = filter;

		// Lowercasing here matches the lowercased extension taken from the selected file, so "CSV"
		// and "csv" compare equal.
		extensions = new String[validTypes.length];
		for (int i=0; i< validTypes.length; i++) {
			extensions[i] = validTypes[i].toLowerCase();
		}
		extensionFlags = new int[flags.length];
		for (int i=0; i< validTypes.length; i++)
			extensionFlags[i] = flags[i];
		// save the Approve button string and find the Approve Button
		approveText = getApproveButtonText();
		int depth1, depth2, depth3, depth4;
		// walk through the nested chooser containers to find the Approve button and the file name field
		scan:
		for (int iComp = 0, depth0 = getComponentCount(); iComp < depth0; ++iComp) {
			Component comp, c1;
			if ((comp = getComponent(iComp)) instanceof Container && (depth1 = ((Container)comp).getComponentCount()) > 0) {
				for (int iComp1 = 0; iComp1 < depth1; ++iComp1) {
					if ((c1 = ((Container)comp).getComponent(iComp1)) instanceof Container && (depth2 = ((Container)c1).getComponentCount()) > 0) {
						for (int iComp2 = 0; iComp2 < depth2; ++iComp2) {
							Component c2;
							if ((c2 = ((Container)c1).getComponent(iComp2)) instanceof Container && (depth3 = ((Container)c2).getComponentCount()) > 0) {
								for (int iComp3 = 0; iComp3 < depth3; ++iComp3) {
									Component c3;
									if ((c3 = ((Container)c2).getComponent(iComp3)) instanceof Container && (depth4 = ((Container)c3).getComponentCount()) > 0) {
										for (int iComp4 = 0; iComp4 < depth4; ++iComp4)
											if (scanComponent(((Container)c3).getComponent(iComp4), c3))
												break scan;
									}
									if (scanComponent(c3, c2))
										break scan;
								}
							}
							if (scanComponent(c2, c1))
								break scan;
						}
					}
					if (scanComponent(c1, comp))
						break scan;
				}
			}
		}
			
		// locate the cancel button for processing ApproveListener ActionListeners
		if (buttonPanel != null) {
			// Every non-approve button overwrites cancelButton, so when the panel holds several,
			// the last one wins.
			for (int iComp = 0; iComp < buttonPanel.getComponentCount(); ++iComp) {
				Component comp;
				if ((comp = buttonPanel.getComponent(iComp)) instanceof AbstractButton &&
				  !((AbstractButton)comp).getText().equals(approveText))
					cancelButton = (AbstractButton)comp;
			}
		}
		// All added-button setup, listeners and initial disabling happen only when buttonOneName
		// is given; otherwise only the key listener below is installed.
		if (buttonOneName != null) {
			// should have found both buttons
			approveButton = new JButton(buttonOneName);
			approveButton.setToolTipText(buttonOneTip);
			// Copying the stock button's font, border, margin, colours and alignment makes the new
			// button look like a native one.
			if (defaultApprove != null) {
				approveButton.setFont(defaultApprove.getFont());
				approveButton.setBorder(defaultApprove.getBorder());
				approveButton.setMargin(defaultApprove.getMargin());
				approveButton.setForeground(defaultApprove.getForeground());
				approveButton.setBackground(defaultApprove.getBackground());
				approveButton.setAlignmentX(defaultApprove.getAlignmentX());
				approveButton.setAlignmentY(defaultApprove.getAlignmentY());
			}
			approveButton.setActionCommand(buttonOneName);
			secondaryButton = null;
			if (buttonTwoName != null) {
				secondaryButton = new JButton(buttonTwoName);
				secondaryButton.setToolTipText(buttonTwoTip);
			}
			if (buttonTwoName != null) {
				if (defaultApprove != null) {
					secondaryButton.setFont(defaultApprove.getFont());
					secondaryButton.setBorder(defaultApprove.getBorder());
					secondaryButton.setMargin(defaultApprove.getMargin());
					secondaryButton.setForeground(defaultApprove.getForeground());
					secondaryButton.setBackground(defaultApprove.getBackground());
					secondaryButton.setAlignmentX(defaultApprove.getAlignmentX());
					secondaryButton.setAlignmentY(defaultApprove.getAlignmentY());
				}
				secondaryButton.setActionCommand(buttonTwoName);
			}
			// isFlowLayout ends up true only for a vertical BoxLayout that is not a
			// ButtonAreaLayout and only when not running on Mac; that case uses the accessory
			// panel below.
			boolean isFlowLayout = false;
			LayoutManager lm;
			if ((lm = this.buttonPanel.getLayout()) instanceof BoxLayout && ((BoxLayout)lm).getAxis() == BoxLayout.Y_AXIS)
				isFlowLayout = true;
			if (lm instanceof FlowLayout)
				isFlowLayout = false;
			if (lm.getClass().getSimpleName().equals("ButtonAreaLayout"))
				isFlowLayout = false;
			if (System.getProperty("os.name").startsWith("Mac"))
				isFlowLayout = false;
			if (!isFlowLayout) {
				// iComp is the button count before insertion; with three buttons on Mac, the
				// secondary button goes to index 1 and, after the post-increment, the approve
				// button to index 2.
				int iComp = buttonPanel.getComponentCount();
				approveButton.setText(approveButton.getText());
				if (System.getProperty("os.name").startsWith("Mac")) {
					if (secondaryButton != null)
						buttonPanel.add(secondaryButton, iComp++-2);
					buttonPanel.add(approveButton, iComp-2);
				}
				// Inserting the secondary button at 0 and then the approve button at 0 leaves
				// approve first, secondary second, followed by the existing buttons.
				if (secondaryButton != null)
					buttonPanel.add(secondaryButton, 0);
				buttonPanel.add(approveButton, 0);
			}
			else {
				// vertical button panel: place the new buttons in the accessory area
				int pw = defaultApprove.getPreferredSize().width;
				// pw becomes the widest preferred width of all the buttons; for widths 80, 95 and
				// 110, every button is given 110.
				if (cancelButton.getPreferredSize().width > pw)
					pw = cancelButton.getPreferredSize().width;
				if (approveButton.getPreferredSize().width > pw)
					pw = approveButton.getPreferredSize().width;
				if (secondaryButton != null && secondaryButton.getPreferredSize().width > pw)
					pw = secondaryButton.getPreferredSize().width;
				// forced equal widths... and vertical layout
				defaultApprove.setPreferredSize(new Dimension(pw, defaultApprove.getPreferredSize().height));
				cancelButton.setPreferredSize(new Dimension(pw, cancelButton.getPreferredSize().height));
				approveButton.setPreferredSize(new Dimension(pw, approveButton.getPreferredSize().height));
				if (secondaryButton != null)
					secondaryButton.setPreferredSize(new Dimension(pw, secondaryButton.getPreferredSize().height));
				// p1 sits at SOUTH of p0, so the new buttons rest at the bottom of the accessory
				// area.
				JPanel p0 = new JPanel(new BorderLayout(0,0));
				JPanel p1;
				if (buttonTwoName != null) {
					// "wrap 2" gives two columns, so each row is a rigid spacer followed by a
					// button: secondary on the first row, approve on the second.
					p1 = new JPanel(new MigLayout("wrap 2"));
					p1.add(javax.swing.Box.createRigidArea(new Dimension(20, 20)));
					p1.add(secondaryButton, "center");
					p1.add(javax.swing.Box.createRigidArea(new Dimension(20, 20)));
					p1.add(approveButton, "center");
				}
				else {
					// With one button, the rigid area added without a constraint takes the CENTER,
					// and the approve button sits below it.
					p1 = new JPanel(new BorderLayout());
					p1.add(javax.swing.Box.createRigidArea(new Dimension(1, 6)));
					p1.add(approveButton, BorderLayout.SOUTH);
				}
				p0.add(p1, BorderLayout.SOUTH);
				super.setAccessory(p0);
			}
			approveButton.addActionListener(new ApproveListener (this));
			if (secondaryButton != null)
				secondaryButton.addActionListener(new SecondaryButtonListener(this));
			// Selection changes are watched only when added buttons exist.
			super.addPropertyChangeListener(this);
			// Every button starts disabled until a file with a listed extension is selected.
			defaultApprove.setEnabled(false);
			defaultApprove.setSelected(false);
			if (approveButton != null)
				approveButton.setEnabled(false);
			if (secondaryButton != null)
				secondaryButton.setEnabled(false);
		}
		// Installs the keystroke handler that scrolls the list to the first file whose name starts
		// with the typed text.
		if (fileNameField != null)
			fileNameField.addKeyListener(new FileNameKeyListener(this));
	}
	
	/**
	 * Records the first button whose text equals approveText, together with its parent as the
	 * button panel, and the first JTextField seen; returns true only once both are known.
	 */
	private boolean scanComponent(Component c, Component parent) {
		String cs;
		boolean flag;
		if (defaultApprove == null && c instanceof AbstractButton && (cs = ((AbstractButton)c).getText()) != null && cs.equals(approveText)) {
			defaultApprove = (AbstractButton)c;
			buttonPanel = (Container)parent;
		}
		if (fileNameField == null && c instanceof JTextField)
			fileNameField = (JTextField)c;
		if (fileNameField == null || defaultApprove == null) {
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	/*
	 * Listen for selected file changes to enable the buttons allowed for the file's extension.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent e) {
		String s = e.getPropertyName();
		// Only selection changes are handled; a null selection or a directory leaves the buttons
		// as they were.
		if (s.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			File f;
			if (( f = (File) e.getNewValue()) != null && f.isFile()) {
				int i = -1;
				String name;
				// Takes the text after the last dot, so "a.Tar.CSV" gives "csv"; a name without a
				// dot keeps i at -1, which disables every button.
				if ((name = f.getName()).contains(".")) {
					String nBase = name.substring(name.lastIndexOf('.')+1).toLowerCase();
					// A negative result means the extension is not listed.
					i = Arrays.binarySearch(extensions, nBase);
				}
				// with the filter off the default approve button stays disabled, otherwise follow the extension flags
				if (!filterEnabled && approveButton != null)
					defaultApprove.setEnabled(false);
				else if (i >= 0) {
					// Bit 1 drives both the enabled and the selected state of the stock button.
					defaultApprove.setEnabled((extensionFlags[i] & 1) != 0);
					defaultApprove.setSelected((extensionFlags[i] & 1) != 0);
				}
				else
					defaultApprove.setEnabled(false);
				// enable/disable alternate button
				if (i >= 0) {
					// Bits 2 and 4 of the same entry enable the first and second added buttons.
					if (approveButton != null)
						approveButton.setEnabled((extensionFlags[i] & 2) != 0);
					if (secondaryButton != null)
						secondaryButton.setEnabled((extensionFlags[i] & 4) != 0);
				}
				else {
					if (approveButton != null)
						approveButton.setEnabled(false);
					if (secondaryButton != null)
						secondaryButton.setEnabled(false);
				}
			}
		}
	}

	/** 
	 * Show a modal Open File dialog, allowing an existing input file to be selected by user.
	 * @param parent to make dialog modal
	 * @return 2 when the added approve button was used, 3 for a custom action, else the chooser's result
	 */
	@Override
	public final int showOpenDialog(Component parent) {
		// Flags are cleared so a previous dialog's choice cannot change this dialog's result.
		customAction = false;
		alternateApproved = false;
		// Blocks until the dialog closes, by which time any button listener has already set its
		// flag.
		int i = super.showOpenDialog(parent);
		if (alternateApproved)
			i = 2;
		// Checked last, so code 3 wins when both flags are set.
		if (customAction)
			i = 3;
		return i;
	}
}
