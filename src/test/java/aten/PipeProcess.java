package aten;

import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.ClientSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * A viewer child process as the agent's ClientSession sees it: its stdin and stdout are pipes in
 * this JVM. The agent writes agentOut, read at viewerIn; what is written to viewerOut, the agent
 * reads.
 */
public class PipeProcess extends Process
{
	public final PipedInputStream viewerIn = new PipedInputStream(1 << 20), agentIn = new PipedInputStream(1 << 20);
	public final PipedOutputStream agentOut, viewerOut;

	public PipeProcess() throws IOException
	{
		agentOut = new PipedOutputStream(viewerIn);
		viewerOut = new PipedOutputStream(agentIn);
	}

	/** Adds the session to the agent's clients, as ClientManager.startClient does once it has run the viewer. */
	public static void addToAgent(ClientSession session) throws Exception
	{
		Field f = ClientManager.class.getDeclaredField("clients");
		f.setAccessible(true);
		Vector clients = (Vector) f.get(ClientManager.getInstance());
		clients.add(session);
		ClientManager.getInstance().clientNotifier.setSessions(clients);
	}

	public OutputStream getOutputStream()
	{
		return agentOut;
	}

	public InputStream getInputStream()
	{
		return agentIn;
	}

	public InputStream getErrorStream()
	{
		return new ByteArrayInputStream(new byte[0]);
	}

	public int waitFor()
	{
		return 0;
	}

	public int exitValue()
	{
		return 0;
	}

	public void destroy()
	{
	}
}
