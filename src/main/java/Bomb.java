/**
 * Places a bomb on the level grid, runs a fuse, then explodes in a cross along the bomb's row and
 * column, drawing blast tiles straight into game.levelTiles. The constructor takes one of the
 * owner's bomb slots, registers the bomb in game.bombs and computes pixel limits. update, called
 * repeatedly, animates the fuse and calls detonate after 3000 ticks; detonate redraws the arms,
 * recomputes the limits, sets off bombs in the path and restarts the clock. After 400 more ticks
 * update restores the floor, clears breakable end cells, returns the slot and unregisters the
 * bomb. hitBy tests actors against the limits meanwhile.
 */
public class Bomb
{
    // Static
    private static GameCanvas game;
    
    // State
    public Actor owner;
    /**
     * update dispatches on this value, detonate sets it to 1, and chained detonation only triggers
     * bombs still at 0.
     */
    public byte state = 0;     // 0 = normal, 1 detonating

    public int pixelX, pixelY; // Position (pixels)
    public int cellX, cellY;   // Position (cells)
    /**
     * While the fuse runs it cycles 0, 1, 2 over tiles 22-24; while exploding it toggles between 0
     * and 7.
     */
    public byte frame = 0;     // Animation frame
    /**
     * detonate resets this, so in state 1 it is the detonation time that the 400-tick cleanup
     * counts from.
     */
    public long startTime;     // Time bomb was placed
    public long lastFrameTime; // Time of last frame change
    /**
     * How many cells an arm may reach past the bomb; a free cell at exactly this distance ends the
     * arm and stays inside the blast.
     */
    public int range;          // Range of explosion
   
    /**
     * Pixel bounds of the blast. The top and left values are inclusive; the bottom and right values
     * are exclusive.
     */
    public int topLimit    = 0;
    public int bottomLimit = 0;
    public int leftLimit   = 0;
    public int rightLimit  = 0;
    
    // Set static GameCanvas reference
    public static void setGame(GameCanvas newGame)
    {
        game = newGame;
    }

    // Bomb constructor
    public Bomb(Actor owner, int cx, int cy, int range)
    {
        // With no slot left the constructor does nothing, so the object is not added to game.bombs
        // and keeps default fields.
        if(owner.maxBombs > 0)
        {
            this.owner = owner;
            this.range = range;
            this.cellX = cx;
            this.cellY = cy;
            // Example: cell 5 with 16-pixel tiles gives pixel 80.
            pixelX     = this.cellX * game.tileWidth;
            pixelY     = this.cellY * game.tileHeight;
            frame      = 0;
            owner.maxBombs--;
            game.bombs.addElement(this);
            // Tile 22 is the first fuse frame, and detonate treats tiles 22-24 as a live bomb when
            // chaining; cellFree false blocks the cell.
            game.levelTiles[cx][cy] = 22;
            game.cellFree[cx][cy]  = false;

            // i is shared by the four scans and its final value becomes each limit.
            int i;

            // Determine limits
            for(i = cy - 1; i >= 0; i--)
            {
                // Stop if solid tile
                if(game.isBreakable(cx, i) || (game.cellFree[cx][i] && (cy - i >= range)))
                    break;
                
                // Stop if covered cell
                else if(!game.isFreeCell(cx, i))
                {
                    // Stepping i back keeps the covered cell outside the blast, while a breakable
                    // cell or the free cell at full range stays inside.
                    i++;
                    break;
                }
            }
            
            // Example with tileHeight 16, cy 5, range 2 and free cells above: row 4 passes, row 3
            // is at distance 2 and ends the scan, so topLimit is 48. If no stop is met, i ends at
            // -1 and the limit is minus one tile.
            topLimit = i * game.tileHeight;
            
            for(i = cy + 1; i < game.levelRows; i++)
            {
                // Stop if solid tile
                if(game.isBreakable(cx, i) || (game.cellFree[cx][i] && (i - cy >= range)))
                {
                    // The bottom and right scans are mirrored: because these limits are exclusive,
                    // the stopping cell is kept inside by stepping i past it, while a covered cell
                    // is left out by breaking at it.
                    i++;
                    break;
                }
                
                // Stop if covered cell
                else if(!game.isFreeCell(cx, i))
                    break;
            }
            
            // If the scan runs off the grid, i is levelRows and the limit is the bottom edge of
            // the level.
            bottomLimit = i * game.tileHeight;
            
            for(i = cx - 1; i >= 0; i--)
            {
                // Stop if solid tile
                if(game.isBreakable(i, cy) || (game.cellFree[i][cy] && (cx - i >= range)))
                    break;
                
                // Stop if covered cell
                else if(!game.isFreeCell(i, cy))
                {
                    i++;
                    break;
                }
            }
            
            leftLimit = i * game.tileWidth;
            
            for(i = cx + 1; i < game.levelCols; i++)
            {
                // Stop if solid tile
                if(game.isBreakable(i, cy) || (game.cellFree[i][cy] && (i - cx >= range)))
                {
                    i++;
                    break;
                }
                
                // Stop if covered cell
                else if(!game.isFreeCell(i, cy))
                    break;
            }
            
            rightLimit = i * game.tileWidth;
            
            // detonate overwrites all four limits when the bomb goes off, so these values hold
            // only during the fuse. elapsedTicks is the shared clock every timing check subtracts
            // from.
            startTime = GameCanvas.elapsedTicks;
            lastFrameTime = startTime;
        }
    }
    
