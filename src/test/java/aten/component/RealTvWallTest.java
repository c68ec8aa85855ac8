package aten.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import aten.ByteUtil;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.DeviceEntry;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ErrorMsgData;
import aten.utils.Data.RealTVWallData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Real TV wall a viewer asks for (11), with two devices, each with its viewer played
 * with raw frames. The second viewer starts only after the wall is up, as populate launches it.
 */
public class RealTvWallTest
{
	static RealTVWallData wall(PipeViewer v, int from) throws Exception
	{
		byte[] p = v.await(16, from);
		return (RealTVWallData) DataConversion.getObject(p, 0, p.length);
	}

	/** Screen bounds of overlay cell i, read on the event thread. */
	static Rectangle cell(final int i) throws Exception
	{
		final Rectangle[] r = new Rectangle[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				Component c = OsdOverlay.getInstance().getOverlayPanel().getComponent(i);
				Point p = c.getLocationOnScreen();
				r[0] = new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
			}
		});
		return r[0];
	}

	/** The next place (16) sent to v from index from is cell i. */
	static void assertOver(int i, PipeViewer v, int from) throws Exception
	{
		RealTVWallData d = wall(v, from);
		assertTrue(d.bStart);
		assertEquals(cell(i), new Rectangle(d.x, d.y, d.width, d.height));
	}

	/** The popup dialog lying over the rectangle, or null. */
	static JDialog popup(Rectangle r)
	{
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof JDialog && w[i].getBounds().equals(r)
					&& ((JDialog) w[i]).getContentPane().getComponent(0) instanceof JLabel)
				return (JDialog) w[i];
		return null;
	}

	static String text(JDialog popup)
	{
		return ((JLabel) popup.getContentPane().getComponent(0)).getText();
	}

	/** Clicks the Real TV toolbar button with this command. */
	static void toolBar(final String command) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				Component b = find(CC2000Agent.frameManager.realTvDialog.getContentPane(), command);
				b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			}
		});
	}

	static Component find(Container c, String command)
	{
		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component k = c.getComponent(i);
			if (k instanceof StdButton && command.equals(((StdButton) k).getActionCommand()))
				return k;
			if (k instanceof Container && find((Container) k, command) != null)
				return find((Container) k, command);
		}
		return null;
	}

	static void waitFor(String what, ArrayModeTest.Cond c) throws Exception
	{
		ArrayModeTest.waitFor(what, 10000, c);
	}

	@Test
	public void viewerAsksForTheWallAndTheToolBarDrivesIt() throws Exception
	{
		CC2000Agent.frameManager = new FrameManager();
		Vector ports = PipeViewer.ports(new byte[][] { { 10, 0, 0, 1 }, { 10, 0, 0, 2 } });
		PipeViewer a = new PipeViewer(0x1111, (DeviceEntry) ports.get(0));
		PipeViewer b = new PipeViewer(0x2222, (DeviceEntry) ports.get(1));
		a.send(18, new byte[0]);
		a.send(5, new byte[0]);
		a.await(1, 0);

		// Viewer a asks for the wall. The agent hides it (1, 0), and a, hidden while shown,
		// reports its port and window (22) as PacketReader does.
		int am = a.mark();
		a.send(11, PipeViewer.windowState(10, 10));
		assertEquals(0, a.await(1, am)[0]);
		a.send(22, ByteUtil.concat(((DeviceEntry) ports.get(0)).getDongleId(), PipeViewer.windowState(10, 10)));
		assertOver(0, a, am);
		final JDialog popup0 = popup(cell(0)), popup1 = popup(cell(1));
		assertEquals("Connecting 10.0.0.1", text(popup0));
		assertEquals("Connecting 10.0.0.2", text(popup1));
		a.send(20, new byte[0]);
		waitFor("popup 0 hidden", new ArrayModeTest.Cond()
		{
			public boolean ok()
			{
				return !popup0.isVisible();
			}
		});
		assertTrue(popup1.isVisible());
		// the wall keeps its frame
		assertSame(CC2000Agent.frameManager.realTvFrame, SwingUtilities.getWindowAncestor(OsdOverlay.getInstance().getLayeredPane()));

		// Viewer b, launched for the second cell, starts later and gets its place (16), and
		// neither viewer is asked for a preview (12), which would take it off the wall.
		int bm = b.mark();
		b.send(18, new byte[0]);
		b.send(5, new byte[0]);
		assertOver(1, b, bm);

		// b, on the wall, asks for the wall again (11), then clears its popup (20): the wall
		// keeps the overlay pane.
		b.send(11, PipeViewer.windowState(10, 10));
		b.send(20, new byte[0]);
		waitFor("popup 1 hidden", new ArrayModeTest.Cond()
		{
			public boolean ok()
			{
				return !popup1.isVisible();
			}
		});
		assertSame(CC2000Agent.frameManager.realTvFrame, SwingUtilities.getWindowAncestor(OsdOverlay.getInstance().getLayeredPane()));

		// A right-click on the wall's tool bar, where the release is the popup trigger, shows its menu.
		final Component[] shown = new Component[2];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				shown[0] = find(CC2000Agent.frameManager.realTvDialog.getContentPane(), "prePage").getParent().getParent();
				shown[0].dispatchEvent(new MouseEvent(shown[0], MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
				shown[1] = (Component) MenuSelectionManager.defaultManager().getSelectedPath()[0];
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		});
		assertSame(shown[0], ((JPopupMenu) shown[1]).getInvoker());

		// less devices: one cell, a on it and b stopped; next page: b on it; previous page: a.
		am = a.mark();
		bm = b.mark();
		toolBar("lessDev");
		assertOver(0, a, am);
		assertFalse(wall(b, bm).bStart);
		am = a.mark();
		bm = b.mark();
		toolBar("nextPage");
		assertFalse(wall(a, am).bStart);
		assertOver(0, b, bm);
		am = a.mark();
		bm = b.mark();
		toolBar("prePage");
		assertOver(0, a, am);
		assertFalse(wall(b, bm).bStart);
		// more devices: both back, in cells 0 and 1
		am = a.mark();
		bm = b.mark();
		toolBar("moreDev");
		assertOver(0, a, am);
		assertOver(1, b, bm);
		assertEquals(0, a.count(12) + b.count(12));

		// an error from b (19) shows in its popup
		ErrorMsgData error = new ErrorMsgData();
		error.msg = "No signal";
		b.send(19, DataConversion.getBytes(error));
		final JDialog popup = popup(cell(1));
		waitFor("error in popup 1", new ArrayModeTest.Cond()
		{
			public boolean ok()
			{
				return popup.isVisible() && "No signal".equals(text(popup));
			}
		});

		// minimise: the window manager reports the frame iconified, the popups go and a is stopped
		am = a.mark();
		toolBar("min");
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				CC2000Agent.frameManager.realTvFrame.dispatchEvent(new WindowEvent(CC2000Agent.frameManager.realTvFrame,
						WindowEvent.WINDOW_ICONIFIED));
			}
		});
		assertFalse(wall(a, am).bStart);
		assertFalse(popup.isVisible() || CC2000Agent.frameManager.realTvDialog.isVisible());

		// Exit: a is stopped and shown (1, 1), the wall's frame closes
		am = a.mark();
		toolBar("Exit");
		assertFalse(wall(a, am).bStart);
		assertEquals(1, a.await(1, am)[0]);
		assertFalse(OsdOverlay.getInstance().getOverlayPanel().isLockedMode());
		assertFalse(CC2000Agent.frameManager.realTvFrame.isVisible());
		assertFalse(ClientManager.getInstance().isRunning());

		// a asks for the wall again, with b's viewer (dropped on its error) there again: the cells
		// are filled, a and b get their places.
		PipeViewer b2 = new PipeViewer(0x3333, (DeviceEntry) ports.get(1));
		am = a.mark();
		a.send(11, PipeViewer.windowState(10, 10));
		assertOver(0, a, am);
		b2.send(18, new byte[0]);
		b2.send(5, new byte[0]);
		assertOver(1, b2, 0);
	}
}
