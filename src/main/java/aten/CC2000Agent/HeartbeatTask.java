/*
 * Timer task that calls keepAlive on its client each time it fires.
 */
package aten.CC2000Agent;

import java.util.TimerTask;

class HeartbeatTask extends TimerTask{
	final AgentClient client;

	HeartbeatTask(AgentClient client){
		super();
		this.client = client;
	}
	
	public void run(){
		client.keepAlive();
	}
}
