/*
 * Plain serializable fields for label, OSD and frame placement, plus a nested ChangePortUIData,
 * carried inside an ErrorMsgData.
 */
package aten.utils.Data;

import java.io.Serializable;

/**
 * Window state that comes with an ErrorMsgData.
 */
public class ErrorMsgUIData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean bShowLabel;
	public int nLabelX, nLabelY;
	public boolean bShowOSD;
	public int nOSDX, nOSDY;
	public ChangePortUIData uiData;
	public int nFrmX, nFrmY, nFrmW, nFrmH;
}
