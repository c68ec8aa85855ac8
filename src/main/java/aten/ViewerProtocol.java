package aten;

import java.io.IOException;

/**
 * The viewer side of the pipe to the agent, called by PacketReader and by the viewer.
 */
public interface ViewerProtocol
{
	int send(int command, int type, byte[] payload) throws IOException;

	int sendWithPayload(int command, int width, int height, Object source) throws IOException;

	int request(Object target, int command, boolean show, byte[] data);

	byte[] encode(Object target);

	int getCode(int command);

	int checksum(byte[] data);

	int verify(byte[] expected, byte[] actual, int command);

	int getStatus(int command);

	int decode(byte[] did);

	byte[] encrypt(byte[] did);
}
