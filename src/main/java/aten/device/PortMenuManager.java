package aten.device;

import aten.ByteUtil;
import aten.DevicePort;
import aten.Macro.MacroData;
import aten.Macro.MacroManager;
import aten.Macro.MacroModFrame;
import aten.Macro.PortAccessData;
import aten.OSDToolBar.OSDToolBarHolder;
import aten.Setting.CC2KMacroData;
import aten.Setting.SettingsHolder;
import aten.Setting.VSDataHandler;
import aten.ViewerConnection;
import aten.ViewerState;
import aten.component.OsdToolBar;
import aten.utils.ButtonLabel;
import aten.utils.ByteKey;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ViewerIniData;
import aten.utils.ResourceImages;
import aten.utils.TimedMessageLabel;
import aten.utils.VSDataStore;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

/**
 * DevicePort access menu manager class
 */
//---------------------------------------------------------------------------
public class PortMenuManager implements ActionListener
{
	ImageIcon stationIcon = ResourceImages.loadImageIcon("stationon.gif");
	ImageIcon portIcon = ResourceImages.loadImageIcon("porton.gif");
	ImageIcon bladeIcon = ResourceImages.loadImageIcon("blade.gif");
	ImageIcon bladeInIcon = ResourceImages.loadImageIcon("bladein.gif");
	ImageIcon slotIcon = ResourceImages.loadImageIcon("slot.gif");
	/** Root port item list, keyed by dongle id (port item or blade menu) */
	HashMap itemMap = new HashMap();
	/** tree data list, root server's device port list */
	Vector rootGroups = new Vector();
	/** All menu item array */
	Vector menuItems = new Vector();

	public PacketReader host = null;
	/** Selected menu item (PortMenuItem or PortMenu) */
	private Object current = null;
	private String statusText = "";
	public static PortMenuManager instance = null;

	public PortMenuManager(PacketReader reader, byte[] portData, int offset, int len)
	{
		host = reader;
		itemMap.clear();
		if (portData == null) return;
		if (offset + len > portData.length) return;
		int[] p = new int[1];
		p[0] = offset;
		Vector prevList = null;
		DevicePort prevPort = null;
		// Each pass must move p[0] forward through setBytes, or the loop does not end. Only
		// consecutive ports with the same IP share a group, compared against the group's first
		// port: IPs A, A, B, A give three groups [A, A], [B], [A].
		while (p[0] + 32 <= offset + len) {
			// get a root port, put device port in the root port
			DevicePort port = new DevicePort();
			port.setBytes(portData, p);

			if (prevList != null
					&& ByteKey.arraysEqual(prevPort.ipAddr, port.ipAddr)) {
				// the same Ip
				prevList.add(port);
			} else {
				prevList = new Vector();
				rootGroups.add(prevList);
				prevList.add(port);
				prevPort = port;
			}
		}
		// instance is set only when the constructor runs to the end; the early returns leave it
		// unchanged.
		instance = this;
	}

	public PortMenuManager(PacketReader reader, Vector rootPortList)
	{
		host = reader;
		itemMap.clear();
		menuItems.clear();
		Vector prevList = null;
		DevicePort prevPort = null;
		for (int i=0;i<rootPortList.size();i++) {
			DevicePort port = (DevicePort) rootPortList.elementAt(i);

			// Same grouping rule as the byte constructor: only adjacent equal IPs are merged.
			if (prevList != null
					&& ByteKey.arraysEqual(prevPort.ipAddr, port.ipAddr)) {
				// the same ip
				prevList.add(port);
			} else {
				prevList = new Vector();
				rootGroups.add(prevList);
				prevList.add(port);
				prevPort = port;
			}
		}
		instance = this;
	}

	/**
	 * Builds the port selection menu
	 */
	public JMenu buildMenu()
	{
		// create root menu (title: Root Devices)
		JMenu root = new JMenu("Root Devices");
		for (int i=0;i<rootGroups.size();i++) {
			// ports with same ip
			Vector portList = (Vector) rootGroups.elementAt(i);
			JMenu prevMenu = null;
			for (int j=0;j<portList.size();j++) {
				// current port
				DevicePort port = (DevicePort) portList.elementAt(j);
				// create first menu
				if (prevMenu == null) {
					prevMenu = new JMenu(port.devName);
					prevMenu.setIcon(stationIcon);
					prevMenu.setHorizontalTextPosition(SwingConstants.RIGHT);
					root.add(prevMenu);
				}

				JMenuItem item = null;

				if (port.hotKeyBladeServer != null
						&& port.strBladeNumberList != null) {
					// blade
					item = createBladeMenu(port);
					((PortMenu)item).entries = portList;
					item.setIcon(bladeIcon);
				} else {
					// non-blade
					item = new PortMenuItem(port.portName, portIcon, port);
					item.addActionListener(this);
					// for switching, indicates all ports of the root
					((PortMenuItem)item).ports = portList;
				}
				// add a name item, add name to menu
				prevMenu.add(item);
				menuItems.add(item);
				// map the item by dongle id
				itemMap.put(new ByteKey(port.dongleId), item);
			}
		}
		return root;
	}

