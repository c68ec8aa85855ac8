package aten.utils.Data;

import java.io.Serializable;

/**
 * State of the OSD toolbar; osdPosition is 0 none, 1 top, 2 bottom.
 */
public class OSDToolBarData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int x, y;
	public boolean visible;
	public boolean bDock;
	public int zoomSelIdx;
	public boolean bSound;
	public int osdPosition;
}
