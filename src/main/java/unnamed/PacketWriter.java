/*
 * Writes to a stream and flushes after every call; strings use the framing PacketReader expects: a
 * length byte, the bytes, then 10.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class PacketWriter {

	private OutputStream output;
	
	public PacketWriter(OutputStream o){
		this.output = o;
	}
	
	public final synchronized void writeBytes(byte[] bytes) throws IOException {
		output.write(bytes);
		output.flush();
	}
	
	public final void writeString(String string) throws IOException{
		byte[] bytes = string.getBytes();
		// OutputStream.write sends only the low eight bits of the length.
		output.write(bytes.length);
		output.write(bytes);
		output.write(10);
		output.flush();
	}

	public final void writeByte(int b)throws IOException{
		output.write(b);
		output.flush();
	}
	
}
