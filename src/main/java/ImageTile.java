/*
 * Copies one tile of the shared tile sheet into a 4444 ARGB pixel buffer through Nokia
 * DirectGraphics, and blits it with transparency wherever draw is called.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class ImageTile {	
	/**
	 * Must be assigned before any ImageTile is constructed, because the constructor reads the tile
	 * sheet and tile size from it.
	 */
	public static GameCanvas game;
	
	private short[] pixels;
	
	public ImageTile (int column, int row) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics (game.tilesImage.getGraphics ());
		
		pixels = new short [game.tileWidth * game.tileHeight];
		directGraphics.getPixels (pixels, 0, game.tileWidth, column * game.tileWidth, row * game.tileHeight, game.tileWidth, game.tileHeight, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	public void draw (Graphics g, int x, int y) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics (g);
		directGraphics.drawPixels (pixels, true, 0, game.tileWidth, x, y, game.tileWidth, game.tileHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
}
