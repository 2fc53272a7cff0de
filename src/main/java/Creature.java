import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy that moves through the level tile grid. Positions are kept both in whole pixels
 * (tileX/tileY) and in tenths of a pixel (pixelX/pixelY), so speeds below one pixel per tick still
 * add up.
 */
public class Creature {
	
	// reference to the game engine
	public static GameCanvas engine;
	
	//byte value representing the creature's type
	public byte type;
	
	//tileX - horizontal pixel position of the creature in the level
	//tileY - vertical pixel position of the creature in the level
	public int tileX;
	public int tileY;
	
	//pixelX - the horizontal position in tenths of a pixel
	//pixelY - the vertical position in tenths of a pixel
	public int pixelX;
	public int pixelY;
	
	//heading as a Canvas game action (1 up, 2 left, 5 right, 6 down), -1 for none
	public int heading;
	/**
	 * 0 means alive and moving, 1 means playing the death animation; move() does nothing for any
	 * other value.
	 */
	public byte state;
	
	//speed (rate of movement) - in tenths of a pixel per tick
	public byte speed = 5;
	
	//movement animation current frame
	public byte frame;
	
	public long frameTime = 0;
	
	/**
	 * The tenths position is derived from the pixel position: tileX 24 gives pixelX 240.
	 */
	public Creature (int tileX, int tileY, byte type, byte speed) {
		this.tileX = tileX;
		this.tileY = tileY;
		pixelX = this.tileX * 10;
		pixelY = this.tileY * 10;
		this.type = type;
		this.speed = speed;
		//start alive
		state = 0;
		//start pointing down
		frame = 2;
		heading = -1;
		frameTime = System.currentTimeMillis();
	}
	
