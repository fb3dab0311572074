package com.cybemex.util;

/**
 * Position and size of a window, as captured by WindowFrame.snapshotBounds and stored by
 * UiSettings.saveWindowState.
 */
public final class Bounds
{
    /**
     * All fields are final; once captured, a Bounds never changes.
     */
    public final int x, y, width, height;

    public Bounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
