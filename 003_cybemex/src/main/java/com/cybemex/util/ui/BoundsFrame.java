/*
 * A frame that can report its current position and size as a Bounds.
 */
package com.cybemex.util.ui;

import com.cybemex.util.Bounds;

import java.awt.Rectangle;

import javax.swing.JFrame;

public final class BoundsFrame extends JFrame {

	public final Bounds captureBounds() {
		Rectangle f = super.getBounds();
		return new Bounds( f.x, f.y, f.width, f.height );
	}

}
