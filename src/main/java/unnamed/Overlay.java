/*
 * Base for backgrounds painted into the current clip of a Graphics. Subclasses supply colors, an
 * optional image and its placement, and paint applies them. The previous color is restored at the
 * end; the clip is only read, never changed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Overlay {

    public Overlay() {
    }

    public abstract int getColor(int param);

    public abstract Image getImage();
    public abstract int getAnchor();
    public abstract boolean isTiled();

    public abstract boolean isTransparent();

    public final void paint(Graphics g, boolean paintImage) {
        if (g == null) {
            throw new IllegalArgumentException("Graphics parameter cannot be null");
        }
        int oldColor = g.getColor();
        int xClip = g.getClipX();
        int yClip = g.getClipY();
        int wClip = g.getClipWidth();
        int hClip = g.getClipHeight();

        // A non-transparent overlay fills the whole clip with the COLOR_BACKGROUND value returned
        // by getColor.
        if (isTransparent() == false) {
            g.setColor(getColor(Display.COLOR_BACKGROUND));
            g.fillRect(xClip, yClip, wClip, hClip);
        }

        Image image = getImage();
        if (image != null && paintImage) {
            if (isTiled()) {
                int w = image.getWidth();
                int h = image.getHeight();
                // Tiles start at 0,0 rather than at the clip origin, and the loops run up to cx
                // and cy inclusive so a partial tile covers the remainder. A 100-pixel-wide clip
                // with a 30-pixel image draws columns at 0, 30, 60 and 90.
                int cx = wClip / w;
                int cy = hClip / h;
                
                System.out.println("CX = " + cx + "CY =" + cy);
                
                for (int i = 0; i <= cx; i++) {
                    for (int j = 0; j <= cy; j++) {
                        g.drawImage(image, i * w, j * h, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                int anchor = getAnchor();

                int x = 0;
                int y = 0;

                // Offsets are measured from 0 using the clip size, so HCENTER in a 240-wide clip
                // gives x = 120 and RIGHT gives 240. drawImage then aligns the image using the
                // same anchor.
                if ((anchor & Graphics.HCENTER) > 0) {
                    x += (wClip / 2);
                } else if ((anchor & Graphics.RIGHT) > 0) {
                    x += wClip;
                }

                if ((anchor & Graphics.VCENTER) > 0) {
                    y += (hClip / 2);
                } else if ((anchor & Graphics.BOTTOM) > 0) {
                    y += hClip;
                }

                g.drawImage(image, x, y, anchor);
            }
        }

        g.setColor(oldColor);
    }
}
