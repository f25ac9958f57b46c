/*
 * Gives Overlay the colors of one Display and no image, so its paint only fills the clip with that
 * display's background color. getInstance keeps one instance per Display in a static Hashtable and
 * creates it on the first request.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DisplayOverlay extends Overlay {

    private static Hashtable instances = new Hashtable(1);
    private Display display;

    private DisplayOverlay(Display display) {
        this.display = display;
    }

    /**
     * A null display is rejected before the lookup because Hashtable does not accept null keys.
     */
    public static DisplayOverlay getInstance(Display display) {
        if (display == null) {
            throw new IllegalArgumentException("Display parameter cannot be null");
        }
        DisplayOverlay instance = (DisplayOverlay) instances.get(display);
        
        if (instance == null) {
            instance = new DisplayOverlay(display);
            instances.put(display, instance);
        }
        
        return instance;
    }

    public final int getColor(int param) {
        return display.getColor(param);
    }

    public final Image getImage() {
        return null;
    }
    public final int getAnchor() {
        return Graphics.TOP | Graphics.LEFT;
    }
    public final boolean isTiled() {
        return false;
    }

    public final boolean isTransparent() {
        return false;
    }
}
