package aten.CC2000Agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import aten.ByteUtil;
import aten.PipeProcess;
import aten.component.FrameManager;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ErrorMsgData;

import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent's answers to what reaches it in-process: a viewer's frames read by ClientSession
 * (played here with raw frames), the server's device info, and the F11 shortcut.
 */
public class AgentEventsTest
{
	static FrameManager frames;

	@BeforeClass
	public static void openTheAgentWindows()
	{
		CC2000Agent.frameManager = frames = new FrameManager();
	}

	static String status()
	{
		return ((JLabel) frames.getOsdFrame().getContentPane().getComponent(0)).getText();
	}

	@Test
	public void errorFromAViewerShowsAsTheAgentStatus() throws Exception
	{
		PipeProcess viewer = new PipeProcess();
		DeviceEntry entry = new DeviceEntry(new AgentDevicePort(), 0);
		entry.setSession(new ConnectionSession(new byte[] { 10, 0, 0, 5 }, 2));
		ClientSession session = new ClientSession(viewer, 77, entry, "CC2KIP8000Client");
		frames.getOsdFrame().setVisible(false);

		ErrorMsgData error = new ErrorMsgData();
		error.nCode = 1;
		error.msg = "Port is busy";
		byte[] payload = DataConversion.getBytes(error);
		byte[] frame = new byte[20];
		ByteUtil.initHeader(frame, 77);
		ByteUtil.writeInt(frame, 8, payload.length);
		ByteUtil.writeInt(frame, 16, 19);
		viewer.viewerOut.write(ByteUtil.concat(frame, payload));
		session.readAvailable();
		assertEquals("Port is busy", status());
		assertTrue(frames.getOsdFrame().isVisible());

		// the viewer closes its port (8): the status is cleared
		ByteUtil.writeInt(frame, 8, 16);
		ByteUtil.writeInt(frame, 16, 8);
		viewer.viewerOut.write(ByteUtil.concat(frame, new byte[16]));
		session.readAvailable();
		assertEquals("", status());

		// standalone, with no server, the viewer asks for the message board (13): nothing to show
		ByteUtil.writeInt(frame, 8, 0);
		ByteUtil.writeInt(frame, 16, 13);
		viewer.viewerOut.write(frame);
		assertEquals(1, session.readAvailable());
	}

	@Test
	public void deviceInfoMovesTheVisibleAgentFrame()
	{
		JFrame osd = frames.getOsdFrame();
		osd.setVisible(true);
		// cursor x 10, y 20, then height 300 and width 400, as AgentClient.handleDeviceInfo builds it
		ClientManager.getInstance().routeCommand(new byte[] { 0, 10, 0, 20, 1, 44, 1, (byte) 144 }, 0);
		assertEquals(new Rectangle(10, 20, 400, 300), osd.getBounds());
	}

	@Test
	public void f11SwitchesBetweenTheFullScreenAndTheMainWindow()
	{
		JFrame osd = frames.getOsdFrame();
		KeyboardFocusManager keys = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keys.dispatchEvent(new KeyEvent(osd, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED));
		assertTrue(frames.fullScreenActive);
		assertTrue(frames.isAnyFrameVisible());
		keys.dispatchEvent(new KeyEvent(osd, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED));
		assertFalse(frames.fullScreenActive);
		assertTrue(frames.isAnyFrameVisible());
	}

	@Test
	public void aPortListFillsTheGroupsAndSessionsOnce()
	{
		// one sample port as the standalone start builds it, cut where its record ends
		CC2000Agent.standalone = true;
		ClientPaths.tmpDir = "target";
		byte[] packet = AgentDevicePort.buildPacket(0, new byte[] { 10, 0, 0, 5 }, "Port 0", "KN4140_10.0.0.5");
		int[] end = { 0 };
		new AgentDevicePort().parseFields(packet, end, packet.length);
		byte[] list = Arrays.copyOf(packet, end[0]);

		ClientManager cm = ClientManager.getInstance();
		cm.parseDeviceList(list, new int[1], list.length);
		assertEquals(1, cm.getGroups().size());
		ConnectionSession group = (ConnectionSession) cm.getGroups().elementAt(0);
		assertSame(group, ((DeviceEntry) group.getDevices().elementAt(0)).getSession());

		// the windows are launched, and then the same list comes again
		cm.setSessionKey(new byte[16]);
		cm.initialize();
		cm.parseDevice(list, new int[1], list.length);
		cm.initialize();
		assertEquals(1, cm.getGroups().size());
		assertEquals(1, ((ConnectionSession) cm.getGroups().elementAt(0)).getDevices().size());
	}
}
