/*
 * Canvas that paints the DisplayOverlay for its display, then draws an optional image centred on
 * top of it. It can also hand the display back to the screen that was current when it was
 * constructed. setImage replaces the image and repaints at once; a null image leaves only the
 * overlay.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseCanvas extends Canvas {

    protected CommandListener commandListener = null;

    private Display display;
    private Displayable pendingScreen;
    private Image image = null;

    public BaseCanvas(Display display) {
        this.display = display;
        pendingScreen = display.getCurrent();
    }

    /**
     * Also keeps the listener in a protected field, where subclasses can read it.
     */
    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
        super.setCommandListener(listener);
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public void showPendingScreen() {
        display.setCurrent(pendingScreen);
    }

    protected void paint(Graphics g) {
        DisplayOverlay.getInstance(display).paint(g, true);
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
