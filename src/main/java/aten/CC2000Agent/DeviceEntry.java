/*
 * Ties a device port to its optional panel view, its owning session and its slot. Each constructor
 * makes itself the port's owner and copies the port's dongle id, so later changes to the port's
 * array do not reach getDongleId.
 */
package aten.CC2000Agent;

import aten.component.PortPanel;

public class DeviceEntry{
	private String[] names = null;
	private AgentDevicePort port = null;
	private PortPanel view = null;
	private ConnectionSession session = null;
	/**
	 * Stays -1 until a slot is given.
	 */
	private int slot = -1;
	private byte[] dongleId = null;

	public DeviceEntry(AgentDevicePort p, PortPanel v){
		port = p;
		view = v;
		p.setOwner(this);
		if(v!=null){
			v.setPortEntry(this);
		}

		if(p.dongleId != null){
			dongleId = new byte[p.dongleId.length];
			System.arraycopy(p.dongleId, 0, dongleId, 0, p.dongleId.length);
		}
	}

	public DeviceEntry(AgentDevicePort p, int i){
		port = p;
		p.setOwner(this);
		slot = i;

		if(p.dongleId != null){
			dongleId = new byte[p.dongleId.length];
			System.arraycopy(p.dongleId, 0, dongleId, 0, p.dongleId.length);
		}
	}

	public void setSlot(int i){
		slot = i;
	}

	public int getSlot(){
		return slot;
	}

	public void setView(PortPanel p){
		view = p;
	}

	public PortPanel getView(){
		return view;
	}
	
	public AgentDevicePort getPort(){
		return port;
	}
	
	public void setSession(ConnectionSession s){
		session = s;
	}
	
	public ConnectionSession getSession(){
		return session;
	}

	public byte[] getDongleId(){
		return dongleId;
	}
}
