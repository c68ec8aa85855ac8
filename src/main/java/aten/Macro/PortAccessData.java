package aten.Macro;

import java.io.Serializable;

/**
 * A blade slot access request or grant (command 25).
 */
public class PortAccessData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte status;
	public byte[] did = new byte[16];
	public short slot;
	public String dip;
}
