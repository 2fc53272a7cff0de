// Stand-in for the phone's own Nokia UI API, which no registry serves: the phone's tone player
// is a device, so this keeps its state and prints each play and stop, playing nothing.
package com.nokia.mid.sound;

public class Sound {
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	/**
	 * 0 while playing, 1 when stopped.
	 */
	public int getState() {
		return state;
	}

	public void play(int loops) {
		// Stays 0 until stop(), unlike Nokia.
		state = 0;
		System.out.println("Sound: play " + this + ", loops " + loops);
	}

	public void stop() {
		state = 1;
		System.out.println("Sound: stop " + this);
	}
}
