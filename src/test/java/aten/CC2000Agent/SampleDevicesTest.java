package aten.CC2000Agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;

/**
 * The six sample packets of the standalone start, parsed as runTest parses them.
 */
public class SampleDevicesTest
{
	@Test
	public void sampleDevicesFormOneGroupPerIp()
	{
		CC2000Agent.skipLaunch = true;
		byte[][] ips = { { 10, 0, 0, (byte) 132 }, { 10, 0, 0, (byte) 247 }, { 10, 0, 0, 59 },
				{ 10, 0, 0, 3 }, { 10, 0, 0, 4 }, { 10, 0, 0, 5 } };
		int[] FP = new int[1];
		for (int i = 0; i < 6; i++)
		{
			String ipStr = "KN4140_10.0.0." + (ips[i][3] & 0xFF);
			FP[0] = 0;
			byte[] bytes = AgentDevicePort.buildPacket(i, ips[i], "KN4140_0 Port " + i, ipStr);
			bytes[16] = (byte) i;
			assertEquals(0, ClientManager.getInstance().parseDevice(bytes, FP, bytes.length));
		}

		Vector groups = ClientManager.getInstance().getGroups();
		assertEquals(6, groups.size());
		for (int i = 0; i < 6; i++)
		{
			ConnectionSession group = (ConnectionSession) groups.elementAt(i);
			assertEquals(1, group.getDevices().size());
			// The mode byte at offset 24 of packet i is the fill byte 24 + i.
			assertEquals(24 + i, group.getType());
			AgentDevicePort port = ((DeviceEntry) group.getDevices().elementAt(0)).getPort();
			assertEquals("10.0.0." + (ips[i][3] & 0xFF), port.strIp);
			assertEquals("KN4140_0 Port " + i, port.portName);
			assertEquals(i, port.portId[0]);
			// Packets 0 and 5 end inside the trailing module name: it is cut at the buffer end.
			assertNotNull(port.moduleName);
		}
	}
}
