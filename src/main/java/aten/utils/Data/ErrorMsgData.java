package aten.utils.Data;

import java.io.Serializable;

/**
 * An error a viewer reports (command 19). nCode 0 drops the client, 1 keeps it and shows the frame.
 */
public class ErrorMsgData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int nCode;
	public String msg;
	public ErrorMsgUIData msgUIData;
}
