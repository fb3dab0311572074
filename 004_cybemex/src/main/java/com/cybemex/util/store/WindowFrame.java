/*
 * Swing frame that reports its current position and size as a Bounds value built from getBounds.
 */
package com.cybemex.util.store;

import com.cybemex.util.Bounds;

import java.awt.Rectangle;

import javax.swing.JFrame;

public final class WindowFrame
extends JFrame {

	public final Bounds snapshotBounds() {
		final Rectangle bounds  = super.getBounds();

		return new Bounds( bounds.x, bounds.y, bounds.width, bounds.height );
	}

}
