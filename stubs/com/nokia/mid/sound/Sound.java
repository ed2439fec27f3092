// Stand-in for the Nokia UI API's Sound (a device; no registry serves it): it plays nothing
// and only keeps its state, 0 while "playing" and 1 once stopped.
package com.nokia.mid.sound;

public class Sound {

	private int state = 1;

	public Sound( final byte[] data, final int type ) {
	}

	public void setGain( final int gain ) {
	}

	public void play( final int loops ) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
