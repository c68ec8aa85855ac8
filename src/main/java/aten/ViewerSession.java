package aten;

import java.awt.event.ActionEvent;

/**
 * The viewer's KVM connection with its window actions.
 */
public interface ViewerSession extends ViewerConnection
{
	/** Performs one of the viewer's UI actions, e.g. "scale". */
	void sendCommand(ActionEvent e);

	int getConnectionState();
}
