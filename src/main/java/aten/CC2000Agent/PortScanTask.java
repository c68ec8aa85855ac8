/*
 * Runnable that logs the entry's slot, waits one second, then passes the port's dongle id to
 * ClientManager.onClientOpened.
 */
package aten.CC2000Agent;

import aten.ByteUtil;

class PortScanTask implements Runnable{
	final DeviceEntry entry;
	final ClientManager manager;

	PortScanTask(ClientManager manager, DeviceEntry entry){
		this.manager = manager;
		this.entry = entry;
	}

	public void run(){
		CC2000Agent.logObject("scanNextPort3: "+entry.getSlot());
		ByteUtil.sleep(1000);
		ClientManager.getInstance().onClientOpened(entry.getPort().dongleId);
	}
}
