// Stand-in for the phone's own Nokia UI API, which no registry serves: a full-screen Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * The phone gives its number keys the game actions: 2 up, 4 left, 6 right, 8 down and 5 fire.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		case KEY_NUM5:
			return FIRE;
		default:
			return super.getGameAction(keyCode);
		}
	}
}
