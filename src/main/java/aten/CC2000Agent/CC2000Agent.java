/*
 * Starts the agent and holds its shared static state. main reads the log suffix from the first
 * argument, creates the FrameManager (ClientPaths.initialize reads its config, so that order is
 * required), redirects System.err, and extracts the bundled data file. Without a third argument of
 * "1" it registers through AgentClient and returns. Otherwise runTest builds synthetic device
 * packets, feeds them to ClientManager and opens the window. Every log call writes to one lazily
 * opened file beside the code source.
 */
package aten.CC2000Agent;

import aten.DevicePort;
import aten.ByteUtil;
import aten.ViewerState;
import aten.component.FrameManager;
import aten.component.PortPanel;
import aten.utils.ByteKey;
import aten.utils.Data.DataConversion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFrame;

public class CC2000Agent
{
	/**
	 * collectBytes serializes these entries in order, and groupByIp can reorder them.
	 */
	static Vector devicePorts = new Vector();
	static HashMap processMap = new HashMap();

	public static ClientSession primaryProcess;
	public static ClientSession secondaryProcess;
	
	public static FrameManager frameManager = null;

	public static boolean debugFlag = false;
	/**
	 * Set from a third argument of "1"; AgentDevicePort.parseFields reads it to choose fixed-width
	 * or length-prefixed fields.
	 */
	public static boolean standalone = false;

	/**
	 * Writes data as hex to the log, one line. The second argument is where the bytes start:
	 * readAvailable passes the offset of the newly read bytes, the other callers 0.
	 */
	public static void logBytes(byte[] data, int offset)
	{
		// offset must not exceed data.length: a 10-byte array with offset 4 logs the last 6 bytes,
		// and offset 10 logs an empty line.
		byte[] part = new byte[data.length - offset];
		System.arraycopy(data, offset, part, 0, part.length);
		logObject(DataConversion.convertBytes2HexString(part));
	}

	private static FileOutputStream logStream = null;
	private static String logSuffix = "";
	/**
	 * The stream is cached after the first success; on failure logStream stays null, so the next
	 * call tries again.
	 */
	private static FileOutputStream openLogFile()
	{
		if (logStream != null)
			return logStream;
		
		FileOutputStream fileOutput = null;
		try
		{
			URL url = CC2000Agent.class.getProtectionDomain().getCodeSource().getLocation();
			File appPath = new File(url.toURI());
			// Everything from the first colon of the suffix is dropped, so "abc:1" becomes "abc"
			// and the file is CCViewerabc.log.txt.
			int endIndex = logSuffix.indexOf(":");
			if (endIndex >= 0)
				logSuffix = logSuffix.substring(0, endIndex);
			// The log goes in the folder that holds the code source, and opening it truncates any
			// log from an earlier run.
			File logFile = new File(appPath.getParentFile(), "CCViewer" + logSuffix + ".log.txt");
			fileOutput = new FileOutputStream(logFile);
		}
		catch (Exception e)
		{
			fileOutput = null;
		}
		
		logStream = fileOutput;
		return logStream;
	}

	/**
	 * Writes the bytes to the log file; nothing is written while the file cannot be opened.
	 */
	private static synchronized void writeLog(byte[] bytes)
	{
		// The method is synchronized, so concurrent writers neither interleave bytes nor race to
		// open the file.
		FileOutputStream out = openLogFile();
		if (out == null)
			return;
		try
		{
			out.write(bytes);
		}
		catch (Exception e)
		{
			// Not printed: System.err itself ends in this log.
		}
	}

	/**
	 * Writes o to the log as one line.
	 */
	public static void logObject(Object o)
	{
		writeLog((o + System.getProperty("line.separator")).getBytes());
	}

	/**
	 * Writes k to the log as one byte; the viewer's error stream is copied here byte by byte.
	 */
	public static void logChar(char k)
	{
		writeLog(new byte[] { (byte) k });
	}

	/**
	 * Returns null when there are no ports; otherwise returns the concatenated getBytes output of
	 * every port, trimmed to its exact length.
	 */
	public static byte[] collectBytes()
	{
		int sizeFlag = devicePorts.size();
		if (sizeFlag <= 0)
			return null;

		int m = 2048;
		int bsize = m;
		byte[] rBytes = new byte[bsize];
		int k = 0;

		for (int i = 0; i < devicePorts.size(); i++)
		{
			AgentDevicePort devicePort = (AgentDevicePort) devicePorts.elementAt(i);
			byte[] ba = devicePort.getBytes();
			if (bsize < k + ba.length)
			{
				// The buffer grows in 2048-byte steps until the next entry fits: with k=2000 and a
				// 3000-byte entry, bsize goes 2048, 4096, 6144.
				while (bsize < k + ba.length)
					bsize += m;
				byte[] bNew = new byte[bsize];
				System.arraycopy(rBytes, 0, bNew, 0, rBytes.length);
				rBytes = bNew;
			}
			System.arraycopy(ba, 0, rBytes, k, ba.length);
			k += ba.length;
		}

		byte[] temp = new byte[k];
		System.arraycopy(rBytes, 0, temp, 0, k);
		return temp;
	}

