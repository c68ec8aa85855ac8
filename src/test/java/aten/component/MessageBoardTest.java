package aten.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import aten.StandIns;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.CC2000Agent;
import aten.users.User;

import org.junit.After;
import org.junit.Test;

/**
 * Message Board against the server stand-in: users announced by the server fill the list, this
 * client's own user (key clientId 5, code 7) becomes the current user, messages go both ways,
 * the chat toggle sends its status and a removed user leaves the list.
 */
public class MessageBoardTest
{
	StandIns.Program server;

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	/** Waits until the board's list holds n entries. */
	static void awaitUsers(MessageOSD board, int n) throws Exception
	{
		for (int i = 0; i < 100 && board.userModel.size() != n; i++)
			Thread.sleep(100);
		assertEquals(n, board.userModel.size());
	}

	/** Selects list entry index and sends text as Enter in the input does, on the event thread. */
	static void send(final MessageOSD board, final int index, final String text) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				board.userList.setSelectedIndex(index);
				board.sendMessage(text);
			}
		});
	}

	@Test
	public void boardListsUsersAndExchangesMessagesWithTheServer() throws Exception
	{
		int port = StandIns.freePort();
		server = StandIns.server(port);
		System.setProperty("javax.net.ssl.trustStore", StandIns.TRUST_STORE);
		CC2000Agent.frameManager = new FrameManager();
		AgentClient agent = AgentClient.initialize("127.0.0.1#" + port + "#5#Agent1#7#DEV0000000000001");
		// Viewer command 13: the board is shown and the user list requested (3).
		agent.showWindow(true);
		server.await("^3 user list request", 10000);

		server.type("user 5 7 127.0.0.1 Me");
		server.type("user 9 3 10.0.0.9 Alice");
		server.type("user 11 2 10.0.0.11 Bob");
		MessageOSD board = MessageOSD.getInstance();
		awaitUsers(board, 4);
		User self = (User) board.userModel.get(1);
		assertTrue(self.isSelf());
		assertSame(self, board.getCurrentUser());

		send(board, 2, "hello");
		assertTrue(server.await("^5 message", 10000).matches(".* from=0000000000050007 to=9:3 .*text=hello"));

		server.type("msg 9 3 hi there");
		for (int i = 0; i < 100 && board.transcript.getText().indexOf("Alice@10.0.0.9:hi there") < 0; i++)
			Thread.sleep(100);
		assertTrue(board.transcript.getText().contains("Alice@10.0.0.9:hi there"));

		// A busy user gets no broadcast; nor does this client.
		server.type("status 9 3 0");
		for (int i = 0; i < 100 && !((User) board.userModel.get(2)).isBusy(); i++)
			Thread.sleep(100);
		send(board, 0, "to all");
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				board.chatToggle.doClick();
			}
		});
		assertTrue(server.await("^5 message", 10000).matches(".* to=11:2 .*text=to all"));
		server.await("^4 chat status address=0000000000050007 type=0", 10000);
		assertFalse(server.text().matches("(?s).*to=(9:3|5:7) [^\n]*text=to all.*"));

		server.type("remove 9 3");
		awaitUsers(board, 3);
		assertEquals("Bob", ((User) board.userModel.get(2)).getName());
	}
}
