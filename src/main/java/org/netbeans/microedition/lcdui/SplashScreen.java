package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

import unnamed.BaseCanvas;

/** 
 * The <code>SplashScreen</code> is a screen that dismisses itself after a
 * certain period of time. It can also be dismissed by the user with a key
 * press or a pointer press. On dismissal the <code>dismissCommand</code> is
 * issued to the command listener if one is set, otherwise the pending screen
 * is shown.
 */
public class SplashScreen extends BaseCanvas {

    /** Time out value, default is 5 seconds. */
    public int delayMillis = 5000;

    /** Whether a key or pointer press dismisses the screen. */
    private boolean dismissEnabled = true;

    /** Timestamp of the last time this was shown or hidden. */
    private long shownAt = 0;
    
    /** 
     * Dismissal <code>Command</code> issued to the command listener when
     * the <code>SplashScreen</code> is dismissed. */
    public static final Command dismissCommand = new Command(
            "Dismiss", Command.OK, 0);

    /**
     * Creates a splash screen on the given display.
     */
    public SplashScreen(Display display) throws IllegalArgumentException {
        super(display);
    }

    /**
     * <p>Called when a key is pressed. If <code>dismissEnabled</code> 
     * is true, the <code>SplashScreen</code> will be dismissed.</p>
     *
     * @param keyCode the key code of the key that was pressed
     */
    public void keyPressed(int keyCode) {
        if (dismissEnabled) {
            dismiss();
        }
    }

    /**
     * <p>Called when the user presses a finger or stylus to the touch
     * screen. If <code>dismissEnabled</code> is true, the
     * <code>SplashScreen</code> will be dismissed.</p>
     *
     * @param x the target x pixel position.
     * @param y the target y pixel position.
     */
    public void pointerPressed(int x, int y) {
        if (dismissEnabled) {
            dismiss();
        }
    }

    public void showNotify() {
        super.showNotify();
        shownAt = System.currentTimeMillis();
        if (delayMillis > 0) {
            DismissTimer worker;
            worker = new DismissTimer(delayMillis, shownAt);

            // start the worker thread to dismiss
            worker.start();
        }
    }

    public void hideNotify() {
        super.hideNotify();
        shownAt = System.currentTimeMillis();
    }

    /**
     * Dismiss this <code>SplashScreen</code> by a timed out event or
     * after being dismissed by the user. If an application has not set
     * a command listener, it will trigger the <code>showPendingScreen()</code>. 
     * If an application has set a command listener through 
     * <code>setCommandListener</code>, it will issue a <code>commandAction(
     * dismissCommand, this)</code>.
     */
    private void dismiss() {
        CommandListener listener = super.commandListener;
        if (listener == null) {
            showPendingScreen();
        } else {
            listener.commandAction(dismissCommand, this);
        }

    }

    /**
     * Waits for the delay and dismisses the screen if it has not been
     * hidden or shown again in the meantime.
     */
    private class DismissTimer extends Thread {

        private final int delay;

        private final long shownTimestamp;

        private DismissTimer(int delay, long shownTimestamp) {
            this.delay = delay;
            this.shownTimestamp = shownTimestamp;
        }

        public void run() {
            try {
                sleep(delay);
            } catch (InterruptedException ignored) {
            }

            if (isShown() && shownAt == shownTimestamp) {
                dismiss();
            }
        }
    }

}
