/*
 * Closing the window ends the JVM immediately; windowClosed only writes a log line.
 */
package aten.CC2000Agent;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitWindowListener extends WindowAdapter
{

	@Override
	public void windowClosing(WindowEvent e)
	{
		System.exit(0);
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		CC2000Agent.logObject("Closed");
	}
}
