package aten.component;

import aten.ByteUtil;
import aten.PipeProcess;
import aten.CC2000Agent.AgentDevicePort;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.ClientSession;
import aten.CC2000Agent.ConnectionSession;
import aten.CC2000Agent.DeviceEntry;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A viewer process played with raw frames: the agent's ClientSession has pipes for the viewer's
 * stdin and stdout, and every frame the agent writes is kept, in order, as {type, payload}.
 */
class PipeViewer extends PipeProcess
{
	final int id;
	final Vector frames = new Vector();
	final ClientSession session;

	PipeViewer(int id, DeviceEntry entry) throws Exception
	{
		this.id = id;
		session = new ClientSession(this, id, entry, "CC2K4140R1Client");
		addToAgent(session);
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					DataInputStream in = new DataInputStream(viewerIn);
					byte[] head = new byte[20];
					while (true)
					{
						in.readFully(head);
						byte[] payload = new byte[ByteUtil.readInt(head, 8)];
						in.readFully(payload);
						int type = ByteUtil.readInt(head, 16);
						synchronized (frames)
						{
							frames.add(new Object[] { new Integer(type), payload });
							frames.notifyAll();
						}
						onFrame(type, payload);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Ports built and parsed as runTest does them, port i on ips[i]; their entries in group order. */
	static Vector ports(byte[][] ips)
	{
		CC2000Agent.standalone = true;
		for (int i = 0; i < ips.length; i++)
		{
			byte[] b = AgentDevicePort.buildPacket(i, ips[i], "Port " + i, "KVM");
			b[16] = (byte) i;
			ClientManager.getInstance().parseDevice(b, new int[1], b.length);
		}
		Vector entries = new Vector();
		Vector groups = ClientManager.getInstance().getGroups();
		for (int i = 0; i < groups.size(); i++)
			entries.addAll(((ConnectionSession) groups.get(i)).getDevices());
		return entries;
	}

	/** A viewer's window state as PortMenuManager.buildUiState packs it: position x, y, labels, ChangePortUIData. */
	static byte[] windowState(int x, int y) throws Exception
	{
		byte[] head = { (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, 1, 0, 100, 0, 100, 0, 0, 10, 0, 20 };
		return ByteUtil.concat(head, DataConversion.getBytes(new ChangePortUIData()));
	}

	/** Called on the reader thread for each frame from the agent. */
	void onFrame(int type, byte[] payload) throws Exception
	{
	}

	/** Sends a frame to the agent as aten.device.ViewerConnection.send does. */
	synchronized void send(int type, byte[] payload) throws Exception
	{
		byte[] frame = new byte[20 + payload.length];
		ByteUtil.initHeader(frame, id);
		ByteUtil.writeInt(frame, 8, payload.length);
		ByteUtil.writeInt(frame, 16, type);
		System.arraycopy(payload, 0, frame, 20, payload.length);
		viewerOut.write(frame);
		viewerOut.flush();
	}

	int mark()
	{
		return frames.size();
	}

	/** The payload of the first frame of this type at index from or later; fails after 10 s. */
	byte[] await(int type, int from) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		synchronized (frames)
		{
			while (true)
			{
				for (int i = from; i < frames.size(); i++)
				{
					Object[] f = (Object[]) frames.get(i);
					if (((Integer) f[0]).intValue() == type)
						return (byte[]) f[1];
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("viewer " + id + " got no frame of type " + type);
				frames.wait(left);
			}
		}
	}

	int count(int type)
	{
		int n = 0;
		synchronized (frames)
		{
			for (int i = 0; i < frames.size(); i++)
				if (((Integer) ((Object[]) frames.get(i))[0]).intValue() == type)
					n++;
		}
		return n;
	}
}
