/*
 * Runs a grid-based bomb-laying game on a full-screen canvas. It loads images and tone sounds from
 * a packed resource file, shows a logo and a title splash, serves a menu and settings forms,
 * generates each level's random layout, and then advances and draws play once per update() call.
 * gameState decides what update(), paint() and keyPressed() do: splash states 1 to 3, then ready
 * (7), play (4), pause (5), game over (6), scripted screens (9) and the final state 10. The level
 * lives in three [column][row] grids that are shared with the Actor, Creature, Bomb and GameScreen
 * classes, which get this canvas through the static references set in loadAssets.
 * loadResourceIndex must run before any readResource call, and setupScreens(true) must build the
 * menu list before startLevel adds its Back command to it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * As a FullCanvas it paints the whole screen and takes no Commands, so the soft keys arrive in
 * keyPressed as codes -6 and -7. commandAction serves only the menu List and the three Forms built
 * in setupScreens, never the canvas itself.
 */
public class GameCanvas extends FullCanvas implements CommandListener {
    /**
     * Chooses how a level is won and is set per level in buildLevel. In mode 0 a hidden key opens
     * the exit when its carrier stands in the cell left of it. In mode 1 the exit opens once every
     * monster reports state 3. In mode 2 there is one monster, and its state 3 moves the game to
     * state 10.
     */
    public byte mode = 0;
    /**
     * These are static so that the static playSound can read them. setupScreens loads them from
     * bits 1 (music), 2 (sound) and 4 (vibrate) of the settings record, and they stay true if that
     * read fails.
     */
    public static boolean vibrateEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    /**
     * There are three separate Back commands so commandAction can tell which screen was left.
     * menuBackCommand leaves help or about, gameBackCommand is added to the menu by startLevel and
     * leads back into a running game, and settingsBackCommand must also store any changed
     * checkboxes.
     */
    private Command menuBackCommand = new Command("Back", Command.BACK, 1);
    private Command settingsBackCommand = new Command("Back", Command.BACK, 1);
    private Command gameBackCommand = new Command("Back", Command.BACK, 1);
    private List menuList;
    private String[] menuItems = {"Start game", "Continue game", "Settings", "Instructions", "About", "Exit"};
    /**
     * False while the launch logo shows. While it is false, a soft key acts as the fire key
     * instead of pausing and opening the menu.
     */
    private boolean menuEnabled = true;
    public Form settingsForm;
    public Form helpForm;
    public Form aboutForm;
    public ChoiceGroup settingsChoices;
    public Image logoImage;
    public Image splashImage;
    public boolean assetsLoaded = false;
    public boolean initialized = true;
    /**
     * Rightward shift of the title splash during state 3. update grows it by screenWidth / 30 per
     * tick until it passes screenWidth.
     */
    public int splashOffset = 0;
    /**
     * update advances it by 50 per tick in every state except 5, 7 and 9, and buildLevel resets
     * it. In state 1 the logo is replaced when it equals 1500, which is the 30th tick from 0.
     */
    public static long elapsedTicks;
    public short tileWidth = (short) 16;
    public short tileHeight = (short) 16;
    public short defaultWidth = (short) 160;
    public short defaultHeight = (short) 160;
    public short screenWidth;
    public short screenHeight;
    /**
     * The map view spans the full screen width and all of the height except the hudHeight strip at
     * the bottom. buildLevel sets these values after each new grid is made.
     */
    public short viewWidth;
    public short viewHeight;
    public short viewX;
    public short viewY;
    public short viewHalfWidth;
    public short viewHalfHeight;
    /**
     * The HUD strip sits directly below the view: hudY = viewY + viewHeight, and hudWidth equals
     * the screen width.
     */
    public short hudX;
    public short hudY;
    public short hudWidth;
    public short hudHeight;
    public short tileHalfWidth;
    public short tileHalfHeight;
    /**
     * Level size in cells, counting the one-cell wall border. buildLevel picks it per level, with
     * values from 11 up to 23.
     */
    public byte levelCols;
    public byte levelRows;
    public Random random;
    public Font smallFont;
    public Image tilesImage;
    public Image portraitsImage;
    public Image watchTopImage;
    public Image watchBottomImage;
    public Image readyImage;
    public Image gameOverImage;
    public Image pausedImage;
    /**
     * Indexed directly by the codes stored in levelTiles, 0 to 43. Codes 39 to 43 also serve as
     * the key and item icons in the HUD.
     */
    public ImageTile[] tiles;
    /**
     * One frame set per sheet row: rows 3 and 4 for animFrames and rows 0 to 2 for actorFrames.
     * paint uses actorFrames[0][3] as the HUD icon for tries.
     */
    public ImageTile[][] animFrames;
    public ImageTile[][] actorFrames;
    private GameMidlet midlet;
    /**
     * Tile code per cell, indexed [column][row]. Codes set here are: 0 breakable block, 1 pillar,
     * 2 to 12 border, 13 to 16 floor variants, 20 closed exit, 21 open exit, 39 key and 40 to 43
     * uncovered items. The value 44 marks an empty cell only while buildLevel runs, and its floor
     * pass replaces every 44.
     */
    public byte[][] levelTiles;
    /**
     * Hidden content per cell: 44 for nothing, or 39 to 43 for the key or an item buried under a
     * block. clearCell copies this code into levelTiles when the cell is opened.
     */
    public byte[][] levelObjects;
    /**
     * True where a cell can be entered. Border, pillar and block cells are false, and clearCell
     * and setFloorTile set cells back to true.
     */
    public boolean[][] cellFree;
    /**
     * Drives update and paint. 1 is the logo, 2 the title, 3 the sliding title, 4 play, 5 pause, 6
     * game over, 7 ready, 9 a scripted screen and 10 the end of the final level.
     */
    public byte gameState;
    private byte levelNumber;
    private int moveCounter;
    private int stateTimer = 0;
    public int timeLimit = 200;
    public byte tries;
    /**
     * buildLevel sets this to the cell (levelCols - 1, levelRows - 2) on the right wall. Except in
     * mode 2 it then scales it to pixels; for example, 11 by 11 gives cell (10, 9), stored as
     * (160, 144).
     */
    public short[] exitCell = new short[2];
    /**
     * Time of the last state change. The ready state 7 becomes play 1500 ms after it.
     */
    public long stateTimestamp = 0;
    public long blinkTimestamp = 0;
    public long transitionTimestamp;
    /**
     * Canvas game action currently held, or -1 for none. update passes it to player.move on every
     * play tick.
     */
    public int moveDirection;
    /**
     * Requests a HUD redraw on the next paint. paint clears it after drawing the strip.
     */
    public boolean hudDirty;
    /**
     * When false, paint skips the map, the actors and the HUD, but it still draws the script
     * screen and the state overlays.
     */
    public boolean drawMap = true;
    public boolean exitOpen;
    /**
     * Player stats carried from level to level. startLevel passes them to player.setup,
     * completeLevel reads them back from the player, and they are stored in the save record.
     */
    public byte bombCapacity = (byte) 1;
    public byte rangeLevel = (byte) 1;
    public byte speedLevel = (byte) 1;
    public byte lifeCount = (byte) 1;
    /**
     * Tries carried into the next level and into the save record. startLevel copies the value into
     * tries.
     */
    public byte savedTries = (byte) 3;
    /**
     * Each true flag means that item's introduction script has not played yet. collectItem clears
     * the flag on the first pickup, and saveGame packs the flags into the last byte of the record.
     */
    public boolean showRangeIntro = true;
    public boolean showBombIntro = true;
    public boolean showSpeedIntro = true;
    public boolean showShieldIntro = true;
    public boolean showKeyIntro = true;
    /**
     * monsters holds Actor objects, robots holds Creature objects and bombs holds Bomb objects.
     * buildLevel empties all three before it fills a new level.
     */
    public Actor player;
    public Vector monsters;
    public Vector robots;
    public Vector bombs;
    public boolean blinkOn;
    private Display display;
    /**
     * The seven tones built by loadSounds. Index 0 is the music track: playSound gates it on
     * musicEnabled, and it is stopped when the title ends.
     */
    public static Sound[] sounds;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Screen offset of the map's top-left pixel within the view. It is zero or negative when the
     * map is larger than the view on that axis, and positive (centred) when the map is smaller.
     * mapEndX and mapEndY are this offset plus the map size.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapEndX;
    public int mapEndY;
    /**
     * The map pixel the camera follows. centerCamera sets it outright, and the four scroll methods
     * move it step by step.
     */
    public int scrollTargetX;
    public int scrollTargetY;
    /**
     * Parallel arrays built from the resource.pak index. Entry i gives a resource's name, its byte
     * offset counted from the start of the file, and its length.
     */
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;

    /**
     * DeviceControl.setLights(0, 100) sets the display backlight to full. The screen size is read
     * once here. The resource index is loaded before anything calls readResource.
     */
    public GameCanvas(GameMidlet midlet) throws Exception {
        DeviceControl.setLights(0, 100);
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.screenWidth = (short) getWidth();
        this.screenHeight = (short) getHeight();
        // ImageTile reaches this canvas through this static field, so the field is set before
        // loadAssets creates any tile.
        ImageTile.game = this;
        loadResourceIndex();
        loadSounds();
    }

    /**
     * Called when the canvas leaves the screen, for example when the menu is shown. pause only has
     * an effect from states 4 and 7.
     */
    public void hideNotify() {
        pause();
    }

