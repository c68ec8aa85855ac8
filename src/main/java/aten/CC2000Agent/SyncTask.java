/*
 * Timer task scheduled once a password arrives; each run calls keepAlive.
 */
package aten.CC2000Agent;

import java.util.TimerTask;

class SyncTask extends TimerTask{
	final AgentClient client;

	SyncTask(AgentClient client){
		super();
		this.client = client;
	}
	
	public void run(){
		client.keepAlive();
	}
}
