/*
 * Sends an activation key to the activation server on its own thread, then starts an
 * ActivationReader with the controller and the still-open socket. The request is the byte 102, a
 * four-byte big-endian length written by DataOutputStream.writeInt, and the key bytes scrambled by
 * xorEncode behind one leading index byte. Failures reach the user only through app.showMessage.
 */
package unnamed;

import com.fenlavia.ars.ArgusMIDlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class ActivationThread extends Thread {

	public StreamController app = null;
	public String activationKey = null;
	public SocketConnection socket = null;

	public ActivationThread(StreamController controller, String k) {
		app = controller;
		activationKey = k;
	}

	public final void run() {
		try {

			try {
				socket = (SocketConnection) Connector
						.open(ArgusMIDlet.urlPort7802);
			} catch (ConnectionNotFoundException e) {
				app.showMessage("Activation server failed. Please try again later.");
			}

			socket.setSocketOption(SocketConnection.SNDBUF, 1);
			DataOutputStream output = ((OutputConnection) socket)
					.openDataOutputStream();

			output.write(102);
			output.flush();

			byte[] rawData = activationKey.getBytes();

			// One extra byte carries the starting key index, so a 10-byte key gives a length of
			// 11.
			int messageLength = rawData.length + 1;

			output.writeInt(messageLength);
			output.flush();

			byte[] bytes = new byte[messageLength];

			xorEncode(rawData, bytes);

			output.write(bytes, 0, messageLength);
			output.flush();

			new ActivationReader(app, socket).start();

		} catch (IOException e) {
			app.showMessage("Activation I/O failed. Please try again later.");
		} catch (Exception e) {
			app.showMessage("Activation failed. Please try again later.");
		}

	}

	/**
	 * dest[0] holds a random start index XORed with 67, and each key byte is XORed with items[ind]
	 * as ind wraps cyclically. For example, a draw of -27 gives -27 % 13 = -1, which is flipped to
	 * 1, so dest[0] is 1 ^ 67 = 66 and key byte i uses items[(1 + i) % 13].
	 */
	private static void xorEncode(byte[] rawData, byte[] dest) {
		// XOR key (placeholder values)
		byte[] items = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		Random rand = new Random(System.currentTimeMillis());
		int ind = rand.nextInt() % items.length;
		ind = ind < 0 ? -ind : ind;
		dest[0] = (byte) (ind ^ 67);
		for (int i = 0; i < rawData.length; i++) {
			dest[i + 1] = (byte) (rawData[i] ^ items[ind]);
			ind = ++ind % items.length;
		}
	}

}
