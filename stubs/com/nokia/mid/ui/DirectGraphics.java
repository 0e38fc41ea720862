/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

/**
 * Only drawPixels is declared. The Nokia interface also has format constants and other drawing
 * calls.
 */
public interface DirectGraphics {

    /**
     * Draws width by height pixels at (x, y). Format 1 is one bit a pixel, most significant bit
     * first, 1 black and 0 white; offset and scanlength count pixels. A mask bit of 1 is opaque,
     * and a null mask is opaque everywhere.
     */
    void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