	/**
	 * Runs once per tick. Types 1 and 0 choose a heading only at certain grid positions, then
	 * every type steps along its heading by speed tenths of a pixel.
	 */
	public void move (int playerX, int playerY) {
		switch (state) {
			// we're alive, so do stuff!
		
			case 0: 
				//save the original heading for an animation reset purpose!!
				int col = 0;
				int row = 0;
				int oldHeading = heading;
				
				typeSwitch:
				switch (type) {
					// This type only re-chooses while standing still or when the position along
					// its heading divides evenly by the default cell size. Otherwise it keeps its
					// current course.
					case 1:
					//type 1 picks the best-weighted free direction, favouring moves toward the player
					if ((heading == 1 || heading == 6)&&(pixelY%engine.defaultHeight!=0))
						break;
					if ((heading == 2 || heading == 5)&&(pixelX%engine.defaultWidth!=0))
						break;
					//any other heading keeps its course
					if (heading != 1 && heading != 6 && heading != 2 && heading != 5 && heading != -1)
						break;
					// This holds every direction that ties for the best weight. It starts as {-1}
					// with count 1, so with no free neighbour the heading becomes -1 and the
					// creature stops.
					int[] moves = new int[5];
					int count = 1;
					moves[0] = -1;
					// A free direction weighs 30, or 20 if it leads away from the player, or 10 if
					// it reverses the current heading. A straight path toward the player therefore
					// always wins over turning back.
					int weight = 0;
					//calculate moves only if desired
					int curTileX = tileX / engine.tileWidth;
					int curTileY = tileY / engine.tileHeight;
					//if appropriate, weigh north
					if (canMoveTo(curTileX, curTileY - 1)) {
						int northWeight = 30;
						//don't allow moving back options unless no more path options
						if (heading == 6)
							northWeight -= 20;
						//if not below the player, lower chance of moving north
						else if ((tileY - playerY) <= 0)
							northWeight -= 10;
						// A strictly higher weight throws away the earlier ties; an equal weight
						// joins them.
						if (northWeight > weight) {
							weight = northWeight;
							moves[0] = 1;
							count = 1;
						} else if (northWeight == weight) {
							moves[count] = 1;
							count++;
						}
					}
					//if appropriate, weigh south
					if (engine.isEmpty(curTileX, curTileY + 1)) {
						int southWeight = 30;
						//don't allow moving back options unless no more path options
						if (heading == 1)
							southWeight -= 20;
						//if not above the player, lower chance of moving south
						else if ((playerY - tileY) <= 0)
							southWeight -= 10;
						if (southWeight > weight) {
							weight = southWeight;
							moves[0] = 6;
							count = 1;
						} else if (southWeight == weight) {
							moves[count] = 6;
							count++;
						}
					}
					//if appropriate, weigh west
					if (engine.isEmpty(curTileX - 1, curTileY)) {
						int westWeight = 30;
						//don't allow moving back options unless no more path options
						if (heading == 5)
							westWeight -= 20;
						//if not right of the player, lower chance of moving west
						else if ((tileX - playerX) <= 0)
							westWeight -= 10;
						if (westWeight > weight) {
							weight = westWeight;
							moves[0] = 2;
							count = 1;
						} else if (westWeight == weight) {
							moves[count] = 2;
							count++;
						}
					}
					//if appropriate, weigh east
					if (canMoveTo(curTileX + 1, curTileY)) {
						int eastWeight = 30;
						//don't allow moving back options unless no more path options
						if (heading == 2)
							eastWeight -= 20;
						//if not left of the player, lower chance of moving east
						else if ((playerX - tileX) <= 0)
							eastWeight -= 10;
						if (eastWeight > weight) {
							weight = eastWeight;
							moves[0] = 5;
							count = 1;
						} else if (eastWeight == weight) {
							moves[count] = 5;
							count++;
						}
					}
					//if only one move is allowed, make it happen
					if (count == 1) {
						heading = moves[0];
					}
					else {
						heading = moves[Math.abs(engine.random.nextInt())
								% count];
					}
					break;

					
					//type 0 wanders, turning at random or when blocked once aligned with a tile
					case 0:
					// Wandering type: it only reconsiders while exactly on a tile boundary along
					// its axis. It reconsiders when the tile ahead is blocked, or by a 1-in-8
					// chance.
					Vector dirs = null;
					switch (heading) {
					case 1:
						//north
						if (tileY % engine.tileHeight != 0)
							break typeSwitch;
						col = tileX / engine.tileWidth;
						row = tileY / engine.tileHeight;
						//blocked ahead (or by chance), so try the other directions
						if (!canPathThrough(col, row - 1) || Math.abs(engine.random.nextInt()) % 8 == 0) {
							dirs = new Vector();
							dirs.addElement(new Integer(6));
							dirs.addElement(new Integer(2));
							dirs.addElement(new Integer(5));
						} else
							break typeSwitch;
						break;
						
					case 6:
						//south
						if (tileY % engine.tileHeight != 0)
							break typeSwitch;
						col = tileX / engine.tileWidth;
						row = tileY / engine.tileHeight;
						//blocked ahead (or by chance), so try the other directions
						if (!canPathThrough(col, row + 1) || Math.abs(engine.random.nextInt()) % 8 == 0) {
							dirs = new Vector();
							dirs.addElement(new Integer(1));
							dirs.addElement(new Integer(2));
							dirs.addElement(new Integer(5));
						} else
							break typeSwitch;
						break;
						
					case 2:
						//west
						if (tileX % engine.tileWidth != 0)
							break typeSwitch;
						col = tileX / engine.tileWidth;
						row = tileY / engine.tileHeight;
						//blocked ahead (or by chance), so try the other directions
						if (!canPathThrough(col - 1, row) || Math.abs(engine.random.nextInt()) % 8 == 0) {
							dirs = new Vector();
							dirs.addElement(new Integer(1));
							dirs.addElement(new Integer(6));
							dirs.addElement(new Integer(5));
						} else
							break typeSwitch;
						break;
					
					case 5:
						//east
						if (tileX % engine.tileWidth != 0)
							break typeSwitch;
						col = tileX / engine.tileWidth;
						row = tileY / engine.tileHeight;
						//blocked ahead (or by chance), so try the other directions
						if (!canPathThrough(col + 1, row) || Math.abs(engine.random.nextInt()) % 8 == 0) {
							dirs = new Vector();
							dirs.addElement(new Integer(1));
							dirs.addElement(new Integer(6));
							dirs.addElement(new Integer(2));
						} else
							break typeSwitch;
						break;
						
						
						// With no heading yet, all four directions are candidates.
						default:
						col = tileX / engine.tileWidth;
						row = tileY / engine.tileHeight;
						dirs = new Vector();
						dirs.addElement(new Integer(1));
						dirs.addElement(new Integer(6));
						dirs.addElement(new Integer(2));
						dirs.addElement(new Integer(5));
	
					}
					
					//when it's time to change directions around a corner sort of thing!//
					while (dirs.size() > 0) {
						Integer dirToUse = (Integer) dirs.elementAt(Math
								.abs(engine.random.nextInt())
								% dirs.size());
						switch (dirToUse.intValue()) {
						case 1:
							if (canPathThrough(col, row - 1)) {
								heading = 1;
								break typeSwitch;
							}
							break;
						case 6:
							if (canPathThrough(col, row + 1)) {
								heading = 6;
								break typeSwitch;
							}
							break;
						case 2:
							if (canPathThrough(col - 1, row)) {
								heading = 2;
								break typeSwitch;
							}
							break;
						case 5:
							if (canPathThrough(col + 1, row)) {
								heading = 5;
								break typeSwitch;
							}
							break;
						}
						dirs.removeElement(dirToUse);
					}
					//no way to go, so stop and choose again next tick
					heading = -1;
					break;
				}
			//alter the position as appropriate for the heading and reset animation if changing headings
			// Zeroing frameTime makes the first frame of the new direction's animation show on
			// this tick instead of after the usual 200 ms.
			if (oldHeading != heading) {
				frameTime = 0;
			}
			switch (heading) {
			case 1:
				// At speed 5 the creature moves half a pixel per tick, so tileY changes every
				// second tick.
				pixelY -= speed;
				tileY = pixelY / 10;
				//advance the animation frame as appropriate
				if (System.currentTimeMillis() - frameTime > 200) {
					// Each direction owns a pair of frames: up 0-1, down 2-3, left 4-5, right 6-7.
					// Frames from 8 onward are the death animation.
					frame = (byte)((frame + 1)%2);
					frameTime = System.currentTimeMillis();
				}
				break;
			case 2:
				pixelX -= speed;
				tileX = pixelX / 10;
				if (System.currentTimeMillis() - frameTime > 200) {
					frame = (byte)(((frame + 1) % 2) + 4);
					frameTime = System.currentTimeMillis();
				}
				break;
			case 5:
				pixelX += speed;
				tileX = pixelX / 10;
				//advance the animation frame as appropriate
				if (System.currentTimeMillis() - frameTime > 200) {
					frame = (byte)(((frame + 1) % 2) + 6);
					frameTime = System.currentTimeMillis();
				}
				break;
			case 6:
				pixelY += speed;
				tileY = pixelY / 10;
				if (System.currentTimeMillis() - frameTime > 200) {
					frame = (byte)(((frame + 1) % 2) + 2);
					frameTime = System.currentTimeMillis();
				}
				break;
			}
			break;
		// The death frames advance every 400 ms. Once frame passes the last frame for this type,
		// the creature removes itself from engine.robots.
		case 1:
			//dying, so advance animation as appropriate
			if ((System.currentTimeMillis() - frameTime) >= 400) {
				frame++;
				if (frame >= engine.animFrames[(type)].length) {
					engine.robots.removeElement(this);
				}
				frameTime = System.currentTimeMillis();
			}
			break;
		}
	}
	
