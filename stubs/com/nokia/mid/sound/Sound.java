// Stand-in for the Nokia sound device API (com.nokia.mid.sound.Sound), which no registry serves.
// It makes no sound: it only keeps what it was told (tone, gain, playing or not), so that the
// game's sound code runs on the emulator and its state can be read.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public byte[] data;
	public int type;
	public int frequency;
	public long duration;
	public int gain;
	public int loops;
	public boolean playing;

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void init(int freq, long duration) {
		this.frequency = freq;
		this.duration = duration;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		this.loops = loop;
		this.playing = true;
	}

	public void stop() {
		this.playing = false;
	}
}
