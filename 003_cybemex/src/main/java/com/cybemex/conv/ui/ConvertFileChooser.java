/*
 * Extends the Swing file chooser with one or two custom approve buttons whose availability depends
 * on the selected file's extension. configure searches the component tree for the look and feel's
 * own approve button and the cancel button beside it. It copies the approve button's styling onto
 * the new buttons and places them either in the existing button row or in an accessory panel.
 * propertyChange enables or disables each button from a per-extension bitmask whenever the
 * selection changes. The button listeners record which button was pressed and close the dialog
 * through the cancel button, and showOpenDialog turns those flags into return codes.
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

public final class ConvertFileChooser extends JFileChooser implements PropertyChangeListener {
	/**
	 * Set by the primary button's listener and read by showOpenDialog after the dialog closes; it
	 * is reset before each show.
	 */
	boolean approveRequested = false;
	private JButton primaryButton;
	private JButton secondaryButton;
	/**
	 * Secondary-button counterpart of approveRequested; showOpenDialog checks it last, so it
	 * outweighs approveRequested when both are set.
	 */
	boolean secondaryRequested = false;
	private AbstractButton approveButton;
	/**
	 * Package-private so the button listeners can close the dialog by clicking it; configure picks
	 * it from the buttons that share a container with the approve button.
	 */
	AbstractButton cancelButton;
	private Container buttonArea;
	private String approveText;
	/**
	 * Holds the lowercased extensions and is searched with Arrays.binarySearch, so callers must
	 * supply them in ascending order of their lowercase form.
	 */
	private String[] extensions;
	/**
	 * Parallel to extensions: bit value 1 enables the standard approve button, 2 the primary
	 * button and 4 the secondary button for that extension.
	 */
	private int[] extensionFlags;
	/**
	 * When this is false and a primary button exists, propertyChange keeps the standard approve
	 * button disabled regardless of the flags.
	 */
	boolean useFileFilter;

	/**
	 * Passes the start file to JFileChooser and always configures with the file filter switched
	 * on.
	 */
	ConvertFileChooser(File defaultSelectedFile, boolean doAdjust, String primaryApproveButtonText,
			String primaryApproveButtonTooltip, String secondaryApproveButtonText, String secondaryApproveButtonTooltip,
			String[] tmpExtensions, Integer[] tmpExtensionFlags) {
		super(defaultSelectedFile);

		this.configure(true, primaryApproveButtonText, primaryApproveButtonTooltip, secondaryApproveButtonText,
				secondaryApproveButtonTooltip, tmpExtensions, tmpExtensionFlags);
	}

	private void configure(boolean tmpUseFileFilter, String primaryApproveButtonText,
			String primaryApproveButtonTooltip, String secondaryApproveButtonText,
			String secondaryApproveButtonTooltip, String[] tmpExtensions, Integer[] tmpExtensionFlags) {
		// The approve label set here is captured later as approveText, which is the key used to
		// recognise the approve button in the component tree.
		super.setPreferredSize(new Dimension(800, 600));
		super.setApproveButtonText("Convert");
		super.setApproveButtonToolTipText("Process selected file");
		this.useFileFilter = tmpUseFileFilter;

		this.extensions = new String[tmpExtensions.length];

		for (int i = 0; i < tmpExtensions.length; i++) {
			this.extensions[i] = tmpExtensions[i].toLowerCase();
		}

		this.extensionFlags = new int[tmpExtensionFlags.length];

		// Copies one flag per extension, so tmpExtensionFlags needs at least as many entries as
		// tmpExtensions; a null entry fails on unboxing with NullPointerException.
		for (int i = 0; i < tmpExtensions.length; i++) {
			this.extensionFlags[i] = tmpExtensionFlags[i];
		}

		// Custom buttons are built only when a primary text is given; otherwise the chooser keeps
		// just its standard approve button.
		if (primaryApproveButtonText != null) {
			this.approveText = getApproveButtonText();

			int numberOfComponents = getComponentCount();

			// Walk the chooser's component tree to find the approve button and the container holding it
			search: for (int index = 0; index < numberOfComponents; index++) {
				Component component1;
				int numberOfSubcomponents;

				// The search goes down to five levels, and at each level it tests a container's
				// children before the container itself. It stops at the first button whose text
				// equals approveText, recording that button and its parent.
				if ((component1 = super.getComponent(index)) instanceof Container
						&& (numberOfSubcomponents = ((Container) component1).getComponentCount()) > 0) {
					for (int index1 = 0; index1 < numberOfSubcomponents; index1++) {
						Component component2;
						int numberOfSubcomponents1;

						if ((component2 = ((Container) component1).getComponent(index1)) instanceof Container
								&& (numberOfSubcomponents1 = ((Container) component2)
										.getComponentCount()) > 0) {

							for (int index2 = 0; index2 < numberOfSubcomponents1; index2++) {
								Component component3;
								int numberOfSubcomponents2;

								if ((component3 = ((Container) component2).getComponent(index2)) instanceof Container
										&& (numberOfSubcomponents2 = ((Container) component3)
												.getComponentCount()) > 0) {

									for (int index3 = 0; index3 < numberOfSubcomponents2; index3++) {
										Component component4;
										int numberOfSubcomponents3;

										if ((component4 = ((Container) component3).getComponent(index3)) instanceof Container
												&& (numberOfSubcomponents3 = ((Container) component4)
														.getComponentCount()) > 0) {
											for (int index4 = 0; index4 < numberOfSubcomponents3; index4++) {
												if (matchApproveButton(
														((Container) component4).getComponent(index4), component4)) {

													break search;
												}
											}
										}

										if (matchApproveButton(component4, component3)) {
											break search;
										}
									}
								}

								if (matchApproveButton(component3, component2)) {
									break search;
								}
							}
						}

						if (matchApproveButton(component2, component1)) {
							break search;
						}
					}
				}
			}

			// cancelButton becomes the last button in the approve button's container whose text
			// differs from the approve label; with the usual approve and cancel pair, that is the
			// cancel button.
			if (buttonArea != null) {
				for (int i = 0; i < buttonArea.getComponentCount(); i++) {
					Component component;

					if ((component = buttonArea.getComponent(i)) instanceof AbstractButton) {
						if (!((AbstractButton) component).getText().equals(approveText)) {
							this.cancelButton = (AbstractButton) component;
						}
					}
				}
			}

			// The new buttons copy font, border, margin, colours and alignment from the found
			// approve button so they match the look and feel.
			this.primaryButton = new JButton(primaryApproveButtonText);

			this.primaryButton.setToolTipText(primaryApproveButtonTooltip);

			if (approveButton != null) {
				this.primaryButton.setFont(approveButton.getFont());
				this.primaryButton.setBorder(approveButton.getBorder());
				this.primaryButton.setMargin(approveButton.getMargin());
				this.primaryButton.setForeground(approveButton.getForeground());
				this.primaryButton.setBackground(approveButton.getBackground());
				this.primaryButton.setAlignmentX(approveButton.getAlignmentX());
				this.primaryButton.setAlignmentY(approveButton.getAlignmentY());
			}

			this.primaryButton.setActionCommand(primaryApproveButtonText);
			this.secondaryButton = null;

			if (secondaryApproveButtonText != null) {
				this.secondaryButton = new JButton(secondaryApproveButtonText);
				this.secondaryButton.setToolTipText(secondaryApproveButtonTooltip);
			}

			if (secondaryApproveButtonText != null) {
				if (approveButton != null) {
					this.secondaryButton.setFont(approveButton.getFont());
					this.secondaryButton.setBorder(approveButton.getBorder());
					this.secondaryButton.setMargin(approveButton.getMargin());
					this.secondaryButton.setForeground(approveButton.getForeground());
					this.secondaryButton.setBackground(approveButton.getBackground());
					this.secondaryButton.setAlignmentX(approveButton.getAlignmentX());
					this.secondaryButton.setAlignmentY(approveButton.getAlignmentY());
				}

				this.secondaryButton.setActionCommand(secondaryApproveButtonText);
			}

			// The accessory-panel layout is used only for a vertical BoxLayout button area on a
			// non-Mac system. Flow layouts, a layout class named ButtonAreaLayout and Mac systems
			// add the buttons to the existing row instead.
			boolean isBoxAxisYOrFlow = false;
			LayoutManager layoutManager;

			if ((layoutManager = buttonArea.getLayout()) instanceof BoxLayout
					&& ((BoxLayout) layoutManager).getAxis() == BoxLayout.Y_AXIS) {

				isBoxAxisYOrFlow = true;
			}

			if (layoutManager instanceof FlowLayout) {
				isBoxAxisYOrFlow = false;
			}

			if (layoutManager.getClass().getSimpleName().equals("ButtonAreaLayout")) {
				isBoxAxisYOrFlow = false;
			}

			if (System.getProperty("os.name").startsWith("Mac")) {
				isBoxAxisYOrFlow = false;
			}

			if (!isBoxAxisYOrFlow) {
				int animate = buttonArea.getComponentCount();
				String primaryButtonText = this.primaryButton.getText();

				this.primaryButton.setText(primaryButtonText);

				if (System.getProperty("os.name").startsWith("Mac")) {
					if (this.secondaryButton != null) {
						buttonArea.add(this.secondaryButton, animate++ - 2);
					}

					buttonArea.add(this.primaryButton, animate - 2);
				}

				// Container.add moves a component that is already present. Inserting the secondary
				// button and then the primary button at index 0 therefore leaves the row starting
				// with primary, then secondary, then the original buttons, even after the
				// Mac-specific inserts above.
				if (this.secondaryButton != null) {
					buttonArea.add(this.secondaryButton, 0);
				}

				buttonArea.add(this.primaryButton, 0);
			} else {
				int maxButtonWidth;

				// Every button gets the widest preferred width so the stacked column lines up. For
				// example, approve 80, cancel 70 and primary 110 give 110 for each, with heights
				// kept.
				if ((maxButtonWidth = approveButton.getPreferredSize().width) < cancelButton.getPreferredSize().width) {
					maxButtonWidth = cancelButton.getPreferredSize().width;
				}

				if (maxButtonWidth < this.primaryButton.getPreferredSize().width) {
					maxButtonWidth = this.primaryButton.getPreferredSize().width;
				}

				if (this.secondaryButton != null) {
					if (maxButtonWidth < this.secondaryButton.getPreferredSize().width) {
						maxButtonWidth = this.secondaryButton.getPreferredSize().width;
					}
				}

				approveButton.setPreferredSize(new Dimension(maxButtonWidth, approveButton.getPreferredSize().height));
				cancelButton.setPreferredSize(new Dimension(maxButtonWidth, cancelButton.getPreferredSize().height));
				this.primaryButton.setPreferredSize(new Dimension(maxButtonWidth, this.primaryButton.getPreferredSize().height));

				if (this.secondaryButton != null) {
					this.secondaryButton.setPreferredSize(new Dimension(maxButtonWidth,
							this.secondaryButton.getPreferredSize().height));
				}

				JPanel btnArea = new JPanel(new BorderLayout(0, 0));
				JPanel buttonPanel;

				// With two buttons, MigLayout's wrap 2 makes a two-column grid of spacer and
				// button that puts secondary above primary. With one button, the spacer fills the
				// BorderLayout centre and primary sits at the bottom.
				if (secondaryApproveButtonText != null) {
					buttonPanel = new JPanel(new MigLayout("wrap 2"));

					buttonPanel.add(Box.createRigidArea(new Dimension(20, 20)));
					buttonPanel.add(this.secondaryButton, "center");
					buttonPanel.add(Box.createRigidArea(new Dimension(20, 20)));
					buttonPanel.add(this.primaryButton, "center");
				} else {
					buttonPanel = new JPanel(new BorderLayout());
					buttonPanel.add(Box.createRigidArea(new Dimension(1, 6)));
					buttonPanel.add(this.primaryButton, BorderLayout.SOUTH);
				}

				btnArea.add(buttonPanel, BorderLayout.SOUTH);

				super.setAccessory(btnArea);
			}

			// Listeners are attached on both layout paths, and they rely on cancelButton being set
			// in order to close the dialog.
			this.primaryButton.addActionListener(new ApproveListener(this));

			if (this.secondaryButton != null) {
				this.secondaryButton.addActionListener(new SecondaryButtonListener(this));
			}

			// Registering itself lets propertyChange update the buttons on every selection change.
			super.addPropertyChangeListener(this);

			// All buttons start disabled, so nothing can be approved until a file whose extension
			// flags allow it is selected.
			approveButton.setEnabled(false);
			approveButton.setSelected(false);

			if (this.primaryButton != null) {
				this.primaryButton.setEnabled(false);
			}

			if (this.secondaryButton != null) {
				this.secondaryButton.setEnabled(false);
			}
		}
	}

	/**
	 * Records comp as approveButton and buttonContainer as buttonArea when comp is a button
	 * labelled with approveText, and returns true so the search stops. Any other component leaves
	 * both fields unchanged.
	 */
	private boolean matchApproveButton(Component comp, Component buttonContainer) {
		if (comp instanceof AbstractButton) {
			String buttonText = ((AbstractButton) comp).getText();

			if (buttonText != null && buttonText.equals(approveText)) {
				approveButton = (AbstractButton) comp;
				buttonArea = (Container) buttonContainer;

				return true;
			}
		}

		return false;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		String propertyName;
		File fileName;

		// Only selection changes to an existing regular file are handled; selecting a directory or
		// clearing the selection leaves the buttons as they were.
		if ((propertyName = propertyChangeEvent.getPropertyName()).equals("SelectedFileChangedProperty")
				&& (fileName = (File) propertyChangeEvent.getNewValue()) != null && fileName.isFile()) {
			int extFlagsIndex = -1;
			String name;

			// The extension is the text after the last dot, lowercased, so Report.QIF gives qif. A
			// name without a dot keeps index -1, and binarySearch gives a negative index for
			// extensions not in the list; either way all buttons are disabled.
			if ((name = fileName.getName()).contains(".")) {
				String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();

				extFlagsIndex = Arrays.binarySearch(this.extensions, ext);
			}

			// Example: flags 6 for the found extension disable the standard approve button and
			// enable primary and secondary, while flags 1 enable only the standard approve button.
			if (this.useFileFilter || this.primaryButton == null) {
				if (extFlagsIndex >= 0) {
					approveButton.setEnabled((this.extensionFlags[extFlagsIndex] & 1) != 0);
					approveButton.setSelected((this.extensionFlags[extFlagsIndex] & 1) != 0);
				} else {
					approveButton.setEnabled(false);
					approveButton.setSelected(false);
				}
			} else {
				approveButton.setEnabled(false);
			}

			if (extFlagsIndex >= 0) {
				if (this.primaryButton != null) {
					this.primaryButton.setEnabled((this.extensionFlags[extFlagsIndex] & 2) != 0);
				}

				if (this.secondaryButton != null) {
					this.secondaryButton.setEnabled((this.extensionFlags[extFlagsIndex] & 4) != 0);
				}
			} else {
				if (this.primaryButton != null) {
					this.primaryButton.setEnabled(false);
				}

				if (this.secondaryButton != null) {
					this.secondaryButton.setEnabled(false);
				}
			}
		}
	}

	@Override
	public final int showOpenDialog(Component parent) {
		// Flags are cleared before each show so that a choice made in an earlier dialog cannot
		// change this result.
		this.secondaryRequested = false;
		this.approveRequested = false;

		// The custom buttons close the dialog through cancel, so this returns CANCEL_OPTION and
		// the flags below replace it; secondary is checked last and wins if both are set.
		int userSelection = super.showOpenDialog(parent);

		// 2: primary button chosen, 3: secondary button chosen
		if (this.approveRequested) {
			userSelection = 2;
		}

		if (this.secondaryRequested) {
			userSelection = 3;
		}

		return userSelection;
	}
}
