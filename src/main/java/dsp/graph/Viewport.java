/*
 * Declares the drawing operations a display backend supplies: creating and committing images,
 * outlined, filled, rounded and gradient rectangles, lines, text and its width, and conversion
 * between color objects, packed int colors and palette entries. Each drawing call takes the
 * gcontext it draws in.
 */
package dsp.graph;

import dsp.runtime.color;
import dsp.runtime.gcontext;
import dsp.runtime.image;

public interface Viewport {

    void init(gcontext rt);
    image makeImage(gcontext rt, int width, int height);
    void commitImage(gcontext rt, image image);
    void drawRect(gcontext rt, float x1, float y1, float x2, float y2, int col);
    void fillRect(gcontext rt, float x1, float y1, float x2, float y2, int col);
    void drawRoundRect(gcontext rt, float x1, float y1, float x2, float y2, float radius, int col);
    void fillRoundRect(gcontext rt, float x1, float y1, float x2, float y2, float radius, int col);
    void gradientFillRoundRect(gcontext rt, float x1, float y1, float x2, float y2, float radius, float gradx, float grady, int col1, float rgradx, float rgrady, int col2);
    void drawLine(gcontext rt, float x1, float y1, float x2, float y2, float width, int col);
    void drawText(gcontext rt, float x1, float y1, String text, float size, int col);
    int textWidth(gcontext ctx, String text, float size, int attr);
    void drawImage(gcontext ctx, float x, float y, image image );
    void commit(gcontext rt);

    color makeColor(int col);
    color makeColorPalS(gcontext rt, String pal, int index);
    color makeColorPal(gcontext rt, int pal, int index);
    /**
     * Packs a color object into the int form that the drawing calls take as col.
     */
    int makeColorInt(color col);
    int makeColorPalSInt(gcontext rt, String pal, int index);
    int makeColorPalInt(gcontext rt, int pal, int index);
}
