package aten.CC2000Agent;

import aten.ByteUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * Stream for System.err. What is printed goes through the pipe and a daemon thread copies it into
 * the agent log.
 */
public class AgentErrorStream extends PrintStream implements Runnable
{
	private PipedInputStream input = null;

	public AgentErrorStream(PipedOutputStream out) throws IOException
	{
		super(out);
		input = new PipedInputStream(out);
		Thread pump = new Thread(this);
		pump.setDaemon(true);
		pump.start();
	}

	public void run()
	{
		while (true)
		{
			try
			{
				int c = input.read();
				if (c < 0)
					break;
				CC2000Agent.logChar((char) c);
			}
			catch (IOException e)
			{
				// The pipe fails while the last thread that wrote to it has ended; the next
				// writer makes it work again.
				ByteUtil.sleep(1000);
			}
		}
	}
}
