/*
 * Thread that reads every registered ClientSession in turn and sleeps 400 ms after a pass in which
 * no session had data. setSessions stores a copy of the list under a lock, and each pass copies it
 * again, so reading happens outside the lock. Any exception stops polling and shuts the
 * ClientManager down.
 */
package aten.CC2000Agent;

import java.io.IOException;
import java.util.Vector;

public class SessionPoller  extends Thread implements Runnable {
	private Vector clientList = null;
	private final Object lock=new Object();
	public void run() {
		try {
			while(true){
				if (pollAll() == 0)
					Thread.sleep(400);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ClientManager.getInstance().shutdown();
		}
	}
	private int pollAll() throws IOException {
		int destLen = 0;
		Vector list=null;
		synchronized(lock){
			if(clientList != null)
				list = (Vector)clientList.clone();
		}
		if(list == null){
			return 0;
		}
		for(int i=0;i<list.size();i++){
			destLen += pollSession(((ClientSession)list.elementAt(i)));
		}
		return destLen;
	}
	private int pollSession(ClientSession client) throws IOException{
		return client.readAvailable();
	}
	public void setSessions(Vector sessionList) {
		synchronized(lock){
			if(sessionList==null)
				clientList=null;
			else
				clientList = (Vector) sessionList.clone();
		}
	}
}
