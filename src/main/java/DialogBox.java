import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A two-line speech box beside a portrait. It pages forward when a key is pressed or after 8
 * seconds.
 */
public class DialogBox extends GameScreen {
	
    public String pages[];
    public int pageIndex = 0;
    public int pageCount;
    public int faceFrame;
    public boolean arrowVisible = true;
    public boolean showingHint = false;
    public boolean autoAdvance = true;
    public long pageStartTime;
    public long lastHintTime = 0;
    public long lastToggleTime = 0;
    public long lastBlinkTime = 0;

    /**
     * Breaks the text into lines at spaces and newlines, each no wider than the view minus 34
     * pixels for the portrait. A word wider than that is kept whole on its own line.
     */
    public DialogBox (int faceFrame_, String text) {
    	//split the text into lines that fit beside the portrait; each page shows two lines
        faceFrame = faceFrame_;
        Vector splices = new Vector();
        int pageEnd, splice = 0, windowWidth = game.viewWidth - 34, spliceEnd = -1, spliceStart = -1;
        do {
            spliceStart = spliceEnd + 1;
            spliceEnd = text.indexOf('\n', spliceStart);
            pageEnd = spliceStart;
            do {
                splice = pageEnd;
                pageEnd = text.indexOf(' ', pageEnd + 1);
                if (spliceEnd != -1 && (pageEnd == -1 || spliceEnd < pageEnd))
                    pageEnd = spliceEnd;
                if (pageEnd == -1)
                    pageEnd = text.length();
                if (game.smallFont.stringWidth(text.substring(spliceStart, pageEnd)) > windowWidth) {
                    if (splice == spliceStart)
                        spliceEnd = pageEnd;
                    else
                        spliceEnd = splice;
                    break;
                } else if (pageEnd == text.length()) {
                    spliceEnd = pageEnd;
                    break;
                }
            } while (spliceEnd == -1 || spliceEnd > pageEnd);
            splices.addElement(text.substring(spliceStart, spliceEnd));
        } while (spliceEnd != text.length());
        pages = new String[splices.size()];
        // Two lines make one page, rounded up: 5 lines give 3 pages.
        pageCount = splices.size() / 2;
        if (splices.size() % 2 != 0) pageCount++;
        for (int i = 0; i < splices.size(); i++)
            pages[i] = (String) splices.elementAt(i);
    }

    public void resume () {
        pageStartTime = System.currentTimeMillis();
        lastHintTime = pageStartTime;
    }

    /**
     * autoAdvance flips every 200 ms until a page has been shown for 8 s. It then stays false on
     * the last page, which also starts the 3 s hint cycle.
     */
    public void update () {
        // blinking cursor
        if (System.currentTimeMillis() - lastBlinkTime >= 400) {
            arrowVisible = !arrowVisible;
            lastBlinkTime = System.currentTimeMillis();
        }
        // hint
        if (showingHint) {
            if (autoAdvance || System.currentTimeMillis() - lastHintTime >= 100) {
                showingHint = false;
                lastHintTime = System.currentTimeMillis();
            }
        } else if (!autoAdvance && System.currentTimeMillis() - lastHintTime >= 3000) {
            showingHint = true;
            lastHintTime = System.currentTimeMillis();
        }
        // advance page
        if (System.currentTimeMillis() - pageStartTime > 8000) {
            if (pageIndex < pageCount - 1)
                game.moveDirection = 8;
            else autoAdvance = false;
        } else if (System.currentTimeMillis() - lastToggleTime >= 200) {
            autoAdvance = !autoAdvance;
            lastToggleTime = System.currentTimeMillis();
        }
        //on a key press, go to the next page or close after the last one
        if (game.moveDirection != -1) {
            // On the last page a key press closes the box instead of advancing.
            if (pageIndex >= pageCount - 1)
                close();
            else {
                pageIndex++;
                pageStartTime = System.currentTimeMillis();
            }
            //stop moving
            game.moveDirection = -1;
        }
    }

    public void render (Graphics g) {
        //draw the dialog window and face
        int renderY = game.hudY + game.hudHeight - 31;
        g.setClip(game.viewX, renderY, 32, 31);
        if (showingHint)
            g.drawImage(game.portraitsImage, game.viewX - 64, renderY
                    - (faceFrame * 31), Graphics.TOP | Graphics.LEFT);
        else if (autoAdvance)
            g.drawImage(game.portraitsImage, game.viewX - 32, renderY
                    - (faceFrame * 31), Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(game.portraitsImage, game.viewX, renderY
                    - (faceFrame * 31), Graphics.TOP | Graphics.LEFT);
        //reset the clip to the whole screen
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        //draw the window and text
        int textX = game.viewX + 32;
        g.setColor(0xffffff);
        g.fillRect(textX, renderY, //top left corner
                game.viewWidth - 32, 31); //dims
        g.setColor(0);
        g.setFont(game.smallFont);
        for (byte i = 0; i < 2; i++) {
            // Page n shows lines 2n and 2n+1. A missing second line on the final page is skipped.
            int spl = pageIndex * 2 + i;
            if (spl < pages.length) {
                g.drawString(pages[spl], textX + 2, renderY + 4
                        + (game.smallFont.getHeight() + 4) * i, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawRect(textX, renderY, game.viewWidth - 33, 30);
        g.drawLine(0, renderY, 36, renderY);


        if (arrowVisible)
            g.fillRect(game.screenWidth - 5, game.screenHeight - 5,
                    5, 5);
    }

}
