/*
 * Plain holder pairing a name with a code and a mask.
 */
package aten.Macro;

class NamedCode {
	
	public String name;
	int code;
	int mask;

	public	NamedCode(String insNm, int insCode, int insMask) {
		name = insNm;
		code = insCode;
		mask = insMask;
	}
}
