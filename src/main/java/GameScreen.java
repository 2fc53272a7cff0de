/*
 * Runs a queue of screens that take over the game while they play: dialog lines, scrolling text
 * and camera pans. Each GameScreen appends itself to the static queue when constructed, and
 * playScript builds a scripted sequence of them. Playback start resumes the head, saves
 * game.gameState and switches the game to state 9 with movement cleared. close removes a screen
 * and resumes the next, so screens play one at a time in creation order. suspend starts playback
 * for screens already queued.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply resume, update and render; resume is called whenever a screen reaches the head
 * of the queue, both when playback starts and when the screen ahead of it closes.
 */
public abstract class GameScreen
{
    // State
    public static int phase = 0;
    /**
     * Shared by all screens in creation order; index 0 is the current screen. It stores raw
     * objects, hence the casts to GameScreen.
     */
    public static Vector queue = new Vector();
    
    // Controls
    public static GameCanvas game;
    /**
     * Holds the gameState that was in effect before playback overwrote it with 9.
     */
    public static byte savedState;
    
    // Disable messages
    public static boolean messagesEnabled = true;
    
    // Set renderer
    public static void setGame(GameCanvas game)
    {
        GameScreen.game = game;
    }
    
    // Suspend
    public static void suspend()
    {
        // With an empty queue nothing changes; otherwise this repeats the start-up at the end of
        // playScript without adding screens.
        if(queue.size() > 0)
        {
            ((GameScreen) queue.elementAt(0)).resume();
            savedState = game.gameState;
            // The old state is saved first because this assignment overwrites it; moveDirection is
            // cleared to -1 as well.
            game.gameState = 9;
            game.moveDirection = -1;
            phase = 1;
        }
    }
    
