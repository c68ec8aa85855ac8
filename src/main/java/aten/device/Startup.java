package aten.device;

/**
 * Lock and modifier key states the viewer starts with.
 */
public class Startup
{
	public static boolean[] modifierStates = new boolean[5];

	// Prevent creation
	private Startup()
	{
	}
}