    // Update bomb
    public void update()
    {
        // State 0 runs the fuse; state 1 runs the blast animation and then its cleanup.
        switch(state)
        {
            case 0: // Normal
            {
                // Detonate if time's up
                if(GameCanvas.elapsedTicks - startTime >= 3000)
                {
                    GameCanvas.playSound(2, 1);
                    // Skip value -1 matches none of the arm codes, so a bomb whose fuse runs out
                    // fires all four arms.
                    detonate(-1);
                }
                
                // Otherwise animate
                else if(GameCanvas.elapsedTicks - lastFrameTime >= 300)
                {
                    // Every 300 ticks the frame steps 0, 1, 2 and repeats, so the tile runs 22,
                    // 23, 24.
                    frame++;
                    frame %= 3;
                    game.levelTiles[cellX][cellY] = (byte) (22 + frame);
                    lastFrameTime = GameCanvas.elapsedTicks;
                }
                
                break;
            }
            
            case 1: // Exploding
            {
                // Get time
                long elapsedTime = GameCanvas.elapsedTicks - startTime;
                int i;
                
                // Clean up
                if(elapsedTime >= 400)
                {
                    // Replace tiles
                    game.setFloorTile(cellX, cellY);
                    // Each restore walk starts one cell from the bomb and moves one tile in pixels
                    // and cells together, stopping at the limit, at a cell that is not free, or at
                    // the range end, the same stops detonate used when drawing.
                    i = pixelY - game.tileHeight;
                    int j;
                    
                    for(j = cellY - 1; i >= topLimit; j--, i -= game.tileHeight)
                    {
                        if(game.isFreeCell(cellX, j))
                        {
                            game.setFloorTile(cellX, j);
                            
                            if(cellY - j >= range)
                                break;
                        }
                        
                        else
                            break;
                    }
                    
                    i = pixelY + game.tileHeight;
                    
                    for(j = cellY + 1; i < bottomLimit; j++, i += game.tileHeight)
                    {
                        if(game.isFreeCell(cellX, j))
                        {
                            game.setFloorTile(cellX, j);
                            
                            if(j - cellY >= range)
                                break;   
                        }
                        
                        else
                            break;
                    }
                    
                    i = pixelX - game.tileWidth;
                    
                    for(j = cellX - 1; i >= leftLimit; j--, i -= game.tileWidth)
                    {
                        if(game.isFreeCell(j, cellY))
                        {
                            game.setFloorTile(j, cellY);
                            
                            if(cellX - j >= range)
                                break;
                        }
                        
                        else
                            break;
                    }
                    
                    i = pixelX + game.tileWidth;
                    
                    for(j = cellX + 1; i < rightLimit; j++, i += game.tileWidth)
                    {
                        if(game.isFreeCell(j, cellY))
                        {
                            game.setFloorTile(j, cellY);
                            
                            if(j - cellX >= range)
                                break;
                        }
                        
                        else
                            break;
                    }
                    
                    // Clear the solid cells at the ends of the blast
                    i = (topLimit / game.tileHeight);
                    
                    // topLimit / tileHeight is the row of the cell the up arm ended on; clearCell
                    // runs only if that cell still tests as breakable.
                    if(game.isBreakable(cellX, i))
                        game.clearCell(cellX, i);
                    
                    // bottomLimit is exclusive, so the last blasted row is one below it. For
                    // example, with tileHeight 16 and bottomLimit 128, that row is 7.
                    i = (bottomLimit / game.tileHeight) - 1;
                    
                    if(game.isBreakable(cellX, i))
                        game.clearCell(cellX, i);
                    
                    i = (leftLimit / game.tileWidth);
                    
                    if(game.isBreakable(i, cellY))
                        game.clearCell(i, cellY);
                    
                    i = (rightLimit / game.tileWidth) - 1;
                    
                    if(game.isBreakable(i, cellY))
                        game.clearCell(i, cellY);
                    
                    // End
                    owner.maxBombs++;
                    game.bombs.removeElement(this);
                }
                
                else
                {
                    // Animate
                    if(elapsedTime % 100 == 0)
                    {
                        // This branch runs only when elapsedTime is an exact multiple of 100.
                        // frame is 1 after detonate, so the toggle gives 0, then 7, 0 and so on;
                        // each blast tile therefore alternates with the tile seven places on, e.g.
                        // 29 and 36.
                        frame = (byte) (frame == 0 ? 7 : 0);
                        game.levelTiles[cellX][cellY] = (byte) (25 + frame);
                        // Tile bases match detonate: 27 and 28 for the up and down ends, 29 for
                        // vertical middles, 30 and 31 for the left and right ends, 26 for
                        // horizontal middles.
                        i = pixelY - game.tileHeight;
                        int j;
                        
                        for(j = cellY - 1; i >= topLimit; j--, i -= game.tileHeight)
                        {
                            if(game.isFreeCell(cellX, j))
                            {
                                if(cellY - j >= range)
                                {
                                    game.levelTiles[cellX][j] = (byte) (27 + frame);
                                    break;
                                }
                                
                                else
                                   game.levelTiles[cellX][j] = (byte) (29 + frame);
                            }
                            
                            else
                                break;
                        }
                        
                        i = pixelY + game.tileHeight;
                        
                        for(j = cellY + 1; i < bottomLimit; j++, i += game.tileHeight)
                        {
                            if(game.isFreeCell(cellX, j))
                            {
                                if(j - cellY >= range)
                                {
                                    game.levelTiles[cellX][j] = (byte) (28 + frame);
                                    break;   
                                }
                                
                                else
                                    game.levelTiles[cellX][j] = (byte) (29 + frame);
                            }
                            
                            else
                                break;
                        }
                        
                        i = pixelX - game.tileWidth;
                        
                        for(j = cellX - 1; i >= leftLimit; j--, i -= game.tileWidth)
                        {
                            if(game.isFreeCell(j, cellY))
                            {
                                if(cellX - j >= range)
                                {
                                    game.levelTiles[j][cellY] = (byte) (30 + frame);
                                    break;
                                }
                                
                                else
                                    game.levelTiles[j][cellY] = (byte) (26 + frame);
                            }
                            
                            else
                                break;
                        }
                        
                        i = pixelX + game.tileWidth;
                        
                        for(j = cellX + 1; i < rightLimit; j++, i += game.tileWidth)
                        {
                            if(game.isFreeCell(j, cellY))
                            {
                                if(j - cellX >= range)
                                {
                                    game.levelTiles[j][cellY] = (byte) (31 + frame);
                                    break;
                                }
                                
                                else
                                    game.levelTiles[j][cellY] = (byte) (26 + frame);
                            }
                            
                            else
                                break;
                        }  
                    }
                    
                    // Animate the solid cells at the ends of the blast
                    if(elapsedTime % 150 == 0)
                    {
                        // Example: at 150 ticks tile is 1 and the end cells show 18, at 300 they
                        // show 19, following the 17 detonate set; cleanup at 400 clears them. Like
                        // the block above, this needs elapsedTime to land exactly on a multiple.
                        int tile = (int) elapsedTime / 150;
                        i = (topLimit / game.tileHeight);
                        
                        if(game.isBreakable(cellX, i))
                            game.levelTiles[cellX][i] = (byte) (16 + tile + 1);
                        
                        i = (bottomLimit / game.tileHeight) - 1;
                        
                        if(game.isBreakable(cellX, i))
                            game.levelTiles[cellX][i] = (byte) (16 + tile + 1);
                        
                        i = (leftLimit / game.tileWidth);
                        
                        if(game.isBreakable(i, cellY))
                            game.levelTiles[i][cellY] = (byte) (16 + tile + 1);
                        
                        i = (rightLimit / game.tileWidth) - 1;
                        
                        if(game.isBreakable(i, cellY))
                            game.levelTiles[i][cellY] = (byte) (16 + tile + 1);
                    }
                }
                
                break;
            }
        }
    }
    
