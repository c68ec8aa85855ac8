package aten;

/**
 * The viewer program's KVM connection, handed to PacketReader by the viewer that hosts it.
 */
public interface ViewerConnection
{
	/** Fills the current port's dongle id (16 bytes) and port id (8 bytes); below 0 when not connected. */
	int sendKeys(byte[] dongleId, byte[] portId);

	/** Connects to the port and shows the frame at pos (x, y as 16-bit values; 0xFFFF, 0xFFFF is full screen). */
	void authenticate(byte[] dongleId, byte[] portId, byte[] pos, String hotKeyBladeServer, String slot);

	/** Connects to the port for a preview of width x height. */
	void transfer(byte[] dongleId, byte[] portId, int width, int height);

	/** Shows or hides the viewer frame. */
	void setEncryption(boolean show, byte[] pos);

	/** The current 4-byte session token. */
	byte[] getPayload();

	void close();
}
