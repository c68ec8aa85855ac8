package aten.device;

import aten.DevicePort;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A port menu item: a non-blade port, or one slot of a blade port.
 */
class PortMenuItem extends JMenuItem {
	public DevicePort port = null;
	/** The port's group, or the slot strings of its blade. */
	public Vector ports = null;
	/** Blade slot number; null for a non-blade port. */
	public String slotNumber = null;
	/** Hot key blade server. */
	public String hotKeyBladeServer = null;

	public PortMenuItem(String s, Icon icon, DevicePort port) {
		super(s, icon);
		this.port = port;
	}
}
