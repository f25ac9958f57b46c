/*
 * Waits on its own thread for a single string reply on an already-connected socket and reports it
 * to the StreamController. The reply "ACTOK" counts as activation success, and any other text is
 * passed on as the error. A read failure shows a fixed try-again message instead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;

public final class ActivationReader extends Thread {

	private StreamController app = null;
	private SocketConnection socket = null;

	public ActivationReader(StreamController controller, SocketConnection s) {
		app = controller;
		socket = s;
	}

	public final void run() {
		try {
			DataInputStream input = ((InputConnection) socket)
					.openDataInputStream();

			String reply = PacketReader.readString(input);

			if (reply.equals("ACTOK")) {
				app.showActivationSuccess();
			} else {
				app.showActivationError(reply);
			}
			input.close();
		} catch (IOException e) {
			app.showActivationError("Activation failed. Please try again later.");
		}

		// Runs after both the success and the failure path; an error while closing is ignored.
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

}
