/*
 * Runs the game as a MIDlet and gives the rest of the program shared services. startApp reads the
 * JAD properties, builds and shows the GameScreen once, then starts a thread whose run loop
 * updates and draws the screen each frame, with waitFrame setting the pace. The class also saves
 * and loads a checksummed byte record, loads JAR resources either directly or out of packed folder
 * files through a 20-byte-per-entry index, and provides a fixed-seed random generator and
 * fixed-point sine and cosine. It plays Nokia tones and tunes. pauseApp and destroyApp free sounds
 * and screen resources through releaseResources.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SorrowMIDlet extends MIDlet implements Runnable {
	
	/**
	 * Set by pauseApp and cleared by startApp; while it is set the loop clears keys instead of
	 * drawing.
	 */
	boolean paused = false;
	
	/**
	 * Set from the ms-upsell and ms-demoMode app properties in startApp; the static initializer
	 * starts them false.
	 */
	static boolean upsellMode, upsellDirect, isTrial, hasBuyUrl;
	static String moreGamesUrl, buyUrl;
	boolean endKeyPressed;
	public boolean needsRepaint;
	/**
	 * Receives the big-endian entry count held in the first four bytes of a packed folder file.
	 */
	private byte []lengthBuf;
	private int soundIndex, indexCount;
	private long sleepMs, lastFrameTime;
	Thread gameThread;

	private long deadline;
	private char [] keyChars;
	static byte[]buffer;
	/**
	 * Holds the 4-byte count and 20-byte entries of one folder index, so (704 - 4) / 20 = 35
	 * entries fit.
	 */
	private static byte[]indexData;
	/**
	 * State for randomByte, seeded with the same four bytes in startApp, so each run repeats the
	 * same sequence.
	 */
	private byte [] rngState;
	private String basePath;
	/**
	 * cachedKey names the .bin file whose index is in indexData; lastKey names the file whose
	 * entry is cached in lastOffset and lastSize. An empty key means nothing is cached.
	 */
	private String cachedKey = "", lastKey = "";
	private int lastOffset, lastSize;
	private static Sound []sounds;
	private Sound music;
	private String musicName;
	// A quarter turn of sines in 64 steps, 4096 = 1.0.
	private static final short[] sinTable = {0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285,
		1380, 1474, 1567, 1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824,
		2896, 2967, 3035, 3102, 3166, 3229, 3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745, 3784, 3822,
		3857, 3889, 3920, 3948, 3973, 3996, 4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095, 4096};
	private GameScreen canvas;
	private RecordStore recordStore;
	/**
	 * Two values per tone: the first plus 100 and the second times 8 plus 200 are passed to Sound,
	 * so entry 0 (100, 2) gives Sound(200, 216).
	 */
	private short []soundTable;
	public boolean exitRequested;
	/**
	 * Frames are drawn only while this is 0.
	 */
	int loadingState;


	/**
	 * Full setup happens only on the first start, while there is no canvas; later calls take the
	 * resume branch.
	 */
	public void startApp() {
		if(!paused && canvas == null) {
			lengthBuf = new byte[4];
			// Start Threading
			paused = false;
			Runtime.getRuntime();
			
			try {
				String val = getAppProperty("ms-upsell");
				String val2 = getAppProperty("ms-upsellUrl");
				// Both properties must be present. "1" sets upsellMode, "2" also sets
				// upsellDirect, and any other value leaves the flags false.
				if ((val != null) && (val2 != null)) {
					moreGamesUrl = val2;
					if (val.equals("1"))
						upsellMode = true;
					else if (val.equals("2")) {
						upsellMode = true;
						upsellDirect = true;
					}
				}
			} catch (Exception e) {
			}
        
			try
			{
				String valueOf = getAppProperty("ms-demoMode");
				String string = getAppProperty("ms-demoUrl");
				// Same pattern as the upsell properties: "1" sets isTrial, "2" also sets
				// hasBuyUrl.
				if (valueOf != null && string != null) {
					buyUrl = string;
					if (valueOf.equals("1")) {
						isTrial = true;
					} 
					else if (valueOf.equals("2")) {
						isTrial = true;
						hasBuyUrl = true;
					}
				}
			}
			catch (Exception ex2) {}
			
			
			canvas = new GameScreen();
			try
			{
				String string = getAppProperty("CzityWOpcjach");
				if ( string != null) {
					if ( string.equals("tak")) {
						canvas.cheatMenuEnabled = true;
					}
				}
			}
			catch (Exception ex3) { }
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startWith(this);
			
			rngState = new byte[4];
			rngState[0] = (byte)('(' & 0xFF);
			rngState[1] = (byte)(178 & 0xFF);
			rngState[2] = (byte)('=' & 0xFF);
			rngState[3] = (byte)(249 & 0xFF);
			
			GameScreen.setMidlet(this);
			
			soundIndex = 0;
			// Nulling the tones makes playSound build them lazily on first use.
			sounds = null;
			soundTable = new short[] {100, 2, 60, 1, 349, 1, 349, 1, 150, 1, 500, 7};
			
			GameScreen.attachMidlet(this);
			canvas.initialize();
			exitRequested = false;
			// The thread starts only after the canvas is initialized, because run uses the canvas
			// from its first frame.
			gameThread = new Thread(this);
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();
		} else {
			paused = false;
			canvas.clearKeys();
		}
	}

	 
	public void run() {
		while (!this.exitRequested) {
			if (this.needsRepaint) {
				this.needsRepaint = false;
			}
			this.canvas.update();
			// Decremented on every frame, paused or not.
			this.canvas.pauseTimer--;
			if (!this.paused) {
				if (this.loadingState == 0) {
					this.canvas.setFullScreen();
					this.canvas.refresh();
				}
			} else {
				this.canvas.clearKeys();
			}
			this.waitFrame();
			if (isTrial && canvas.demoExpired() ) {
				canvas.openTitleMenu();
			}
		}
		// exitGame has to run before destroyApp, because destroyApp sets canvas to null.
		this.canvas.exitGame();
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	/**
	 * Sleeps until 58 ms after the previous frame ended, capped at 1000 ms. For example,
	 * lastFrameTime 1000 at time 1030 sleeps 28 ms, and a frame longer than 58 ms gets no sleep.
	 * The first call finds lastFrameTime still 0, so it does not sleep.
	 */
	private void waitFrame() {
		this.deadline = this.lastFrameTime + 58;
		this.sleepMs = this.deadline - System.currentTimeMillis();
		if (this.sleepMs > 0L) {
			if (this.sleepMs > 1000L) {
				this.sleepMs = 1000L;
			}
			try {
				Thread.sleep(this.sleepMs);
			}
			catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
		this.yieldThread();
		// Stamped after the sleep, so the next frame's deadline counts from this wake-up.
		this.lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * MIDLet Override pauseApp
	 */
	public void pauseApp() {
		paused = true;
		canvas.suspended = true;
		this.releaseResources();
	} 
  
	/**
	 * MIDLet Override destroyApp
	 * @param unconditional
	 */
	public void destroyApp (boolean unconditional) {
		this.releaseResources();
		Display.getDisplay(this).setCurrent(null);
		canvas = null;
		SorrowMIDlet.collectGarbage();
	}
	
	final void yieldThread() {
		Thread.yield();
	}

	public final String getProperty(String name) {
		return this.getAppProperty(name);
	}
  
	public static void collectGarbage() {
		System.gc();
	}
	
	static void clearBytes(byte[] b) {
		for (int k = b.length, i = 0; i < k; i++) {
			b[i] = 0;
		}
	}
	
	static void clearInts(int[] K) {
		for (int k = K.length, i = 0; i < k; i++) {
			K[i] = 0;
		}
	} 

	static void fill(short[] K, short value) {
		for (int k = K.length, i = 0; i < k; ++i) {
			K[i] = value;
		}
	}
	
	// Initialization of the array values on -1.
	static void fillWithMinusOne(int[] K, int value) {
		for (int k = K.length, i = 0; i < k; i++) {
			K[i] = -1;
		}
	}
	
	/**
	 * Opens the "cv" store, creating it if needed. Each save or read opens the store and then
	 * closes it.
	 */
	private boolean openRecords() {
	    try {
	    	recordStore = RecordStore.openRecordStore("cv", true);
	    	return true;
	    } catch (Exception exception) {
	    	return false;
	    }
	}

	private boolean closeRecords() {
		try {
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * The last four bytes of data hold the unsigned sum of all the bytes before them, written
	 * big-endian, so data {1, 255, 0, 0, 0, 0} gets trailer 0, 0, 1, 0. Arrays shorter than four
	 * bytes throw.
	 */
	public final boolean saveData(byte[] data) {	
		int ch = 0;
		for(int t = data.length - 4, i = 0; i < t; i++) {
			ch = ch+(data[i] & 0xff);
		}
		data[data.length - 4] = (byte)(ch >>> 24);
		data[(data.length - 4) + 1] = (byte)(ch >> 16);
		data[(data.length - 4) + 2] = (byte)(ch >> 8);
		data[(data.length - 4) + 3] = (byte)(ch);
		
		if(!openRecords()) return false;
		int count;
		try {
			count = recordStore.getNumRecords();
		} catch (Exception e) {
			closeRecords();
			return false;
		}
		// The first save adds the store's first record, ID 1. Later saves overwrite record 1.
		if (count == 0) {
			try {
				recordStore.addRecord(data, 0, data.length);
			} catch (Exception exception) {
				closeRecords();
				return false;
			}
		} else {
			try {
				recordStore.setRecord(1, data, 0, data.length);
			} catch (Exception exception) {
				closeRecords();
				return false;
			}
		}
		return (this.closeRecords());
	}

	/**
	 * Reads record 1 into data and recomputes the sum. It returns false when the sum does not
	 * match the trailer, but data still holds the bytes that were read.
	 */
	public final boolean readRecord(byte[]data) {
		int t = data.length - 4;
		int cc = 0;
		if(!openRecords()) return false;
		try {
			recordStore.getRecord(1, data, 0);
		} catch (Exception exception) {
			closeRecords();
			return false;
		}
		for(int i = 0; i < t; i++) {			
			cc += (data[i] & 0xff);
		}
		int ch = (data[t] & 0xff) << 24;
		ch += (data[t + 1] & 0xff) << 16;
		ch += (data[t + 2] & 0xff) << 8;
		ch += (data[t + 3] & 0xff);
		if (ch != cc) {
			closeRecords();
			return false;
		}
		return closeRecords();
	}
	
	final void resetPath() {
	    basePath = "";
	}
	
	/**
	 * Clearing cachedKey forces the next folder load to reread its index under the new path.
	 */
	final void setResourceDir(String name) {
	    cachedKey = ""; 	  
	    basePath = "";    
	    basePath += name+"/";
	}
	
	/**
	 * With no folder, this reads basePath+filename directly. isSize returns available() without
	 * reading. Otherwise it reads length bytes, or all available bytes when length is 0, after
	 * skipping offset, into data that has been zeroed first. With a folder, it looks filename up
	 * in the index of folder.bin and returns the entry's size, or 0 if nothing matches.
	 */
	final int loadResource(String folderName, String filename, byte[] data, boolean isSize, int length, int offset) {
		InputStream is;
		int cnt, j;
	    if (folderName == null) {
	    	String name = basePath+filename;
	    	is = this.getClass().getResourceAsStream(name);
	    	if (is == null) return 0;
	    	try {
	    		cnt = is.available();
	    		if (!isSize) {
	    			if (length != 0) {
	    				cnt = length;
	    			}
	    			// Data skipping.
	    			if (offset != 0) {
	    				is.skip(offset);
	    			}
	    			// Clearing the array of data.
	    			clearBytes(data);
	    			// Reading data.
	    			is.read(data, 0, cnt);
	    		}
	    		is.close();
	    		return cnt;
	    	} catch (IOException exception) {
	    		return 0;
	    	}  
	    }
	    else {
	    	String indexFile = folderName+".bin";	    	
	    	// Case when sub-folder / resource. 
	    	if (cachedKey.compareTo(indexFile) != 0) {
	    		// Changing the folder reloads its index. setResourceDir and clearCache reset this key
	    		// to force a reload. Offsets found in the old index are dropped with it.
	    		cachedKey = indexFile;
	    		lastKey = "";
		    	loadResource(null, indexFile, lengthBuf, false, 4, 0);

		    	indexCount = 0;
		    	for(int i = 0; i < lengthBuf.length; i++) {
		    		cnt = lengthBuf[i] & 0xff;
		    		// Big-endian: i = 0 shifts by 24, so bytes 0, 0, 0, 3 give 3 entries and 3 *
		    		// 20 + 4 = 64 bytes read into indexData.
		    		indexCount += (cnt << ((3-i)<<3));
		    	}
		    	
		    	j = indexCount * 20 + 4;
		    	System.gc();
		    	loadResource(null, indexFile, indexData, false, j, 0);
		    }		    
		    
		    if (lastKey.compareTo(filename) != 0) {
			    j = 0;     
			    keyChars = filename.toCharArray();
			    cnt = keyChars.length;
			    
			    int i = 0;
			    
			    // Each index entry is 20 bytes: name (12), offset (4), size (4).
			    while ((i < indexCount) && (j == 0)) {
			    	int v = i * 20 + 4;	
			    	int key = 0;
			    	// An entry matches when every character of filename matched, or when the
			    	// entry's name reaches a zero byte where the comparison stopped. The search
			    	// ends at the first match with a nonzero size.
			    	while ((key < cnt) && (indexData[v + key] == keyChars[key])) {
			    		key++;
			    	} 
			    	
			    	if ( indexData[v + key] == 0 || key == cnt ) {
			    		// The length parameter is reused to hold the entry's offset and j holds
			    		// its size, so in folder mode the caller's length and offset are ignored.
			    		length = 0;
			    		for(int kk = 0; kk < 4; kk++) {
			    			int cX = indexData[v + (12+ kk)] & 0xff;
			    			length += (cX << ((3-kk)<<3));
			    			
			    			cX = indexData[v + (16+ kk)] & 0xff;
			    			j += (cX << ((3-kk)<<3));
			    		}
			    						    		
			    		lastSize = j;
			    		lastOffset = length;
			    		lastKey = filename;
			    	}
			    	i++;
			   	}		    	
		    } else {
		    	length = lastOffset; //offset
		    	j = lastSize; //size
		    }
		    
 		    if (j != 0 && !isSize) {
		    	// Reads the entry's bytes from the .bin file at its offset.
		    	loadResource(null, indexFile, data, false, j, length);
		    }

		    return j;
	   	}
	}
	
	// Fills data with the big-endian shorts of a resource; returns its size in bytes.
	final int loadShortResource(String folderName, String filename, short[] data, boolean isSize, int length, int offset) {
		// The size is asked for first so the byte array is exact. Pairs are joined high byte
		// first, so 0x01, 0x02 gives 258. Filling stops at data.length or at the last full pair.
		int size = loadResource(folderName, filename, null, true, 0, 0);
		if (isSize) return size;
		byte[] bytes = new byte[size];
		loadResource(folderName, filename, bytes, false, length, offset);
		for (int i = 0; i < data.length && (i << 1) + 1 < size; i++) {
			data[i] = (short)((bytes[i << 1] << 8) | (bytes[(i << 1) + 1] & 0xff));
		}
		return size;
	}

	final void clearCache() {
		cachedKey = "";
		System.gc();
	}	

	final int randomByte() {
		// Shifts byte 0 right, adding 128 when its low bit was set. The state then moves down two
		// bytes, the two low bytes of the mixed sum go on top, and the new byte 2 is returned as 0
		// to 255.
		if ((rngState[0] & 1) != 0) {
			rngState[0] = (byte)((rngState[0] >> 1) + 128);
		} else {
			rngState[0] = (byte)(rngState[0] >> 1);
		}
		int i = ((rngState[0] << 8) + rngState[1] + (rngState[2] << 8) + rngState[3]);
		rngState[0] = rngState[2];
		rngState[1] = rngState[3];
		rngState[2] = (byte)(i >> 8);
		rngState[3] = (byte)i;
		return rngState[2] & 255;
	}
	
    final int random(int i) {	 
	 	if (i == 0) i += 1; // Avoid division by zero.
	 	// Two bytes form 0 to 65535, then the remainder is taken: random(10) with bytes 1, 2 gives
	 	// 258 % 10 = 8. An i of 0 gives 0.
	 	return ((randomByte() << 8) + randomByte()) % i;
 	}
 	
	// A value from -n/2 up to n/2, centred on 0.
	final int randomSigned(int n) {
		// With n = 10 this gives -5 to 4.
		return random(n) - (n >> 1);
	}

	// The whole int range is one turn; the result is scaled so that 4096 = 1.0.
	static int sin(int angle) {
		// The top eight bits give 256 steps per turn. Bit 6 mirrors the quarter and bit 7 negates
		// it, so 0x40000000 gives 4096 and 0xC0000000 gives -4096.
		int i = angle >>> 24;
		int v = sinTable[(i & 64) == 0 ? i & 63 : 64 - (i & 63)];
		return (i & 128) == 0 ? v : -v;
	}

	static int cos(int angle) {
		// Adds a quarter turn; int overflow wraps, which fits angles that span the whole int
		// range.
		return sin(angle + 0x40000000);
	}

	static int abs(int i) {
		return i < 0 ? -i : i;
	}
	
	// -1 for negative values, 1 otherwise
	static int sign(int i) { 
		return i < 0 ? -1 : 1;
	}
  	
	static int clamp(int i, int min, int max) {
		return i > max ? max : i < min ? min : i;
	}
  	
	static int approach(int result, int start, int end) {
		// Returns start plus half the distance, so approach(10, 4, x) gives 4 + 3 = 7. When the
		// halved difference is 0, result is returned as it is.
		int r = (result - start) >> 1;
		if (r == 0) {
			r = result;
		} else {
			r = start + r;
		}
		return r;
	}

	static int ceilDiv(int dividend, int divisor) {
		// This rounds up for non-negative dividend, so 10 and 4 give 3. A divisor of 0 throws
		// ArithmeticException.
		int remainder = dividend % divisor;
		int value = dividend / divisor;
		if (remainder != 0) {
	    	value++;
		}
		return value;
	}
	
	static void clearSounds() {	
		sounds = null;	
	}


	final void playSound(int snd) {
		// A volumePercent of 0 mutes all sounds, and only indices 0 to 5 exist.
		if(canvas.volumePercent == 0) return;
		if ( snd >= 6) return;		
		if ( snd < 0) return;
		
		// Keeps soundIndex within 0 to 5 so that stopping the previous tone cannot go out of
		// bounds.
		if (soundIndex >= 6) {
			soundIndex = 0;
		}
		
		if (soundIndex < 0) {
			soundIndex = 0;
		}
		
		if (sounds == null) {
			sounds = new Sound[6];
			for(int i = 0; i < 6; i++) {
				sounds[i] = new Sound(soundTable[(i << 1)] + 100, 200 + ( soundTable[((i << 1) + 1)] << 3) );
				sounds[i].setGain(255); // set maximum volume.
			}
		}	
		
		// Stops the previous tone so only one plays at a time, then reinitializes the requested
		// one.
		if (sounds[soundIndex] != null) {
			sounds[soundIndex].stop();
		}
		soundIndex = snd;
		if (sounds[soundIndex] != null) {
			sounds[snd].init(soundTable[(snd << 1)] + 100, 200 + ( soundTable[((snd << 1) + 1)] << 3) );
			// volumePercent is a 0-100 volume scaled to a 0-255 gain, so 50 gives 127.
			sounds[snd].setGain((canvas.volumePercent * 255) / 100); // scale volume by the setting.
			try {
				sounds[snd].play(1);
			} catch (Exception ex) { }
		}
	}
	
	
	// Plays the tune <name>.ott at the set volume: "00" to "04" loop and go on if already playing,
	// while once (as for "select") plays it one time from the start.
	final void playSound(String name, boolean once) {
		// A looping request for the tune already playing returns early, so the tune goes on
		// without restarting.
		if (canvas.volumePercent == 0 || (!once && name.equals(musicName))) return;
		stopMusic();
		String file = name + ".ott";
		byte[] data = new byte[loadResource(null, file, null, true, 0, 0)];
		loadResource(null, file, data, false, 0, 0);
		try {
			music = new Sound(data, Sound.FORMAT_TONE);
			music.setGain((canvas.volumePercent * 255) / 100);
			music.play(once ? 1 : 0);
			// Recorded only after play succeeds, so after a failure the next request tries again.
			musicName = name;
		} catch (Exception ex) { }
	}

	final void stopMusic() {
		if (music != null) {
			music.stop();
			music = null;
		}
		musicName = null;
	}

	// 0 stops the tune; otherwise its gain follows the 0-100 volume.
	final void setVolume(byte volume) {
		if (volume == 0) {
			stopMusic();
		} else if (music != null) {
			music.setGain((volume * 255) / 100);
		}
	}

	final void vibrate(int ms) {
		Display.getDisplay(this).vibrate(ms);
	}

	/**
	 * Called by pauseApp and destroyApp. After it runs, playSound rebuilds the tones and the next
	 * tune request starts over.
	 */
	private void releaseResources()
	{
		if ( canvas != null) {
			canvas.resetScreen();
		}
		stopMusic();
		SorrowMIDlet.clearSounds();
		SorrowMIDlet.collectGarbage();
	}
	
	static {
		indexData = new byte[704];
		buffer =  new byte[11264];
		upsellMode = false;
		upsellDirect = false;
		isTrial = false;
		hasBuyUrl = false;
	}
}
