/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it wraps a MIDP Graphics
 * in a DirectGraphics that draws one-bit pixel data through Graphics.drawRGB, kept to the
 * Graphics clip like any other drawing.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // manipulation and format are ignored, so every call is drawn as unflipped one-bit
            // data. Nokia's DirectGraphics applies both.
            public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                // Only the part inside the clip is drawn.
                int left = Math.max(x, graphics.getClipX());
                int top = Math.max(y, graphics.getClipY());
                int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
                int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int[] argb = new int[(right - left) * (bottom - top)];
                for (int row = top; row < bottom; row++) {
                    for (int column = left; column < right; column++) {
                        int bit = offset + (row - y) * scanlength + column - x;
                        // Masked-out pixels stay 0, which drawRGB draws as transparent because
                        // alpha is processed.
                        if (mask == null || isSet(mask, bit)) {
                            argb[(row - top) * (right - left) + column - left] = isSet(pixels, bit) ? BLACK : WHITE;
                        }
                    }
                }
                graphics.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, true);
            }
        };
    }

    private static boolean isSet(byte[] bits, int index) {
        return (bits[index >> 3] & (0x80 >> (index & 7))) != 0;
    }
}
