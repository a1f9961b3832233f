/*
 * Canvas base class that turns on full-screen mode when constructed and reports a fixed 176 by 204
 * size. It converts each key press, release and repeat code through one table before passing it to
 * an uppercase hook that subclasses override. It also maps digit and directional codes to game
 * actions.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
	// Maps Nokia key codes (arrows, fire, soft keys) to the Motorola ones.
	private int translateNokiaKeyToMotoFull(int nk)
	{
		int mk;
		// Only codes -1 to -7 change; any other code, including digit keys, passes through as is,
		// so -5 becomes 20 and 50 stays 50.
		switch(nk)
		{
			case -1:
                mk=1;
                break;
			case -2:
                mk=6;
                break;
			case -3:
                mk=2;
                break;
			case -4:
                mk=5;
                break;
			case -5:
                mk=20;
                break;
			case -6:
				mk=21;
                break;
			case -7:
				mk=22;
                break;
			default:
                mk=nk;
		}
        return mk;
	}

	/**
	 * Does nothing unless overridden, and receives the converted code, so a raw -1 arrives as 1.
	 */
	public void KEYPRESSED(int keyCode){}

	public void keyPressed(int keyCode)
	{
		KEYPRESSED(translateNokiaKeyToMotoFull(keyCode));
	}

    public void KEYRELEASED(int keyCode){}

    public void keyReleased(int keyCode)
	{
		KEYRELEASED(translateNokiaKeyToMotoFull(keyCode));
	}

    public void KEYREPEATED(int keyCode){}

    public void keyRepeated(int keyCode)
	{
		KEYREPEATED(translateNokiaKeyToMotoFull(keyCode));
	}

    public int getGameAction(int keycode)
	{
		// Works on the raw code, not the converted one: KEY_NUM2 and -1 both give -59, while 1
		// falls through to 0.
		switch(keycode)
		{
			case KEY_NUM2:
			case -1:
                return -59;
			case KEY_NUM8:
			case -2:
                return -60;
			case KEY_NUM4:
			case -3:
                return -61;
			case KEY_NUM6:
			case -4:
                return -62;
			case KEY_NUM5:
			case -5:
                return Canvas.FIRE;
		}
		return 0;
	}	

	public int getWidth()
	{
		// Fixed values, whatever the real display size.
		return 176;
	}

	public int getHeight()
	{
		return 204;
	}

	protected FullCn()
	{
        setFullScreenMode(true);
    }
}
