import javax.microedition.lcdui.Graphics;

/**
 * A screen that types text out one character per tick with word wrap. It scrolls up a pixel per
 * tick once the text fills the area.
 */
public class ScrollingTextBox extends GameScreen {
	// reference to the text we're scrolling
	public String text;
	//the lines of text we've broken our text into to ensure pretty word breaks
    public StringBuffer lines[] = new StringBuffer[1];
    // vertical scroll position and cursor position
    public int scrollOffset = 0;
    public int cursorX;
    public int cursorY;
    
    // positional and rendering data
    public int charIndex = 0;
    public int lineHeight;
    public boolean cursorVisible;
    public boolean drawn = false;
    public long blinkTime;
    public int clipWidth;
    public int clipHeight;
    public int paddingX = 4;
    public int paddingY = 21;
    
    /**
     * The frame and background are painted only once. Each later call repaints just the padded
     * text area.
     */
    public void render (Graphics g) {
            // draw the background if necessary
            if (!drawn) {
            	// set up the clip rectangle
            	g.setClip(0, 0, game.screenWidth, game.screenHeight);
            	g.setColor(0x35, 0x66, 0x34);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(game.watchTopImage, 0, 0, Graphics.TOP
                                | Graphics.LEFT);
                g.drawImage(game.watchBottomImage, 0, game.screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                drawn = true;
            }
            
            //clear the text area and clip to it, taking padding into account
            g.setColor(0x35, 0x66, 0x34);
            g.fillRect(0, paddingY, game.screenWidth, clipHeight);  
            g.setClip(paddingX, paddingY, clipWidth, clipHeight);
            
            //select font and text color
            g.setFont(game.smallFont);
            g.setColor(0x6b, 0xf7, 0x00);

            // scrollOffset moves every line up together, so a partly scrolled top line is cut off
            // by the clip.
            int renderY = -scrollOffset + paddingY;
            for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i].toString(), paddingX, renderY, Graphics.TOP | Graphics.LEFT);
                    renderY += lineHeight;
            } 
            //draw the blinking green cursor
            if (cursorVisible) {
                    // The cursor is lineHeight - 3 pixels tall, which equals the font height
                    // because lineHeight adds 3 to it.
                    g.fillRect(cursorX + paddingX, cursorY + paddingY, 5, lineHeight - 3);
            }
    }

    public ScrollingTextBox(String text) {
            this.text = text;
            // init positional data
            cursorX = 0;
            cursorY = 0;
            lineHeight = (game.smallFont.getHeight() + 3);
    }

    /**
     * Starting a fresh empty line here means charIndex keeps counting from where it was, while the
     * lines start empty each time.
     */
    public void resume() {
            //init line storage
            lines[0] = new StringBuffer();
            //init rendering data
            clipWidth = game.screenWidth - paddingX * 2;
            clipHeight = game.screenHeight - paddingY * 2;
            game.drawMap = false;
            //init blink timer
            blinkTime = System.currentTimeMillis();
            GameCanvas.playSound(1, 1);
    }

    /**
     * Each tick can scroll, blink the cursor, type one character and check for a key, in that
     * order.
     */
    public void update () {
            //vertical scrolling: once the cursor reaches the bottom of the text area, scroll up a pixel per tick
            if (cursorY >= (game.screenHeight - lineHeight - paddingY * 2)) {
                    scrollOffset++;
                    //once a whole line has scrolled off the top, drop it and reset the offset
                    if (scrollOffset >= lineHeight) {
                            scrollOffset = 0;
                            //remove the first line
                            StringBuffer[] _lines = new StringBuffer[lines.length - 1];
                            for (int i = 0; i < _lines.length; i++) {
                                    _lines[i] = lines[i + 1];
                            }
                            lines = _lines;
                    }
                    // Moves the cursor up one pixel to match the one-pixel scroll, so it stays on
                    // the line being typed.
                    cursorY--;
            }
            //blink the cursor as appropriate
            if (System.currentTimeMillis() - blinkTime >= 100) {
                    cursorVisible = !cursorVisible;
                    blinkTime = System.currentTimeMillis();
            }
            //type out the text one character per tick
            if (charIndex < text.length()) {
                    if (text.charAt(charIndex) == '\n')
                            newLine();
                    else {
                    //dynamic word wrap
                            int nextSpaceIndex = text.indexOf(' ', charIndex);
                            int nextNewlineIndex = text.indexOf('\n', charIndex);
                            // The word ends at whichever comes first, the next space or the next
                            // newline.
                            if (nextNewlineIndex != -1 && (nextSpaceIndex == -1 || nextNewlineIndex < nextSpaceIndex))
                                    nextSpaceIndex = nextNewlineIndex;
                            // next space index will only be -1 for the last word on the page.
                            if (nextSpaceIndex == -1)
                                    nextSpaceIndex = text.length();
                            // check to see if this word, should it be added to the current line, will exceed the
                            // width of the viewing area. if so, add one to the y position and set x back to 0
                            if (cursorX + game.smallFont.stringWidth(text.substring(charIndex,
                                            nextSpaceIndex)) >= clipWidth)
                                    newLine();
                            
                            //transform streaming text into lines
                            lines[lines.length - 1].append(text.charAt(charIndex));
                            // advance the cursor position
                            cursorX += game.smallFont.charWidth(text.charAt(charIndex));
                    }
                    // move on to the next character
                    charIndex++;
            } else {
                    GameCanvas.stopSound(1);
            }
            //when a key is pressed, quit out
            if (game.moveDirection != -1) {
                    GameCanvas.stopSound(1);
                    game.drawMap = true;
                    //stop moving
                    game.moveDirection = -1;
                    //clean up
                    System.gc();
                    //close this screen
                    close();
            }
    }

    /**
     * Grows the array by one line, because the number of lines is not known in advance.
     */
    private void newLine() {
            //append an empty line and move the cursor to its start
            StringBuffer _lines[] = new StringBuffer[lines.length + 1];
            for (int i = 0; i < lines.length; i++)
                    _lines[i] = lines[i];
            _lines[lines.length] = new StringBuffer();
            lines = _lines;
            cursorX = 0;
            cursorY += lineHeight;
    }
}
