package aten.device;

import java.util.Properties;

/**
 * The viewer program's terminal viewer, which takes the terminal settings.
 */
public interface HostViewer
{
	void changeParameters(Properties p);
}