	private PortMenu createBladeMenu(DevicePort port)
	{
		PortMenu menu = new PortMenu(port.portName, port);
		String[] slots = port.strBladeNumberList.split(",");
		// All slot items of one blade share this vector, so each item's ports ends up holding
		// every slot string of the blade, not DevicePorts. Slot items are not put in itemMap; they
		// are reached through the blade menu. A list "1,3,5" gives Slot 1, Slot 3 and Slot 5.
		Vector slotNumbers = new Vector();
		for (int i=0;i<slots.length;i++) {
			PortMenuItem item = new PortMenuItem("Slot "+slots[i],
					slotIcon, port);
			item.addActionListener(this);
			item.ports = slotNumbers;
			slotNumbers.add(slots[i]); //slot
			item.slotNumber = slots[i]; //slot
			item.hotKeyBladeServer = port.hotKeyBladeServer; //hotKeyBladeServer name
			menu.add(item);
			menuItems.add(item);
		}
		return menu;
	}

	private void resetItemStates()
	{
		for (int i=0;i<menuItems.size();i++) {
			Object obj = menuItems.elementAt(i);
			if (obj instanceof PortMenuItem) {
				((PortMenuItem)obj).setEnabled(true);
			} else if (obj instanceof PortMenu) {
				((PortMenu)obj).setIcon(bladeIcon);
			}
		}
	}

	private boolean selectItem(Object obj)
	{
		if (!isMenuItem(obj)) return false;

		resetItemStates();

		PortMenu crntBlade = null;

		if (obj instanceof PortMenuItem) {
			PortMenuItem crntSlot = (PortMenuItem) obj;
			// The selected item is disabled so it cannot be chosen again; resetItemStates above
			// re-enabled the previous one.
			crntSlot.setEnabled(false);
			// A non-null slotNumber marks a blade slot item; its blade menu is found through the
			// port's dongle id.
			if (crntSlot.slotNumber != null) {
				// item is in the blade
				Object ref = itemMap.get(new ByteKey(crntSlot.port.dongleId));
				if (ref instanceof PortMenu) {
					crntBlade = (PortMenu) ref;
				}
				showStatus(crntSlot.port.portName + ": slot " + crntSlot.slotNumber);
			} else {
				showStatus(crntSlot.port.portName);
			}
		} else if (obj instanceof PortMenu) {
			crntBlade = (PortMenu)obj;
			showStatus(crntBlade.port.portName);
		}

		if (crntBlade != null) {
			crntBlade.setIcon(bladeInIcon);
		}
		return true;
	}

	private PortMenu getBladeMenu(byte[] did)
	{
		Object obj = itemMap.get(new ByteKey(did));
		if (obj==null) return null;
		if (!(obj instanceof PortMenu)) return null;
		return (PortMenu) obj;
	}

	private PortMenuItem findSlotItem(byte[] did, String slot)
	{
		return findSlotItemIn(getBladeMenu(did), slot);
	}

	public DevicePort getPort(byte[] did)
	{
		return portOf(itemMap.get(new ByteKey(did)));
	}

	private DevicePort portOf(Object obj)
	{
		if (obj==null) return null;
		DevicePort port = null;
		if (obj instanceof PortMenuItem) {
			port = ((PortMenuItem) obj).port;
		} else if (obj instanceof PortMenu) {
			port = ((PortMenu) obj).port;
		}
		return port;
	}

	private Vector getPortGroup(byte[] did)
	{
		Object obj = itemMap.get(new ByteKey(did));
		if (obj==null) return null;
		Vector group = null;
		if (obj instanceof PortMenuItem) {
			group = ((PortMenuItem) obj).ports;
		} else if (obj instanceof PortMenu) {
			group = ((PortMenu) obj).entries;
		}
		return group;
	}

