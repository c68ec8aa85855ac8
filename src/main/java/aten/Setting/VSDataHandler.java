package aten.Setting;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * The viewer program's frame handler.
 */
public interface VSDataHandler
{
	JFrame getWindow();

	/** Takes the key sequence (CC2KMacroData) of the current port's system macro. */
	void apply(Vector keys);
}
