// Stand-in for the phone's own Nokia UI API, which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	/**
	 * Decodes the bytes into a mutable image, so that getGraphics() may be called on it.
	 */
	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		Image decoded = Image.createImage(imageData, imageOffset, imageLength);
		Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
