package aten.CC2000Agent;

import aten.component.OsdOverlay;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone start in-process, with the viewer stand-in as its child: port switches chosen
 * in the agent reach the viewer as command 7, or start a viewer for another IP. The session key
 * is the dongle id of sample port 0, so it is the current port.
 */
public class AgentSwitchTest
{
	static final File LOG = new File("target", "CCViewersw.log.txt");
	static int from = 0;

	/** Waits for text in the agent log after the last text found. */
	static void await(String text, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			byte[] b = new byte[(int) LOG.length()];
			FileInputStream in = new FileInputStream(LOG);
			int n = in.read(b);
			in.close();
			String log = new String(b, 0, Math.max(n, 0), "ISO-8859-1");
			int at = log.indexOf(text, from);
			if (at >= 0)
			{
				from = at + text.length();
				return;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no \"" + text + "\" in the agent log after:\n" + log.substring(Math.min(from, log.length())));
			Thread.sleep(100);
		}
	}

	/** The first port (or blade slot) item of a device in the Root Devices menu. */
	static JMenuItem firstPortOf(String device)
	{
		Component[] devices = CC2000Agent.frameManager.getOsdFrame().getJMenuBar().getMenu(0).getMenuComponents();
		for (int i = 0; i < devices.length; i++)
			if (((JMenu) devices[i]).getText().equals(device))
			{
				JMenuItem item = (JMenuItem) devices[i];
				while (item instanceof JMenu)
					item = (JMenuItem) ((JMenu) item).getMenuComponent(0);
				return item;
			}
		throw new AssertionError("no device " + device);
	}

	@BeforeClass
	public static void startStandalone() throws Exception
	{
		LOG.delete();
		CC2000Agent.main(new String[] { "sw", "000102030405060708090a0b0c0d0e0f", "1" });
		await("new client: CC2KIP8000Client", 10000);
		await("processCmd from client: 5", 30000);
		// the heartbeat (17, no payload) to the viewer
		await("000000000000000000000011", 10000);
	}

	@Test
	public void rootDevicesSwitchesTheViewerOfTheIpOrStartsAnother() throws Exception
	{
		firstPortOf("KN4140_10.0.0.132").doClick();
		await("Viewer stand-in: connect KN4140_0 Port 0", 15000);

		firstPortOf("KN4140_10.0.0.247").doClick();
		await("new client: CC2KSNClient", 15000);
		await("Viewer stand-in: id ", 30000);
	}

	@Test
	public void systemErrGoesToTheAgentLog() throws Exception
	{
		System.err.println("a line on System.err");
		await("a line on System.err", 5000);
	}

	@Test
	public void escapeGoesBackToTheCurrentPort() throws Exception
	{
		// with a cell selected in the array view (as ClientSession.sendDisplaySize selects it),
		// the agent's Escape shortcut connects the cell's port
		OsdOverlay.getInstance().getOverlayPanel().select(ClientManager.getInstance().getCurrentDevice());
		KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(new KeyEvent(
				CC2000Agent.frameManager.getOsdFrame(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		await("Viewer stand-in: connect KN4140_0 Port 0", 15000);
	}
}
