/*
 * Closing the window asks ClientManager to shut down rather than exiting directly; the closed
 * event is logged.
 */
package aten.CC2000Agent;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowListener extends WindowAdapter
{

	@Override
	public void windowClosing(WindowEvent e)
	{
		ClientManager.getInstance().shutdown();
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		CC2000Agent.logObject("Closed");
	}
}
