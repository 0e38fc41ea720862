/*
 * Holds a drawable object with a rectangular hit box. Frames are palette-indexed pixels stacked
 * vertically, height rows per frame, and are drawn with DirectGraphics.drawPixels; when useImage
 * is set, image is drawn instead. drawX and drawY are the top-left draw point, while left and top
 * add the box offset. setPosition and setBounds both recompute left and top, so code that changes
 * posX or posY must call setPosition before drawing and collisions follow. init zeroes the offsets
 * and box, so setBounds must come after it.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    boolean visible;
    boolean useImage = false;
    public int frame;
    int frameCount;
    byte[] pixels = null;
    byte[] palette = null;
    public int width;
    public int height;
    public int drawX;
    public int drawY;
    int offsetX;
    int offsetY;
    int boundWidth;
    int boundHeight;
    int left;
    int top;
    public Image image = null;
    int posX;
    int posY;
    static int clipW;
    static int clipH;
    static int clipX;
    static int clipY;
    int format;

    public Sprite(byte[] pixelData, int w, int h, byte[] paletteData, int frames) {
        this.init(pixelData, w, h, paletteData, frames);
    }

    public void init(byte[] pixelData, int w, int h, byte[] paletteData, int frames) {
        this.pixels = pixelData;
        this.palette = paletteData;
        this.width = w;
        this.height = h;
        this.frameCount = frames;
        this.boundHeight = 0;
        this.boundWidth = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.drawY = 0;
        this.drawX = 0;
        this.format = 1;
    }

    public Sprite() {
        this.posY = 0;
        this.posX = 0;
    }

    /**
     * Edges are inclusive, so boxes that only touch (left 0, width 10, against left 10) count as
     * overlapping. A hidden sprite never collides.
     */
    boolean overlaps(Sprite other) {
        if (!this.visible || !other.visible) {
            return false;
        }
        if (this.left + this.boundWidth >= other.left && this.left <= other.left + other.boundWidth && this.top + this.boundHeight >= other.top && this.top <= other.top + other.boundHeight) {
            return true;
        }
        return false;
    }

    public boolean contains(int x, int y) {
        if (!this.visible) {
            return false;
        }
        if (x >= this.left && x <= this.left + this.boundWidth && y >= this.top && y <= this.top + this.boundHeight) {
            return true;
        }
        return false;
    }

    void setBounds(int xOff, int yOff, int w, int h) {
        this.offsetX = xOff;
        this.offsetY = yOff;
        this.boundWidth = w;
        this.boundHeight = h;
        this.left = this.drawX + this.offsetX;
        this.top = this.drawY + this.offsetY;
    }

    void setPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
        this.left = this.drawX + this.offsetX;
        this.top = this.drawY + this.offsetY;
    }

    public void draw(Graphics g, DirectGraphics dg) {
        if (!this.visible) {
            return;
        }
        if (this.useImage) {
            // The clip is reset afterwards to the full screen.
            g.setClip(this.drawX, this.drawY, this.width + 1, this.height + 1);
            g.drawImage(this.image, this.drawX, this.drawY, LevelGame.imageAnchor);
            g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        } else {
            // Only the left and top are trimmed. With width 16 and drawX -4, clipW is 12 and clipX
            // is 4, so drawing starts at x 0 from column 4.
            clipW = this.drawX < 0 ? this.width + this.drawX : this.width;
            clipH = this.drawY < 0 ? this.height + this.drawY : this.height;
            // Nothing is drawn when one column or row, or fewer, remains.
            if (clipW <= 1 || clipH <= 1) {
                return;
            }
            clipX = this.drawX < 0 ? -this.drawX : 0;
            // clipY adds frame*height rows, so frame 2 of a height-10 sprite at drawY -3 starts at
            // row 23.
            clipY = this.frame * this.height + (this.drawY < 0 ? -this.drawY : 0);
            dg.drawPixels(this.pixels, this.palette, clipY * this.width + clipX, this.width, this.drawX < 0 ? 0 : this.drawX, this.drawY < 0 ? 0 : this.drawY, clipW, clipH, 0, this.format);
        }
    }
}
