/*
 * Integer constants for command numbers 0 to 18, each listed beside the same number plus 128, the
 * range SecureSocketClient.processFrame dispatches from 0x80 to 0x91; 17 is the status request
 * that ClientSession.requestStatus sends.
 */
package aten.CC2000Agent;

public interface CommandCodes {
	int CMD_0 = 0;
	int CMD_128 = 128;
	int CMD_1 = 1;
	int CMD_129 = 129;
	int CMD_2 = 2;
	int CMD_130 = 130;
	int CMD_3 = 3;
	int CMD_131 = 131;
	int CMD_4 = 4;
	int CMD_132 = 132;
	int CMD_5 = 5;
	int CMD_133 = 133;
	int CMD_6 = 6;
	int CMD_134 = 134;
	int CMD_7 = 7;
	int CMD_135 = 135;
	int CMD_8 = 8;
	int CMD_136 = 136;
	int CMD_9 = 9;
	int CMD_137 = 137;
	
	int CMD_10 = 10;
	int CMD_138 = 138;
	
	int CMD_11 = 11;
	int CMD_139 = 139;
	
	int CMD_12 = 12;
	int CMD_140 = 140;
	
	int CMD_13 = 13;
	int CMD_141 = 141;
	
	int CMD_14 = 14;
	int CMD_142 = 142;
	
	int CMD_15 = 15;
	int CMD_143 = 143;
	
	int CMD_16 = 16;
	int CMD_144 = 144;
	
	int CMD_17 = 17;//Status request
	int CMD_145 = 145;
	
	int CMD_18 = 18;
	int CMD_146 = 146;
	
}
