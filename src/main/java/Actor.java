/*
 * Walks one character through a tile maze, lays bombs, and plays its hit-blink and death
 * animations, reading the level, the bombs and the timers from the shared static GameCanvas.
 * Positions are kept twice: cell is the pixel position used for tile lookup and drawing, and pos
 * is the same point in tenths of a pixel. Each move call advances pos and then recomputes cell
 * from it. For computer-driven actors, think scores the possible actions and passes the chosen one
 * to move; the codes are 1 up, 2 left, 5 right, 6 down and 8 drop a bomb. setGame must run before
 * any other method, since all of them read game.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Shared by every actor; placeAt, think, move, paint and countdown all dereference it.
	 */
	public static GameCanvas game;
	
	public byte kind;
	/**
	 * Pixel coordinates; dividing by tileWidth and tileHeight gives the tile, and paint draws at
	 * this point plus the map offset.
	 */
	public int[] cell = new int [2];
	/**
	 * Tenths of a pixel; cell is always recomputed as pos / 10 at the end of a move.
	 */
	public int[] pos = new int [2];
	/**
	 * Step in pos units (tenths of a pixel) per move call; it stays 1 unless setup scales it.
	 */
	public byte speed = 1;
	public byte frame;
	public byte direction;
	/**
	 * 0 normal, 1 blinking after a non-fatal hit, 2 playing the death frames, 3 finished (move
	 * does nothing).
	 */
	public byte state;
	
	/**
	 * Measured in game.elapsedTicks, while frameTime is wall-clock milliseconds from
	 * System.currentTimeMillis.
	 */
	public long stateTime;
	public long frameTime;
	
	public boolean visible = true;
	public boolean hasKey = false;
	
	public byte lives; 
	public byte range = 1;
	
	public byte maxBombs = 1;
	
	public static void setGame (GameCanvas game) {
		Actor.game = game;
	}
	
	public Actor (byte kind) {
		this.kind = kind;
	}
	
	/**
	 * The arguments are pixel coordinates. The actor faces down with idle frame 3, and lives,
	 * range, maxBombs and speed keep their values.
	 */
	public void placeAt (int column, int row) {
		this.cell [0] = column;
		this.cell [1] = row;
		this.pos [0] = column * 10;
		this.pos [1] = row * 10;
		this.state = 0;
		this.frame = 3;
		this.direction = 6;
		this.visible = true;
		
		// Restarts the state clock so blink and death timing count from the placement.
		stateTime = game.elapsedTicks;
	}
	
	/**
	 * Unlike placeAt, this leaves stateTime untouched and resets the per-life stats.
	 */
	public void setup (int column, int row, byte lives, byte maxBombs, byte range, byte speed) { 
		this.cell [0] = column;
		this.cell [1] = row;
		this.pos [0] = column * 10;
		this.pos [1] = row * 10;
		this.lives = lives;
		this.maxBombs = maxBombs;
		this.range = range;
		// Example: speed 1 becomes 1*2*10 = 20 tenths, so 2 pixels per move call.
		this.speed = (byte)(speed * 2 * 10);
		this.hasKey = false;
		
		this.state = 0;
		this.frame = 3;
		this.direction = 6;
		this.visible = true;	
	}
	
	// On grid-aligned positions, scores every possible action (8 = drop a bomb) and picks the best one,
	// choosing randomly between equal scores.
	public void think () {
		int px = game.player.cell [0];
		int py = game.player.cell [1];
		
		switch (state) {
		case 0:
		case 1:
			// Decisions are taken only when pos lies on a boundary along the current axis of
			// travel; in between, the actor keeps its direction, so turns happen only at tile
			// edges.
			if (((direction == 1 || direction == 6) && pos[1] % game.defaultHeight == 0) || ((direction == 2 || direction == 5) && pos[0] % game.defaultWidth == 0)) {
				// Holds the tied best actions. The preset -1 means staying put, which move handles
				// with its default case by showing the idle frame. Six slots fit staying, the bomb
				// and the four directions.
				int[] possible = new int [6];
				possible [0] = -1;
				
				int count = 1;
				// Staying put is rated by the danger at the current position.
				int best = scoreCell (cell [0], cell [1]);
				
				int col = cell [0] / game.tileWidth;
				int row = cell [1] / game.tileHeight;
								
				if (game.cellFree [col][row] && this.maxBombs > 0) {
					// Example: with no bombs around, best is 0, so the bomb scores -100 and loses
					// to staying. With the player within range along an odd row or column, it
					// scores 400 and beats a plain move (200).
					int score = best - 100;																		
					if ((row % 2 == 1 && py >= cell[1] - game.tileHeight + 2 && py <= cell[1] + game.tileHeight - 2 && Math.abs (px - cell[0]) <= game.tileWidth*range + game.tileHalfWidth) ||
						(col % 2 == 1 && px >= cell[0] - game.tileWidth + 2 && px <= cell[0] + game.tileWidth - 2 && Math.abs (py - cell[1]) <= game.tileHeight*range + game.tileHalfHeight))
						score += 500;
					if (score > best) {
						best = score;
						count = 1;
						possible [0] = 8;
					} else if (score == best) {
						possible [count] = 8;
						count++;
					}
				}
				
				if (game.isEmpty (col, row - 1)) {
					// A free neighbour starts at 200 plus its bomb danger. It loses 100 for
					// reversing, or 100 when the player is more than two tiles behind. Otherwise
					// it loses 100 when the player is near in that column; the window is narrower
					// for kind 1.
					int score = 200 + scoreCell (cell [0], cell [1] -game.tileHeight);
					if (direction == 6)	score -= 100;
					if (cell[1] - py < -game.tileHeight * 2) score -= 100;
					else {
						if (kind == 1) {
							if (cell[1] - py < game.tileHeight*2 && px <= cell[0] + game.tileHalfWidth && px >= cell[0] - game.tileHalfWidth)	score -= 100;
						} else {
							if (cell[1] - py <= game.tileHeight*2 + game.tileHalfHeight && px <= cell[0] + game.tileWidth && px >= cell[0] - game.tileWidth)	score -= 100;
						}
					}
					
					// A higher score restarts the candidate list, and an equal score is appended,
					// so only the top-scoring actions remain.
					if (score > best) {
						best = score;
						count = 1;
						possible [0] = 1;
					} else if (score == best) {
						possible [count] = 1;
						count++;
					}
				}
				
				if (game.isEmpty (col, row + 1)) {
					int score = 200 + scoreCell (cell [0], cell [1] + game.tileHeight);
					if (direction == 1)	score -= 100;
					if (py - cell[1] < -game.tileHeight * 2) score -= 100;
					else {
						if (kind == 1) {
							if (py - cell[1] < game.tileHeight*2 && px <= cell[0] + game.tileHalfWidth && px >= cell[0] - game.tileHalfWidth)	score -= 100;
						} else {
							if (py - cell[1] <= game.tileHeight*2 + game.tileHalfHeight && px <= cell[0] + game.tileWidth && px >= cell[0] - game.tileWidth)	score -= 100;					
						}
					}
					
					if (score > best) {
						best = score;
						count = 1;
						possible [0] = 6;
					} else if (score == best) {
						possible [count] = 6;
						count++;
					}
				}
				
				if (game.isEmpty (col - 1, row)) {
					int score = 200 + scoreCell (cell [0] - game.tileWidth, cell [1]);
					if (direction == 5)	score -= 100;
					if (cell[0] - px < -game.tileWidth * 2) score -= 100;
					else {
						if (kind == 1) {
							if (cell[0] - px < game.tileWidth*2 && py <= cell[1] + game.tileHalfHeight && py >= cell[1] - game.tileHalfHeight)	score -= 100;
						} else {
							if (cell[0] - px <= game.tileWidth*2 + game.tileHalfWidth && py <= cell[1] + game.tileHeight && py >= cell[1] - game.tileHeight)	score -= 100;
						}
					}
					
					if (score > best) {
						best = score;
						count = 1;
						possible [0] = 2;
					} else if (score == best) {
						possible [count] = 2;
						count++;
					}
				}
				
				if (game.isEmpty (col + 1, row)) {
					int score = 200 + scoreCell (cell [0] + game.tileWidth, cell [1]);
					if (direction == 2)	score -= 100;
					if (px - cell[0] < -game.tileWidth * 2) score -= 100;
					else {
						if (kind == 1) {
							if (px - cell[0] < game.tileWidth*2 && py <= cell[1] + game.tileHalfHeight && py >= cell[1] - game.tileHalfHeight)	score -= 100;
						} else {
							if (px - cell[0] <= game.tileWidth*2 + game.tileHalfWidth && py <= cell[1] + game.tileHeight && py >= cell[1] - game.tileHeight)	score -= 100;
						}
					}
					
					if (score > best) {
						best = score;
						count = 1;
						possible [0] = 5;
					} else if (score == best) {
						possible [count] = 5;
						count++;
					}
				}

				if (count == 1) {					
					move (possible [0]);
				} else {					
					// Ties are broken at random among the first count entries.
					move (possible[Math.abs (game.random.nextInt()) % count]);
				}
			} else {
				// Mid-tile: keep going the same way.
				move (direction);
			}
			break;
		case 2:
		// States 2 and 3 skip the decision; move advances the death animation or does nothing.
		default:
			move (direction);
			break;
		}
	}
	
	// -10000 if an exploding bomb covers the point, otherwise the lowest start time of the bombs there relative to now (at most 0)
	public int scoreCell (int x, int y) {
		// Example: bombs covering the point that started 1200 and 300 ticks ago give -1200, the
		// one nearest to exploding. With no bomb there, the result is 0.
		int shortestDelta = 0;
		
		for (int i = 0; i < game.bombs.size(); i++) {
			Bomb b = (Bomb)game.bombs.elementAt (i);
			if (b.overlapsPoint (x, y)) { 
				// A non-zero bomb state means it is exploding, which outweighs any timer score.
				if (b.state != 0) return -10000;
				
				int delta = (int)(b.startTime - game.elapsedTicks);
				if (delta <= shortestDelta) shortestDelta = delta;
			}

		}	
		
		return shortestDelta;
	}
	
	public void move (int direction) {
		
		switch (this.state) {		
		case 0:
		case 1:
			// Visibility flips on every call to make the blink. After 2500 ticks the actor is
			// vulnerable again.
			if (this.state == 1) {
				visible = !visible;
				if (game.elapsedTicks - stateTime >= 2500) {
					visible = true;
					this.state = 0;
					stateTime = game.elapsedTicks;
				}
			}
			
			switch (direction) {
			case 1:
				// Aligned on both axes: step only if the next tile exists and isEmpty accepts it.
				if (pos[0] % game.defaultWidth == 0) {
					if (pos[1] % game.defaultHeight == 0) {
						int tx = cell [0] / game.tileWidth; 
						int ty = cell [1] / game.tileHeight - 1;
						
						if (ty >= 0 && game.isEmpty (tx, ty)) {
							pos[1] -= speed;
						}
					} else {
						// Already between tiles, so finish the step. collectItem fires only when
						// this step lands exactly on the boundary, which needs offsets that move
						// in whole multiples of speed.
						int offsetY = pos[1] % game.defaultHeight;
						pos[1] -= speed;
						if (offsetY == speed) {
							game.collectItem (this, pos[0] / game.defaultWidth, pos[1] / game.defaultHeight);
						}
					}
				} else {
					// Off-axis: if the tile ahead of the current column is free, slide back toward
					// it; otherwise slide toward the next column when its tile ahead is free.
					// Items are collected once the slide reaches alignment.
					int offsetX = pos[0] % game.defaultWidth;
					int tx = cell [0] / game.tileWidth; 
					int ty = cell [1] / game.tileHeight - 1;
					
					if (ty >= 0) {
						if (game.isEmpty (tx, ty)) {
							pos [0] -= speed;
							if (offsetX == speed)
								game.collectItem (this, tx, ty + 1);
						} else if (game.isEmpty (tx + 1, ty)) {
							pos [0] += speed;
							if (offsetX == game.defaultWidth - speed)
								game.collectItem (this, tx + 1, ty + 1);
						}
					}
				}
				
				// Walking frames alternate 1 and 2. The switch interval is (250 / speed) * 10 ms:
				// speed 20 gives 120 ms, and the default speed 1 gives 2500 ms.
				if (this.direction != 1) {
					this.frame = 1;
					frameTime = System.currentTimeMillis ();
				} else if (System.currentTimeMillis () - frameTime > (250 / speed) * 10) {
					this.frame = (byte)(this.frame % 2 + 1);
					frameTime = System.currentTimeMillis ();
				}
				
				this.direction = 1;
				break;
			case 2:
				if (pos[1] % game.defaultHeight == 0) {
					if (pos[0] % game.defaultWidth == 0) {
						int tx = cell [0] / game.tileWidth - 1; 
						int ty = cell [1] / game.tileHeight;
						
						if (tx >= 0 && game.isEmpty (tx, ty)) {
							pos[0] -= speed;
						}
					} else {
						int offsetX = pos[0] % game.defaultWidth;
						pos[0] -= speed;
						if (offsetX == speed) {
							game.collectItem (this, pos[0] / game.defaultWidth, pos[1] / game.defaultHeight);
						}
					}
				} else {
					int offsetY = pos[1] % game.defaultHeight;
					int tx = cell [0] / game.tileWidth - 1; 
					int ty = cell [1] / game.tileHeight;
					
					if (tx >= 0) {
						if (game.isEmpty (tx, ty)) {
							pos [1] -= speed;
							if (offsetY == speed)
								game.collectItem (this, tx + 1, ty);
						} else if (game.isEmpty (tx, ty + 1)) {
							pos [1] += speed;
							if (offsetY == game.defaultHeight - speed)
								game.collectItem (this, tx + 1, ty + 1);
						}
					}
				}
				
				if (this.direction != 2) {
					this.frame = 7;
					frameTime = System.currentTimeMillis ();
				}
								
				if (System.currentTimeMillis () - frameTime > (250 / speed) * 10) {
					// Alternates frames 7 and 8; right uses 10 and 11, and down uses 4 and 5, in
					// the same way.
					this.frame = (byte)((this.frame - 6) % 2 + 7);
					frameTime = System.currentTimeMillis ();
				}
				
				this.direction = 2;
				break;
			case 5:
				if (pos[1] % game.defaultHeight == 0) {
					if (pos[0] % game.defaultWidth == 0) {
						int tx = cell [0] / game.tileWidth + 1; 
						int ty = cell [1] / game.tileHeight;
						
						if (tx < game.levelCols && game.isEmpty (tx, ty)) {
							pos[0] += speed;
						}
					} else {
						int offsetX = pos[0] % game.defaultWidth;
						pos[0] += speed;
						if (offsetX == game.defaultWidth - speed) {
							game.collectItem (this, pos[0] / game.defaultWidth, pos[1] / game.defaultHeight);
						}
					}
				} else {
					int offsetY = pos[1] % game.defaultHeight;
					int tx = cell [0] / game.tileWidth + 1;
					int ty = cell [1] / game.tileHeight;
					
					if (tx < game.levelCols) {
						if (game.isEmpty (tx, ty)) {
							pos [1] -= speed;
							if (offsetY == speed)
								game.collectItem (this, tx - 1, ty);
						} else if (game.isEmpty (tx, ty + 1)) {
							pos [1] += speed;
							if (offsetY == game.defaultHeight - speed)
								game.collectItem (this, tx - 1, ty + 1);
						}
					}
				}
				
				if (this.direction != 5) {
					this.frame = 10;
					frameTime = System.currentTimeMillis ();
				}
								
				if (System.currentTimeMillis () - frameTime > (250 / speed) * 10) {
					this.frame = (byte)((this.frame - 9) % 2 + 10);
					frameTime = System.currentTimeMillis ();
				}
				
				this.direction = 5;
				break;
			case 6:
				if (pos[0] % game.defaultWidth == 0) {
					if (pos[1] % game.defaultHeight == 0) {
						int tx = cell [0] / game.tileWidth; 
						int ty = cell [1] / game.tileHeight + 1;
						
						if (ty < game.levelRows && game.isEmpty (tx, ty)) {
							pos[1] += speed;
						}
					} else {
						int offsetY = pos[1] % game.defaultHeight;
						pos[1] += speed;
						if (offsetY == game.defaultHeight - speed) {
							game.collectItem (this, pos[0] / game.defaultWidth, pos[1] / game.defaultHeight);
						}
					}
				} else {
					int offsetX = pos[0] % game.defaultWidth;
					int tx = cell [0] / game.tileWidth; 
					int ty = cell [1] / game.tileHeight + 1;
					
					if (ty < game.levelRows) {
						if (game.isEmpty (tx, ty)) {
							pos [0] -= speed;
							if (offsetX == speed)
								game.collectItem (this, tx, ty - 1);
						} else if (game.isEmpty (tx + 1, ty)) {
							pos [0] += speed;
							if (offsetX == game.defaultWidth - speed)
								game.collectItem (this, tx + 1, ty - 1);
						}
					}
				}
				
				if (this.direction != 6) {
					this.frame = 4;
					frameTime = System.currentTimeMillis ();
				}
								
				if (System.currentTimeMillis () - frameTime > (250 / speed) * 10) {
					this.frame = (byte)((this.frame - 3) % 2 + 4);
					frameTime = System.currentTimeMillis ();
				}
				
				this.direction = 6;
				break;
			// The bomb goes on the tile the actor mostly covers along its facing axis: the current
			// tile if under half a tile in, else the next one. It needs cellFree and a level tile
			// below 39. The facing direction is kept.
			case 8:
				int tx = cell [0] / game.tileWidth; 
				int ty = cell [1] / game.tileHeight;
				
				switch (this.direction) {
				case 5:
					if (cell [0] % game.tileWidth < game.tileHalfWidth) {
						if (game.cellFree [tx][ty] && game.levelTiles [tx][ty] < 39) {
							new Bomb (this, tx, ty, range);
						}
					} else {
						if (game.cellFree [tx + 1][ty] && game.levelTiles [tx + 1][ty] < 39) {
							new Bomb (this, tx + 1, ty, range);
						}
					}
					break;
				case 2:
					if (cell [0] % game.tileWidth < game.tileHalfWidth) {
						if (game.cellFree [tx][ty] && game.levelTiles [tx][ty] < 39) {
							new Bomb (this, tx, ty, range);
						}
					} else {
						if (game.cellFree [tx + 1][ty] && game.levelTiles [tx + 1][ty] < 39) {
							new Bomb (this, tx + 1, ty, range);
						}
					}
					break;
				case 1:
				case 6:
					if (cell [1] % game.tileHeight < game.tileHalfHeight) {
						if (game.cellFree [tx][ty] && game.levelTiles [tx][ty] < 39) {
							new Bomb (this, tx, ty, range);
						}
					} else {
						if (game.cellFree [tx][ty + 1] && game.levelTiles [tx][ty + 1] < 39) {
							new Bomb (this, tx, ty + 1, range);
						}
					}
					break;
				}
				break;
			// Any other code, including think's -1, only shows the idle frame for the current
			// facing.
			default:
				switch (this.direction) {
				case 1:
					this.frame = 0;
					break;
				case 2:
					this.frame = 6;
					break;
				case 5:
					this.frame = 9;
					break;
				case 6:
					this.frame = 3;
					break;
				}
				break;
			}
			
			// Kind 0 scrolls the map by the pixel change, measured against the old cell before
			// overwriting it.
			if (kind == 0) {
				int ix, iy;
				ix = pos [0] / 10;
				iy = pos [1] / 10;
				int dx = ix - cell [0];
				int dy = iy - cell [1];
				
				if (dx < 0) game.scrollLeft (-dx);
				else if (dx > 0) game.scrollRight (dx);
				
				if (dy < 0) game.scrollUp (-dy);
				else if (dy > 0) game.scrollDown (dy);
				
				cell [0] = ix;
				cell [1] = iy;
			} else {
				cell [0] = pos [0] / 10;
				cell [1] = pos [1] / 10;
			}
			
			break;
		case 2:
			// Advances one death frame every 500 ticks, then enters state 3 and holds the last
			// frame.
			if (game.elapsedTicks - stateTime > 500) {
				frame++;
				if (frame >= game.actorFrames [kind].length) {
					this.state = 3;
					frame--;
				}
				stateTime = game.elapsedTicks;
			}
			break;
		default:
			break;
		}
	}
	
	public void paint (Graphics g) {
		// Hidden on the off half of the blink.
		if (!visible) return;
		game.actorFrames [kind][this.frame].draw (g, this.cell[0] + game.mapOffsetX, this.cell[1] + game.mapOffsetY);
	}
	
	/**
	 * Each hit takes one of the lives; reaching zero starts the dying animation at frame 12,
	 * otherwise grants invulnerability.
	 */
	public void countdown() {
		// Only state 0 takes damage, so hits while blinking or dying are ignored.
		if (state == 0) {
			lives--;
			if (lives <= 0) {
				game.playSound (3, 1);
				state = 2;
				frame = 12;
				if (kind == 0) game.vibrate (500);
			} else {
				state = 1;
				if (kind == 0) {
					game.hudDirty = true;
					game.vibrate (100);
				}
			}
			stateTime = game.elapsedTicks;
		}
	}
	
	public byte countBombs () {
		byte bombs = 0;
		
		for (int i = 0; i < game.bombs.size (); i++) {
			Bomb b = (Bomb)game.bombs.elementAt (i);
			if (b.owner == this) bombs++;
		}
		
		// The result is the count of this actor's bombs in game.bombs plus maxBombs.
		return (byte)(bombs + maxBombs);
	}
}
