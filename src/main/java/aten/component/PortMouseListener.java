/*
 * Turns a click on a PortPanel into a port connection, consuming the event and acting only when
 * the panel has a port entry.
 */
package aten.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PortMouseListener extends MouseAdapter
{
	final PortPanel panel;

	PortMouseListener(PortPanel portPanel)
	{
		super();
		panel = portPanel;
	}

	public void mouseClicked(MouseEvent e)
	{
		e.consume();
		if (panel.portEntry != null)
			panel.connectSelectedPort();
	}

}
