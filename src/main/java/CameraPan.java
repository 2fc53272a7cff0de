/*
 * Pans the map from its current offset to one centred on a target over a fixed number of update
 * ticks. resume calls centerCamera only to read the resulting offsets, then puts the old ones
 * back. update moves the offsets in tenths of a pixel so that small steps add up, and closes the
 * screen on the tick after it arrives. resume must run before update, because it sets every
 * position and step.
 */
import javax.microedition.lcdui.Graphics;

public class CameraPan extends GameScreen {

        private int startX, startY, targetX, targetY,
                        endX, endY, stepX, stepY, steps;
        private boolean done = false;

        public void render (Graphics g) {
        }

        public CameraPan(int targetX, int targetY, int steps) {
                this.steps = steps;
                this.targetX = targetX;
                this.targetY = targetY;
        }

        public void resume() {
                int curX = game.mapOffsetX;
                int curY = game.mapOffsetY;
                startX = game.mapOffsetX * 10;
                startY = game.mapOffsetY * 10;
                
                // calculate the difference
                game.centerCamera(targetX, targetY);
                endX = game.mapOffsetX * 10;
                endY = game.mapOffsetY * 10;
                // This is integer division: a 50-pixel move in 10 steps is 500 tenths, so stepX =
                // 50. Any remainder is dropped and made up by the snap to endX/endY.
                stepX = (endX - startX) / steps;
                stepY = (endY - startY) / steps;
                game.mapOffsetX = curX;
                game.mapOffsetY = curY;
        }

        public void update () {
                if(done) {
                        close();
                        return;
                }
                startX += stepX;
                startY += stepY;
                game.mapOffsetX = startX / 10;
                game.mapOffsetY = startY / 10;
                
                // The pan ends when either axis reaches its end, and the snap below places both
                // axes exactly.
                if(
                        (stepX > 0 && startX >= endX) ||
                        (stepX < 0 && startX <= endX) ||
                        (stepY > 0 && startY >= endY) ||
                        (stepY < 0 && startY <= endY) ||
                        (stepX == 0 && stepY == 0)) {
                        game.mapOffsetX = endX / 10;
                        game.mapOffsetY = endY / 10;
                        game.scrollTargetX = targetX;
                        game.scrollTargetY = targetY;
                        done = true;
                }
        }
}
