package aten.CC2000Agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aten.StandIns;
import aten.component.FrameManager;

import org.junit.After;
import org.junit.Test;

/**
 * Server mode: login, port list, sessions, the viewer launch and the keep-alive.
 */
public class ServerLoginTest
{
	StandIns.Program server, agent;

	@After
	public void stop()
	{
		if (agent != null)
			agent.stop();
		if (server != null)
			server.stop();
	}

	@Test
	public void loginListsPortsOpensSessionsAndKeepsAlive() throws Exception
	{
		int port = StandIns.freePort();
		server = StandIns.server(port);
		agent = StandIns.agent(port);

		assertTrue(server.await("^0 registration", 30000).contains("clientId=5 code=7"));
		server.await("^14 MAC", 10000);
		server.await("^17 get info", 10000);
		server.await("^1 status request", 10000);
		server.await("^3 ", 10000);
		// One session request per group, the tag's group first.
		assertTrue(server.await("^2 session request", 10000).contains("DEV0000000000001"));
		assertTrue(server.await("^2 session request", 10000).contains("10.0.0.6"));
		// The viewer for the tag's device is launched and talks to the agent.
		agent.await("processCmd from client: 18", 30000);
		// After the password (0x91) the keep-alive carries it, every 2 s.
		assertTrue(server.await("^7 keepalive", 10000).contains("password=secret"));
		long t = System.currentTimeMillis();
		server.await("^7 keepalive", 5000);
		assertTrue(System.currentTimeMillis() - t < 4000);
		// The server goes away: the agent's connection thread sees the end of the stream and ends.
		server.stop();
		agent.await("^Socket end\\.", 10000);
	}

	@Test
	public void agentWithoutTheServersCertificateInItsTrustStoreDoesNotLogIn() throws Exception
	{
		int port = StandIns.freePort();
		server = StandIns.server(port);
		// this JVM has no javax.net.ssl.trustStore, so the stand-in's certificate is not trusted
		CC2000Agent.frameManager = new FrameManager();
		AgentClient.initialize("127.0.0.1#" + port + "#5#Agent1#7#DEV0000000000001").sendRegistration();
		server.await("^connection: ", 10000); // the handshake failed
		assertFalse(server.text().contains("registration clientId"));
	}
}
