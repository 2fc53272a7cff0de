// Stand-in for the phone's own Nokia UI API, which no registry serves: 16-bit pixel access
// through a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Reads the pixels of the image this Graphics draws on, 4 bits a channel. The host's Graphics
	 * of an image hands that image out through its getImage().
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image image;
		try {
			image = (Image) graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
		} catch (Exception e) {
			throw new IllegalArgumentException("Graphics draws on no image: " + e);
		}
		// format is ignored; always 4444 ARGB.
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) (((p >>> 16) & 0xF000) | ((p >>> 12) & 0x0F00) | ((p >>> 8) & 0x00F0) | ((p >>> 4) & 0x000F));
			}
		}
	}

	/**
	 * Draws 4-bit-a-channel pixels at (x, y) through an RGB image, which the Graphics clips.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				argb[row * width + col] = ((p >> 12) & 0xF) * 0x11000000 | ((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
			}
		}
		// manipulation is ignored, so no flip or rotation as Nokia's applies.
		graphics.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
