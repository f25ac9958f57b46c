package unnamed;

public final class Frame {

	public boolean recording = false;
	public int frameType = 0;
	public int length = 0;
	public int durationMicros = 0;
	public int sequence = 0;

	// one 176x144 JPEG, headers included
	public byte[] data = new byte[16384];

}
