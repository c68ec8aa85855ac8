package aten.Macro;

import java.io.Serializable;
import java.util.Vector;

/**
 * Macros sent between the agent and a viewer (command 24). option 0/1/2 adds, deletes or changes
 * the macros of the list, 3 is a full list; bUserMacro is 0 for system and 1 for user macros.
 */
public class EncMacroData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte option;
	public byte bUserMacro;
	public Vector SysUserMacroList = new Vector();
}