	private boolean isMenuItem(Object obj)
	{
		return obj instanceof PortMenuItem || obj instanceof PortMenu;
	}
	// steps through the port list; 1000 and -1000 jump to the last and first port
	public void switchPortByStep(int step)
	{
        Vector ports = ViewerState.menuItems;
    	// ViewerState.menuItems holds DevicePort objects, so the lookup uses the port of the
    	// current item. With no match, currentPos becomes 0 but origPos stays -1, so any target
    	// counts as a change.
    	int currentPos = ports.indexOf(portOf(current));
		int origPos = currentPos;
		if (currentPos<0) currentPos=0;
		int newPos = 0;
		if (step==1000) 
		{
			newPos = ports.size() - 1;
		} 
		else if (step==-1000) 
		{
			newPos = 0;
		} 
		else 
		{
			newPos = currentPos +step;
		}
		// Wraps around both ends. With 5 ports, position 4 plus 1 gives 0, and position 0 minus 1
		// gives -1 % 5 = -1, which the next step turns into 4. The list must not be empty, since a
		// size of 0 makes the modulo throw ArithmeticException.
		newPos = newPos%ports.size();
        // if step is negative, manipulate data to prevent negative data
		if(newPos<0) 
		{
			newPos += ports.size();
		}
		// if current port number is the same with the new port, then keep same
		if(origPos == newPos)
		{
			return;
		}
		// DevicePort required to get dongleId
		DevicePort port = (DevicePort) ports.elementAt(newPos);
		switchTo(itemMap.get(new ByteKey(port.dongleId)), true);
	}

	/**
	 * Switches to the clicked port item
	 */
	public void actionPerformed(ActionEvent evt)
	{
		// Only PortMenuItems register this listener, so the cast holds.
		switchTo((PortMenuItem)evt.getSource(), true);
	}

