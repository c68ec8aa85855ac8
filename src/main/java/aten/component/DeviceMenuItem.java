package aten.component;

import aten.DevicePort;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Menu item carrying a DevicePort, which is null when built without one, plus the hot key blade server
 * and the blade number of its slot.
 */
class DeviceMenuItem extends JMenuItem {

    public DevicePort port = null;
    public String hotKeyBladeServer = null;
    public String bladeNumber = null;

    public DeviceMenuItem(String str) {
        super(str);
    }

    public DeviceMenuItem(String str, Icon icon) {
        super(str, icon);
    }

    public DeviceMenuItem(String str, DevicePort p) {
        super(str);
        port = p;
    }

    public DeviceMenuItem(String str, Icon icon, DevicePort p) {
        super(str, icon);
        port = p;
    }
}
