/*
 * Plays level scenes through the keys and the game's update tick: starting a game and its story,
 * walking and map scroll, bombs and blasts, items, the key and door, robots, lost tries and game
 * over, and continuing from the save record. Every test after the first starts from Phone.play,
 * which leaves level 0 playable with its robots removed, then shapes the scene by writing tiles,
 * floors and fields before ticking. Tiles are indexed [x][y] and pixel positions run sixteen to a
 * tile, so placeAt(144, 144) stands on tile (9, 9).
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level played with the keys: moving, bombs, items, the key and the door, robots and tries. */
public class PlayTest {
	@Test
	public void startGameSlidesTheTitleOutAndPlaysTheOpeningStoryBeforeLevelZero() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		phone.choose("Start game");
		phone.waitForCurrent(phone.game);
		// Two ticks after the menu choice the title is sliding out, state 3, with a positive
		// splashOffset; tickWhile(3) then runs until level 0 is built.
		phone.tick(2);
		assertEquals("the title slides out", 3, phone.state());
		assertTrue(phone.num("splashOffset") > 0);
		phone.tickWhile(3);
		assertEquals(0, phone.num("levelNumber"));
		assertEquals("3 tries", 3, phone.num("tries"));
		Object player = phone.player();
		assertEquals("no shield", 1, Phone.value(player, "lives"));
		assertEquals(1, Phone.value(player, "range"));
		assertEquals(1, Phone.value(player, "maxBombs"));
		assertEquals(20, Phone.value(player, "speed"));
		// Level 0's map is 11 tiles wide; level 1's is 13, as the completion test checks.
		assertEquals(11, phone.tiles().length);
		assertEquals("story", 9, phone.state());
		// The opening story queues exactly these seven screens in this order, checked by class
		// name.
		String[] story = {"ScrollingTextBox", "ScrollingTextBox", "DialogBox", "CameraPan", "DialogBox", "CameraPan", "DialogBox"};
		Vector screens = phone.screens();
		assertEquals(story.length, screens.size());
		for (int i = 0; i < story.length; i++)
			assertEquals(story[i], screens.elementAt(i).getClass().getName());
		phone.skipStory();
		assertEquals("ready", 7, phone.state());
		phone.ready();
		assertEquals("play", 4, phone.state());
	}

	@Test
	public void theKeysWalkTheCorridorsScrollTheMapAndReleaseStops() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// Starting level 1 spawns its robots afresh, so they are removed again before walking.
		phone.level(1);
		phone.vector("robots").removeAllElements();
		// Row 1 made floor from x 1 to 11, an open corridor inside the 13-wide map.
		for (int x = 1; x < 12; x++)
			phone.floor(x, 1);
		int[] cell = phone.cell(phone.player());
		int offset = phone.num("mapOffsetX");
		phone.press(Canvas.KEY_NUM6);
		// Seventy-two ticks with 6 held bring the player to x 160, tile 10, and the camera
		// scrolls, lowering mapOffsetX.
		phone.tick(72);
		assertEquals(160, cell[0]);
		assertTrue("the map scrolls", phone.num("mapOffsetX") < offset);
		// Keys stack: pressing 2 while 6 is held and then releasing 6 leaves direction 1 from the
		// newer key; releasing 2 as well leaves -1, no move.
		phone.press(Canvas.KEY_NUM2);
		phone.release(Canvas.KEY_NUM6);
		assertEquals("releasing an older key keeps the newer", 1, phone.num("moveDirection"));
		phone.release(Canvas.KEY_NUM2);
		assertEquals(-1, phone.num("moveDirection"));
		// Four ticks held and four after release end at x 168, eight pixels on and no further.
		phone.walk(Canvas.KEY_NUM6, 4);
		phone.tick(4);
		assertEquals("stops on release", 168, cell[0]);
		// From x 168, halfway between tiles 10 and 11, moving down with (11, 2) opened ends
		// aligned on tile 11 at x 176 and eight pixels lower at y 24.
		phone.floor(11, 2);
		phone.walk(Canvas.KEY_NUM8, 8);
		assertEquals("slides round the pillar", 176, cell[0]);
		assertEquals(24, cell[1]);
	}

	@Test
	public void aBombTicksThreeSecondsThenBreaksBlocksAndIsHandedBack() throws Exception {
		Phone phone = new Phone();
		phone.play();
		phone.floor(1, 2);
		phone.floor(1, 3);
		// An item 41 hidden under a block beside the start, so the blast should uncover it.
		phone.hide(2, 1, 41);
		byte[][] tiles = phone.tiles();
		Object player = phone.player();
		// One tick with 5 held lays a bomb on tile (1, 1), which becomes 22, and takes maxBombs
		// from 1 to 0 while the bomb is out.
		phone.walk(Canvas.KEY_NUM5, 1);
		assertEquals("releasing 5 stops laying bombs", -1, phone.num("moveDirection"));
		Vector bombs = phone.vector("bombs");
		assertEquals(1, bombs.size());
		Object bomb = bombs.elementAt(0);
		long placed = ((Number) Phone.get(bomb, "startTime")).longValue();
		assertEquals(22, tiles[1][1]);
		assertEquals(0, Phone.value(player, "maxBombs"));
		// After walking down, pressing 5 again lays nothing because maxBombs is 0.
		phone.walk(Canvas.KEY_NUM8, 16);
		phone.walk(Canvas.KEY_NUM5, 1);
		assertEquals("no more than the player's bombs", 1, bombs.size());
		// Ticks until the bomb leaves state 0; the elapsedTicks clock must then stand exactly 3000
		// past the bomb's startTime.
		for (int i = 0; i < 100 && Phone.value(bomb, "state") == 0; i++)
			phone.tick(1);
		assertEquals(3000L, ((Number) Phone.get(phone.type("GameCanvas"), "elapsedTicks")).longValue() - placed);
		// Range 1 reaches one tile each way: (2, 1) and (1, 2) are hit, while (1, 3), two tiles
		// down, is not.
		assertEquals("the block breaks", 17, tiles[2][1]);
		assertEquals("the cross reaches range 1", 28, tiles[1][2]);
		assertEquals("out of range", 13, tiles[1][3]);
		// Eight more ticks end the blast: the bomb is removed, maxBombs returns to 1, the broken
		// block shows its hidden item and tile (1, 1) goes back to 13.
		phone.tick(8);
		assertEquals(0, bombs.size());
		assertEquals(1, Phone.value(player, "maxBombs"));
		assertEquals("the hidden item shows", 41, tiles[2][1]);
		assertEquals(13, tiles[1][1]);
		assertEquals(0, Phone.value(player, "state"));
	}

	@Test
	public void walkingOntoAnItemTakesItIntroducesItAndTheHudShowsIt() throws Exception {
		Phone phone = new Phone();
		phone.play();
		int[] hud = hud(phone);
		// A tile 40 put in the player's way; walking right onto it takes it, raising range from 1
		// to 2 and leaving tile 16.
		phone.tiles()[2][1] = 40;
		phone.walk(Canvas.KEY_NUM6, 8);
		Object player = phone.player();
		assertEquals(2, Phone.value(player, "range"));
		assertEquals(16, phone.tiles()[2][1]);
		assertEquals("its introduction", "DialogBox", phone.screens().elementAt(0).getClass().getName());
		// The first item of a kind queues a DialogBox introduction; skipping it returns to play,
		// and the HUD pixels then differ from before.
		phone.skipStory();
		assertEquals(4, phone.state());
		assertFalse(java.util.Arrays.equals(hud, hud(phone)));
	}

	/** The HUD strip as the game paints it. */
	static int[] hud(Phone phone) throws Exception {
		// Paints a full 176 by 220 frame with hudDirty forced so the strip is drawn again, then
		// copies the 16 rows starting at hudY.
		Image screen = Image.createImage(176, 220);
		Phone.set(phone.game, "hudDirty", Boolean.TRUE);
		Phone.call(phone.game, "paint", screen.getGraphics());
		int[] pixels = new int[176 * 16];
		screen.getRGB(pixels, 0, 176, 0, phone.num("hudY"), 176, 16);
		return pixels;
	}

	@Test
	public void theKeyCarriedBesideTheDoorOpensItAndTheDoorCompletesTheLevel() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// Level 0 must hold exactly one key object, 39, and it must lie under a block, tile 0.
		byte[][] objects = (byte[][]) phone.g("levelObjects");
		int keys = 0;
		for (int x = 0; x < 11; x++) {
			for (int y = 0; y < 11; y++) {
				if (objects[x][y] == 39) {
					keys++;
					assertEquals("hidden under a block", 0, phone.tiles()[x][y]);
				}
			}
		}
		assertEquals(1, keys);
		// The test lays its own key: the player on (8, 9), floor to the right and tile 39 on (9,
		// 9), next to the door on (10, 9).
		Phone.call(phone.player(), "placeAt", 128, 144);
		phone.floor(8, 9);
		phone.floor(9, 9);
		phone.tiles()[9][9] = 39;
		phone.walk(Canvas.KEY_NUM6, 8);
		assertEquals(Boolean.TRUE, Phone.get(phone.player(), "hasKey"));
		// Past the key's introduction one tick opens the door, turning (10, 9) to 21, and nine
		// ticks east walk through it into level 1.
		phone.skipStory();
		phone.tick(1);
		assertEquals("the door opens", 21, phone.tiles()[10][9]);
		phone.walk(Canvas.KEY_NUM6, 9);
		assertEquals("the next level", 1, phone.num("levelNumber"));
	}

	@Test
	public void completingALevelCarriesTheStatsSavesAndStartsTheNextStory() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Object player = phone.player();
		Phone.set(player, "range", Byte.valueOf((byte) 3));
		Phone.set(player, "lives", Byte.valueOf((byte) 2));
		Phone.set(player, "speed", Byte.valueOf((byte) 40));
		// With the key's introduction off and the door opened by hand, walking from (9, 9) onto
		// (10, 9) completes the level.
		Phone.set(phone.game, "showKeyIntro", Boolean.FALSE);
		Phone.set(phone.game, "exitOpen", Boolean.TRUE);
		phone.tiles()[10][9] = 21;
		((boolean[][]) phone.g("cellFree"))[10][9] = true;
		Phone.call(player, "placeAt", 144, 144);
		phone.floor(9, 9);
		phone.walk(Canvas.KEY_NUM6, 9);
		assertEquals(1, phone.num("levelNumber"));
		// The save written on completion: level 1, 3 tries, lives 2, maxBombs 1, range 3, speed
		// level 2 for speed 40, and flags 15, every introduction but the key's 16.
		assertArrayEquals(new byte[] {1, 3, 2, 1, 3, 2, 15}, phone.record("save"));
		assertEquals(13, phone.tiles().length);
		assertEquals(3, Phone.value(player, "range"));
		assertEquals(2, Phone.value(player, "lives"));
		assertEquals(40, Phone.value(player, "speed"));
		assertEquals("level 1's story", 9, phone.state());
		assertEquals("DialogBox", phone.screens().elementAt(0).getClass().getName());
	}

	@Test
	public void robotsWanderOrChaseHurtByTouchAndDieInABlast() throws Exception {
		Phone phone = new Phone();
		phone.play();
		phone.level(3);
		// Level 3 with every block cleared gives the robots room; the player in state 1, blinking
		// and unhurt, cannot be hurt while they move for 20 ticks.
		phone.clearBlocks();
		Vector robots = phone.vector("robots");
		Object[] before = new Object[robots.size()];
		int[] x = new int[before.length], y = new int[before.length];
		for (int i = 0; i < before.length; i++) {
			before[i] = robots.elementAt(i);
			x[i] = Phone.value(before[i], "tileX");
			y[i] = Phone.value(before[i], "tileY");
		}
		Object player = phone.player();
		Phone.set(player, "state", Byte.valueOf((byte) 1));
		phone.tick(20);
		for (int i = 0; i < before.length; i++) {
			assertTrue("robot " + i + " of type " + Phone.get(before[i], "type") + " moves",
					x[i] != Phone.value(before[i], "tileX") || y[i] != Phone.value(before[i], "tileY"));
		}
		Object robot = before[0];
		robots.removeAllElements();
		robots.addElement(robot);
		Phone.set(player, "state", Byte.valueOf((byte) 0));
		// One robot kept at speed 0 and put on the player's own cell; a single tick of touching
		// takes the unshielded player to state 2.
		Phone.set(robot, "speed", Byte.valueOf((byte) 0));
		place(robot, phone.cell(player)[0], phone.cell(player)[1]);
		phone.tick(1);
		assertEquals("a touch kills the unshielded player", 2, Phone.value(player, "state"));
		phone.blinkForever();

		// The robot moved to pixel (48, 16), tile (3, 1), beside a range-1 bomb on (2, 1) set off
		// at once.
		place(robot, 48, 16);
		phone.floor(3, 1);
		phone.floor(2, 1);
		Object bomb = phone.bomb(player, 2, 1, 1);
		Phone.call(bomb, "detonate", -1);
		phone.tick(1);
		assertEquals("the blast kills it", 1, Phone.value(robot, "state"));
		// Resetting frameTime before each tick lets the death animation run within twenty ticks;
		// it ends on frame 11 with the robot removed.
		for (int i = 0; i < 20 && robots.size() > 0; i++) {
			Phone.set(robot, "frameTime", Long.valueOf(0));
			phone.tick(1);
		}
		assertEquals("removed after its death animation", 11, Phone.value(robot, "frame"));
		assertEquals(0, robots.size());
	}

	/** A robot put at pixel (x, y). */
	static void place(Object robot, int x, int y) throws Exception {
		// tileX and tileY take the pixel position itself and pixelX and pixelY ten times it, as
		// this helper keeps them.
		Phone.set(robot, "tileX", Integer.valueOf(x));
		Phone.set(robot, "tileY", Integer.valueOf(y));
		Phone.set(robot, "pixelX", Integer.valueOf(x * 10));
		Phone.set(robot, "pixelY", Integer.valueOf(y * 10));
	}

	@Test
	public void aHitCostsATryThePlayerComesBackBlinkingAndNoTriesLeftIsGameOver() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Object player = phone.player();
		// countdown is the hit: it reports the vibration and sets the player dying, state 2.
		assertTrue("vibrates", Phone.printed(player, "countdown").indexOf("vibra at 50 for 500 ms") >= 0);
		assertEquals("dying", 2, Phone.value(player, "state"));
		// Running out the dying state costs one try, 3 to 2, queues a CameraPan and puts the
		// player back at (16, 16), blinking in state 1.
		phone.tickWhile(4);
		assertEquals(2, phone.num("tries"));
		assertEquals("the camera pans back", "CameraPan", phone.screens().elementAt(0).getClass().getName());
		assertArrayEquals(new int[] {16, 16}, phone.cell(player));
		assertEquals("blinking, unhurt", 1, Phone.value(player, "state"));
		phone.skipStory();
		assertEquals(4, phone.state());
		Object visible = Phone.get(player, "visible");
		// One tick flips visible while blinking, a hit then leaves state 1, and after 50 ticks
		// blinking has ended.
		phone.tick(1);
		assertFalse("blinks", visible.equals(Phone.get(player, "visible")));
		Phone.call(player, "countdown");
		assertEquals("unhurt while blinking", 1, Phone.value(player, "state"));
		phone.tick(50);
		assertEquals(0, Phone.value(player, "state"));
		// Two more hits take tries from 2 to 1 and then to 0, and with none left the game shows
		// game over, state 6.
		Phone.call(player, "countdown");
		phone.tickWhile(4);
		phone.skipStory();
		phone.tick(50);
		Phone.call(player, "countdown");
		phone.tickWhile(4);
		assertEquals(0, phone.num("tries"));
		assertEquals("game over", 6, phone.state());
	}

	@Test
	public void continueAfterGameOverReplaysTheLevelWithTheSavedTriesAndNoStory() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// With one try left a single hit ends the game.
		Phone.set(phone.game, "tries", Byte.valueOf((byte) 1));
		Phone.call(phone.player(), "countdown");
		phone.tickWhile(4);
		assertEquals(6, phone.state());
		phone.press(-6);
		phone.waitForCurrent(phone.g("menuList"));
		// Continue restarts level 0 straight at ready, state 7, with no story queued and tries
		// back to 3 from the save.
		phone.choose("Continue game");
		assertEquals("ready, no story", 7, phone.state());
		assertEquals(0, phone.screens().size());
		assertEquals(0, phone.num("levelNumber"));
		assertEquals(3, phone.num("tries"));
		phone.waitForCurrent(phone.game);
		assertSame(phone.game, phone.current());
	}

	@Test
	public void continueLoadsTheSavedProgressAfterTheProgramIsStartedAgain() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// The changed bomb and try counts, and the bomb introduction marked done, are saved by
		// completeLevel before the program exits.
		Phone.set(phone.player(), "maxBombs", Byte.valueOf((byte) 2));
		Phone.set(phone.game, "tries", Byte.valueOf((byte) 2));
		Phone.set(phone.game, "showBombIntro", Boolean.FALSE);
		Phone.call(phone.game, "completeLevel");
		phone.skipStory();
		phone.ready();
		phone.press(-6);
		phone.waitForCurrent(phone.g("menuList"));
		phone.choose("Exit");

		// A new Phone on the same record store is the program started again, and Continue must
		// bring back level 1 with those values.
		phone = new Phone(true, phone.emulator.getRecordStoreManager());
		phone.toMenu();
		phone.choose("Continue game");
		phone.waitForCurrent(phone.game);
		phone.tickWhile(3);
		assertEquals(1, phone.num("levelNumber"));
		assertEquals(2, phone.num("tries"));
		assertEquals(2, Phone.value(phone.player(), "maxBombs"));
		assertEquals(Boolean.FALSE, phone.g("showBombIntro"));
		assertEquals(Boolean.TRUE, phone.g("showRangeIntro"));
	}
}
