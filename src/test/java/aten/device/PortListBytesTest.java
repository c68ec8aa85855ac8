package aten.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aten.ByteUtil;
import aten.DevicePort;

import java.util.Vector;

import org.junit.Test;

/**
 * A port list packed by DevicePort.getBytes, read back by the viewer's port menu.
 */
public class PortListBytesTest
{
	private static DevicePort port(int ip, String name, String blade)
	{
		DevicePort p = new DevicePort();
		p.ipAddr = new byte[] { 10, 0, 0, (byte) ip };
		p.dongleId[15] = (byte) ip;
		p.portId[0] = 1;
		p.portName = name;
		p.strIp = "10.0.0." + ip;
		p.strBladeNumberList = blade;
		p.nSysMacroId = 300;
		return p;
	}

	@Test
	public void portListInsideALargerBufferGroupsAdjacentIps()
	{
		byte[] list = ByteUtil.concat(port(5, "Port 1", null).getBytes(), port(5, "Port 2", "1,2").getBytes());
		list = ByteUtil.concat(list, port(6, "Port 3", null).getBytes());
		byte[] buffer = ByteUtil.concat(new byte[] { 9, 9, 9 }, ByteUtil.concat(list, new byte[] { 9 }));

		PortMenuManager manager = new PortMenuManager(null, buffer, 3, list.length);

		assertEquals(2, manager.rootGroups.size());
		Vector first = (Vector) manager.rootGroups.elementAt(0);
		assertEquals(2, first.size());
		DevicePort second = (DevicePort) first.elementAt(1);
		assertEquals("Port 2", second.portName);
		assertEquals("1,2", second.strBladeNumberList);
		assertEquals(300, second.nSysMacroId);
		assertNull(((DevicePort) first.elementAt(0)).strBladeNumberList);
		assertEquals("10.0.0.6", ((DevicePort) ((Vector) manager.rootGroups.elementAt(1)).elementAt(0)).strIp);
	}
}
