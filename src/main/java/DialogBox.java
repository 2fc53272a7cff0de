/*
 * Shows text beside a talking portrait, two wrapped lines per page. The constructor wraps the text
 * once, and resume starts the page and blink timers. update toggles the arrow, mouth and eyes by
 * elapsed time, and turns any movement input, real or injected after eight seconds, into a page
 * advance or a close. render draws the portrait frame those flags choose, plus the current page's
 * lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogBox extends GameScreen {
	
    public String lines[];
    public int pageIndex = 0;
    public int pageCount;
    public int faceFrame;
    public boolean arrowVisible = true;
    public boolean eyesClosed = false;
    public boolean talking = true;
    public long pageStartTime;
    public long lastEyesTime = 0;
    public long lastTalkTime = 0;
    public long lastArrowTime = 0;

    public DialogBox (int faceFrame, String text) {
    	//split the text into lines that fit beside the portrait; each page shows two lines
        this.faceFrame = faceFrame;
        Vector lineList = new Vector();
        // windowWidth is the view width less the portrait and margins. lineEnd starts at -1 so
        // that the first lineStart is 0.
        int wordEnd, lastWordEnd = 0, windowWidth = game.viewWidth - 34, lineEnd = -1, lineStart = -1;
        do {
            lineStart = lineEnd + 1;
            lineEnd = text.indexOf('\n', lineStart);
            wordEnd = lineStart;
            do {
                lastWordEnd = wordEnd;
                wordEnd = text.indexOf(' ', wordEnd + 1);
                // A newline before the next space ends the current word there, so wrapping stops
                // at that hard break.
                if (lineEnd != -1 && (wordEnd == -1 || lineEnd < wordEnd))
                    wordEnd = lineEnd;
                if (wordEnd == -1)
                    wordEnd = text.length();
                if (game.smallFont.stringWidth(text.substring(lineStart, wordEnd)) > windowWidth) {
                    // A first word that is too wide is kept whole on its own line. Otherwise the
                    // line ends before the word that overflowed, and the next line starts one past
                    // it, which skips the space.
                    if (lastWordEnd == lineStart)
                        lineEnd = wordEnd;
                    else
                        lineEnd = lastWordEnd;
                    break;
                } else if (wordEnd == text.length()) {
                    lineEnd = wordEnd;
                    break;
                }
            } while (lineEnd == -1 || lineEnd > wordEnd);
            lineList.addElement(text.substring(lineStart, lineEnd));
        } while (lineEnd != text.length());
        lines = new String[lineList.size()];
        // Rounds up: five lines give 5 / 2 = 2, plus 1, for three pages. Empty text still gives
        // one empty line and one page.
        pageCount = lineList.size() / 2;
        if (lineList.size() % 2 != 0) pageCount++;
        for (int i = 0; i < lineList.size(); i++)
            lines[i] = (String) lineList.elementAt(i);
    }

    public void resume () {
        pageStartTime = System.currentTimeMillis();
        lastEyesTime = pageStartTime;
    }

    /**
     * talking flips every 200 ms until a page has been shown for 8 s. It then stays false on
     * the last page, which also starts the 3 s blink cycle.
     */
    public void update () {
        // blinking cursor
        if (System.currentTimeMillis() - lastArrowTime >= 400) {
            arrowVisible = !arrowVisible;
            lastArrowTime = System.currentTimeMillis();
        }
        // portrait blink
        if (eyesClosed) {
            // Closed eyes reopen after 100 ms, or at once if talking resumes.
            if (talking || System.currentTimeMillis() - lastEyesTime >= 100) {
                eyesClosed = false;
                lastEyesTime = System.currentTimeMillis();
            }
        } else if (!talking && System.currentTimeMillis() - lastEyesTime >= 3000) {
            eyesClosed = true;
            lastEyesTime = System.currentTimeMillis();
        }
        // advance page
        if (System.currentTimeMillis() - pageStartTime > 8000) {
            // Setting moveDirection makes the input check below advance the page as if a key were
            // pressed.
            if (pageIndex < pageCount - 1)
                game.moveDirection = 8;
            else talking = false;
        } else if (System.currentTimeMillis() - lastTalkTime >= 200) {
            talking = !talking;
            lastTalkTime = System.currentTimeMillis();
        }
        //on a key press, go to the next page or close after the last one
        if (game.moveDirection != -1) {
            // Any value but -1 counts as a press. Resetting it afterwards stops one press from
            // skipping several pages.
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
        // The portrait image has a 31-pixel row per face and 32-pixel columns for open, talking
        // and closed. Shifting it left by 0, 32 or 64 under the 32x31 clip picks the column.
        if (eyesClosed)
            g.drawImage(game.portraitsImage, game.viewX - 64, renderY
                    - (faceFrame * 31), Graphics.TOP | Graphics.LEFT);
        else if (talking)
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
            int line = pageIndex * 2 + i;
            // The last page holds only one line when the line count is odd.
            if (line < lines.length) {
                g.drawString(lines[line], textX + 2, renderY + 4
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
