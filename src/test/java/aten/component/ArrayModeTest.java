package aten.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aten.ByteUtil;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.DeviceEntry;
import aten.utils.ButtonLabel;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The viewer's scan (9, 26, 27, 10) and the agent's array view with its TV Wall OSD bar,
 * through ClientManager and its PollingThread. Four ports of one device, one viewer played with
 * raw frames; it answers each preview request (12) with a thumbnail in the port's colour.
 */
public class ArrayModeTest
{
	static volatile boolean hold = false;
	static volatile byte[] held = null;

	static int colour(byte[] did)
	{
		return 0x100000 + did[0];
	}

	static void thumbnail(PipeViewer v, byte[] request) throws Exception
	{
		byte[] t = new byte[24 + 4 * 4 * 3];
		ByteUtil.writeInt(t, 0, 4);
		ByteUtil.writeInt(t, 4, 3);
		System.arraycopy(request, 0, t, 8, 16);
		for (int i = 24; i < t.length; i += 4)
			ByteUtil.writeInt(t, i, colour(request));
		v.send(6, t);
	}

	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks button i of the overlay's TV Wall OSD bar. */
	static void click(final int i) throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				Component b = ((JPanel) OsdOverlay.getInstance().getLabel().getComponent(0)).getComponent(i);
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			}
		});
	}

	/** Presses F11, the agent's shortcut for the array view. */
	static void f11() throws Exception
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				new KeyShortcutDispatcher(CC2000Agent.frameManager).dispatchKeyEvent(new KeyEvent(
						CC2000Agent.frameManager.getOsdFrame(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	static void waitFor(String what, long ms, Cond c) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what);
			Thread.sleep(50);
		}
	}

	interface Cond
	{
		boolean ok() throws Exception;
	}

	@Test
	public void viewerScanAndArrayViewWithItsBar() throws Exception
	{
		CC2000Agent.frameManager = new FrameManager();
		final ClientManager cm = ClientManager.getInstance();
		byte[] ip = { 10, 0, 0, 9 };
		final Vector ports = PipeViewer.ports(new byte[][] { ip, ip, ip, ip });
		// as ClientManager.initialize does before it launches the first viewer
		Method flatten = ClientManager.class.getDeclaredMethod("flattenSlots");
		flatten.setAccessible(true);
		flatten.invoke(cm);
		final PipeViewer viewer = new PipeViewer(0x1234, (DeviceEntry) ports.get(0))
		{
			void onFrame(int type, byte[] payload) throws Exception
			{
				if (type != 12)
					return;
				if (hold)
					held = payload;
				else
					thumbnail(this, payload);
			}
		};

		// The viewer starts the scan (9): the worker switches it to the first port (7), flagged
		// as scanning; 26 stops the steps, 27 goes on with the next port, 10 ends the scan.
		int m = viewer.mark();
		viewer.send(9, PipeViewer.windowState(10, 10));
		byte[] change = viewer.await(7, m);
		assertEquals(0, change[0]);
		ChangePortUIData ui = (ChangePortUIData) DataConversion.getObject(change, 38, change.length - 38);
		assertEquals(1, ui.nFlags & 3);
		viewer.send(26, new byte[0]);
		waitFor("paused", 5000, new Cond()
		{
			public boolean ok()
			{
				return cm.worker.stopped;
			}
		});
		m = viewer.mark();
		viewer.send(27, new byte[0]);
		assertEquals(1, viewer.await(7, m)[0]);
		viewer.send(10, new byte[0]);
		waitFor("scan ended", 5000, new Cond()
		{
			public boolean ok()
			{
				return !cm.worker.ready;
			}
		});

		// F11 shows the array view: its first layout starts the session, and every port's
		// thumbnail is drawn in its cell.
		f11();
		final VideoWallPanel wall = OsdOverlay.getInstance().getOverlayPanel();
		waitFor("a picture in every cell", 10000, new Cond()
		{
			public boolean ok()
			{
				for (int i = 0; i < 4; i++)
				{
					PortPanel cell = (PortPanel) wall.getComponent(i);
					if (cell.image == null || cell.portEntry != ports.get(i)
							|| (cell.image.getRGB(0, 0) & 0xFFFFFF) != colour(cell.portEntry.getDongleId()))
						return false;
				}
				return true;
			}
		});

		// pause and resume
		click(0);
		assertFalse(cm.isRunning());
		assertEquals("Resume Scanning", ButtonLabel.resumeButton.getToolTipText());
		click(0);
		assertTrue(cm.isRunning());

		// skip ahead one port: the port after the next one is previewed next
		hold = true;
		waitFor("a request left unanswered", 5000, new Cond()
		{
			public boolean ok()
			{
				return held != null;
			}
		});
		int slot = held[0];
		click(3);
		m = viewer.mark();
		hold = false;
		thumbnail(viewer, held);
		assertEquals((slot + 2) % 4, viewer.await(12, m)[0]);

		// more ports, fewer ports, 4:3
		click(5);
		assertEquals(9, wall.getComponentCount());
		click(6);
		assertEquals(4, wall.getComponentCount());
		click(7);
		Component cell = wall.getComponent(0);
		assertTrue(cell.getWidth() + "x" + cell.getHeight(), Math.abs(cell.getWidth() * 3 - cell.getHeight() * 4) <= 8);

		// exit array mode: the viewer is switched to the selected cell's port
		held = null;
		hold = true;
		waitFor("a request left unanswered", 5000, new Cond()
		{
			public boolean ok()
			{
				return held != null;
			}
		});
		PortPanel selected = wall.getSelectedCell();
		m = viewer.mark();
		click(8);
		assertFalse(cm.isRunning());
		assertFalse(CC2000Agent.frameManager.fullScreenFrame.isVisible() || CC2000Agent.frameManager.mainFrame.isVisible());
		assertEquals(selected.getPortEntry().getDongleId()[0], viewer.await(7, m)[0]);

		// paused, left and shown again: the scan goes on, and the button says so
		hold = false;
		f11();
		click(0);
		click(8);
		f11();
		waitFor("scanning again", 5000, new Cond()
		{
			public boolean ok()
			{
				return cm.isRunning();
			}
		});
		assertEquals(0, ButtonLabel.resumeButton.getState());
	}
}