    /**
     * Runs once, on the first pass through state 3; assetsLoaded stops later passes from running
     * it again. Between stages, System.gc() asks the VM to reclaim what was just released before
     * the next batch is allocated.
     */
    public void loadAssets() throws Exception {
        System.gc();
        this.random = new Random();
        byte[] bytes = readResource("tiles.png");
        this.tilesImage = DirectUtils.createImage(bytes, 0, bytes.length);
        bytes = readResource("portraits.png");
        this.portraitsImage = Image.createImage(bytes, 0, bytes.length);
        bytes = readResource("watch_top.png");
        this.watchTopImage = Image.createImage(bytes, 0, bytes.length);
        bytes = readResource("watch_bottom.png");
        this.watchBottomImage = Image.createImage(bytes, 0, bytes.length);
        // Each tiles[k] is the image painted for levelTiles code k, and the two arguments select a
        // cell of the tiles sheet. Codes 25 to 38 are assigned out of order, but all 44 slots end
        // up filled.
        this.tiles = new ImageTile[44];
        this.tiles[0] = new ImageTile(1, 6);
        this.tiles[1] = new ImageTile(0, 6);
        this.tiles[2] = new ImageTile(2, 7);
        this.tiles[3] = new ImageTile(3, 7);
        this.tiles[4] = new ImageTile(4, 7);
        this.tiles[5] = new ImageTile(5, 7);
        this.tiles[6] = new ImageTile(0, 7);
        this.tiles[7] = new ImageTile(1, 7);
        this.tiles[8] = new ImageTile(7, 7);
        this.tiles[9] = new ImageTile(8, 7);
        this.tiles[10] = new ImageTile(9, 7);
        this.tiles[11] = new ImageTile(10, 7);
        this.tiles[12] = new ImageTile(11, 7);
        this.tiles[13] = new ImageTile(11, 3);
        this.tiles[14] = new ImageTile(12, 4);
        this.tiles[15] = new ImageTile(11, 4);
        this.tiles[16] = new ImageTile(12, 3);
        this.tiles[17] = new ImageTile(2, 6);
        this.tiles[18] = new ImageTile(3, 6);
        this.tiles[19] = new ImageTile(4, 6);
        this.tiles[20] = new ImageTile(12, 7);
        this.tiles[21] = new ImageTile(13, 7);
        this.tiles[22] = new ImageTile(10, 6);
        this.tiles[23] = new ImageTile(11, 6);
        this.tiles[24] = new ImageTile(12, 6);
        this.tiles[25] = new ImageTile(0, 5);
        this.tiles[32] = new ImageTile(7, 5);
        this.tiles[29] = new ImageTile(2, 5);
        this.tiles[36] = new ImageTile(9, 5);
        this.tiles[27] = new ImageTile(3, 5);
        this.tiles[34] = new ImageTile(10, 5);
        this.tiles[28] = new ImageTile(4, 5);
        this.tiles[35] = new ImageTile(11, 5);
        this.tiles[26] = new ImageTile(1, 5);
        this.tiles[33] = new ImageTile(8, 5);
        this.tiles[30] = new ImageTile(5, 5);
        this.tiles[37] = new ImageTile(12, 5);
        this.tiles[31] = new ImageTile(6, 5);
        this.tiles[38] = new ImageTile(13, 5);
        this.tiles[39] = new ImageTile(8, 6);
        this.tiles[40] = new ImageTile(5, 6);
        this.tiles[41] = new ImageTile(6, 6);
        this.tiles[42] = new ImageTile(7, 6);
        this.tiles[43] = new ImageTile(9, 6);
        System.gc();
        this.animFrames = new ImageTile[2][];
        this.animFrames[0] = new ImageTile[11];
        this.animFrames[0][0] = new ImageTile(0, 3);
        this.animFrames[0][1] = new ImageTile(1, 3);
        this.animFrames[0][2] = new ImageTile(4, 3);
        this.animFrames[0][3] = new ImageTile(5, 3);
        this.animFrames[0][4] = new ImageTile(6, 3);
        this.animFrames[0][5] = new ImageTile(7, 3);
        this.animFrames[0][6] = new ImageTile(2, 3);
        this.animFrames[0][7] = new ImageTile(3, 3);
        this.animFrames[0][8] = new ImageTile(8, 3);
        this.animFrames[0][9] = new ImageTile(9, 3);
        this.animFrames[0][10] = new ImageTile(10, 3);
        this.animFrames[1] = new ImageTile[11];
        this.animFrames[1][0] = new ImageTile(0, 4);
        this.animFrames[1][1] = new ImageTile(1, 4);
        this.animFrames[1][2] = new ImageTile(4, 4);
        this.animFrames[1][3] = new ImageTile(5, 4);
        this.animFrames[1][4] = new ImageTile(6, 4);
        this.animFrames[1][5] = new ImageTile(7, 4);
        this.animFrames[1][6] = new ImageTile(2, 4);
        this.animFrames[1][7] = new ImageTile(3, 4);
        this.animFrames[1][8] = new ImageTile(8, 4);
        this.animFrames[1][9] = new ImageTile(9, 4);
        this.animFrames[1][10] = new ImageTile(10, 4);
        System.gc();
        this.actorFrames = new ImageTile[3][];
        this.actorFrames[0] = new ImageTile[13];
        this.actorFrames[0][0] = new ImageTile(3, 0);
        this.actorFrames[0][1] = new ImageTile(4, 0);
        this.actorFrames[0][2] = new ImageTile(5, 0);
        this.actorFrames[0][3] = new ImageTile(0, 0);
        this.actorFrames[0][4] = new ImageTile(1, 0);
        this.actorFrames[0][5] = new ImageTile(2, 0);
        this.actorFrames[0][6] = new ImageTile(9, 0);
        this.actorFrames[0][7] = new ImageTile(10, 0);
        this.actorFrames[0][8] = new ImageTile(11, 0);
        this.actorFrames[0][9] = new ImageTile(6, 0);
        this.actorFrames[0][10] = new ImageTile(7, 0);
        this.actorFrames[0][11] = new ImageTile(8, 0);
        this.actorFrames[0][12] = new ImageTile(12, 0);
        this.actorFrames[1] = new ImageTile[16];
        this.actorFrames[1][0] = new ImageTile(3, 1);
        this.actorFrames[1][1] = new ImageTile(4, 1);
        this.actorFrames[1][2] = new ImageTile(5, 1);
        this.actorFrames[1][3] = new ImageTile(0, 1);
        this.actorFrames[1][4] = new ImageTile(1, 1);
        this.actorFrames[1][5] = new ImageTile(2, 1);
        this.actorFrames[1][6] = new ImageTile(9, 1);
        this.actorFrames[1][7] = new ImageTile(10, 1);
        this.actorFrames[1][8] = new ImageTile(11, 1);
        this.actorFrames[1][9] = new ImageTile(6, 1);
        this.actorFrames[1][10] = new ImageTile(7, 1);
        this.actorFrames[1][11] = new ImageTile(8, 1);
        this.actorFrames[1][12] = new ImageTile(12, 1);
        this.actorFrames[1][13] = new ImageTile(13, 1);
        this.actorFrames[1][14] = new ImageTile(14, 1);
        this.actorFrames[1][15] = new ImageTile(13, 3);
        this.actorFrames[2] = new ImageTile[16];
        this.actorFrames[2][0] = new ImageTile(3, 2);
        this.actorFrames[2][1] = new ImageTile(4, 2);
        this.actorFrames[2][2] = new ImageTile(5, 2);
        this.actorFrames[2][3] = new ImageTile(0, 2);
        this.actorFrames[2][4] = new ImageTile(1, 2);
        this.actorFrames[2][5] = new ImageTile(2, 2);
        this.actorFrames[2][6] = new ImageTile(9, 2);
        this.actorFrames[2][7] = new ImageTile(10, 2);
        this.actorFrames[2][8] = new ImageTile(11, 2);
        this.actorFrames[2][9] = new ImageTile(6, 2);
        this.actorFrames[2][10] = new ImageTile(7, 2);
        this.actorFrames[2][11] = new ImageTile(8, 2);
        this.actorFrames[2][12] = new ImageTile(12, 2);
        this.actorFrames[2][13] = new ImageTile(13, 2);
        this.actorFrames[2][14] = new ImageTile(14, 2);
        this.actorFrames[2][15] = new ImageTile(13, 4);
        // The tiles sheet is released only after the last ImageTile above exists, and nothing
        // later in this class reads tilesImage.
        this.tilesImage = null;
        System.gc();
        // Half-tile sizes let callers aim the camera at the centre of the player's tile. For
        // example, the start cell at pixel 16 gives 16 + 8 = 24.
        this.tileHalfWidth = (short) (this.tileWidth / 2);
        this.tileHalfHeight = (short) (this.tileHeight / 2);
        this.hudHeight = (short) 16;
        // These calls hand this canvas to the other game classes before the player Actor is
        // created and before any level is built.
        Actor.setGame(this);
        Creature.engine = this;
        Bomb.setGame(this);
        GameScreen.setGame(this);
        this.player = new Actor((byte) 0);
        this.monsters = new Vector();
        this.robots = new Vector();
        this.bombs = new Vector();
        // Marks loading as done, so returning to the title and starting again skips this method.
        this.assetsLoaded = true;
    }

