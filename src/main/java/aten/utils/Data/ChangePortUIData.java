package aten.utils.Data;

import java.io.Serializable;

/**
 * Window and tool state handed between the agent and a viewer when the port changes. A frame x and
 * y of 0xFFFF mean full screen; nFlags bit 0 is an active switch, bit 1 a paused one.
 */
public class ChangePortUIData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public OSDToolBarData toolBar = null;
	public Object softKbUIData = null;
	public Object macroUIData = null;
	public String hotKeyBladeServer = null;
	public String strBladeNumberList = null;
	public int nFrmX, nFrmY, nFrmW, nFrmH;
	public int nFlags = 0;
}
