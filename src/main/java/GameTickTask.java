/*
 * Lets a java.util.Timer drive the game loop by calling GameCanvas.update on every run.
 */
import java.util.TimerTask;

public class GameTickTask extends TimerTask
{
    // Data
    public GameCanvas game;
    
    // Constructor
    public GameTickTask(GameCanvas game)
    {
        this.game = game;
    }
    
    // Run
    public void run()
    {
        game.update();
    }
}
