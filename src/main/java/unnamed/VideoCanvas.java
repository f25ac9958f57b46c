/*
 * Plays JPEG frames taken from the StreamController on a player thread. Each frame is decoded,
 * scaled to the canvas when the controller's fitToScreen is set, and repainted. The frame's
 * recording flag chooses between showStopRecCommand and showStartRecCommand. start must run before
 * anything plays, and stop clears player and wakes the thread so its loop ends.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoCanvas extends Canvas implements Runnable {

	private StreamController session = null;
	private Thread player = null;

	private Image picture = null;
	private String status = "";

	private int frameWidth = 176;
	private int frameHeight = 144;

	private int frameRate = 0;
	private int shownFrames = 0;
	private long rateStart = 0;

	public VideoCanvas(StreamController controller) {
		session = controller;
	}

	public final void showStatus(String message) {
		status = message;
		repaint();
	}

	public final void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	public final synchronized void start() {
		if (player == null) {
			player = new Thread(this);
			player.start();
		}
	}

	public final synchronized void stop() {
		player = null;
		notifyAll();
	}

	public final void run() {
		Thread self = Thread.currentThread();
		shownFrames = 0;
		rateStart = System.currentTimeMillis();

		// Only the thread stored in player keeps looping; once stop sets it to null, the loop ends
		// at this check or at the one before the wait.
		while (player == self) {
			// nothing buffered yet: ask again a little later
			long delay = 50;

			Frame frame = session.takeFrame();
			if (frame != null) {
				showFrame(frame);
				// A frame lasting 100000 microseconds gives a 100 ms wait; a duration under 1000
				// gives 0, and the loop asks again at once.
				delay = frame.durationMicros / 1000;
			}

			synchronized (this) {
				if (player == self && delay > 0) {
					try {
						wait(delay);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private void showFrame(Frame frame) {
		try {
			Image image = Image.createImage(frame.data, 0, frame.length);
			picture = session.fitToScreen ? fitToScreen(image) : image;
		} catch (IllegalArgumentException e) {
			// a damaged frame is skipped
			return;
		}

		if (frame.recording) {
			session.showStopRecCommand();
		} else {
			session.showStartRecCommand();
		}

		shownFrames++;
		long now = System.currentTimeMillis();
		// The rate is counted over windows of at least one second: 12 frames in 1200 ms give 12000
		// / 1200 = 10 fps.
		if (now - rateStart >= 1000) {
			frameRate = (int) (shownFrames * 1000 / (now - rateStart));
			shownFrames = 0;
			rateStart = now;
		}
		repaint();
	}

	private Image fitToScreen(Image image) {
		int sw = image.getWidth();
		int sh = image.getHeight();
		// The scale is kept in thousandths so the maths stays in integers: a 240x320 canvas and a
		// 176x144 frame give min(1363, 2222) = 1363, so the target is 239x196.
		int scale = Math.min(getWidth() * 1000 / frameWidth, getHeight() * 1000 / frameHeight);
		int tw = frameWidth * scale / 1000;
		int th = frameHeight * scale / 1000;

		int[] source = new int[sw * sh];
		image.getRGB(source, 0, sw, 0, 0, sw, sh);
		int[] target = new int[tw * th];
		for (int y = 0; y < th; y++) {
			for (int x = 0; x < tw; x++) {
				// Nearest-neighbour sampling based on the decoded image's own size, which may
				// differ from frameWidth by frameHeight.
				target[y * tw + x] = source[(y * sh / th) * sw + x * sw / tw];
			}
		}
		return Image.createRGBImage(target, tw, th, false);
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		if (picture != null) {
			g.drawImage(picture, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setColor(0xFFFFFF);
		g.drawString(status, 0, h, Graphics.LEFT | Graphics.BOTTOM);
		if (session.showFrameRate) {
			g.drawString(frameRate + " fps", w, h, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

}
