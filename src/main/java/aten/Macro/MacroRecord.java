/*
 * Holds one compiled or raw macro as bytes, with a flags word giving its kind and index; reset
 * zeroes position and checksum.
 */
package aten.Macro;

import java.io.Serializable;

public class MacroRecord implements Serializable {

	public MacroRecord() {
	}

	public int    flags    = 0;
	public int    position = 0;
	public int    checksum = 0;
	public byte[] data;

	public void reset() {
		checksum = 0;
		position = 0;
	}
}
