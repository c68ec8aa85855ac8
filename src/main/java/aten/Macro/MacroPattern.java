package aten.Macro;

/**
 * Holds at most 10 key entries and 10 data bytes, so a larger len or dlen throws
 * ArrayIndexOutOfBoundsException.
 */
public class MacroPattern {

	private int[][] pattern    = new int[10][2];
	private int     entryCount = 0;

	private byte[]  data       = new byte[10];
	private int     dataLength = 0;

	/**
	 * Create a pattern from a given key sequence and the data 
	 * mapped to it. 
	 * 
	 * @param pat           Key entries, two values each
	 * @param len           Number of key entries
	 * @param extractedData Data mapped to the pattern
	 * @param dlen          Number of data bytes
	 * 
	 */
	public MacroPattern(int[][] pat, int len, byte[] extractedData, int dlen) {
		String dummy = "CLSSTOPFLAG";

		for (int i = 0; i < len; i++) {
			pattern[i][0] = pat[i][0];
			pattern[i][1] = pat[i][1];
		}
		entryCount = len;

		for (int i = 0; i < dlen; i++)
			data[i] = extractedData[i];
		dataLength = dlen;
	}

	/**
	 * Check if the key input is matched with the pattern
	 * 
	 * @param input
	 * @param pOffset
	 * @param pLength
	 * @param maxKeys size of the circular input buffer
	 * @return '1' if matches, '0' on a mismatch, '-1' if the input is too short
	 */
	public int matches(int[][] input, int pOffset, int pLength, int maxKeys) {
		int     i;
		boolean matched;

		for (i = 0; i < entryCount; i++) {
			if (i >= pLength)
				break;
			// Wraps into the circular buffer; adding maxKeys first also allows pOffset down to
			// -maxKeys. Example: maxKeys 8, pOffset 6, i 3 gives 1.
			int index = ((pOffset + i) + maxKeys) % maxKeys;

			matched = pattern[i][0] == input[index][0];
			if (!matched)
				return 0;

			matched = pattern[i][1] == input[index][1];
			if (!matched)
				return 0;
		}

		// Every compared entry matched; -1 means the input is a matching prefix that still needs
		// more keys. An empty pattern always returns 1.
		if (i == entryCount)
			return 1;
		else
			return -1;
	}

	/**
	 * buffer must hold at least dataLength bytes.
	 */
	public int copyData(byte[] buffer) {
		for (int i = 0; i < dataLength; i++)
			buffer[i] = data[i];
		return dataLength;
	}

	public int getEntryCount() {
		return entryCount;
	}
}
