/*
 * Replays a key sequence on its own thread by calling the manager's playSequence with the owner
 * and timing mode it was built with.
 */
package aten.Macro;

import java.awt.Component;
import java.util.Vector;

class MacroRunner implements Runnable {

	final Component component;
	final int       state;
	final Vector    keys;

	final MacroManager manager;	

	MacroRunner(MacroManager manager, Component owner, int mode, Vector keySequence) {
		this.manager = manager;
		component = owner;
		state = mode;
		keys = keySequence;
	}

	@Override
	public void run() {
		manager.playSequence(component, state, keys);
	}
}
