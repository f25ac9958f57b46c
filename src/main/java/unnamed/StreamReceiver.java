/*
 * Receives video frames over a socket and queues them in a 12-slot ring that a consumer drains
 * with takeFrame. run connects, handshakes and sends the frame size and settings. It then asks for
 * a reference frame, whose header is kept and copied in front of every later frame, and reads
 * frames until stopped. advance runs after each frame on the receiving thread; it and takeFrame
 * are synchronized on this object, which keeps writeIndex, readIndex and buffered consistent.
 * advance also reports lag, drops frames when the ring is nearly full, and starts playback once
 * six frames are buffered.
 */
package unnamed;

import com.fenlavia.ars.ArgusMIDlet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class StreamReceiver implements Runnable {

    /**
     * idle is true before start and again once run ends; stop returns at once while idle, so it
     * only acts on a running receiver.
     */
    public boolean stopped = false, idle = true;

    /**
     * writeIndex is the slot the reader is filling and readIndex the next slot takeFrame returns;
     * both wrap modulo 12.
     */
    public Frame[] frames = new Frame[12];

    public int writeIndex = 0, readIndex = 0;
    /**
     * Counts completed frames between readIndex and writeIndex. advance never lets it pass 9, so
     * the slot being filled never reaches a frame still waiting to be read.
     */
    public volatile int buffered = 0;

    /**
     * Holds the reference frame's header; each frame's data begins with these headerLength bytes.
     */
    public byte[] header = new byte[1024];

    public DataInputStream input;
    public OutputStream output;
    public SocketConnection socket;

    public PacketWriter writer;

    public int headerLength;

    public int bodyLength = 0;

    /**
     * Sequence counter of the frame at readIndex when advance last ran.
     */
    public int lag;

    public int reportCounter = 0;

    /**
     * Frames dropped since the last report; this count is subtracted from lag when reporting.
     */
    public int dropCount = 0;

    public boolean buffering = false;

    public boolean resyncRequested = false;
    
    private StreamController app = null;

    /**
     * Milliseconds to wait before connecting; values of 0 or 1 skip the wait.
     */
    public int startDelay = 0;

    public StreamReceiver(StreamController controller) {
        app = controller;
    }

    /**
     * idle is cleared before the thread runs, so stop can act even during the start delay.
     */
    public final synchronized void start() {
        stopped = false;
        idle = false;
        Thread t = new Thread(this);
        t.start();
    }

    public final void run() {

        try {
        	
        	if (startDelay > 1){
        		try {
        			// The notifyAll in stop can end this wait early.
        			synchronized(this){
        				this.wait(startDelay);
        			}
				} catch (InterruptedException e) {
				
				}
        	}
        	
            connect();
            
            writer.writeString(app.password);

            String reply = PacketReader.readString(input);
            // A wrong password throws IOException after the message, and the IOException handler
            // then closes the connections.
            if (!reply.equals("PWDOK")) {
                app.disconnect("Wrong server password");
                throw new IOException();
            }

            app.resumeCommands();
            
            // Ring state is reset for every connection, with a fresh Frame in slot 0 to receive
            // the reference frame.
            readIndex = 0;
            writeIndex = 0;

            buffered = 0;

            frames[0] = new Frame();


            reportCounter = 0;
            dropCount = 0;

            int width = app.getFrameWidth();
            int height = app.getFrameHeight();

            // Width and height go out as single bytes, followed by three setting bytes that depend
            // on lessCpu and a final 0.
            writer.writeByte(width);
            writer.writeByte(height);

            if (app.lessCpu){
                writer.writeByte(0);
                writer.writeByte(50);
                writer.writeByte(1);    
            } else {
                writer.writeByte(20);
                writer.writeByte(100);
                writer.writeByte(4);    
            }
            
            writer.writeByte(0);
            writer.writeString("SENDREFFR");

            app.setStatus("Buffering... 0%");

            // The reference frame carries a four-byte header length and the header itself, but no
            // type byte and no sequence counter.
            readFlag();
            readHeaderLength();
            readHeader();
            readBodyLength();
            readBody();
            readFrameDuration();
            skipByte();

            // Set before advance so the first frame starts the buffering progress and resync
            // requests are ignored until playback starts.
            buffering = true;

            advance();

            // While the controller is in standby, frames are not requested here.
            if (!app.standby){
            	writer.writeString("SENDFRAME");
            }
            
            while (!stopped) {

               // Later frames are read as: flag, type byte, body length, body, duration, two-byte
               // counter and trailing byte. headerLength keeps the reference value, so the stored
               // header is reused.
               readFlag();

               readFrameType();
               readBodyLength();
               readBody();
               readFrameDuration();
               readFrameCounter();
               skipByte();

               advance();

            }
            
        } catch (ConnectionNotFoundException e) {
            // A failure after stop() has closed the connections is expected, so each handler
            // reports only while stopped is false.
            if (!stopped) {
                idle = true;
                app.disconnect(
                    "Connection failed! Please try again later. " +
                    "Also make sure Live2Phone Server is running on your computer."
                );
                closeConnections();
            }
        } catch (NotReadyException e) {
            if (!stopped) {
                idle = true;
                app.disconnect(
                    "Server not ready! " +
                    "Please make sure Live2Phone Server is running on your computer."
                );
                closeConnections();
            }
        } catch (AccessDeniedException e) {
            if (!stopped) {
                idle = true;
                app.disconnect(
                    "Access denied. Please verify that you have entered correct" +
                    " values for registration key and phone ID."
                );
                closeConnections();
            }
        } catch (InUseException e) {
            if (!stopped) {
                idle = true;
                app.disconnect("Phone ID already in use.");
                closeConnections();
            }
        } catch (EOFException e) {
            if (!stopped) {
                idle = true;
                app.disconnect(null);
                closeConnections();
            }
        } catch (IOException e) {
            if (!stopped) {
                e.printStackTrace();
                closeConnections();
            }
        } catch (Exception e) {
            if (!stopped) {
                e.printStackTrace();
                closeConnections();
            }
        } catch (Throwable e) {
        }

        // Reached on every exit path, so a later stop returns at once.
        idle = true;
    }

    /**
     * The wait releases this monitor for up to a second so advance and takeFrame can proceed.
     * Closing the connections then makes a blocked read fail, and notifyAll ends a start-delay
     * wait.
     */
    public final synchronized void stop()
    {
    	if(stopped==true||idle==true){ return; }
    	
        stopped = true;
        
        try {
			this.wait(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        closeConnections();
        
        synchronized(this){
        	this.notifyAll();
        }
    }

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

    private void readFully(byte[] res, int off, int len) throws EOFException, IOException {
        input.readFully(res, off, len);
    }

    /**
     * Tries the primary server and, on ConnectionNotFoundException, falls back to the secondary
     * one. The choice is recorded in app.active, which CommandThread reads.
     */
    private void connect() throws IOException, NotReadyException, AccessDeniedException, InUseException {

        app.checkRelayConfig();

        try {
            app.active = false;
            socket = (SocketConnection) Connector.open(ArgusMIDlet.primaryUrl7800);
        } catch (ConnectionNotFoundException e) {
            app.setStatus("Seraching...");

            app.active = true;
            socket = (SocketConnection) Connector.open(ArgusMIDlet.secondaryUrl7800);
        }

        socket.setSocketOption(SocketConnection.DELAY, 1);
        socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
        socket.setSocketOption(SocketConnection.LINGER, 0);
        socket.setSocketOption(SocketConnection.RCVBUF, 4096);
        socket.setSocketOption(SocketConnection.SNDBUF, 1);
        input = ((InputConnection) socket).openDataInputStream();
        output = ((OutputConnection) socket).openOutputStream();

        writer = new PacketWriter(output);

        app.setStatus("Negotiating...");

        writer.writeByte(101);
        writer.writeString(app.deviceId);
        writer.writeString("MIDP_4.05.03");
        writer.writeString(app.pin);
        writer.writeString(app.getSite());

        // The reply is checked as in CommandThread, but RSSRDY is expected and INUSE is also
        // mapped. After it comes a count byte and that many site strings, which replace the
        // controller's site list.
        String reply = PacketReader.readString(input);
        if (reply.equals("NOTRDY")) {
            throw new NotReadyException();
        } else if (reply.equals("NOKEY")) {
            throw new AccessDeniedException();
        } else if (reply.equals("INUSE")) {
            throw new InUseException();
        } else if (!reply.equals("RSSRDY")) {
            throw new ConnectionNotFoundException();
        }

        int sites = input.readUnsignedByte();
        app.clearSites();
        for (int i = 0; i < sites; i++) {
            String site = PacketReader.readString(input);
            app.addSite(site);
        }
    }

    private void readFlag() throws EOFException, IOException {
        // InputStream.read returns -1 at the end of the stream; this is turned into EOFException
        // so the EOF handler ends the session.
        int flag = input.read();
        if (flag == -1) {
            throw new EOFException();
        }

        // A flag value of 1 marks the frame as recording; any other value clears it.
        frames[writeIndex].recording = (flag == 1);
    }

    private void readHeaderLength() throws EOFException, IOException {

    	byte[] bArray = new byte[4];

        readFully(bArray, 0, bArray.length);

        // The value is little-endian: bytes 16, 2, 0, 0 give 16 + 2 * 256 = 528.
        headerLength = (255 & bArray[3]) * 16777216 +
            (255 & bArray[2]) * 65536 + (255 & bArray[1]) * 256 +
            (255 & bArray[0]);

        // Type 1 marks the reference frame; advance keeps type-1 frames when it drops a frame.
        frames[writeIndex].frameType = 1;
    }

    private void readHeader() throws EOFException, IOException {
        readFully(header, 0, headerLength);
    }

    private void readFrameType() throws EOFException, IOException {
        int type = input.read();
        if (type == -1) {
            throw new EOFException();
        }

        frames[writeIndex].frameType = type;
    }

    private void readBodyLength() throws EOFException, IOException {

    	byte[] bArray = new byte[4];

        readFully(bArray, 0, bArray.length);

        bodyLength = (255 & bArray[3]) * 16777216 +
            (255 & bArray[2]) * 65536 + (255 & bArray[1]) * 256 +
            (255 & bArray[0]);

        // data holds the header followed by the body, hence the sum.
        frames[writeIndex].length = bodyLength + headerLength;

    }

    private void readBody() throws EOFException, IOException {
        try {
            // The body is placed after the space for the header, then the stored header is copied
            // in front. If the two do not fit in data, the IndexOutOfBoundsException leads to the
            // disconnect message.
            readFully(frames[writeIndex].data, headerLength, bodyLength);
            System.arraycopy(header, 0, frames[writeIndex].data, 0, headerLength);
        }catch (IndexOutOfBoundsException e){
            app.disconnect("Encoding quality too high on server.");
        }
    }

    private void readFrameDuration() throws EOFException, IOException {

    	byte[] bArray = new byte[4];

        readFully(bArray, 0, bArray.length);

        frames[writeIndex].durationMicros = (255 & bArray[3]) * 16777216 +
            (255 & bArray[2]) * 65536 + (255 & bArray[1]) * 256 +
            (255 & bArray[0]);
    }

    private void readFrameCounter() throws EOFException, IOException {

    	byte[] bArray = new byte[2];

        readFully(bArray, 0, bArray.length);

        // The counter is two little-endian bytes; for example, 5 and 1 give 5 + 256 = 261.
        frames[writeIndex].sequence = (255 & bArray[1]) * 256 +
            (255 & bArray[0]);
    }

    /**
     * Each frame ends with one byte whose value is ignored.
     */
    private void skipByte() throws EOFException, IOException {
        int b = input.read();
        if (b == -1) {
            throw new EOFException();
        }
    }

    private synchronized void advance() throws IOException {

        lag = frames[readIndex].sequence;

        // Every fifth frame reports lag minus drops, never below 0: lag 7 with 2 drops sends 5,
        // and lag 1 with 3 drops sends 0.
        reportCounter++;
        if (reportCounter >= 5) {
            int rlag = lag - dropCount;
            app.sendReport(rlag > 0 ? rlag : 0);
            reportCounter = 0;
            dropCount = 0;
        }
        
        // After buffering, a resync keeps only the three frames after readIndex. For example,
        // readIndex 10 with 7 buffered moves writeIndex to (10 + 3) % 12 = 1 and sets buffered to
        // 3, so newer frames get overwritten.
        if (resyncRequested && !buffering) {
            resyncRequested = false;

            if (buffered > 3) {
                writeIndex = (readIndex + 3) % 12;
                buffered = 3;
            }

        } else {
            // With 9 frames buffered the index stays put, so the next frame overwrites this slot.
            // A type-1 frame is first moved into the previous slot (slot 11 when writeIndex is 0),
            // replacing the frame there, and a fresh Frame takes its place.
            if (buffered >= 9) {

                dropCount++;

                if (frames[writeIndex].frameType == 1) {
                    int keep = writeIndex == 0 ? 11 : writeIndex - 1;
                    frames[keep] = frames[writeIndex];
                    frames[writeIndex] = new Frame();
                }

            } else {

                writeIndex++;
                writeIndex %= 12;

                

                // The next frame is read into a new object rather than into the one just
                // completed.
                frames[writeIndex] = new Frame();

                buffered++;

            }
        }

        if (buffering) {
            // Shows an integer percentage of six frames; for example, 4 buffered shows 66%.
            // Reaching 6 ends buffering and starts playback.
            app.setStatus("Buffering... " + buffered * 100 / 6 + "%");
            if (buffered >= 6) {
                buffering = false;

                app.setStatus("Streaming");

                app.startVideo();
            }
        }

    }

    /**
     * Returns null unless more than two frames are buffered, so two completed frames stay queued.
     * With 3 buffered, one call returns a frame and the next returns null.
     */
    public final synchronized Frame takeFrame() {
        Frame frame = null;

        if (buffered > 2) {
            frame = frames[readIndex];

            readIndex++;
            readIndex %= 12;

            buffered--;
        }

        return frame;
    }

    /**
     * Only sets a flag; advance applies it after the next frame arrives.
     */
    public final void requestResync() {
        resyncRequested = true;
    }

}