	private void switchTo(Object obj, boolean show)
	{
		if (!isMenuItem(obj)) return;
		byte[] did = new byte[16];
		byte[] pid = new byte[8];
		// get portID, the connection of device
		ViewerConnection vconn =
			(ViewerConnection) host.getPorts().elementAt(0);
		// sendKeys fills the 16-byte dongle id and 8-byte port id of the current connection; a
		// negative result stops the switch.
		if (vconn.sendKeys(did, pid)<0) return;
		// get the current port from did
		DevicePort curPort = getPort(did);
		if (curPort == null) return;

		DevicePort newPort = null;
		newPort = portOf(obj);
		if (newPort == null) return;
		// update current item
		Object prev = current;
		current = obj;

		boolean isSlot = false;
		// switch key mode or a different ip: send the switch request to the host
		if (isSwitchKey(ViewerState.frameCounter)
				|| !ByteKey.arraysEqual(curPort.ipAddr, newPort.ipAddr)) 
		{
			// different ip
			PortMenuItem slot = null;
			if (obj instanceof PortMenuItem) slot = (PortMenuItem) obj;
			try
			{
				VSDataStore.save(SettingsHolder.data);
				host.sendPacket(0, ByteUtil.concat(newPort.dongleId, buildUiState(vconn, slot)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// no switch request went out
				current = prev;
			}
			return;
		}

		// isSlot is true for every PortMenuItem; sendSlotRequest returns early for non-blade
		// ports. With show false, nothing is authenticated and no slot request is sent, which is
		// how onPortChanged and onPortAccess apply a switch made elsewhere.
		if (obj instanceof PortMenuItem) {
			if (show) vconn.authenticate(newPort.dongleId, newPort.portId, null,
					((PortMenuItem)obj).hotKeyBladeServer,
					((PortMenuItem)obj).slotNumber);
			isSlot = true;
		} else {
			if (show) vconn.authenticate(newPort.dongleId, newPort.portId, null,
					null, null);
		}

		selectItem(obj);

		// synchronize sysmacro port
		syncSysMacro();

		// at blade slot, send slot request
		if (isSlot && show) sendSlotRequest();
	}

	public void sendSlotRequest()
	{
		DevicePort port = portOf(current);
		if (port==null) return;
		if (port.hotKeyBladeServer==null
				|| port.strBladeNumberList==null) {
			return;
		}
		if (!(current instanceof PortMenuItem)) return;
		PortMenuItem crntSlot = (PortMenuItem) current;
		PortAccessData pad = new PortAccessData();
		pad.status = 1;
		pad.did = port.dongleId;
		pad.dip = port.strIp;
		SessionCallbacks.getInstance().sendDebug(0,
				"Send slot"+crntSlot.slotNumber);
		try
		{
			// A slot text that is no plain decimal skips the request. Only the low byte is
			// sent: "12" gives 12, "300" gives 44.
			pad.slot = (short) (Integer.parseInt(crntSlot.slotNumber,10) & 0x0FF);
			VSDataStore.save(SettingsHolder.data);
			host.sendPacket(25, DataConversion.getBytes(pad));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void switchToItem(PortMenuItem obj)
	{
		byte[] didOrg = new byte[16];
		byte[] pidOrg = new byte[8];
		ViewerConnection conn =
			(ViewerConnection) host.getPorts().elementAt(0);
		if (conn.sendKeys(didOrg, pidOrg)<0) return;
		// a blade's entry is its PortMenu
		JMenuItem origin = (JMenuItem) itemMap.get(new ByteKey(didOrg));
		DevicePort orgPort = portOf(origin);
		if (orgPort == null) return;
		DevicePort newPort = obj.port;
		Object prev = current;
		current = obj;
		if (!isSwitchKey(ViewerState.frameCounter)
				&& ByteKey.arraysEqual(orgPort.ipAddr, newPort.ipAddr)) {
			showStatus(newPort.portName);
			conn.authenticate(newPort.dongleId, newPort.portId, null, null, null);
			obj.setEnabled(false);
			origin.setEnabled(true);
			return;
		}
		try
		{
			VSDataStore.save(SettingsHolder.data);

			host.sendPacket(0, ByteUtil.concat(obj.port.dongleId, buildUiState(conn)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// no switch request went out
			current = prev;
		}
	}

	private String toHex(byte[] raw)
	{
		String out = "";
		for (int i=0;i<raw.length;i++) {
			// Adding 0x100 forces three hex digits, so the leading zero survives the substring:
			// 0x0A gives "10a", then "0a".
			out += Integer.toString((raw[i]&0xFF)+0x100,16).substring(1);
		}
		return out;
	}

	private PortMenuItem findSlotItemIn(PortMenu bladeMenu, String slot)
	{
		if (bladeMenu == null) return null;
		Component[] comps = bladeMenu.getMenuComponents();
		for (int i=0;i<comps.length;i++) {
			if (comps[i] instanceof PortMenuItem
					&& ((PortMenuItem)comps[i]).slotNumber.equals(slot)) {
				return (PortMenuItem)comps[i];
			}
		}
		return null;
	}

	/**
	 * change selected port and make it the current port
	 * @param did
	 */
	public void selectPort(byte[] did)
	{
		String slot = null;
		// Access DeviceUIData when select port
		if(ViewerIniData.uiData != null)
			slot = ViewerIniData.uiData.strBladeNumberList;
		Object obj = itemMap.get(new ByteKey(did));
		if (obj==null) return;
		// if  blade linker and slot isn't empty
		if (obj instanceof PortMenu && slot != null) {
			// If the stored slot is not in this blade, findSlotItemIn returns null, selectItem
			// fails and current stays as it was.
			obj = findSlotItemIn((PortMenu)obj, slot);
		}
		if (!selectItem(obj)) return;
		current = obj;
	}
	/**
	 * Marks the given port as the switched-to port:
	 * enables the other items of its root and disables the new item
	 * @param did
	 */
	public void onPortSwitched(byte[] did)
	{
		byte[] didOrg = new byte[16];
		byte[] pidOrg = new byte[8];
		ViewerConnection conn =
			(ViewerConnection) host.getPorts().elementAt(0);
		if (conn.sendKeys(didOrg, pidOrg)>=0) {
			// find the origin in ItemMap
			JMenuItem itemOrig = (JMenuItem) itemMap.get(new ByteKey(didOrg));
			//enable selected port
			if (itemOrig != null) itemOrig.setEnabled(true);
		}
		SessionCallbacks.getInstance().sendDebug(0,"old,"+toHex(didOrg)+",new:"+toHex(did));
		// find the selected port from Item Map; a blade's entry is its PortMenu, whose slots are
		// selected through selectPort and onPortAccess
		Object crntObj = itemMap.get(new ByteKey(did));
		if (!(crntObj instanceof PortMenuItem)) 
		{
			return;
		}
		PortMenuItem crntItem = (PortMenuItem) crntObj;
		
		current = crntItem;

		showStatus(crntItem.port.portName);
		for (int i=0;i<rootGroups.size();i++) {
			// find to root port
			Vector<DevicePort>  rootPorts = (Vector<DevicePort> ) rootGroups.elementAt(i);
			// Groups are matched by their first port's IP, and only the first matching group is
			// re-enabled. Same-IP ports that were not adjacent form separate groups.
			if (ByteKey.arraysEqual((rootPorts.elementAt(0)).ipAddr, crntItem.port.ipAddr)) {
				for (int j=0;j<rootPorts.size();j++) {
					JMenuItem item = (JMenuItem) itemMap.get(
							new ByteKey((rootPorts.elementAt(j)).dongleId));
					item.setEnabled(true);
					SessionCallbacks.getInstance().sendDebug(0,
							"enable_key:"+toHex((rootPorts.elementAt(j)).dongleId)+
							",Item:"+toHex(portOf(item).dongleId));
				}
				
				break;
			}
		}
		// change current item
		crntItem.setEnabled(false);

		SessionCallbacks.getInstance().sendDebug(0,
				"disable Item:"+toHex(crntItem.port.dongleId));
	}

	private PortMenuItem firstItemOf(JMenu list)
	{
		Component[] comps = list.getMenuComponents();
		for (int i=0;i<comps.length;i++) {
			if (comps[i] instanceof PortMenuItem) {
				return (PortMenuItem)comps[i];
			}
		}
		return null;
	}

	/**
	 * Handles a port access answer for the current blade slot
	 * @param data
	 * @return 0 if handled, -1 on invalid input, -2 if the slot has no access right
	 */
	public int onPortAccess(Object data)
	{
		if (data==null) return -1;
		if (!(data instanceof PortAccessData)) return -1;
		if (current == null) return -1;
		if (!(current instanceof PortMenuItem)) return -1;
		PortAccessData pad = (PortAccessData) data;
		DevicePort port = portOf(current);
		if (port.hotKeyBladeServer==null
				|| port.strBladeNumberList==null) {
			return 0;
		}
		if (!ByteKey.arraysEqual(pad.did, port.dongleId)) {
			return 0;
		}

		String[] slots = port.strBladeNumberList.split(",");
		//send debug info
		SessionCallbacks.getInstance().sendDebug(0,
				"recv slot:"+pad.slot+", cur slot:"+port.strBladeNumberList);
		// Slots compare numerically, so a listed "03" answers slot 3. A granted current slot is
		// disabled and the panel hidden; a different listed slot is switched to locally without
		// authenticating. Answers for non-blade ports or another dongle return 0 untouched.
		for (int i=0;i<slots.length;i++) {
			if (Integer.parseInt(slots[i],10) == pad.slot) {
				// find the right slot
				if (Integer.parseInt(((PortMenuItem)current).slotNumber,10)
						== pad.slot) {
					// the current slot was granted
					if (current instanceof PortMenuItem) {
						((PortMenuItem)current).setEnabled(false);
					}
					setPanelVisible(false, "");
				} else {
					// slot will be jumped to
					switchTo(findSlotItem(pad.did,slots[i]), false);
				}
				return 0;
			}
		}

		// no slot found, enable all slot
		SessionCallbacks.getInstance().sendDebug(0,
				"No access right for slot "+pad.slot+", so enable all.");
		resetItemStates();
		setPanelVisible(true, "No access right for slot "+pad.slot+".");
		return -2;
	}

	public void setSwitchTimeout(byte[] did)
	{
		// Set before the lookup, so an unknown dongle id still leaves mode 1. The mode becomes
		// 5000 only when the port's group has more than one entry.
		ViewerState.connectionMode = 1;
		JMenuItem item = (JMenuItem) itemMap.get(new ByteKey(did));
		if (item==null) return;
		Vector ports = null;
		// find itemgroup
		if (item instanceof PortMenuItem) {
			ports = ((PortMenuItem) item).ports;
		} else if (item instanceof PortMenu) {
			ports = ((PortMenu) item).entries;
		} else {
			return;
		}
		if (ports != null && ports.size()>1) {
			ViewerState.connectionMode = 5000;
		}
	}

	public void refreshStatus()
	{
		showStatus(statusText);
	}

	private void showStatus(String status)
	{
		statusText = status;
		String statusEx = status;
		// Bit 0 of nFlags turns the prefix on and bit 1 picks it: nFlags 1 gives "[S] Port",
		// nFlags 3 gives "[P]Port". statusText keeps the text without the prefix, so refreshStatus
		// applies the current flags again.
		if(ViewerIniData.uiData!=null)
		{
			// prefix with [S] or [P] according to the flags
		if ((ViewerIniData.uiData.nFlags & 0x01)!=0) {
			if ((ViewerIniData.uiData.nFlags & 0x02)==0) {
				statusEx = "[S] " + statusEx;
			} else {
				statusEx = "[P]" + statusEx;
			}
		}
		}
		
		((ButtonLabel)ViewerState.statusPanel).setMessage(statusEx);

		// While the status bar shows, the toolbar message is set but the toolbar is hidden.
		// Otherwise the toolbar shows it and the dialog panel is closed.
		if (ViewerState.statusPanel.isVisible()) {
			((TimedMessageLabel)ViewerState.toolbarPanel).setMessage(statusEx);
			ViewerState.toolbarPanel.setVisible(false);
		} else {
			((TimedMessageLabel)ViewerState.toolbarPanel).showMessage(statusEx);
			setPanelVisible(false, "");
		}
	}

	public static void setPanelVisible(boolean show, String message)
	{
		ViewerState.dialogPanel.setVisible(show);
		OsdToolBar.getInstance().setVisible(show);
		if (show) {
			((TimedMessageLabel)ViewerState.sidePanel).showTimed(message, -1);
			ViewerState.toolbarPanel.setVisible(false);
		} else {
			ViewerState.sidePanel.setVisible(false);
		}
	}

	/**
	 * Returns true for the values 100 and 101
	 * @param moduleType
	 * @return
	 */
	public static boolean isSwitchKey(int moduleType)
	{
		// Callers pass ViewerState.frameCounter. In switchTo, a true result sends the switch to
		// the host even for ports on the same IP.
		return (moduleType == 100
				   || moduleType == 101);
	}

	// handles a port change reported by the device
	public void onPortChanged(int status, int port)
    {
		SessionCallbacks.getInstance().sendDebug(0,
				"st="+status+", p="+Integer.toHexString(port));
		// viewer frame
		VSDataHandler handler = SessionCallbacks.getInstance().getFrame(0);
		if (handler == null) return;
		JFrame window = handler.getWindow();
		// Port changes are ignored unless the viewer window exists and is visible.
		if (window == null || !window.isVisible()) return;
		byte[] didOrg = new byte[16];
		byte[] pidOrg = new byte[8];
		ViewerConnection conn =
			(ViewerConnection) host.getPorts().elementAt(0);
		if (conn.sendKeys(didOrg, pidOrg)<0) return;
		SessionCallbacks.getInstance().sendDebug(0,
				"didOrg="+new String(didOrg)+
				"pidOrg="+DataConversion.convertBytes2HexString(pidOrg));
		Vector portGroup = getPortGroup(didOrg);
		if (portGroup == null) return;
		DevicePort curPort = getPort(didOrg);
		if (curPort == null) return;

		DevicePort newPort = null;
		String portName = "";
		// For status -1 or -2, the port int fills the first 4 bytes of pid and the rest stay 0xFF;
		// a first byte of 0xFF is treated as invalid. The name counts from 1: bytes 2 and 0xFF
		// give "03", bytes 2 and 4 give "03-05".
		if (status == -1 || status == -2) {
			byte[] pid = new byte[8];
			for(int i = 0; i < pid.length; i++)
			{
				pid[i] = (byte)0xFF;
			}
			byte[] portTmp = ByteUtil.intToBytes(port);
			System.arraycopy(portTmp, 0, pid, 0, 4);
			if((portTmp[0] & 0xFF)==0xFF)
			{
				SessionCallbacks.getInstance().sendDebug(0,
						"invalid new 4140 pid="+DataConversion.convertBytes2HexString(pid));
				return;
			}
			if ((portTmp[1] & 0xFF)==0xFF) {
				portName = padTwoDigits(portTmp[0]+1, 2);
			} else {
				portName = padTwoDigits(portTmp[0]+1, 2) + "-" + padTwoDigits(portTmp[1]+1, 2);
			}
			SessionCallbacks.getInstance().sendDebug(0,
					"new 4140 pid="+DataConversion.convertBytes2HexString(pid));
			newPort=findByPortId(portGroup, pid);
		} else if (status >= 0)	{
			// Status 0 and port 4 give "01-05". With frameCounter 7, the pid keeps the first 6
			// bytes of the current pid and ends with the hex bytes 0x01 0x05. Otherwise the ASCII
			// text "0105" is matched against dongle id bytes 12 to 15.
			portName = padTwoDigits(status+1, 2) + "-" + padTwoDigits(port+1, 2);
			if(ViewerState.frameCounter == 7) {
				byte[] pid = new byte[8];
				String pidTmp = padTwoDigits(status+1, 2) + padTwoDigits(port+1, 2);
				// copy origin portID
				System.arraycopy(pidOrg, 0, pid, 0, 6);
				// add the new port bytes
				System.arraycopy(DataConversion.convertHexString2Bytes(pidTmp), 0, pid, 6, 2);
				newPort=findByPortId(portGroup, pid);
			}else {
				newPort=findByPid(portGroup, buildPid(didOrg, status+1, port+1));
			}
			
		}

		if (newPort == null) {
			// can not find the port by pid, so
			// enable all slot and show panel
			resetItemStates();
			// display dialog Switching occured
			setPanelVisible(true, "Current port is switched to ["
					+portName+"] by other users.");
			return;
		}
		SessionCallbacks.getInstance().sendDebug(0,
				"did="+new String(curPort.dongleId)+
				", did2="+new String(newPort.dongleId));
		// Same dongle as the current port: nothing is switched, only the menu state is brought in
		// line.
		if(ByteKey.arraysEqual(curPort.dongleId,newPort.dongleId))
		{
			// not a blade server
			if(curPort.hotKeyBladeServer==null
				|| curPort.strBladeNumberList==null)
			{
				setPanelVisible(false, "");
				if (current instanceof PortMenuItem) 
				{
					((PortMenuItem)current).setEnabled(false);
					SessionCallbacks.getInstance().sendDebug(0,
							"enable "+portOf(current).strBladeNumberList);
				}
			}
			if(!ByteKey.arraysEqual(curPort.dongleId,portOf(current).dongleId))
			{
				selectPort(curPort.dongleId);
				SessionCallbacks.getInstance().sendDebug(0,
						"portChg set slot="+portOf(current).strBladeNumberList);
			}
			else
			{
				SessionCallbacks.getInstance().sendDebug(0,
						"portChg not set slot="+portOf(current).strBladeNumberList);
			}
			return;
		}
		switchTo(itemMap.get(new ByteKey(newPort.dongleId)), false);
    }
	//Select port with selected port ID
	private DevicePort findByPid(Vector portGroup, byte[] pid)
	{
		DevicePort newPort = null;
		for (int i=0;i<portGroup.size();i++) {
			DevicePort port = (DevicePort) portGroup.elementAt(i);
			byte[] curPid = new byte[4];
			// dongleId must be at least 16 bytes, since bytes 12 to 15 are compared with the
			// 4-byte pid. The first match wins.
			System.arraycopy(port.dongleId, 12, curPid, 0, 4);
			if (ByteKey.arraysEqual(curPid, pid)) {
				newPort = port;
				break;
			}
		}
		return newPort;
	}
	//Select port with portID
	private DevicePort findByPortId(Vector portGroup, byte[] portId)
	{
		DevicePort newPort = null;
		for (int i=0;i<portGroup.size();i++) {
			DevicePort port = (DevicePort) portGroup.elementAt(i);
			if (ByteKey.arraysEqual(portId, port.portId)) {
				newPort = port;
				break;
			}
		}
		return newPort;
	}
	public static String padTwoDigits(int iInput, int iFormatedlen)
	{
		int len = 0;
		String temp = Integer.toString(iInput, 10);
		len = temp.length();
		if(len < iFormatedlen)
		{
			for(int i = len; i < iFormatedlen; i ++)
			{
				temp = "0" + temp;
			}
		}else if (len > iFormatedlen) 
		{
			// Keeps only the last digits: (5, 2) gives "05", (123, 2) gives "23".
			temp = temp.substring(len - iFormatedlen);
		}
		return temp;
	}
	private byte[] buildPid(byte[] did, int hostId, int portId)
	{
		byte[] pid = new byte[4];
		System.arraycopy(padTwoDigits(hostId,2).getBytes(), 0, pid, 0, 2);

		System.arraycopy(padTwoDigits(portId,2).getBytes(), 0, pid, 2, 2);
		return pid;
	}

	public byte[] buildUiState(ViewerConnection conn)
	{
		return buildUiState(conn, null);
	}

	/**
	 * Builds the switch payload: a fixed 14-byte head (4 bytes of connection payload, the toolbar
	 * visible flag, toolbar x and y as shorts, the status bar visible flag, status bar x and y as
	 * shorts) followed by the serialized ChangePortUIData. Returns null when serialization throws.
	 */
	private byte[] buildUiState(ViewerConnection conn, PortMenuItem slot)
	{
		// save the positions of OSD_ToolBar and Status_Bar
		int offset = 0;
		byte[] buffer = new byte[4+1+2+2+1+2+2];
		System.arraycopy(conn.getPayload(), 0, buffer, offset, 4);
		offset += 4;
		// save the OSD_ToolBar bar visible status
		buffer[offset]=ViewerState.toolbarPanel.isVisible()?(byte)1:0;
		offset += 1;
		// get Location of toolbarPanel
		Point p = ViewerState.toolbarPanel.getLocation();
		// Coordinates are cut to 16 bits, so an x of 70000 is written as 4464.
		ByteUtil.writeShort(buffer, offset, (short) p.x);
		offset += 2;
		ByteUtil.writeShort(buffer, offset, (short) p.y);
		offset += 2;
		// save StatusBar visible status
		buffer[offset]=ViewerState.statusPanel.isVisible()?(byte)1:0;
		offset += 1;
		// Get Location of statusPanel
		p = ViewerState.statusPanel.getLocation();
		ByteUtil.writeShort(buffer, offset, (short) p.x);
		offset += 2;
		ByteUtil.writeShort(buffer, offset, (short) p.y);
		offset += 2;
		// save toolbar and status bar position in ChangePortUIData class
		ChangePortUIData uiData = new ChangePortUIData();
		uiData.toolBar = OsdToolBar.getInstance().getState();

		uiData.softKbUIData = OSDToolBarHolder.getInstance().getUIData();
		uiData.macroUIData = MacroModFrame.getInstance().getUIData();
		
		if (slot != null) {
			uiData.hotKeyBladeServer = slot.hotKeyBladeServer;
			uiData.strBladeNumberList = slot.slotNumber;
		}

		// save the viewer frame bounds
		VSDataHandler dataHandler = SessionCallbacks.getInstance().
										getFrame(0);
		if(dataHandler != null)
		{
			JFrame window = dataHandler.getWindow();
			if (window != null && window.isVisible()) {
				// An undecorated window is recorded as X and Y of 0xFFFF, and width and height are
				// left unset.
				if (window.isUndecorated()) {
					// full screen is marked with 0xFFFF
					uiData.nFrmX = 0xFFFF;
					uiData.nFrmY = 0xFFFF;
				} else {
					uiData.nFrmX = window.getX();
					uiData.nFrmY = window.getY();
					uiData.nFrmW = window.getWidth();
					uiData.nFrmH = window.getHeight();
				}
			}
		}
		// build change data structure (append uiData)
		byte[] data = null;
		try
		{
			byte[] loadData = DataConversion.getBytes(uiData);
			data = new byte[loadData.length+buffer.length];
			System.arraycopy(buffer, 0, data, 0, buffer.length);
			System.arraycopy(loadData, 0, data, buffer.length, loadData.length);
		}
		catch (Exception e)
		{
			host.logException(e);
		}
		return data;
	}

	public void syncSysMacro()
	{
		SessionCallbacks.getInstance().sendDebug(0, "begin update sysmacro 1");
		byte[] did = new byte[16];
		byte[] pid = new byte[8];
		// current dongle and port id
		ViewerConnection vconn = (ViewerConnection) host.getPorts()
														.elementAt(0);
		if (vconn.sendKeys(did, pid)<0) return;
		DevicePort curPort = portOf(itemMap.get(new ByteKey(did)));
		if (curPort == null) return;
		SessionCallbacks.getInstance().sendDebug(0, "mac idx:"+curPort.nSysMacroId);
		// Only a positive nSysMacroId has a system macro. The first extra macro with that id is
		// used, and keys that extractKeyData rejects with -1 are left out.
		if (curPort.nSysMacroId<=0) return;

		SessionCallbacks.getInstance().sendDebug(0,
				"update sysmacro 2: has macro");
		Vector macroList = MacroManager.getInstance().getExtraMacros();
		MacroData data = null;
		// find the right macroID
		for (int i=0;i<macroList.size();i++) {
			MacroData curdata = (MacroData) macroList.elementAt(i);
			if (curdata.getMacroId() == curPort.nSysMacroId) {
				data = curdata;
				break;
			}
		}

		if (data != null) {
			SessionCallbacks.getInstance().sendDebug(0, "sysmacroIdx="+data.getMacroId()
					+",did="+DataConversion.convertBytes2HexString(did));
			Vector keys = data.getMacrokey();
			int[] pCode = new int[1];
			int[] pLocation = new int[1];
			int[] pState = new int[1];
			Vector keyList = new Vector();
			for (int i=0;i<keys.size();i++) {
				if (MacroManager.getInstance().extractKeyData(keys.elementAt(i),
						pCode, pLocation, pState) != -1) {
					CC2KMacroData key = new CC2KMacroData();
					key.keycode = pCode[0];
					key.keylocation = pLocation[0];
					key.state = pState[0];
					keyList.add(key);
					SessionCallbacks.getInstance().sendDebug(0, "add "+i
							+",keycode="+key.keycode
							+",location="+key.keylocation
							+",state="+key.state);
				}
			}
			SessionCallbacks.getInstance().getFrame(0).apply(keyList);
		}
	}
}
