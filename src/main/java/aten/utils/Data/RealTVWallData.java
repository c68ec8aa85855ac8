package aten.utils.Data;

import java.io.Serializable;

/**
 * Where a viewer frame goes on the Real TV wall; bStart false stops it.
 */
public class RealTVWallData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int x, y, width, height;
	public boolean bStart;
}
