/*
 * A Swing menu that also carries a device port, a list of entries, a label and a tooltip in public
 * fields.
 */
package aten.device;

import aten.DevicePort;

import java.util.Vector;

import javax.swing.JMenu;

class PortMenu extends JMenu {
	public DevicePort port = null;
	public Vector entries = null;
	public String label = null;
	public String tooltip = null;

	public PortMenu(String s, DevicePort port) {
		super(s);
		this.port = port;
	}
}
