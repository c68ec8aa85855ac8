package aten.CC2000Agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aten.StandIns;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Server events typed on the server stand-in, in order, to one agent in server mode whose viewer
 * shows the tag's port: a mode change, device info, and close last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerEventsTest
{
	static StandIns.Program server, agent;
	static String deviceList;

	@BeforeClass
	public static void start() throws Exception
	{
		int port = StandIns.freePort();
		server = StandIns.server(port);
		new File("target", "CCMode.dat").delete();
		agent = StandIns.agent(port);
		String launch = agent.await("^parameter .*-c-", 30000);
		deviceList = launch.substring(launch.indexOf("-ABC") + 1, launch.indexOf("-c-"));
		agent.await("processCmd from client: 5", 30000);
		agent.await("processCmd from client: 2", 30000);
	}

	@AfterClass
	public static void stop()
	{
		agent.stop();
		server.stop();
	}

	@Test
	public void a_modeChangeReachesTheViewer() throws Exception
	{
		server.type("mode 2");
		agent.await("^processCmd:135", 10000);
		// command 28 with the serialized String "2"
		agent.await("00000008000000000000001caced000574000132$", 10000);
	}

	@Test
	public void b_deviceInfoSendsTheFrameBoundsToTheShownViewer() throws Exception
	{
		server.type("info 1 1 100 100 600 400");
		agent.await("^processCmd:16,", 10000);
		// command 1: shown, at 100,100, height 400, width 600
		agent.await("000000090000000000000001010064006401900258$", 10000);
		agent.await("processCmd from client: 2", 10000);
	}

	@Test
	public void c_closeTellsTheViewersAndEndsTheAgentWithItsMessage() throws Exception
	{
		server.type("close");
		agent.await("^processCmd:9,", 10000);
		// the viewer is told 3 (no payload)
		agent.await("000000000000000000000003$", 10000);
		assertFalse(new File(System.getProperty("java.io.tmpdir"), deviceList).exists());
		assertTrue(new File("target", "CCMode.dat").exists());
		// "Connection is closed by server." waits for OK. It is centred on the OSD window, which
		// is 800x600 at 0,0 or the whole screen: a click on it gives it the focus, Enter presses OK.
		Robot robot = new Robot();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Point[] centres = { new Point(400, 300), new Point(screen.width / 2, screen.height / 2) };
		for (int i = 0; i < 20 && agent.process.isAlive(); i++)
		{
			Thread.sleep(500);
			robot.mouseMove(centres[i % 2].x, centres[i % 2].y);
			robot.mousePress(InputEvent.BUTTON1_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_MASK);
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		assertTrue(agent.process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, agent.process.exitValue());
	}
}