	/**
	 * Entries with equal ipAddr become contiguous, groups follow the order of first appearance,
	 * and order within a group is kept; IPs A,B,A come out as A,A,B in a flat Vector.
	 */
	public static Vector groupByIp(Vector dps)
	{
		Vector groups = new Vector();
		Vector dgs = new Vector();
		
		for (int i = 0; i < dps.size(); i++)
		{
			DevicePort dese = (DevicePort) dps.elementAt(i);
			Vector dg = findGroup(dgs, dese.ipAddr);
			if (dg == null)
			{
				dg = new Vector();
				dgs.add(dg);
			}

			dg.add(dese);
		}

		for (int i = 0; i < dgs.size(); i++)
		{
			Vector dg = (Vector) dgs.elementAt(i);
			for (int j = 0; j < dg.size(); j++)
				groups.add(dg.elementAt(j));
		}

		return groups;
	}

	private static Vector findGroup(Vector groups, byte[] ip)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			Vector group = (Vector) groups.elementAt(i);
			// Checking only the first member is enough because every member of a group was added
			// with the same IP, and no group is ever empty.
			DevicePort dp = (DevicePort) group.elementAt(0);
			if (ByteKey.arraysEqual(ip, dp.ipAddr))
				return group;
		}

		return null;
	}

	public static void runTest(String[] args)
	{
		// Without arguments the key keeps its initial 16 bytes.
		byte[] sessionKey = new byte[16];
		if (args.length > 0)
		{
			int m = 0;
			// Reads hex pairs from the second argument, stopping after 16 bytes or when fewer than
			// two characters remain; "0A1" sets key[0]=10 and drops the "1". A non-hex pair throws
			// NumberFormatException.
			for (int j = 0; j <= args[1].length() - 2 && m < sessionKey.length; m++, j += 2)
			{
				char[] ch =
				{ args[1].charAt(j), args[1].charAt(j + 1) };
				sessionKey[m] = (byte) Integer.parseInt(new String(ch), 16);
			}
		}

		ClientManager.getInstance().setSessionKey(sessionKey);

		byte[] ip =new byte[4];
		String temp = "";

		int[] FP = new int[1];
		int countPerDongle = 6, k = 120;
		for (int i = 0; i < countPerDongle; i++)
		{
			AgentDevicePort dp = new AgentDevicePort();
			String ipStr;
			if (i != 3)
			{
				temp = "KN4140_0";
				ip[0] = 10;
				ip[1] = 0;
				ip[2] = 0;
				ip[3] = (byte) 247;
			}
			else
			{
				temp = "New Dev";
				ip[0] = 10;
				ip[1] = 0;
				ip[2] = 0;
				ip[3] = (byte) k;
			}
			// Final last octets: i=0 gives 132 unsigned, i=1 keeps 247, i=2 gives 59, and i=3
			// gives 3, overriding k; i=4 and 5 give 4 and 5.
			if (i == 0)
				ip[3] = (byte) (-124);
			else if (i != 1)
				ip[3] = (byte) (i&0xFF);
			
			if (i == 2)
				ip[3] = (byte) 59;
			
			ipStr = "KN4140_" + ip[0] + "." + ip[1] + "." + ip[2] + "." + (ip[3]&0xFF);

			FP[0] = 0;
			// The same ip array is reused on every pass, but buildPacket copies it into each
			// packet. Byte 16 is then overwritten with the loop index, so each packet differs
			// there.
			byte[] bytes = AgentDevicePort.buildPacket(i, ip, "KN4140_0 Port " + i, ipStr);
			bytes[16] = (byte)(i&0xFF);
			// FP is reset before each packet because parseDevice advances it.
			ClientManager.getInstance().parseDevice(bytes, FP, bytes.length);
		}
        
        // Types go by position: index 0 gets 2, index 2 gets 1, and the rest get 101. For indexes
        // 0 and 2 the later setType call replaces 101.
        Vector devices = ClientManager.getInstance().getGroups();

        for (int i=0;i<devices.size();i++)
        {
        	ConnectionSession device = (ConnectionSession)devices.elementAt(i);
        	device.setType(101);
        	if (i==0) {
        		device.setType(2);
        	}
        	else if (i==2) {
        		device.setType(1);
        	}
        }
        
        launchWindow();
	}

	public static void launchWindow()
	{
		logObject("launchWindow 1");
		// ClientManager must be initialized before installOSD reads its groups; installOSD
		// failures are logged, not thrown.
		ClientManager.getInstance().initialize();
		
		logObject("launchWindow 2");
		try 
		{
			frameManager.installOSD(ClientManager.getInstance().getGroups());
		} 
		catch (Exception e) 
		{
			logObject(ByteUtil.stackTraceOf(e));
		}
	}

	/**
	 * Does nothing if the file already exists or the resource is missing. ClientPaths.initialize
	 * must run first so clientFilePath is set.
	 */
	public static void extractDataFile()
	{
		try
		{
			File file = new File(ClientPaths.clientFilePath);
			if (file.exists())
			{
				logObject("Jar exist!");
				return;
			}
			URL url = CC2000Agent.class.getClassLoader().getResource("aten/JavaClient.dat");
			if (url != null)
			{
				FileOutputStream fo = new FileOutputStream(ClientPaths.clientFilePath);
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				InputStream in = url.openStream();
				try
				{
					while ((bytesRead = in.read(buffer)) != -1)
					{
						fo.write(buffer, 0, bytesRead);
					}
				} finally
				{
					in.close();
					fo.close();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void main(String[] args)
	{
		// The first argument is required; it names the log file and, in the non-standalone branch,
		// is passed to AgentClient.initialize.
		logSuffix = args[0];

		frameManager = new FrameManager();        
        
		ClientPaths.initialize();
		
		try {
		    // If redirection fails, main stops before registering or starting anything.
		    System.setErr(new AgentErrorStream(new PipedOutputStream()));
		} catch (Exception e) {
			logObject("Exception: " + e.getMessage());
			return;
		}
        
        ViewerState.frameCounter = Integer.MAX_VALUE;        
        logObject(System.getProperty("java.io.tmpdir"));
        
		extractDataFile();
		
		if (args.length >= 3)
        {
        	if (args[2].equalsIgnoreCase("1"))
        		standalone = true;
        }

		boolean registered = false;
		// Only the non-standalone branch registers, and it then returns without running the test.
		if (!standalone)
		{
			AgentClient agent = AgentClient.initialize(args[0]);
			agent.sendRegistration();
			registered = true;
		}
		
		if (registered)
			return;
		
		if (true)
		{
			// This call does nothing, because the initialized flag is already set.
			ClientPaths.initialize();
			runTest(args);
			return;
		}

		// Standalone test harness below is never reached.
		byte[] ip = new byte[4];
		String temp = "";
		for (int i = 0; i < 32; i++)
		{
			AgentDevicePort dp = new AgentDevicePort();
			if (i != 18)
			{
				temp = "KN4140_0";
				ip[0] = 10;
				ip[1] = 20;
				ip[2] = 30;
				ip[3] = 40;
			}
			else
			{
				temp = "New Dev";
				ip[0] = 10;
				ip[1] = 0;
				ip[2] = 0;
				ip[3] = 76;
			}
			devicePorts.add(dp);
		}

		for (int i = 32; i < 72; i++)
		{
			AgentDevicePort dp = new AgentDevicePort();
			if (i != 36)
			{
				temp = "KN4140_1";
				ip[0] = 10;
				ip[1] = 0;
				ip[2] = 0;
				ip[3] = 75;
			}
			else
			{
				temp = "New Dev";
				ip[0] = 10;
				ip[1] = 0;
				ip[2] = 0;
				ip[3] = 76;
			}
			devicePorts.add(dp);
		}

		devicePorts = groupByIp(devicePorts);

		JFrame frame = new JFrame("Test TV");
		for (int i = 0; i < 4; i++)
			new PortPanel(i);
		frame.addWindowListener(new ExitWindowListener());
		frame.setSize(300, 300);
		frame.setVisible(true);

		try
		{
			Runtime rt = Runtime.getRuntime();

			URL url = CC2000Agent.class.getClassLoader().getResource("aten/JavaClient.jar");
			if (url != null)
			{
				String tmpJarFilePath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "JavaClient.jar";
				FileOutputStream fo = new FileOutputStream(tmpJarFilePath);
				final byte[] buffer = new byte[1024];
				int bytesRead = 0;
				InputStream in = url.openStream();
				try
				{
					while ((bytesRead = in.read(buffer)) != -1)
					{
						fo.write(buffer, 0, bytesRead);
					}
				} finally
				{
					in.close();
					fo.close();
				}

				String javaPath = "" + System.getProperty("java.home") + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "java" + "";
				logBytes(("JavaHome:" + System.getProperty("java.home")).getBytes(), 0);
				logObject("java:" + javaPath);
				logObject("jar:" + tmpJarFilePath);

				String className = "CC2000Client";
				String[] cmds =
				{ javaPath
						, "-mx500M", "-classpath", tmpJarFilePath
						, className
						, "10"
						, "10.0.0.117"
				};

				Process childProcess = rt.exec(cmds);
				cmds[5] = "11" ;
				Process childProcess2 = rt.exec(cmds);
				cmds[5] = "12" ;
				Process childProcess3 = rt.exec(cmds);

				ClientSession p1 = new ClientSession(childProcess, 10, null, cmds[4]);
				ClientSession p2 = new ClientSession(childProcess2, 11, null, cmds[4]);
				ClientSession p3 = new ClientSession(childProcess3, 12, null, cmds[4]);
				
				primaryProcess = p1;
				secondaryProcess = p2;
				
				HashMap processes = new HashMap();
				processes.put(10, p1);
				processes.put(11, p2);
				processes.put(12, p3);
				SessionPoller checker = new SessionPoller();
				CC2000Agent.processMap = processes;
				checker.start();
				
				Vector all = new Vector();
				all.add(p1);
				all.add(p2);
				all.add(p3);
				checker.setSessions(all);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
