// Stand-in for the phone's own Nokia UI API, which no registry serves: the backlight and the
// vibrator are the phone's devices, so each call is printed instead.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: lights " + num + " set to " + level);
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibra at " + freq + " for " + duration + " ms");
	}
}
