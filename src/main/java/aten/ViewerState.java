package aten;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Static state of a viewer session, shared by the agent and the viewer-side code.
 */
public class ViewerState
{
	/** Module type of the viewer's device (1..9, 100, 101, 8600). */
	public static int frameCounter = 0;

	// The panels of the viewer window, set by the viewer at start.
	/** Port name message label (a TimedMessageLabel). */
	public static JComponent toolbarPanel = null;
	/** Status bar (a ButtonLabel). */
	public static JComponent statusPanel = null;
	/** Message of the "switched by other users" dialog (a TimedMessageLabel). */
	public static JComponent sidePanel = null;
	/** Modal cover panel. */
	public static JComponent dialogPanel = null;
	/** The OSD toolbar. */
	public static Component mainPanel = null;

	public static JMenu menu = null;
	public static Vector menuItems = null;

	/** The device IP. */
	public static String defaultHost = null;
	public static PortData portData = null;

	/** Hot key blade server of the current port. */
	public static String lastError = null;
	/** Blade slot of the current port. */
	public static String lastMessage = null;

	/** Port switch timeout in ms: 5000 for a group of several ports, else 1. */
	public static int connectionMode = 1;

	// Prevent creation
	private ViewerState()
	{
	}

	public static boolean isProxyConnection()
	{
		return portData != null && portData.nViewerConType != 0;
	}
}