    /**
     * With atLaunch true it prepares the launch logo (state 1), both record stores, the help,
     * about and settings forms, and the menu list. update calls it with false once state 10 is
     * reached; that path only reloads the title splash (state 2) and restarts the music.
     */
    public void setupScreens(boolean atLaunch) throws Exception {
        // Soft keys act as fire until the title re-enables the menu. Dropping the image references
        // first lets the VM reclaim them before new images load.
        this.menuEnabled = false;
        this.logoImage = null;
        this.readyImage = null;
        this.gameOverImage = null;
        this.pausedImage = null;
        if (atLaunch) {
            this.gameState = (byte) 1;
            byte[] bytes = readResource("ms_logo.png");
            this.logoImage = Image.createImage(bytes, 0, bytes.length);
            bytes = readResource("icons.png");
            Image menuIconsImage = Image.createImage(bytes, 0, bytes.length);
            // Six 16 by 16 menu icons from columns 0 to 5 of icons.png, one per menuItems entry,
            // and three settings icons from columns 6 to 8.
            Image[] menuImages = new Image[]{cropImage(menuIconsImage, 0, 0, 16, 16), cropImage(menuIconsImage, 1, 0, 16, 16), cropImage(menuIconsImage, 2, 0, 16, 16), cropImage(menuIconsImage, 3, 0, 16, 16), cropImage(menuIconsImage, 4, 0, 16, 16), cropImage(menuIconsImage, 5, 0, 16, 16)};
            Image[] settingsImages = new Image[]{cropImage(menuIconsImage, 6, 0, 16, 16), cropImage(menuIconsImage, 7, 0, 16, 16), cropImage(menuIconsImage, 8, 0, 16, 16)};
            // Any record store error skips the rest of this block. The static flags then keep
            // their default true values, and the forms are still built.
            try {
                byte[] data;
                RecordStore rs = RecordStore.openRecordStore("save", true);
                if (rs.getNumRecords() == 0) {
                    // The first save record has 7 bytes: level, saved tries, lifeCount,
                    // bombCapacity, rangeLevel, speedLevel and a flag byte. The defaults here match
                    // a new game: level 0, 3 tries, every level at 1, and every flag set. saveGame
                    // and "Continue game" both depend on record 1 existing.
                    rs.addRecord(new byte[]{(byte) 0, (byte) 3, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 31}, 0, 7);
                }
                rs.closeRecordStore();
                // Settings are stored as one byte of flag bits. 7 turns on music, sound and
                // vibrate, and is the value written on first run.
                rs = RecordStore.openRecordStore("settings", true);
                if (rs.getNumRecords() == 0) {
                    data = new byte[]{(byte) 7};
                    rs.addRecord(data, 0, 1);
                } else {
                    data = rs.getRecord(1);
                }
                rs.closeRecordStore();
                musicEnabled = (data[0] & 1) == 1;
                soundEnabled = (data[0] & 2) == 2;
                vibrateEnabled = (data[0] & 4) == 4;
            } catch (Exception ex) {
            }
            this.helpForm = new Form(this.menuItems[3]);
            this.helpForm.append("Blast your way through levels. You may need a key to proceed to the next level. Keep an eye out for robots and power ups.\nMove the player by pressing 2, 4, 6, 8.\nPress 5 to place bombs.\nUse the * key to pause the game.");
            this.helpForm.addCommand(this.menuBackCommand);
            this.helpForm.setCommandListener(this);
            this.aboutForm = new Form(this.menuItems[4]);
            this.aboutForm.append(new StringBuffer().append("Detonate!\n").append(this.midlet.getAppProperty("MIDlet-Version")).append("\nDetonate! is a product of Example Studio. For more information, questions or feedback please email support@studio.example.\nCopyright Example Studio 2002. All Rights Reserved.").toString());
            this.aboutForm.addCommand(this.menuBackCommand);
            this.aboutForm.setCommandListener(this);
            this.settingsForm = new Form(this.menuItems[2]);
            String[] settingLabels = new String[]{"Music", "Sound", "Vibrate"};
            // Each setting is a separate checkbox, in the same bit order as the stored mask.
            this.settingsChoices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, settingLabels, settingsImages);
            this.settingsChoices.setSelectedIndex(0, musicEnabled);
            this.settingsChoices.setSelectedIndex(1, soundEnabled);
            this.settingsChoices.setSelectedIndex(2, vibrateEnabled);
            this.settingsForm.append(this.settingsChoices);
            this.settingsForm.addCommand(this.settingsBackCommand);
            this.settingsForm.setCommandListener(this);
            // Selections arrive as List.SELECT_COMMAND.
            this.menuList = new List("Menu", List.IMPLICIT, this.menuItems, menuImages);
            this.menuList.setCommandListener(this);
            return;
        }
        // Path for atLaunch false: back to the title splash, which update leaves as soon as a key
        // sets moveDirection.
        byte[] bytes = readResource("splash.png");
        this.splashImage = Image.createImage(bytes, 0, bytes.length);
        this.gameState = (byte) 2;
        this.menuEnabled = true;
        // Index 0 is the music. playSound starts it only when music is enabled.
        playSound(0, 0);
    }

    /**
     * Overwrites record 1, which setupScreens creates on first run. Any RecordStore exception is
     * swallowed and the write is skipped. completeLevel advances levelNumber before calling this,
     * so the stored level is the one about to start.
     */
    public void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            byte[] data = new byte[]{this.levelNumber, this.savedTries, this.lifeCount, this.bombCapacity, this.rangeLevel, this.speedLevel, (byte) 0};
            // Flag bits: 1 is showShieldIntro, 2 is showBombIntro, 4 is showRangeIntro, 8 is
            // showSpeedIntro and 16 is showKeyIntro. A set bit means that item's introduction
            // script has not been shown yet.
            if (this.showShieldIntro) {
                data[6] = (byte) (data[6] | 1);
            }
            if (this.showBombIntro) {
                data[6] = (byte) (data[6] | 2);
            }
            if (this.showRangeIntro) {
                data[6] = (byte) (data[6] | 4);
            }
            if (this.showSpeedIntro) {
                data[6] = (byte) (data[6] | 8);
            }
            if (this.showKeyIntro) {
                data[6] = (byte) (data[6] | 16);
            }
            rs.setRecord(1, data, 0, 7);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * paint calls this only for states 3 and below. In state 3 the splash is drawn shifted right
     * by splashOffset; once the offset passes screenWidth, only the black fill remains.
     */
    public void drawSplash(Graphics g) {
        switch (this.gameState) {
            case (byte) 1:
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                g.setFont(font);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0, 0, 0);
                // Vertically centres the block made of logo, title text and the small "presents"
                // line.
                int y = (this.screenHeight / 2) - (((this.logoImage.getHeight() + font.getHeight()) + this.smallFont.getHeight()) / 2);
                g.drawImage(this.logoImage, this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += this.logoImage.getHeight();
                g.drawString("example studio", this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                g.setFont(this.smallFont);
                g.drawString("presents", this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                return;
            case (byte) 2:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case (byte) 3:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.splashOffset <= this.screenWidth) {
                    g.drawImage(this.splashImage, (this.screenWidth / 2) + this.splashOffset, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * srcX and srcY are tile indices, not pixels. The sheet is drawn at an offset onto a blank
     * image, and an immutable copy is returned. For example, (2, 0) at 16
     * by 16 takes pixels 32..47.
     */
    public Image cropImage(Image sourceImage, int srcX, int srcY, int width, int height) throws Exception {
        Image image = Image.createImage(width, height);
        image.getGraphics().drawImage(sourceImage, (-srcX) * width, (-srcY) * height, Graphics.TOP | Graphics.LEFT);
        return Image.createImage(image);
    }

    /**
     * Enters the ready state 7, which update turns into play after 1500 ms. The player is set up
     * at pixel (tileWidth, tileHeight), which is cell (1, 1), with the carried stats. buildLevel
     * then centres the camera again once the new view size is known. Adding gameBackCommand to the
     * menu lets Back return to a running game, and adding a command that is already present has no
     * effect.
     */
    public void startLevel(byte level, byte tries) {
        this.gameState = (byte) 7;
        this.stateTimer = 0;
        this.tries = tries;
        this.levelNumber = level;
        this.player.setup(this.tileWidth, this.tileHeight, this.lifeCount, this.bombCapacity, this.rangeLevel, this.speedLevel);
        centerCamera(this.player.cell[0] + this.tileHalfWidth, this.player.cell[1] + this.tileHalfHeight);
        buildLevel((short) this.levelNumber);
        this.menuList.addCommand(this.gameBackCommand);
        this.stateTimestamp = System.currentTimeMillis();
    }

    public void showNotify() {
        this.hudDirty = true;
    }

    /**
     * Synchronized, like update, so menu actions that change gameState or rebuild a level never
     * run in the middle of a game tick.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        if (c == this.menuBackCommand) {
            Display.getDisplay(this.midlet).setCurrent(this.menuList);
        } else if (c == this.gameBackCommand) {
            if (this.gameState == (byte) 5) {
                this.gameState = (byte) 4;
                this.stateTimestamp = System.currentTimeMillis();
            }
            Display.getDisplay(this.midlet).setCurrent(this);
        } else if (c == this.settingsBackCommand) {
            // The store is written only when a checkbox actually changed. The bits match those
            // that setupScreens reads.
            if (this.settingsChoices.isSelected(0) != musicEnabled || this.settingsChoices.isSelected(1) != soundEnabled || this.settingsChoices.isSelected(2) != vibrateEnabled) {
                musicEnabled = this.settingsChoices.isSelected(0);
                soundEnabled = this.settingsChoices.isSelected(1);
                vibrateEnabled = this.settingsChoices.isSelected(2);
                try {
                    RecordStore rs = RecordStore.openRecordStore("settings", true);
                    byte[] data = new byte[]{(byte) 0};
                    if (musicEnabled) {
                        data[0] = (byte) (data[0] | 1);
                    }
                    if (soundEnabled) {
                        data[0] = (byte) (data[0] | 2);
                    }
                    if (vibrateEnabled) {
                        data[0] = (byte) (data[0] | 4);
                    }
                    rs.setRecord(1, data, 0, 1);
                    rs.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // On the title screen (state 2) the music follows the new setting at once. In
                // other states it is left alone.
                if (this.gameState == (byte) 2) {
                    if (!musicEnabled) {
                        stopSound(0);
                    } else {
                        playSound(0, 0);
                    }
                }
            }
            Display.getDisplay(this.midlet).setCurrent(this.menuList);
        } else if (c == List.SELECT_COMMAND) {
            // Continue game. After a game over (state 6) it restarts the current level with the
            // tries saved at that level's start. GameScreen.messagesEnabled is false only while
            // startLevel runs.
            if (this.menuList.getString(this.menuList.getSelectedIndex()).equals(this.menuItems[1])) {
                if (this.gameState == (byte) 6) {
                    GameScreen.messagesEnabled = false;
                    startLevel(this.levelNumber, this.savedTries);
                    GameScreen.messagesEnabled = true;
                    Display.getDisplay(this.midlet).setCurrent(this);
                    return;
                }
                // Otherwise the save record is loaded. From the title (state 2) the state moves to
                // 3, and the level starts once the splash has slid off; from any other state it
                // starts at once. A read failure is reported through GameMidlet.showError.
                try {
                    RecordStore rs = RecordStore.openRecordStore("save", true);
                    byte[] data = rs.getRecord(1);
                    rs.closeRecordStore();
                    this.levelNumber = data[0];
                    this.savedTries = data[1];
                    this.lifeCount = data[2];
                    this.bombCapacity = data[3];
                    this.rangeLevel = data[4];
                    this.speedLevel = data[5];
                    this.showShieldIntro = (data[6] & 1) == 1;
                    this.showBombIntro = (data[6] & 2) == 2;
                    this.showRangeIntro = (data[6] & 4) == 4;
                    this.showSpeedIntro = (data[6] & 8) == 8;
                    this.showKeyIntro = (data[6] & 16) == 16;
                    if (this.gameState == (byte) 2) {
                        this.gameState = (byte) 3;
                    } else {
                        startLevel(this.levelNumber, this.savedTries);
                    }
                    Display.getDisplay(this.midlet).setCurrent(this);
                    return;
                } catch (Exception ex) {
                    GameMidlet.showError(ex.toString());
                    return;
                }
            } else if (this.menuList.getString(this.menuList.getSelectedIndex()).equals(this.menuItems[0])) {
                // Start game. It resets the carried stats and intro flags to the same values that
                // setupScreens writes as the first save record.
                this.lifeCount = (byte) 1;
                this.bombCapacity = (byte) 1;
                this.rangeLevel = (byte) 1;
                this.speedLevel = (byte) 1;
                this.savedTries = (byte) 3;
                this.showShieldIntro = true;
                this.showBombIntro = true;
                this.showRangeIntro = true;
                this.showSpeedIntro = true;
                this.showKeyIntro = true;
                this.levelNumber = (byte) 0;
                if (this.gameState == (byte) 2) {
                    this.gameState = (byte) 3;
                } else {
                    startLevel(this.levelNumber, this.savedTries);
                }
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            } else if (this.menuList.getString(this.menuList.getSelectedIndex()).equals(this.menuItems[2])) {
                Display.getDisplay(this.midlet).setCurrent(this.settingsForm);
                return;
            } else if (this.menuList.getString(this.menuList.getSelectedIndex()).equals(this.menuItems[3])) {
                Display.getDisplay(this.midlet).setCurrent(this.helpForm);
                return;
            } else if (this.menuList.getString(this.menuList.getSelectedIndex()).equals(this.menuItems[4])) {
                Display.getDisplay(this.midlet).setCurrent(this.aboutForm);
                return;
            } else if (this.menuList.getString(this.menuList.getSelectedIndex()).equals(this.menuItems[5])) {
                GameMidlet.exitApp();
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Builds a random layout for levels 0 to 11 and refills monsters, robots and bombs.
     * bombCount[k] is how many items with object code 40 + k are hidden under blocks.
     * enemyCount[k] is how many Creature robots of type k appear, and characterCount is how many
     * mode 1 Actors are created. characterType holds the four values those Actors receive.
     */
    public void buildLevel(short level) {
        byte a;
        byte b;
        System.gc();
        byte[] bombCount = new byte[4];
        byte[] enemyCount = new byte[2];
        // Levels 0 to 2, 6, 10 and 11 keep this robot speed. Levels 3 to 5 use 10, and levels 7 to
        // 9 use 20.
        int creatureSpeed = 5;
        int characterCount = 0;
        // Chance in percent that a non-pillar interior cell starts as a breakable block. It is 0
        // on every mode 1 and mode 2 level.
        int blockDensity = 0;
        byte[] characterType = new byte[4];
        switch (level) {
            case (short) 0:
                this.levelCols = (byte) 11;
                this.levelRows = (byte) 11;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 1;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 0;
                enemyCount[1] = (byte) 2;
                characterCount = 0;
                blockDensity = 30;
                this.mode = (byte) 0;
                break;
            case (short) 1:
                this.levelRows = (byte) 11;
                this.levelCols = (byte) 13;
                bombCount[0] = (byte) 1;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 0;
                enemyCount[1] = (byte) 3;
                characterCount = 0;
                blockDensity = 40;
                this.mode = (byte) 0;
                break;
            case (short) 2:
                this.levelRows = (byte) 11;
                this.levelCols = (byte) 11;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 0;
                enemyCount[1] = (byte) 0;
                characterCount = 1;
                blockDensity = 0;
                characterType[0] = (byte) 2;
                characterType[1] = (byte) 2;
                characterType[2] = (byte) 2;
                characterType[3] = (byte) 1;
                this.mode = (byte) 1;
                break;
            case (short) 3:
                this.levelCols = (byte) 13;
                this.levelRows = (byte) 17;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 1;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 1;
                enemyCount[0] = (byte) 2;
                enemyCount[1] = (byte) 2;
                creatureSpeed = 10;
                characterCount = 0;
                blockDensity = 40;
                this.mode = (byte) 0;
                break;
            case (short) 4:
                this.levelCols = (byte) 13;
                this.levelRows = (byte) 17;
                bombCount[0] = (byte) 1;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 1;
                enemyCount[0] = (byte) 2;
                enemyCount[1] = (byte) 4;
                creatureSpeed = 10;
                characterCount = 0;
                blockDensity = 40;
                this.mode = (byte) 0;
                break;
            case (short) 5:
                this.levelCols = (byte) 23;
                this.levelRows = (byte) 11;
                bombCount[0] = (byte) 1;
                bombCount[1] = (byte) 1;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 3;
                enemyCount[1] = (byte) 4;
                creatureSpeed = 10;
                characterCount = 0;
                blockDensity = 20;
                this.mode = (byte) 0;
                break;
            case (short) 6:
                this.levelRows = (byte) 15;
                this.levelCols = (byte) 15;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 0;
                enemyCount[1] = (byte) 0;
                characterCount = 2;
                blockDensity = 0;
                characterType[0] = (byte) 4;
                characterType[1] = (byte) 3;
                characterType[2] = (byte) 3;
                characterType[3] = (byte) 2;
                this.mode = (byte) 1;
                break;
            case (short) 7:
                this.levelCols = (byte) 17;
                this.levelRows = (byte) 13;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 1;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 3;
                enemyCount[1] = (byte) 5;
                creatureSpeed = 20;
                characterCount = 0;
                blockDensity = 40;
                this.mode = (byte) 0;
                break;
            case (short) 8:
                this.levelCols = (byte) 11;
                this.levelRows = (byte) 21;
                bombCount[0] = (byte) 1;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 1;
                enemyCount[0] = (byte) 4;
                enemyCount[1] = (byte) 5;
                creatureSpeed = 20;
                characterCount = 0;
                blockDensity = 20;
                this.mode = (byte) 0;
                break;
            case (short) 9:
                this.levelCols = (byte) 17;
                this.levelRows = (byte) 17;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 1;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 4;
                enemyCount[1] = (byte) 6;
                creatureSpeed = 20;
                characterCount = 0;
                blockDensity = 20;
                this.mode = (byte) 0;
                break;
            case (short) 10:
                this.levelRows = (byte) 15;
                this.levelCols = (byte) 15;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 0;
                enemyCount[1] = (byte) 0;
                characterCount = 3;
                blockDensity = 0;
                characterType[0] = (byte) 4;
                characterType[1] = (byte) 3;
                characterType[2] = (byte) 3;
                characterType[3] = (byte) 2;
                this.mode = (byte) 1;
                break;
            case (short) 11:
                this.levelRows = (byte) 13;
                this.levelCols = (byte) 13;
                bombCount[0] = (byte) 0;
                bombCount[1] = (byte) 0;
                bombCount[2] = (byte) 0;
                bombCount[3] = (byte) 0;
                enemyCount[0] = (byte) 0;
                enemyCount[1] = (byte) 0;
                characterCount = 1;
                blockDensity = 0;
                characterType[0] = (byte) 6;
                characterType[1] = (byte) 5;
                characterType[2] = (byte) 5;
                characterType[3] = (byte) 4;
                this.mode = (byte) 2;
                break;
        }
        // Per-level reset: the exit is closed, no key is held, the HUD is redrawn and the tick
        // counter restarts from 0.
        this.timeLimit = 200;
        this.exitOpen = false;
        this.hudDirty = true;
        elapsedTicks = 0;
        this.moveCounter = 0;
        this.moveDirection = -1;
        this.exitCell[0] = (short) (this.levelCols - 1);
        this.exitCell[1] = (short) (this.levelRows - 2);
        this.monsters.removeAllElements();
        this.robots.removeAllElements();
        this.bombs.removeAllElements();
        System.gc();
        // New grids are allocated every level with size [levelCols][levelRows]. The previous
        // level's grids become garbage before the second gc.
        this.levelTiles = new byte[this.levelCols][this.levelRows];
        this.levelObjects = new byte[this.levelCols][this.levelRows];
        this.cellFree = new boolean[this.levelCols][this.levelRows];
        System.gc();
        // Left and right wall columns. Rows 1, 4, 7 and so on, where (b - 1) % 3 == 0, use a
        // second wall variant. Border cells are never free and hide nothing.
        for (b = (byte) 0; b < this.levelRows; b = (byte) (b + 1)) {
            if ((b - 1) % 3 == 0) {
                this.levelTiles[0][b] = (byte) 9;
                this.levelTiles[this.levelCols - 1][b] = (byte) 11;
            } else {
                this.levelTiles[0][b] = (byte) 10;
                this.levelTiles[this.levelCols - 1][b] = (byte) 12;
            }
            this.levelObjects[0][b] = (byte) 44;
            this.levelObjects[this.levelCols - 1][b] = (byte) 44;
            this.cellFree[0][b] = false;
            this.cellFree[this.levelCols - 1][b] = false;
        }
        // Top and bottom rows. The top row uses the same every-third variant, and this pass
        // overwrites the corner cells set by the column pass before the four corner tiles below
        // replace them.
        for (a = (byte) 0; a < this.levelCols; a = (byte) (a + 1)) {
            if ((a - 1) % 3 == 0) {
                this.levelTiles[a][0] = (byte) 6;
            } else {
                this.levelTiles[a][0] = (byte) 7;
            }
            this.levelTiles[a][this.levelRows - 1] = (byte) 8;
            this.levelObjects[a][0] = (byte) 44;
            this.levelObjects[a][this.levelRows - 1] = (byte) 44;
            this.cellFree[a][0] = false;
            this.cellFree[a][this.levelRows - 1] = false;
        }
        this.levelTiles[0][0] = (byte) 2;
        this.levelTiles[this.levelCols - 1][0] = (byte) 3;
        this.levelTiles[0][this.levelRows - 1] = (byte) 4;
        this.levelTiles[this.levelCols - 1][this.levelRows - 1] = (byte) 5;
        // Cells where both coordinates are even become pillars (tile 1) and form a fixed lattice.
        // Every other cell becomes a block with probability blockDensity percent or stays empty
        // (44). For example, with density 30 a roll of 57 leaves the cell empty, because 57 < 30
        // is false.
        for (a = (byte) 1; a < this.levelCols - 1; a = (byte) (a + 1)) {
            for (b = (byte) 1; b < this.levelRows - 1; b = (byte) (b + 1)) {
                if (a % 2 == 0 && b % 2 == 0) {
                    this.levelTiles[a][b] = (byte) 1;
                    this.cellFree[a][b] = false;
                } else if (Math.abs(this.random.nextInt()) % 100 < blockDensity) {
                    this.levelTiles[a][b] = (byte) 0;
                    this.cellFree[a][b] = false;
                } else {
                    this.levelTiles[a][b] = (byte) 44;
                    this.cellFree[a][b] = true;
                }
                this.levelObjects[a][b] = (byte) 44;
            }
        }
        // Mode 2 gets no exit tile. In the other modes the closed exit is drawn, and exitCell
        // holds pixels from here on.
        if (this.mode != (byte) 2) {
            this.levelTiles[this.exitCell[0]][this.exitCell[1]] = (byte) 20;
            short[] sArr = this.exitCell;
            sArr[0] = (short) (sArr[0] * this.tileWidth);
            sArr = this.exitCell;
            sArr[1] = (short) (sArr[1] * this.tileHeight);
        }
        // The start cells are blocked for now, so none of the placement loops below can pick them.
        this.levelTiles[1][1] = (byte) 1;
        this.cellFree[1][1] = false;
        this.levelTiles[2][1] = (byte) 1;
        this.cellFree[2][1] = false;
        this.levelTiles[1][2] = (byte) 1;
        this.cellFree[1][2] = false;
        // For each item kind b, random interior cells are drawn until one is free or holds a block
        // (tile 0). For example, on 11 columns index 20 gives px = 20 % 9 + 1 = 3 and py = 20 / 9
        // + 1 = 3.
        for (b = (byte) 0; b < bombCount.length; b = (byte) (b + 1)) {
            for (a = (byte) 0; a < bombCount[b]; a = (byte) (a + 1)) {
                int px;
                int py;
                do {
                    int index = Math.abs(this.random.nextInt()) % ((this.levelRows - 2) * (this.levelCols - 2));
                    px = (index % (this.levelCols - 2)) + 1;
                    py = (index / (this.levelCols - 2)) + 1;
                    if (this.cellFree[px][py]) {
                        break;
                    }
                } while (this.levelTiles[px][py] != (byte) 0);
                // A cell that already hides something is rejected, and decrementing a repeats this
                // pass. Otherwise the item goes into levelObjects with a block over it, so it
                // shows only after the block is cleared.
                if (this.levelObjects[px][py] == (byte) 44) {
                    this.levelObjects[px][py] = (byte) (b + 40);
                    this.levelTiles[px][py] = (byte) 0;
                    this.cellFree[px][py] = false;
                } else {
                    a = (byte) (a - 1);
                }
            }
        }
        // In mode 0 the key is hidden under a block in the central area. x runs from gridX / 2 up
        // to gridX / 2 + gridX - 1, so on 11 columns gridX is 5 and x is 2 to 6. A cell that
        // already hides an object is always rejected.
        if (this.mode == (byte) 0) {
            int gridX = this.levelCols / 2;
            int gridY = this.levelRows / 2;
            int x;
            int y;
            do {
                int index = Math.abs(this.random.nextInt()) % (gridX * gridY);
                x = (index % gridX) + (gridX / 2);
                y = (index / gridX) + (gridY / 2);
            } while (!this.cellFree[x][y] && this.levelTiles[x][y] != (byte) 0 || this.levelObjects[x][y] != (byte) 44);
            this.levelObjects[x][y] = (byte) 39;
            this.levelTiles[x][y] = (byte) 0;
            this.cellFree[x][y] = false;
        }
        // Robots start in columns 2 to levelCols - 2 and rows 2 to levelRows - 2, never on a
        // pillar or a cell that hides something. Any block on the chosen cell is removed. The
        // positions passed to Creature are in pixels.
        for (b = (byte) 0; b < enemyCount.length; b = (byte) (b + 1)) {
            for (a = (byte) 0; a < enemyCount[b]; a = (byte) (a + 1)) {
                int px, py;
                do {
                    int index = Math.abs(this.random.nextInt()) % ((this.levelRows - 3) * (this.levelCols - 3));
                    px = (index % (this.levelCols - 3)) + 2;
                    py = (index / (this.levelCols - 3)) + 2;
                } while (this.levelTiles[px][py] == (byte) 1 || this.levelObjects[px][py] != (byte) 44);
                this.levelTiles[px][py] = (byte) 44;
                this.cellFree[px][py] = true;
                this.robots.addElement(new Creature(px * this.tileWidth, py * this.tileHeight, b, (byte) creatureSpeed));
            }
        }
        // Mode 1 Actors line up along row levelRows - 2, starting at column levelCols - 2 and
        // moving left two cells each; level 10 gets three, at columns 13, 11 and 9. setup receives
        // characterType in the slots that startLevel fills with lifeCount, bombCapacity,
        // rangeLevel and speedLevel.
        if (this.mode == (byte) 1) {
            a = (byte) 0;
            while (a < characterCount) {
                Actor creature;
                if (level == (short) 2) {
                    creature = new Actor((byte) 1);
                } else {
                    creature = new Actor((byte) 1);
                }
                creature.setup(((this.levelCols - 2) - (a * 2)) * this.tileWidth, (this.levelRows - 2) * this.tileHeight, characterType[0], characterType[1], characterType[2], characterType[3]);
                this.monsters.addElement(creature);
                a = (byte) (a + 1);
            }
        } else if (this.mode == (byte) 2) {
            // Mode 2 has a single type 2 Actor in the bottom-right interior cell. update later
            // reads it as monsters element 0.
            Actor creature = new Actor((byte) 2);
            creature.setup((this.levelCols - 2) * this.tileWidth, (this.levelRows - 2) * this.tileHeight, characterType[0], characterType[1], characterType[2], characterType[3]);
            this.monsters.addElement(creature);
        }
        // Placement is finished, so the start cells open again. The floor pass below gives them
        // floor tiles.
        this.levelTiles[1][1] = (byte) 44;
        this.cellFree[1][1] = true;
        this.levelTiles[2][1] = (byte) 44;
        this.cellFree[2][1] = true;
        this.levelTiles[1][2] = (byte) 44;
        this.cellFree[1][2] = true;
        // Every cell still marked 44 (empty) gets a floor tile. Column 1 and row levelRows - 2 get
        // their own variants, and cell (1, levelRows - 2) gets a separate corner variant.
        // setFloorTile uses the same rule.
        for (a = (byte) 1; a < this.levelCols - 1; a = (byte) (a + 1)) {
            for (b = (byte) 1; b < this.levelRows - 1; b = (byte) (b + 1)) {
                if (this.levelTiles[a][b] == (byte) 44) {
                    if (a == (byte) 1) {
                        if (b == this.levelRows - 2) {
                            this.levelTiles[a][b] = (byte) 15;
                        } else {
                            this.levelTiles[a][b] = (byte) 13;
                        }
                    } else if (b == this.levelRows - 2) {
                        this.levelTiles[a][b] = (byte) 14;
                    } else {
                        this.levelTiles[a][b] = (byte) 16;
                    }
                }
            }
        }
        // The map size has to be known before centerCamera runs. The view geometry is set next,
        // and the camera is then centred on the middle of the player's tile.
        computeMapSize(this.player.cell[0] + this.tileHalfWidth, this.player.cell[1] + this.tileHalfHeight);
        this.hudWidth = this.screenWidth;
        this.viewWidth = this.screenWidth;
        this.viewHeight = (short) (this.screenHeight - this.hudHeight);
        this.viewX = 0;
        this.viewY = 0;
        this.viewHalfWidth = (short) (this.viewWidth / 2);
        this.viewHalfHeight = (short) (this.viewHeight / 2);
        this.hudX = this.viewX;
        this.hudY = (short) (this.viewY + this.viewHeight);
        centerCamera(this.player.cell[0] + this.tileHalfWidth, this.player.cell[1] + this.tileHalfHeight);
        // Each level plays its own GameScreen script. Scripts 1 to 5 are the item introductions, 8
        // and 17 mark the mode 1 exit opening, and 19 the ending.
        switch (level) {
            case (short) 0:
                GameScreen.playScript(0);
                return;
            case (short) 1:
                GameScreen.playScript(6);
                return;
            case (short) 2:
                GameScreen.playScript(7);
                return;
            case (short) 3:
                GameScreen.playScript(9);
                return;
            case (short) 4:
                GameScreen.playScript(10);
                return;
            case (short) 5:
                GameScreen.playScript(11);
                return;
            case (short) 6:
                GameScreen.playScript(12);
                return;
            case (short) 7:
                GameScreen.playScript(13);
                return;
            case (short) 8:
                GameScreen.playScript(14);
                return;
            case (short) 9:
                GameScreen.playScript(15);
                return;
            case (short) 10:
                GameScreen.playScript(16);
                return;
            case (short) 11:
                GameScreen.playScript(18);
                return;
            default:
                return;
        }
    }

    /**
     * One game tick. Nothing happens while another Displayable is current, so the menu and the
     * forms freeze play. States above 3 run the game, and states 3 and below run the splash
     * sequence.
     */
    public synchronized void update() {
        int b;
        if (this.display.getCurrent() == this) {
            if (this.gameState > (byte) 3) {
                Bomb bomb;
                // During a scripted screen only the GameScreen queue advances. If that restores
                // state 10, the game returns to the title.
                if (this.gameState == (byte) 9) {
                    updateScreens();
                    if (this.gameState == (byte) 10) {
                        try {
                            setupScreens(false);
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    }
                } else if (this.gameState == (byte) 7) {
                    if (System.currentTimeMillis() - this.stateTimestamp >= 1500) {
                        this.gameState = (byte) 4;
                        this.stateTimestamp = System.currentTimeMillis();
                    }
                } else if (this.gameState != (byte) 5) {
                    elapsedTicks += 50;
                    // The loss and win checks are skipped in state 6, where actors and bombs keep
                    // updating under the game over overlay.
                    if (this.gameState != (byte) 6) {
                        // A player in state 3 costs a try. loseTry may end the game with state 6.
                        if (this.player.state == (byte) 3) {
                            loseTry();
                        } else if (this.exitOpen) {
                            if (this.player.cell[0] == this.exitCell[0] && this.player.cell[1] == this.exitCell[1]) {
                                completeLevel();
                            }
                        } else if (this.mode == (byte) 1) {
                            this.exitOpen = true;
                            for (b = (byte) 0; b < this.monsters.size(); b = (byte) (b + 1)) {
                                if (((Actor) this.monsters.elementAt(b)).state != (byte) 3) {
                                    this.exitOpen = false;
                                }
                            }
                            if (this.exitOpen) {
                                this.player.hasKey = false;
                                this.exitOpen = true;
                                // exitCell holds pixels here, so dividing by the tile size gives
                                // back the grid cell. For example, 160 / 16 = 10.
                                this.cellFree[this.exitCell[0] / this.tileWidth][this.exitCell[1] / this.tileHeight] = true;
                                this.levelTiles[this.exitCell[0] / this.tileWidth][this.exitCell[1] / this.tileHeight] = (byte) 21;
                                if (this.levelNumber == (byte) 2) {
                                    GameScreen.playScript(8);
                                } else if (this.levelNumber == (byte) 10) {
                                    GameScreen.playScript(17);
                                }
                            }
                        } else if (this.mode == (byte) 0) {
                            // In mode 0 the key the player carries opens the exit
                            // when the player stands in the cell just left of it.
                            if (this.player.hasKey && this.player.cell[0] == this.exitCell[0] - this.tileWidth && this.player.cell[1] == this.exitCell[1]) {
                                this.player.hasKey = false;
                                this.exitOpen = true;
                                this.cellFree[this.exitCell[0] / this.tileWidth][this.exitCell[1] / this.tileHeight] = true;
                                this.levelTiles[this.exitCell[0] / this.tileWidth][this.exitCell[1] / this.tileHeight] = (byte) 21;
                            }
                        } else if (this.mode == (byte) 2) {
                            // In mode 2, monsters holds exactly the one Actor that buildLevel
                            // added.
                            if (((Actor) this.monsters.elementAt(0)).state == (byte) 3) {
                                this.gameState = (byte) 10;
                                GameScreen.playScript(19);
                            }
                        }
                    }
                    // player.move receives -1 when no key is held, and also receives FIRE while 5
                    // is down.
                    this.player.move(this.moveDirection);
                    for (b = (byte) 0; b < this.monsters.size(); b = (byte) (b + 1)) {
                        ((Actor) this.monsters.elementAt(b)).think();
                    }
                    // Each robot receives the player's position. Touching the player calls
                    // player.countdown(), and a blast on the robot calls die().
                    for (b = (byte) 0; b < this.robots.size(); b = (byte) (b + 1)) {
                        Creature robot = (Creature) this.robots.elementAt(b);
                        robot.move(this.player.cell[0], this.player.cell[1]);
                        if (robot.collidesWithPlayer()) {
                            this.player.countdown();
                        }
                        if (robot.collidesWithBlast()) {
                            robot.die();
                        }
                    }
                    // The bombs are walked from the end, which keeps the remaining indices valid
                    // if bomb.update() removes the current bomb. Each bomb tests the player and
                    // every monster before it updates.
                    for (byte a = (byte) (this.bombs.size() - 1); a >= (byte) 0; a = (byte) (a - 1)) {
                        bomb = (Bomb) this.bombs.elementAt(a);
                        if (bomb.hitBy(this.player)) {
                            this.player.countdown();
                        }
                        b = (byte) 0;
                        while (b < this.monsters.size()) {
                            Actor monster = (Actor) this.monsters.elementAt(b);
                            if (bomb.hitBy(monster)) {
                                monster.countdown();
                            }
                            b = (byte) (b + 1);
                        }
                        bomb.update();
                    }
                    // Toggles blinkOn every 300 ms. paint uses it to outline uncovered items and
                    // the key.
                    if (System.currentTimeMillis() - this.blinkTimestamp >= 300) {
                        this.blinkOn = !this.blinkOn;
                        this.blinkTimestamp = System.currentTimeMillis();
                    }
                }
            } else {
                // Splash states count 50 ticks per call, just as play does.
                elapsedTicks += 50;
                switch (this.gameState) {
                    case (byte) 1:
                        // The check is for exactly 1500, reached on the 30th call. The logo is
                        // then swapped for the title splash, the music starts and the menu is
                        // enabled.
                        if (elapsedTicks == 1500) {
                            this.logoImage = null;
                            try {
                                byte[] bytes = readResource("splash.png");
                                this.splashImage = Image.createImage(bytes, 0, bytes.length);
                            } catch (Exception ex2) {
                            }
                            playSound(0, 0);
                            this.gameState = (byte) 2;
                            this.menuEnabled = true;
                            this.stateTimestamp = 0;
                            this.moveDirection = -1;
                            repaint();
                            return;
                        }
                        return;
                    // Title screen: any key that sets moveDirection opens the menu.
                    case (byte) 2:
                        if (this.moveDirection != -1) {
                            Display.getDisplay(this.midlet).setCurrent(this.menuList);
                            return;
                        }
                        return;
                    // Once the splash has slid off, it is freed, the assets load once, the three
                    // overlay images load and the chosen level starts. Until then the splash
                    // shifts by screenWidth / 30 per tick; on a 128 px screen that is 4 px, and it
                    // takes 33 ticks to pass 128.
                    case (byte) 3:
                        if (this.splashOffset > this.screenWidth) {
                            byte[] bytes;
                            stopSound(0);
                            this.logoImage = null;
                            this.splashImage = null;
                            System.gc();
                            try {
                                if (!this.assetsLoaded) {
                                    loadAssets();
                                }
                                bytes = readResource("ready.png");
                                this.readyImage = Image.createImage(bytes, 0, bytes.length);
                                bytes = readResource("gameover.png");
                                this.gameOverImage = Image.createImage(bytes, 0, bytes.length);
                                bytes = readResource("paused.png");
                                this.pausedImage = Image.createImage(bytes, 0, bytes.length);
                            } catch (Exception ex3) {
                            }
                            startLevel(this.levelNumber, this.savedTries);
                            return;
                        }
                        this.splashOffset += this.screenWidth / 30;
                        repaint();
                        serviceRepaints();
                        return;
                    default:
                        return;
                }
            }
            // Repaints the view and the HUD strip, then waits for paint to finish before the tick
            // returns.
            repaint(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.hudHeight);
            serviceRepaints();
        }
    }

    /**
     * States above 3 draw the visible tiles, robots, monsters, player and HUD inside clip
     * rectangles. The script screen and the state overlay are drawn on top. States 3 and below go
     * to drawSplash instead.
     */
    public void paint(Graphics g) {
        if (this.gameState > (byte) 3) {
            if (this.drawMap) {
                byte a;
                g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
                // Only the tiles inside the view are drawn. For example, with mapOffsetX -40 the
                // first column is 40 / 16 = 2, and the partial shift -40 % 16 = -8 places it at
                // view x -8.
                byte startCol = (byte) ((-this.mapOffsetX) / this.tileWidth);
                byte startRow = (byte) ((-this.mapOffsetY) / this.tileHeight);
                if (startCol < (byte) 0) {
                    startCol = (byte) 0;
                }
                if (startRow < (byte) 0) {
                    startRow = (byte) 0;
                }
                // endCol adds one view's worth of columns, so a partly visible tile at the far
                // edge is still drawn. The result is clamped to the last column.
                byte endCol = (byte) (startCol + (this.viewWidth / this.tileWidth));
                byte endRow = (byte) (startRow + (this.viewHeight / this.tileHeight));
                if (endCol >= this.levelCols) {
                    endCol = (byte) (this.levelCols - 1);
                }
                if (endRow >= this.levelRows) {
                    endRow = (byte) (this.levelRows - 1);
                }
                int startX;
                int startY;
                // Negative offsets only shift by the partial tile, since drawing starts at the first visible tile
                if (this.mapOffsetX < 0) {
                    startX = (this.mapOffsetX % this.tileWidth) + this.viewX;
                } else {
                    startX = this.mapOffsetX + this.viewX;
                }
                if (this.mapOffsetY < 0) {
                    startY = (this.mapOffsetY % this.tileHeight) + this.viewY;
                } else {
                    startY = this.mapOffsetY + this.viewY;
                }
                a = startCol;
                while (a <= endCol) {
                    int y = startY;
                    for (byte b = startRow; b <= endRow; b = (byte) (b + 1)) {
                        // Codes 39 and above (the key and uncovered items) get a floor tile
                        // underneath and a white outline while blinkOn is set.
                        if (this.levelTiles[a][b] >= (byte) 39) {
                            this.tiles[16].draw(g, startX, y);
                            this.tiles[this.levelTiles[a][b]].draw(g, startX, y);
                            if (this.blinkOn) {
                                g.setColor(0xffffff);
                                g.drawRect(startX, y, this.tileWidth - 1, this.tileHeight - 1);
                            }
                        } else {
                            this.tiles[this.levelTiles[a][b]].draw(g, startX, y);
                        }
                        y += this.tileHeight;
                    }
                    startX += this.tileWidth;
                    a = (byte) (a + 1);
                }
                for (a = (byte) 0; a < this.robots.size(); a = (byte) (a + 1)) {
                    ((Creature) this.robots.elementAt(a)).draw(g);
                }
                for (a = (byte) 0; a < this.monsters.size(); a = (byte) (a + 1)) {
                    ((Actor) this.monsters.elementAt(a)).paint(g);
                }
                this.player.paint(g);
                // Widens the clip to take in the HUD strip below the view.
                g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.hudHeight);
                // The strip is redrawn only when hudDirty is set. In this class that happens in
                // buildLevel, loseTry, collectItem and showNotify.
                if (this.hudDirty) {
                    g.setColor(0xc0d2f6);
                    g.fillRect(this.hudX, this.hudY, this.hudWidth, this.hudHeight);
                    g.setColor(0);
                    // Starting at 1 draws one icon fewer than the count. With 3 tries, two
                    // icons are drawn, right-aligned.
                    for (a = (byte) 1; a < this.tries; a = (byte) (a + 1)) {
                        this.actorFrames[0][3].draw(g, (this.hudX + this.hudWidth) - (this.tileWidth * a), this.hudY);
                    }
                    // Icon groups start at hudX - 1 and step 6 px per icon, with 8 px more after
                    // any group that drew at least one icon. Each group draws one icon fewer than
                    // its stat, so speed 40 (level 2) shows one speed icon.
                    int x = this.hudX - 1;
                    a = (byte) 1;
                    while (a < this.player.speed / 20) {
                        this.tiles[42].draw(g, x, this.hudY);
                        x += 6;
                        a = (byte) (a + 1);
                    }
                    if (a > (byte) 1) {
                        x += 8;
                    }
                    a = (byte) 1;
                    while (a < this.player.range) {
                        this.tiles[40].draw(g, x, this.hudY);
                        x += 6;
                        a = (byte) (a + 1);
                    }
                    if (a > (byte) 1) {
                        x += 8;
                    }
                    a = (byte) 1;
                    while (a < this.player.countBombs()) {
                        this.tiles[41].draw(g, x, this.hudY);
                        x += 6;
                        a = (byte) (a + 1);
                    }
                    if (a > (byte) 1) {
                        x += 8;
                    }
                    for (a = (byte) 1; a < this.player.lives; a = (byte) (a + 1)) {
                        this.tiles[43].draw(g, x, this.hudY);
                        x += 6;
                    }
                    // The key icon follows the last group, with no gap added after it.
                    if (this.player.hasKey) {
                        this.tiles[39].draw(g, x, this.hudY);
                    }
                    g.drawRect(this.hudX, this.hudY, this.hudWidth - 1, this.hudHeight - 1);
                    this.hudDirty = false;
                }
            }
        } else {
            drawSplash(g);
        }
        // While a scripted screen is active (state 9), the first of GameScreen.queue is drawn over
        // the map.
        if (this.gameState == (byte) 9) {
            ((GameScreen) GameScreen.queue.elementAt(0)).render(g);
        }
        // States 5, 6 and 7 draw their image centred over the frame. The images are loaded during
        // state 3.
        switch (this.gameState) {
            case (byte) 4:
            case (byte) 8:
            case (byte) 9:
            case (byte) 10:
                return;
            case (byte) 5:
                g.drawImage(this.pausedImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case (byte) 6:
                g.drawImage(this.gameOverImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case (byte) 7:
                g.drawImage(this.readyImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                return;
        }
    }

    /**
     * The number keys map to the Canvas game actions, which is what keyReleased compares against.
     */
    public void keyPressed(int keyCode) {
        // Codes -6 and -7 are the FullCanvas soft keys. While the menu is disabled, during a
        // script (9) or during the splash slide (3), they act as fire. Otherwise they pause the
        // game and open the menu.
        switch (keyCode) {
            case -7:
            case -6:
                if (!this.menuEnabled || this.gameState == (byte) 9 || this.gameState == (byte) 3) {
                    keyPressed(KEY_NUM5);
                    return;
                }
                pause();
                Display.getDisplay(this.midlet).setCurrent(this.menuList);
                return;
            // The star key toggles pause. It resumes only from state 5, and pause() only acts from
            // states 4 and 7.
            case KEY_STAR:
                if (this.gameState == (byte) 5) {
                    this.gameState = (byte) 4;
                    this.stateTimestamp = System.currentTimeMillis();
                    return;
                }
                pause();
                return;
            case KEY_NUM2:
                this.moveDirection = UP;
                return;
            case KEY_NUM4:
                this.moveDirection = LEFT;
                return;
            case KEY_NUM5:
                this.moveDirection = FIRE;
                return;
            case KEY_NUM6:
                this.moveDirection = RIGHT;
                return;
            case KEY_NUM8:
                this.moveDirection = DOWN;
                return;
            // Any other key, a joystick for example, is translated to its game action. A key with
            // no game action yields 0.
            default:
                this.moveDirection = getGameAction(keyCode);
                return;
        }
    }

    /**
     * Only releasing the key whose action is held clears it. Releasing an earlier key after a new
     * one was pressed keeps the new direction.
     */
    public void keyReleased(int keyCode) {
        if (getGameAction(keyCode) == this.moveDirection) {
            this.moveDirection = -1;
        }
    }

    /**
     * Only play (4) and ready (7) can be paused. The timestamp is reset so timed checks restart on
     * resume.
     */
    public void pause() {
        if (this.gameState == (byte) 4 || this.gameState == (byte) 7) {
            this.gameState = (byte) 5;
            this.stateTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Uses up one of the tries. When none is left the game is over (state 6).
     * Otherwise the camera pans back and the player is placed at pixel (tileWidth, tileHeight),
     * which is cell (1, 1), the start area buildLevel keeps clear.
     */
    public void loseTry() {
        this.tries--;
        if (this.tries <= 0) {
            this.gameState = (byte) 6;
        } else {
            new CameraPan(this.tileWidth, this.tileHeight, 10);
            GameScreen.suspend();
            this.player.placeAt(this.tileWidth, this.tileHeight);
            this.player.state = (byte) 1;
        }
        this.hudDirty = true;
        this.stateTimestamp = System.currentTimeMillis();
    }

    /**
     * Plays sound 6 once, then copies the player's current stats and tries back into the carried
     * fields. It advances the level and saves before building it, so Continue later resumes at the
     * new level with these stats.
     */
    public void completeLevel() {
        playSound(6, 1);
        // These four fields are filled from player fields under different names. startLevel passes
        // lifeCount, bombCapacity, rangeLevel and speedLevel to player.setup in that order, so any
        // change must keep the two sides consistent.
        this.lifeCount = this.player.lives;
        this.bombCapacity = this.player.countBombs();
        this.rangeLevel = this.player.range;
        // For example, speed 40 is stored as level 2, and startLevel hands that level back to
        // setup.
        this.speedLevel = (byte) (this.player.speed / 20);
        this.savedTries = this.tries;
        this.levelNumber = (byte) (this.levelNumber + 1);
        saveGame();
        startLevel(this.levelNumber, this.savedTries);
    }

    /**
     * Opens a cell. A hidden object becomes the visible tile; otherwise the cell gets its floor
     * variant. Either way the object slot is emptied and the cell becomes enterable.
     */
    public void clearCell(int cellX, int cellY) {
        if (this.levelObjects[cellX][cellY] == (byte) 44) {
            setFloorTile(cellX, cellY);
        } else {
            this.levelTiles[cellX][cellY] = this.levelObjects[cellX][cellY];
        }
        this.levelObjects[cellX][cellY] = (byte) 44;
        this.cellFree[cellX][cellY] = true;
    }

    /**
     * A plain cellFree lookup. Unlike isFreeCell, it does not exclude item tiles or the right wall
     * column.
     */
    public boolean isEmpty(int cellX, int cellY) {
        return this.cellFree[cellX][cellY];
    }

    public boolean isBreakable(int cellX, int cellY) {
        byte tile = this.levelTiles[cellX][cellY];
        // Tile 0, tiles 17-19 and tiles 40 and above count as breakable.
        return tile == (byte) 0 || tile >= (byte) 40 || (tile >= (byte) 17 && tile <= (byte) 19);
    }

    /**
     * Requires the cell to be free and not showing the key or an item (codes 39 and above). The
     * cellX bound keeps the right wall column, where the exit sits, out of this check even after
     * the exit opens.
     */
    public boolean isFreeCell(int cellX, int cellY) {
        return cellX < this.levelCols - 1 && this.cellFree[cellX][cellY] && this.levelTiles[cellX][cellY] < (byte) 39;
    }

    /**
     * Acts on the tile code at the cell: 39 key, 40 range, 41 bomb count, 42 speed and 43 lives.
     * Each pickup plays sound 5 once, restores the floor, plays the item's introduction script the
     * first time and marks the HUD dirty. Any other code does nothing.
     */
    public void collectItem(Actor a, int cellX, int cellY) {
        switch (this.levelTiles[cellX][cellY]) {
            case (byte) 39:
                playSound(5, 1);
                setFloorTile(cellX, cellY);
                a.hasKey = true;
                if (this.showKeyIntro) {
                    this.showKeyIntro = false;
                    GameScreen.playScript(4);
                }
                this.hudDirty = true;
                return;
            case (byte) 40:
                playSound(5, 1);
                setFloorTile(cellX, cellY);
                a.range++;
                if (this.showRangeIntro) {
                    this.showRangeIntro = false;
                    GameScreen.playScript(1);
                }
                this.hudDirty = true;
                return;
            case (byte) 41:
                playSound(5, 1);
                setFloorTile(cellX, cellY);
                a.maxBombs++;
                if (this.showBombIntro) {
                    this.showBombIntro = false;
                    GameScreen.playScript(2);
                }
                this.hudDirty = true;
                return;
            case (byte) 42:
                playSound(5, 1);
                setFloorTile(cellX, cellY);
                // Speed rises in steps of 20 and is capped at 40. For example, 40 + 20 = 60 is
                // clamped back to 40, so the stored speed level never exceeds 2.
                a.speed += 20;
                if (a.speed > 40) {
                    a.speed = 40;
                }
                if (this.showSpeedIntro) {
                    this.showSpeedIntro = false;
                    GameScreen.playScript(3);
                }
                this.hudDirty = true;
                return;
            case (byte) 43:
                playSound(5, 1);
                setFloorTile(cellX, cellY);
                a.lives++;
                if (this.showShieldIntro) {
                    this.showShieldIntro = false;
                    GameScreen.playScript(5);
                }
                this.hudDirty = true;
                return;
            default:
                return;
        }
    }

    /**
     * Linear search of bombs by their cellX and cellY fields. It returns the first match, or null
     * when none matches.
     */
    public Bomb findBomb(int x, int y) {
        for (int i = 0; i < this.bombs.size(); i++) {
            Bomb bomb = (Bomb) this.bombs.elementAt(i);
            if (bomb.cellX == x && bomb.cellY == y) {
                return bomb;
            }
        }
        return null;
    }

    /**
     * Runs the vibrator at level 50 for ms milliseconds when vibration is enabled. Any exception
     * is swallowed.
     */
    public void vibrate(int ms) {
        try {
            if (vibrateEnabled) {
                DeviceControl.startVibra(50, ms);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the seven Sound objects from hex strings, each with type 1. If an exception is
     * thrown, the slots from the failing one onward stay null.
     */
    public static void loadSounds() {
        try {
            sounds = new Sound[7];
            sounds[0] = new Sound(hexToBytes("024A3A7991E5B985B5A5D1957DD1A195B59404013B185604205604205D8560420618560420A2AC288495810817615810818615810828A309A125604205D8560420618560420A26C24849581081761581081B61A810813810815810610815810817615810818615810828AB0A2125604205D85604205E0620560420A28C2684958108176158108178188158108289B092125604205D85604206185604206586A04184206A04207186A0420A22C49A810828D30CA126A04207186A0420A22C49A810828CB0C2126A04207186A0420720A23049A810828C30BA0840AC0A308409408B126A06204205604E052000"), 1);
            sounds[1] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400552871A42071A42041872042072042041871A42072042041872042072042072042041871A42072042071A42041872042072042041872042071A420720420418000            "), 1);
            sounds[2] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000F344A06604605E0835000"), 1);
            sounds[3] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000B345204E04A046000"), 1);
            sounds[4] = new Sound(hexToBytes("024A3A59B58DD1BDB99404001534520839049B820BC125A000"), 1);
            sounds[5] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000F344604E0560620A23000"), 1);
            sounds[6] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400112083102104918158184000"), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Index 0 is gated by musicEnabled and starts only when getState() returns 1. Every other
     * index is gated by soundEnabled. Exceptions are swallowed, so a failed sound just stays
     * silent.
     */
    public static void playSound(int index, int loops) {
        try {
            if (index == 0) {
                if (musicEnabled && sounds[index].getState() == 1) {
                    sounds[0].play(loops);
                }
            } else if (soundEnabled) {
                sounds[index].play(loops);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops one sound without checking any setting.
     */
    public static void stopSound(int index) {
        sounds[index].stop();
    }

    /**
     * Two characters make one byte, with the first character as the high nibble. Digits map to 0
     * to 9, and any other character is read as uppercase A to F. For example, "4A" gives 10 from
     * 'A' plus 4 * 16 = 64 from '4', so the byte is 74. An odd length makes charAt(i + 1) throw on
     * the last pair.
     */
    public static byte[] hexToBytes(String hex) {
        int i;
        byte[] bytes = new byte[(hex.length() / 2)];
        for (i = 0; i < hex.length(); i += 2) {
            int value = (byte) 0;
            int lower = hex.charAt(i + 1);
            if (lower < 48 || lower > 57) {
                lower = ((byte) (value + ((lower - 65) + 10))) & 255;
            } else {
                lower = ((byte) (value + (lower - 48))) & 255;
            }
            int upper = hex.charAt(i);
            if (upper < 48 || upper > 57) {
                upper = (lower + ((byte) (((upper - 65) + 10) * 16))) & 255;
            } else {
                upper = (lower + ((byte) ((upper - 48) * 16))) & 255;
            }
            bytes[i / 2] = (byte) upper;
        }
        return bytes;
    }

    /**
     * Map size in pixels, taken from the grid dimensions. For example, 13 columns give 208 px.
     */
    public void computeMapSize(int mapCenterX, int mapCenterY) {
        this.mapPixelWidth = this.tileWidth * this.levelTiles.length;
        this.mapPixelHeight = this.tileHeight * this.levelTiles[0].length;
    }

    /**
     * Clamps the camera so the map never scrolls past its edges. With a 208 px map in a 128 px
     * view (half 64): target 24 gives offset 0, target 160 gives 128 - 208 = -80, and target 100
     * gives 64 - 100 = -36. A map narrower than the view is centred instead.
     */
    public void centerCamera(int x, int y) {
        this.scrollTargetX = x;
        this.scrollTargetY = y;
        if (this.mapPixelWidth <= this.viewWidth) {
            this.mapOffsetX = (this.viewWidth - this.mapPixelWidth) / 2;
        } else if (this.scrollTargetX <= this.viewHalfWidth) {
            this.mapOffsetX = 0;
        } else if (this.scrollTargetX >= this.mapPixelWidth - this.viewHalfWidth) {
            this.mapOffsetX = this.viewWidth - this.mapPixelWidth;
        } else {
            this.mapOffsetX = this.viewHalfWidth - this.scrollTargetX;
        }
        if (this.mapPixelHeight <= this.viewHeight) {
            this.mapOffsetY = (this.viewHeight - this.mapPixelHeight) / 2;
        } else if (this.scrollTargetY <= this.viewHalfHeight) {
            this.mapOffsetY = 0;
        } else if (this.scrollTargetY >= this.mapPixelHeight - this.viewHalfHeight) {
            this.mapOffsetY = this.viewHeight - this.mapPixelHeight;
        } else {
            this.mapOffsetY = this.viewHalfHeight - this.scrollTargetY;
        }
        this.mapEndX = this.mapOffsetX + this.mapPixelWidth;
        this.mapEndY = this.mapOffsetY + this.mapPixelHeight;
    }

    /**
     * Moves the followed point left. The map shifts right only while it is scrolled (offset below
     * 0) and the point is more than half a view from its right edge, and the offset is clamped at
     * 0. For example, a 208 px map with target 96: 208 - 96 = 112 > 64, so offset -30 becomes -26
     * for a 4 px step.
     */
    public void scrollLeft(int pixels) {
        this.scrollTargetX -= pixels;
        if (this.mapOffsetX < 0 && this.mapPixelWidth - this.scrollTargetX > this.viewHalfWidth) {
            this.mapOffsetX += pixels;
            if (this.mapOffsetX > 0) {
                this.mapOffsetX = 0;
            }
            this.mapEndX = this.mapOffsetX + this.mapPixelWidth;
        }
    }

    /**
     * Mirror of scrollLeft. The map shifts left while its right edge is past the view and the
     * point is beyond half a view, and the offset is clamped at viewWidth - mapPixelWidth, which
     * is -80 for a 208 px map in a 128 px view.
     */
    public void scrollRight(int pixels) {
        this.scrollTargetX += pixels;
        if (this.mapEndX > this.viewWidth && this.scrollTargetX > this.viewHalfWidth) {
            this.mapOffsetX -= pixels;
            if (this.mapOffsetX < this.viewWidth - this.mapPixelWidth) {
                this.mapOffsetX = this.viewWidth - this.mapPixelWidth;
            }
            this.mapEndX = this.mapOffsetX + this.mapPixelWidth;
        }
    }

    /**
     * Vertical counterpart of scrollLeft. It uses viewHeight, which leaves out the HUD strip.
     */
    public void scrollUp(int pixels) {
        this.scrollTargetY -= pixels;
        if (this.mapOffsetY < 0 && this.mapPixelHeight - this.scrollTargetY > this.viewHalfHeight) {
            this.mapOffsetY += pixels;
            if (this.mapOffsetY > 0) {
                this.mapOffsetY = 0;
            }
            this.mapEndY = this.mapOffsetY + this.mapPixelHeight;
        }
    }

    /**
     * Vertical counterpart of scrollRight. The lowest offset is viewHeight - mapPixelHeight.
     */
    public void scrollDown(int pixels) {
        this.scrollTargetY += pixels;
        if (this.mapEndY > this.viewHeight && this.scrollTargetY > this.viewHalfHeight) {
            this.mapOffsetY -= pixels;
            if (this.mapOffsetY < this.viewHeight - this.mapPixelHeight) {
                this.mapOffsetY = this.viewHeight - this.mapPixelHeight;
            }
            this.mapEndY = this.mapOffsetY + this.mapPixelHeight;
        }
    }

    /**
     * When the script phase is 1, the first screen is updated. After the queue empties, the saved
     * game state is restored and both timestamps are reset, so timed states do not jump ahead.
     */
    public void updateScreens() {
        if (GameScreen.phase == (byte) 1) {
            ((GameScreen) GameScreen.queue.elementAt(0)).update();
            if (GameScreen.queue.size() <= 0) {
                this.gameState = GameScreen.savedState;
                GameScreen.phase = (byte) 0;
                this.transitionTimestamp = System.currentTimeMillis();
                this.stateTimestamp = this.transitionTimestamp;
            }
        }
    }

    /**
     * Picks the floor variant by position: 15 at (1, levelRows - 2), 13 elsewhere in column 1, 14
     * elsewhere on row levelRows - 2, and 16 otherwise. It also marks the cell enterable.
     */
    public void setFloorTile(int x, int y) {
        if (x == 1) {
            if (y == this.levelRows - 2) {
                this.levelTiles[x][y] = (byte) 15;
            } else {
                this.levelTiles[x][y] = (byte) 13;
            }
        } else if (y == this.levelRows - 2) {
            this.levelTiles[x][y] = (byte) 14;
        } else {
            this.levelTiles[x][y] = (byte) 16;
        }
        this.cellFree[x][y] = true;
    }

    // The pack starts with an index of 32-byte entries: a 24-byte name, then offset and size
    public void loadResourceIndex() throws Exception {
        InputStream in = String.class.getResourceAsStream("/resource.pak");
        DataInputStream din = new DataInputStream(in);
        // The first int is skipped, and the second is the index length in bytes; for example, 10
        // entries take 320. Offsets count from byte 0 of the file, because readResource skips from
        // the start of a new stream.
        din.readInt();
        int indexSize = din.readInt();
        resourceNames = new String[(indexSize / 32)];
        resourceOffsets = new int[(indexSize / 32)];
        resourceSizes = new int[(indexSize / 32)];
        byte[] nameBytes = new byte[24];
        int pos = 0;
        int index = 0;
        while (pos < indexSize) {
            pos += 32;
            din.readFully(nameBytes);
            // trim() removes the padding of names shorter than 24 bytes, including NUL bytes,
            // since it strips every character at or below a space.
            resourceNames[index] = new String(nameBytes).trim();
            resourceOffsets[index] = din.readInt();
            resourceSizes[index] = din.readInt();
            index++;
        }
        din.close();
    }

    /**
     * Finds the name by linear search and reads that entry from a newly opened stream. skipBytes
     * may skip fewer bytes than asked; when it skips none, one byte is read so the loop still
     * makes progress. Returns null when no entry has the given name.
     */
    public static byte[] readResource(String name) throws Exception {
        for (int i = 0; i < resourceNames.length; i++) {
            if (name.equals(resourceNames[i])) {
                DataInputStream in = new DataInputStream(String.class.getResourceAsStream("/resource.pak"));
                for (int left = resourceOffsets[i], skipped; left > 0; left -= skipped) {
                    skipped = in.skipBytes(left);
                    if (skipped == 0) {
                        in.readByte();
                        skipped = 1;
                    }
                }
                byte[] bytes = new byte[resourceSizes[i]];
                in.readFully(bytes);
                in.close();
                return bytes;
            }
        }
        return null;
    }
}
