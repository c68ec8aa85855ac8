/*
 * Opens MessageOSD's demo board once and checks its user list, the cap on its input area and the
 * trimming of its transcript. All tests share that single board, and their Swing edits run on the
 * event thread through invokeAndWait.
 */
package aten.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import aten.users.User;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MessageOSD.main's demo board, and the limits of its input (896 characters) and transcript
 * (128 KB, trimmed from the front at a line break).
 */
public class MessageOSDTest
{
	static MessageOSD board;

	@BeforeClass
	public static void openDemo()
	{
		MessageOSD.main(new String[0]);
		board = MessageOSD.getInstance();
	}

	@Test
	public void demoBoardListsItsUsers()
	{
		assertTrue(board.getWindow().isVisible());
		assertEquals(4, board.userModel.size());
		assertEquals("System broadcast", ((User) board.userModel.get(0)).getDisplayName());
		assertEquals("user1@ip1x", board.userModel.get(1).toString());
		assertSame(board.userModel.get(1), board.getCurrentUser());
		assertEquals("User2@ip2", board.userModel.get(2).toString());
		assertEquals("User3@ip3", board.userModel.get(3).toString());
	}

	@Test
	public void inputStopsAt896Characters() throws Exception
	{
		final int[] length = new int[2];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Setting 900 characters is expected to keep only the first 896, and the append
				// after it adds nothing.
				board.inputArea.setText(new String(new char[900]).replace('\0', 'x'));
				length[0] = board.inputArea.getText().length();
				board.inputArea.append("yz");
				length[1] = board.inputArea.getText().length();
			}
		});
		assertEquals(896, length[0]);
		assertEquals(896, length[1]);
	}

	@Test
	public void transcriptKeepsTheNewest128KB() throws Exception
	{
		// Each line is "line NNNN " (10 characters) plus 990 fill characters plus a newline, 1001
		// in all.
		final String fill = new String(new char[990]).replace('\0', 'x');
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < 140; i++)
					board.appendMessage(null, "line " + (1000 + i) + " " + fill, MessageOSD.STYLE_TEXT);
			}
		});
		String text = board.transcript.getText();
		// 140 lines of 1001 bytes are 140,140; the oldest whole lines went, down to 128 KB.
		assertTrue(text.length() <= 128 * 1024 + 1);
		assertTrue(text.length() > 128 * 1024 - 1001);
		assertTrue(text.endsWith("line 1139 " + fill + "\n"));
		String[] lines = text.trim().split("\n");
		assertEquals(130, lines.length);
		for (int i = 0; i < lines.length; i++)
			assertEquals("line " + (1010 + i) + " " + fill, lines[i]);
	}
}
