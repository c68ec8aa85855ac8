/*
 * Declares named integer constants, implicitly public, static and final, for any class that
 * implements or references this interface.
 */
package aten.constants;

public interface DeviceConstants {

	int CODE_0 = 0;
	int CODE_1 = 1;
	int CODE_2 = 2;
	int CODE_3 = 3;
	int CODE_4 = 4;
	int CODE_6 = 6;
	int CODE_7 = 7;
	int CODE_8 = 8;
	int CODE_9 = 9;
	int PORT_8600 = 8600;

	int LIMIT_100 = 100;
	int LIMIT_101 = 101;
	int MODE_0 = 0;
	int MODE_1 = 1;
	int MODE_2 = 2;
	
}
