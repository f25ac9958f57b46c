/*
 * Keeps a second socket open to the server the stream uses, for control traffic. run sends a
 * handshake and the password, then loops reading server commands. The loop blocks on this object's
 * monitor until standBy() sets standby and notifies. After that, MOTION asks the controller for a
 * frame and clears standby again, while SERSBY puts the controller into standby. The send methods
 * use the PacketWriter created in run, so they depend on a started connection.
 */
package unnamed;

import com.fenlavia.ars.ArgusMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class CommandThread implements Runnable {

	public boolean stopped = false;
	public boolean standby = false;

	public DataInputStream input;
	public OutputStream output;
	public SocketConnection socket;

	public PacketWriter writer;

	private boolean finished = true;

	private StreamController app = null;

	public CommandThread(StreamController controller) {
		app = controller;
	}

	public final void start() {
		stopped = false;
		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {

		finished = false;

		try {
			// app.active is false when StreamReceiver.connect reached the primary server and true
			// when it fell back, so commands go to the same server as the video.
			socket = (SocketConnection) Connector
					.open(!app.active ? ArgusMIDlet.primaryUrl7801
							: ArgusMIDlet.secondaryUrl7801);
			socket.setSocketOption(SocketConnection.SNDBUF, 1);
			input = ((InputConnection) socket)
					.openDataInputStream();
			output = ((OutputConnection) socket)
					.openOutputStream();

			writer = new PacketWriter(output);
			writer.writeByte(101);
			writer.writeString(app.deviceId);
			writer.writeString("MIDP_4.05.03");
			writer.writeString(app.pin);
			writer.writeString(app.getSite());

			String reply = PacketReader.readString(input);

			// NOTRDY, NOKEY and any reply other than CMDRDY each map to an exception whose handler
			// shows its own message.
			if (reply.equals("NOTRDY")) {
				throw new NotReadyException();
			} else if (reply.equals("NOKEY")) {
				throw new AccessDeniedException();
			} else if (!reply.equals("CMDRDY")) {
				throw new ConnectionNotFoundException();
			}

			writer.writeString(app.password);

			String authentication = PacketReader.readString(input);

			if (!authentication.equals("PWDOK")) {

				app.disconnect(null);

			}

			// start main loop
			standby = false;
			while (!stopped) {

				if (!standby) {
					try {
						synchronized (this) {
							// Rechecked under the lock so that a standBy() which ran just before
							// this block is not missed; stop() also notifies to release the wait.
							if (!standby) wait();
						}
					} catch (InterruptedException e) {
					}
				}

				String command = PacketReader.readString(input);

				if (command.equals("MOTION")) {
					if (!stopped)
						app.requestFrame();
					standby = false;
				} else if (command.equals("SERSBY")){
					app.enterStandby();
				} else if (command.equals("KEEPAL")) {
					// keep-alive, nothing to do
				}
			}

		} catch (ConnectionNotFoundException e) {
			// Once stopped is set, stop() has already closed the socket, so the resulting failure
			// is expected and not reported.
			if (!stopped) {
				finished = true;
				app.disconnect("Command thread failed to connect. Please restart application.");
				closeConnections();
			}
		} catch (NotReadyException e) {
			if (!stopped) {
				finished = true;
				app.disconnect("Command thread failed to relay. Please restart application.");
				closeConnections();
			}
		} catch (AccessDeniedException e) {
			if (!stopped) {
				finished = true;
				app.disconnect("Command thread authentify. Please restart application.");
				closeConnections();
			}
		} catch (IOException e) {
			if (!stopped) {
				e.printStackTrace();
				app.disconnect(null);
			}
		} catch (Exception e) {
			if (!stopped) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}

		finished = true;
	}

	/**
	 * Closing the connections makes a pending readString fail, and notifyAll releases a wait in
	 * the main loop, so run can end.
	 */
	public final void stop() {
		stopped = true;
		closeConnections();
		
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Each close is tried separately and every error is ignored, so one failed close does not skip
	 * the others.
	 */
	private void closeConnections() {

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		} catch (Throwable e) {
		}

		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		} catch (Throwable e) {
		}

		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
		} catch (Throwable e) {
		}

	}

	/**
	 * The lag goes out as two little-endian bytes and the frame rate as one byte; for example, lag
	 * 300 gives 44 and 1. The final 10 matches the terminator PacketWriter puts after strings.
	 */
	public final void sendReport(int frameRate, int lag) throws IOException {
		byte[] report = new byte[9];
		report[0] = 7;
		report[1] = 70;

		report[2] = (byte) (lag % 256);
		report[3] = (byte) (lag / 256);

		report[4] = (byte) frameRate;
		report[5] = 0;

		report[6] = 0;
		report[7] = 0;

		report[8] = 10;

		writer.writeBytes(report);

	}

	/**
	 * Synchronized so that setting standby and calling notify happen under the monitor the main
	 * loop waits on.
	 */
	public final synchronized void standBy() throws IOException {
		writer.writeString("STANDBY");
		standby = true;
		notify();
	}

	public final void nextCamera() throws IOException {
		writer.writeString("NEXTCAM");
	}

	public final void previousCamera() throws IOException {
		writer.writeString("PREVCAM");
	}

	public final void startRecording() throws IOException {
		writer.writeString("STARTRE");
	}

	public final void stopRecording() throws IOException {
		writer.writeString("STOPREC");
	}

}