    // Detonate bomb; stops at solid cells and sets off linked bombs
    public void detonate(int skip)
    { 
        // Set explosion frame
        frame = 1;
        state = 1;
        game.levelTiles[cellX][cellY] = 25;
        // i walks the cells and j tracks the matching pixel edge; each arm's final j sets its
        // limit.
        int i, j;
        
        // Replace tiles
        j = pixelY;

        // Up
        if(skip != 1)
        {
            // skip names the arm pointing back at the bomb that set this one off: 1 up, 6 down, 2
            // left, 5 right. A skipped arm leaves j at the bomb's own pixel edge, so that limit
            // collapses onto the bomb cell.
            i = cellY;
            
            while(i >= 0)
            {
                i--;
                j -= game.tileHeight;

                // Stop if solid tile
                if(game.isBreakable(cellX, i))
                {
                    // j stays on the breakable cell, so it falls inside the blast; tile 17 is its
                    // first crumble frame and the cell is marked not free.
                    game.levelTiles[cellX][i] = 17;
                    game.cellFree[cellX][i] = false;
                    break;
                }

                // Stop if linked bomb
                else if(game.levelTiles[cellX][i] >= 22 && game.levelTiles[cellX][i] <= 24)
                {
                    // Tiles 22-24 are fuse frames, so this finds a bomb still counting down; j
                    // steps back so this blast stops short of it.
                    Bomb link = game.findBomb(cellX, i);
                    // The state check keeps a bomb that is already exploding from being set off
                    // again; detonate(6) skips the linked bomb's down arm, the one pointing back
                    // here.
                    if(link.state == 0)
                        link.detonate(6);
                    j += game.tileHeight;
                    break;
                }

                // Stop if covered cell
                else if(!game.isFreeCell(cellX, i))
                {
                    j += game.tileHeight;
                    break;
                }

                // Draw tile
                else if(cellY - i >= range)
                {
                    // At full range the up arm ends with tile 27; cells before it get 29.
                    game.levelTiles[cellX][i] = 27;
                    break;
                }

                else
                    game.levelTiles[cellX][i] = 29;
            }
        }
        
        // Set limit
        topLimit = j;
        j = pixelY;
        
        // Down
        if(skip != 6)
        {
            i = cellY;

            while(i < game.levelRows)
            {
                i++;
                j += game.tileHeight;

                // Stop if solid tile
                if(game.isBreakable(cellX, i))
                {
                    game.levelTiles[cellX][i] = 17;
                    game.cellFree[cellX][i] = false;
                    break;
                }

                // Stop if linked bomb
                else if(game.levelTiles[cellX][i] >= 22 && game.levelTiles[cellX][i] <= 24)
                {
                    Bomb link = game.findBomb(cellX, i);
                    if(link.state == 0)
                        link.detonate(1);
                    j -= game.tileHeight;
                    break;
                }

                // Stop if covered cell
                else if(!game.isFreeCell(cellX, i))
                {
                    j -= game.tileHeight;
                    break;
                }

                // Draw tile
                else if(i - cellY >= range)
                {
                    // Example: pixelY 80, tileHeight 16, range 2: row 6 gets 29, row 7 gets 28
                    // with j at 112, and adding one tile gives an exclusive bottomLimit of 128.
                    game.levelTiles[cellX][i] = 28;
                    break;
                }

                else
                    game.levelTiles[cellX][i] = 29;
            }
        }
        
        // Set limit
        bottomLimit = j + game.tileHeight;
        j = pixelX;
        
        // Left
        if(skip != 2)
        {
            i = cellX;

            while(i >= 0)
            {
                i--;
                j -= game.tileWidth;

                // Stop if solid tile
                if(game.isBreakable(i, cellY))
                {
                    game.levelTiles[i][cellY] = 17;
                    game.cellFree[i][cellY] = false;
                    break;
                }

                // Stop if linked bomb
                else if(game.levelTiles[i][cellY] >= 22 && game.levelTiles[i][cellY] <= 24)
                {
                    Bomb link = game.findBomb(i, cellY);
                    if(link.state == 0)
                        link.detonate(5);
                    j += game.tileWidth;
                    break;
                }

                // Stop if covered cell
                else if(!game.isFreeCell(i, cellY))
                {
                    j += game.tileWidth;
                    break;
                }

                // Draw tile
                else if(cellX - i >= range)
                {
                    // Horizontal arms use 30 for the left end and 26 for middle cells.
                    game.levelTiles[i][cellY] = 30;
                    break;
                }

                else
                    game.levelTiles[i][cellY] = 26;
            }
        }
        
        // Set limit
        leftLimit = j;
        j = pixelX;
        
        // Right
        if(skip != 5)
        {
            i = cellX;

            while(i < game.levelCols)
            {
                i++;
                j += game.tileWidth;

                // Stop if solid tile
                if(game.isBreakable(i, cellY))
                {
                    game.levelTiles[i][cellY] = 17;
                    game.cellFree[i][cellY] = false;
                    break;
                }

                // Stop if linked bomb
                else if(game.levelTiles[i][cellY] >= 22 && game.levelTiles[i][cellY] <= 24)
                {
                    Bomb link = game.findBomb(i, cellY);
                    if(link.state == 0)
                        link.detonate(2);
                    j -= game.tileWidth;
                    break;
                }

                // Stop if covered cell
                else if(!game.isFreeCell(i, cellY))
                {
                    j -= game.tileWidth;
                    break;
                }

                // Draw tile
                else if(i - cellX >= range)
                {
                    game.levelTiles[i][cellY] = 31;
                    break;
                }

                else
                    game.levelTiles[i][cellY] = 26;
            }
        }
        
        // Set limit
        rightLimit = j + game.tileWidth;
        // Restarting the clock makes the 100- and 150-tick animation and the 400-tick cleanup
        // count from detonation, also for bombs set off by a chain at the same tick.
        startTime = GameCanvas.elapsedTicks;
    }
    
    // Check if point is within the explosion
    public boolean overlapsPoint(int x, int y)
    {
        // (x, y) is the top-left pixel of a tile-sized box shrunk by 4 pixels per side. The first
        // four tests overlap it with the blast's bounding box; the last two require it to lie in
        // the bomb's column band or row band, cutting away the box corners so only the cross hits.
        // Example with 16-pixel tiles and pixelX 80: x 70 gives 74 < 96 and 82 > 80, so the column
        // band matches.
        if(x + 4 < rightLimit && x + game.tileWidth - 4 > leftLimit &&
           y + 4 < bottomLimit && y + game.tileHeight - 4 > topLimit &&
           ((x + 4 < pixelX + game.tileWidth && x + game.tileWidth - 4 > pixelX) ||
            (y + 4 < pixelY + game.tileHeight && y + game.tileHeight - 4 > pixelY)))
            return true;

        return false;
    }
    
    // Returns whether a bomb has hit an actor
    public boolean hitBy(Actor actor)
    {
        // Only exploding bombs hit, and only actors in state 0; actor.cell values go in as pixel
        // coordinates, matching the pixel limits.
        if(state == 1 && actor.state == 0)
            return overlapsPoint(actor.cell[0], actor.cell[1]);

        return false;
    }
}