    // Play script
    public static void playScript(int script)
    {
        // When messages are disabled, no screens are queued and the game state is left alone.
        if(messagesEnabled)
        {
            // Script numbers outside 0-19 queue nothing; elementAt(0) below then needs screens
            // already in the queue.
            switch(script)
            {
                case 0:
                {
                    new ScrollingTextBox("Episode I - Doomsday\n\nThe War between the Freedom Alliance and the Xieon Empire has entered a new phase after it has been revealed that the Empire are deploying a \"doomsday\" weapon capable of wiping out an entire solar system.\n\nAn unconditional surrender by the Alliance is imminent...");
                    new ScrollingTextBox("-INCOMING MESSAGE-\n\nDecrypting........\n\nTO: Lt. Comm. Masters\nFROM: High Command\n\nORDERS:\nIntelligence has revealed the location of enemy doomsday weapon facility. You must infiltrate the facility and destroy it. You are our only hope.\n\nTHREAT ANALYSIS:\nDr Zork and unknown number of robots.\n\nGood luck.\n\n<END>");
                    new DialogBox(0, "Finally inside!\nNow where do I go from here?");
                    new CameraPan(game.exitCell[0], game.exitCell[1], 15);
                    new DialogBox(0, "A door! Seems I'll need a key to go on.");
                    // Pans take pixel targets; adding half a tile to the player's position aims at
                    // the centre of the player's tile.
                    new CameraPan(game.player.cell[0] + game.tileHalfWidth, game.player.cell[1] + game.tileHalfHeight, 10);
                    new DialogBox(0, "Better blast my way through.\nLet's watch out for those robots!");
                    break;
                }
                
                case 1:
                {
                    new DialogBox(0, "Wow! This will increase the range of my bombs!");
                    break;
                }
                
                case 2:
                {
                    new DialogBox(0, "Check it out! An extra bomb!");
                    break;
                }
                
                case 3:
                {
                    new DialogBox(0, "Way to go! This should speed things up!");
                    break;
                }
                
                case 4:
                {
                    new DialogBox(0, "Right on! This must be the key. Now let's go for that door.");
                    break;
                }
                
                case 5:
                {
                    new DialogBox(0, "Excellent! A shield! This should protect me from one direct hit!");
                    break;
                }
                
                case 6:
                {
                    new DialogBox(0, "Right, there's the airlock to the main building. Let's get moving.");
                    break;
                }
                
                case 7:
                {
                    new DialogBox(0, "Hey, this mission is a piece of cake...");
                    // Tile (levelCols - 2, levelRows - 1), converted to pixels, is the pan target
                    // here; scripts 12, 16 and 18 pan to the same point.
                    new CameraPan((game.levelCols - 2) * game.tileWidth, (game.levelRows - 1) * game.tileHeight, 15);
                    new DialogBox(1, "Good evening, Commander, I have been expecting you.\nMeet my new guard robot He will see that you will not leave this place alive!");
                    new CameraPan(game.player.cell[0] + game.tileHalfWidth, game.player.cell[1] + game.tileHalfHeight, 10);
                    new DialogBox(0, "We'll see about that!!");
                    break;
                }
                
                case 8:
                {
                    new DialogBox(0, "Heh.. that's that. Now for the door!");
                    break;
                }
                
                case 9:
                {
                    new ScrollingTextBox("-INCOMING MESSAGE-\n\nDecrypting........\n\nTO: Lt. Comm. Masters\nFROM: High Command\n\nORDERS:\nGood work on entering the main building. Proceed toward the control centre and the main reactor.\n\nTHREAT ANALYSIS:\nIncreased robot surveillance.\n\n<END>");
                    // These four pans run in sequence along the right edge, the bottom edge, to
                    // the bottom-left corner and back to the player, because each waits in the
                    // queue until the one before it closes.
                    new CameraPan((game.levelCols - 1) * game.tileWidth, 0, 10);
                    new CameraPan((game.levelCols - 1) * game.tileWidth, (game.levelRows - 1) * game.tileHeight, 30);
                    new CameraPan(0, (game.levelRows - 1) * game.tileHeight, 10);
                    new CameraPan(game.player.cell[0] + game.tileHalfWidth, game.player.cell[1] + game.tileHalfHeight, 30);
                    new DialogBox(0, "Flying robots!\nBetter keep my eyes open!");
                    break;
                }
                
                case 10:
                {
                    new DialogBox(0, "More robots!\nThe command centre must be close!");
                    break;
                }
                
                case 11:
                {
                    new DialogBox(0, "The command centre should be at the other end of this corridor!");
                    break;
                }
                
                case 12:
                {
                    new DialogBox(0, "The airlock!\nWonder how...");
                    new CameraPan((game.levelCols - 2) * game.tileWidth, (game.levelRows - 1) * game.tileHeight, 30);
                    new DialogBox(1, "I am losing my patience Commander.\nGuards - Eliminate him!");
                    new CameraPan(game.player.cell[0] + game.tileHalfWidth, game.player.cell[1] + game.tileHalfHeight, 15);
                    new DialogBox(0, "Oh no!!\nTwo of them!");
                    break;
                }
                
                case 13:
                {
                    new ScrollingTextBox("-INCOMING MESSAGE-\n\nDecrypting........\n\nTO: Lt. Comm. Masters\nFROM: High Command\n\nORDERS:\nWell done for penetrating the command centre. Now locate the main reactor and destroy it.\n\nTHREAT ANALYSIS:\nUnknown.\n\n<END>");
                    new DialogBox(0, "Phew, that was close!\nNow where's that reactor!");
                    break;
                }
                
                case 14:
                {
                    new DialogBox(0, "Wow, check out these robots, the security seems to be more and more serious.\nWonder what's next...");
                    break;
                }
                
                case 15:
                {
                    new DialogBox(0, "That must be the noise from the reactor! It must be next!");
                    break;
                }
                
                case 16:
                {
                    new DialogBox(0, "The reactor Airlock! Just...");
                    new CameraPan((game.levelCols - 2) * game.tileWidth, (game.levelRows - 1) * game.tileHeight, 40);
                    new DialogBox(1, "Impressive work Zacky, pity you have reached the end of the road. You stand no chance against three of mine.\nGoodbye Commander.");
                    new CameraPan(game.player.cell[0] + game.tileHalfWidth, game.player.cell[1] + game.tileHalfHeight, 20);
                    new DialogBox(0, "Try me, twirp!");
                    break;
                }
                
                case 17:
                {
                    new DialogBox(0, "Geez.. these guys really don't like me... Now let's go for that reactor!");
                    break;
                }
                
                case 18:
                {
                    new DialogBox(0, "Finally! Now I just need to blow this place up!");
                    new CameraPan((game.levelCols - 2) * game.tileWidth, (game.levelRows - 1) * game.tileHeight, 40);
                    new DialogBox(1, "Not so fast Commander. I will handle you myself!\nPrepare to be destroyed!");
                    new CameraPan(game.player.cell[0] + game.tileHalfWidth, game.player.cell[1] + game.tileHalfHeight, 20);
                    new DialogBox(0, "Come on! Let's see what you've got, Zork!");
                    break;
                }
                
                case 19:
                {
                    new ScrollingTextBox("-INCOMING MESSAGE-\n\nDecrypting........\n\nTO: Lt. Comm. Masters\nFROM: High Command\n\nORDERS:\nCongratulations Commander, your mission is complete. The facility has been neutralised and we are once again in a position to launch a counter attack. A TX-15 transport will collect you for your next assignment. You have done the Alliance proud.\n\n<END>");
                    new ScrollingTextBox("---- THE END ----\n\nCommander Masters will return...\n\n<END>");
                    break;
                }
            }
            
            ((GameScreen) queue.elementAt(0)).resume();
            savedState = game.gameState;
            game.gameState = 9;
            game.moveDirection = -1;
            phase = 1;
        }
    }
    
    // Constructor
    public GameScreen()
    {
        // Every screen joins the queue as it is built, which is how screens created with a bare
        // new get played.
        queue.addElement(this);
    }
    
    // Close
    public void close()
    {
        // Every close marks game.hudDirty.
        game.hudDirty = true;
        // Removing the head moves the next screen to index 0; System.gc only asks for a
        // collection.
        queue.removeElement(this);
        System.gc();
        
        // When the queue empties, no screen is resumed and gameState is not restored here.
        if(queue.size() > 0)
            ((GameScreen) queue.elementAt(0)).resume();
    }
    
    // Resume
    public abstract void resume();
    
    // Update
    public abstract void update();
    
    // Render
    public abstract void render(Graphics g);
}
