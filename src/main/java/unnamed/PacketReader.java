/*
 * Reads one string framed as an unsigned length byte (0 to 255), that many bytes, and one trailing
 * byte that is discarded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader {

	public static String readString(DataInputStream input) throws IOException {
		String result = "";

		int length = input.readUnsignedByte();
		byte[] bytes = new byte[length];
		
		input.readFully(bytes);
		input.readByte();

		result = new String(bytes);

		return result;
	}

}
