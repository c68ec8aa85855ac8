package aten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.regex.Pattern;

/**
 * Starts the management server stand-in and the agent as the README does, for the end-to-end
 * tests, and waits for the lines they print or log.
 */
public class StandIns
{
	public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	/** The trust store the server stand-in writes, holding its certificate. */
	public static final String TRUST_STORE = "target/server-trust.jks";

	/** A started program; its text is its output, or the log file it writes. */
	public static class Program
	{
		public Process process;
		StringBuffer text = new StringBuffer();
		File log;
		int from = 0;

		Program(String[] cmd, File log) throws Exception
		{
			this.log = log;
			if (log != null)
				log.delete();
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Thread reader = new Thread()
			{
				public void run()
				{
					try
					{
						String line;
						while ((line = in.readLine()) != null)
							synchronized (text)
							{
								text.append(line).append('\n');
							}
					}
					catch (Exception e)
					{
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}

		public String text() throws Exception
		{
			if (log == null)
				synchronized (text)
				{
					return text.toString();
				}
			if (!log.exists())
				return "";
			FileInputStream f = new FileInputStream(log);
			byte[] b = new byte[(int) log.length()];
			int n = f.read(b);
			f.close();
			return new String(b, 0, Math.max(n, 0), "ISO-8859-1");
		}

		/** Waits for a line matching regex after the last one found, and returns it. */
		public String await(String regex, long ms) throws Exception
		{
			Pattern p = Pattern.compile(regex);
			long end = System.currentTimeMillis() + ms;
			while (true)
			{
				String t = text();
				String[] lines = t.substring(Math.min(from, t.length())).split("\n");
				int at = Math.min(from, t.length());
				for (int i = 0; i < lines.length; i++)
				{
					at += lines[i].length() + 1;
					if (p.matcher(lines[i]).find())
					{
						from = at;
						return lines[i];
					}
				}
				if (System.currentTimeMillis() > end)
					throw new AssertionError("no line like /" + regex + "/ in:\n" + t.substring(Math.max(0, t.length() - 3000)));
				Thread.sleep(100);
			}
		}

		/** Types a line on the program's stdin. */
		public void type(String line) throws Exception
		{
			OutputStream out = process.getOutputStream();
			out.write((line + "\n").getBytes());
			out.flush();
		}

		public void stop()
		{
			process.destroy();
		}
	}

	public static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** The management server stand-in with the port list of stubs/server/ports.txt. */
	public static Program server(int port) throws Exception
	{
		Program p = new Program(new String[] { JAVA, "-cp", "target/server-classes", "ManagementServer", "" + port,
				"stubs/server/ports.txt" }, null);
		p.await("listening", 30000);
		return p;
	}

	/** The agent, trusting the server stand-in; its text is its log, CCViewer<args[0] up to ':'>.log.txt beside its classes. */
	public static Program agent(String[] args) throws Exception
	{
		String[] cmd = new String[args.length + 5];
		cmd[0] = JAVA;
		cmd[1] = "-Djavax.net.ssl.trustStore=" + TRUST_STORE;
		cmd[2] = "-cp";
		cmd[3] = "target/classes";
		cmd[4] = "aten.CC2000Agent.CC2000Agent";
		System.arraycopy(args, 0, cmd, 5, args.length);
		String suffix = args[0].indexOf(':') >= 0 ? args[0].substring(0, args[0].indexOf(':')) : args[0];
		return new Program(cmd, new File("target", "CCViewer" + suffix + ".log.txt"));
	}

	/** The agent against a server stand-in on port; the tag is the first port of ports.txt. */
	public static Program agent(int port) throws Exception
	{
		return agent(new String[] { "127.0.0.1#" + port + "#5#Agent1#7#DEV0000000000001" });
	}
}