	/**
	 * Only a living creature reacts, so the sound plays and the animation restarts once even if it
	 * is hit again.
	 */
	public void die () {
		
		if (state == 0) {
			engine.playSound(4, 1);
			state = 1;
			frame = 8;
			frameTime = System.currentTimeMillis();
		}
		
	}
	
	/**
	 * Both boxes are one tile in size, and the creature's box is shrunk by 4 pixels on each side.
	 * The two must therefore overlap by more than 4 pixels; a tile of 16 touching by 4 does not
	 * count.
	 */
	public boolean collidesWithPlayer() {
		if (state != 0)
			return false;
		return ((tileY + 4 < engine.player.cell[1] + engine.tileHeight && tileY
		+ engine.tileHeight - 4 > engine.player.cell[1]) && tileX + 4 < engine.player.cell[0] + engine.tileWidth && tileX
		+ engine.tileWidth - 4 > engine.player.cell[0]);
	}
	
	/**
	 * Only bombs in state 1 are checked. The creature must first fall inside the bomb's limits,
	 * then line up with the bomb's row or column.
	 */
	public boolean collidesWithBlast() {
		if (state != 0)
			return false;
		for (int i = 0; i < engine.bombs.size(); i++) {
			Bomb bomb = (Bomb) engine.bombs.elementAt(i);
			if (bomb.state != 1)
				continue;
			if (tileX + 4 < bomb.rightLimit
			&& tileX + engine.tileWidth - 4 > bomb.leftLimit
			&& tileY + 4 < bomb.bottomLimit
			&& tileY + engine.tileHeight - 4 > bomb.topLimit) {
				if ((((tileX + 4 < bomb.pixelX + engine.tileWidth) && (tileX
				+ engine.tileWidth - 4 > bomb.pixelX)) || ((tileY + 4 < bomb.pixelY
				+ engine.tileHeight) && (tileY + engine.tileHeight - 4 > bomb.pixelY)))) {
					return true;
				}
			}
		}
		return false;
	}
	
	//draw the creature at the current position
	public void draw (Graphics g) {
	int renderX = tileX + engine.mapOffsetX;
		int renderY = tileY + engine.mapOffsetY;
		if (renderX < engine.viewWidth && renderX + engine.tileWidth > 0 && renderY < engine.viewHeight && renderY + engine.tileHeight > 0) {
			engine.animFrames[(type)][frame].draw(g, renderX,
					renderY);
		}
	}
	
	//simple method to make sure that the creature can move to the level tile
	public boolean canMoveTo(int targetTileX, int targetTileY) {
		if (targetTileX >= 1 && targetTileX < engine.levelCols - 1)
			if (targetTileY >= 1 && targetTileY < engine.levelRows - 1)
				return engine.isEmpty(
				targetTileX, targetTileY);
		return false;
	}
	
	//like canMoveTo, but also allows tiles whose level value is 0
	public boolean canPathThrough(int targetTileX, int targetTileY) {
		if (targetTileX >= 1 && targetTileX < engine.levelCols - 1)
			if (targetTileY >= 1 && targetTileY < engine.levelRows - 1)
				return engine.isEmpty(
				targetTileX, targetTileY)
				|| engine.levelTiles[targetTileX][targetTileY] == 0;
		return false;
	}
	
	
}
