/*
 * Checks single rules by setting a scene in the game's fields and calling its own methods: blast
 * reach and chains, item effects and introductions, when the exit stays shut, the save record's
 * layout and reload, camera clamping, dialog and text-box layout and paging, touch distance,
 * shields, one hit per blast, and a chasing robot at the door. Each test starts from Phone.play on
 * level 0, and some move on to level 3 or 6 with Phone.level.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on, each through the game's own code on a scene set in its fields. */
public class RulesTest {
	@Test
	public void blastsStopAtPillarsBreakBlocksSetOffBombsAndAreHandedBack() throws Exception {
		Phone phone = new Phone();
		phone.play();
		for (int x = 1; x < 10; x++)
			phone.floor(x, 1);
		phone.floor(1, 3);
		phone.hide(6, 1, 42);
		byte[][] tiles = phone.tiles();
		Object player = phone.player();
		// The player waits on (1, 3), off row 1 and outside both blast crosses.
		Phone.call(player, "placeAt", 16, 48);
		Phone.set(player, "maxBombs", Byte.valueOf((byte) 2));
		// Two range-2 bombs 20 ticks apart: the first on (2, 1) reaches (4, 1) and so sets off the
		// second, whose reach ends at the block hiding item 42 on (6, 1).
		Object first = phone.bomb(player, 2, 1, 2);
		phone.tick(20);
		Object second = phone.bomb(player, 4, 1, 2);
		for (int i = 0; i < 60 && Phone.value(first, "state") == 0; i++)
			phone.tick(1);
		assertEquals(1, Phone.value(first, "state"));
		assertEquals("set off by the first", 1, Phone.value(second, "state"));
		assertEquals("pillars stand", 1, tiles[2][2]);
		assertEquals(1, tiles[4][2]);
		assertEquals("the block at the end breaks", 17, tiles[6][1]);
		// The block stops the blast, so (7, 1) behind it stays 16.
		assertEquals(16, tiles[7][1]);
		assertEquals("the player outside is unhurt", 0, Phone.value(player, "state"));
		// Eight ticks later both bombs are gone, maxBombs is back to 2, the item shows on a free
		// cell and the blasted floor tiles are restored.
		phone.tick(8);
		assertEquals(0, phone.vector("bombs").size());
		assertEquals("both handed back", 2, Phone.value(player, "maxBombs"));
		assertEquals(42, tiles[6][1]);
		assertTrue(((boolean[][]) phone.g("cellFree"))[6][1]);
		assertEquals(13, tiles[1][1]);
		assertEquals(16, tiles[3][1]);
		assertEquals(16, tiles[5][1]);
	}

	@Test
	public void itemsRaiseTheirStatSpeedIsCappedAndOnlyTheFirstOfAKindIsIntroduced() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Object player = phone.player();
		// Items 40 to 43 raise range, maxBombs, speed and lives in turn, and a second 42 leaves
		// speed at its cap of 40. Each of the first four starts an introduction, state 9; the
		// repeat does not, so play goes on in state 4.
		int[] items = {40, 41, 42, 43, 42};
		String[] stats = {"range", "maxBombs", "speed", "lives", "speed"};
		int[] values = {2, 2, 40, 2, 40};
		for (int i = 0; i < items.length; i++) {
			phone.tiles()[2][1] = (byte) items[i];
			Phone.call(phone.game, "collectItem", player, 2, 1);
			assertEquals(stats[i], values[i], Phone.value(player, stats[i]));
			assertEquals("introduced once", i < 4 ? 9 : 4, phone.state());
			phone.skipStory();
		}
		// With four introductions shown, only the key's flag, 16, is left in the save's last byte.
		assertEquals("only the key is still to come", 16, save(phone)[6]);
	}

	/** The flag byte saveGame writes for the introductions still to come, and the rest. */
	static byte[] save(Phone phone) throws Exception {
		// saveGame writes record 1 of the save store, read straight back here.
		Phone.call(phone.game, "saveGame");
		return phone.record("save");
	}

	@Test
	public void theExitStaysShutWithoutTheKeyOrWhileAMonsterStands() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// Beside the door without the key, two ticks leave tile (10, 9) at 20 and exitOpen false.
		Phone.call(phone.player(), "placeAt", 144, 144);
		phone.tick(2);
		assertEquals(20, phone.tiles()[10][9]);
		assertEquals(Boolean.FALSE, phone.g("exitOpen"));
		// On level 6, with the first monster set to state 3, the door at (14, 13) stays shut as
		// well.
		phone.level(6);
		Phone.set(phone.vector("monsters").elementAt(0), "state", Byte.valueOf((byte) 3));
		phone.tick(1);
		assertEquals(20, phone.tiles()[14][13]);
		assertEquals(Boolean.FALSE, phone.g("exitOpen"));
	}

	@Test
	public void theSaveRecordReadsBackAsItWasWritten() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// The fields follow the record's bytes in order, then the flags: shield 1, bomb 2, range
		// 4, speed 8, key 16; setting shield, range and key gives 1 | 4 | 16 = 21.
		Object[][] fields = {{"levelNumber", Byte.valueOf((byte) 5)}, {"savedTries", Byte.valueOf((byte) 2)},
				{"lifeCount", Byte.valueOf((byte) 3)}, {"bombCapacity", Byte.valueOf((byte) 2)},
				{"rangeLevel", Byte.valueOf((byte) 4)}, {"speedLevel", Byte.valueOf((byte) 2)},
				{"showShieldIntro", Boolean.TRUE}, {"showBombIntro", Boolean.FALSE}, {"showRangeIntro", Boolean.TRUE},
				{"showSpeedIntro", Boolean.FALSE}, {"showKeyIntro", Boolean.TRUE}};
		for (int i = 0; i < fields.length; i++)
			Phone.set(phone.game, (String) fields[i][0], fields[i][1]);
		assertArrayEquals(new byte[] {5, 2, 3, 2, 4, 2, 1 | 4 | 16}, save(phone));
		// Every field is then overwritten, bytes with 9 and flags flipped, so only a reload from
		// the record can bring the asserted values back.
		for (int i = 0; i < fields.length; i++)
			Phone.set(phone.game, (String) fields[i][0], fields[i][1] instanceof Byte ? (Object) Byte.valueOf((byte) 9) : (Object) Boolean.valueOf(!((Boolean) fields[i][1]).booleanValue()));
		phone.press(-6);
		phone.waitForCurrent(phone.g("menuList"));
		// Continue reads the record into the fields and the player: speed level 2 gives speed 40,
		// and saved tries 2 gives 2 tries.
		phone.choose("Continue game");
		for (int i = 0; i < fields.length; i++)
			assertEquals((String) fields[i][0], fields[i][1], phone.g((String) fields[i][0]));
		Object player = phone.player();
		assertEquals(3, Phone.value(player, "lives"));
		assertEquals(2, Phone.value(player, "maxBombs"));
		assertEquals(4, Phone.value(player, "range"));
		assertEquals(40, Phone.value(player, "speed"));
		assertEquals(2, phone.num("tries"));
	}

	@Test
	public void theCameraClampsToTheMapEdgesAndCentresASmallMap() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// Level 0's map is 176 pixels across, so the offset is 0 across; the 204-pixel-high view
		// is 28 taller, so the map is centred 14 down. On level 3 the offsets clamp between 0 and
		// view minus map, 176 - 208 and 204 - 272, and an inner point lands at the view's centre,
		// 88 and 102.
		camera(phone, 500, 500, 0, 14);
		phone.level(3);
		camera(phone, 0, 0, 0, 0);
		camera(phone, 208, 272, 176 - 208, 204 - 272);
		camera(phone, 100, 150, 88 - 100, 102 - 150);
		// Scrolling 200 pixels past an edge stops at the same limits as the camera clamp.
		Phone.call(phone.game, "scrollDown", 200);
		assertEquals("stops at the bottom edge", 204 - 272, phone.num("mapOffsetY"));
		Phone.call(phone.game, "scrollLeft", 200);
		assertEquals("and at the left edge", 0, phone.num("mapOffsetX"));
	}

	/**
	 * Centres the camera on pixel (x, y) and checks the two map offsets it leaves.
	 */
	static void camera(Phone phone, int x, int y, int offsetX, int offsetY) throws Exception {
		Phone.call(phone.game, "centerCamera", x, y);
		assertEquals(offsetX, phone.num("mapOffsetX"));
		assertEquals(offsetY, phone.num("mapOffsetY"));
	}

	@Test
	public void dialogLinesFitBesideThePortraitAndTheTextBoxWrapsAndScrolls() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Font font = (Font) phone.g("smallFont");
		// Script 16 queues screens, and the third is a dialog whose lines must each fit in 176 -
		// 34 = 142 pixels beside the portrait; joined with spaces, and with a newline before the
		// line starting Goodbye, they must give back the script's text.
		Phone.call(phone.type("GameScreen"), "playScript", 16);
		Vector screens = phone.screens();
		Object dialog = screens.elementAt(2);
		String[] lines = (String[]) Phone.get(dialog, "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 176 - 34);
			text.append(i == 0 ? "" : lines[i].startsWith("Goodbye") ? "\n" : " ").append(lines[i]);
		}
		assertEquals("Impressive work Zacky, pity you have reached the end of the road. You stand no chance against three of mine.\nGoodbye Commander.", text.toString());
		// Two lines to a page: 5 lines would make (5 + 1) / 2 = 3 pages.
		assertEquals((lines.length + 1) / 2, Phone.value(dialog, "pageCount"));
		// The two screens in front are dropped so the dialog runs next; setting its page start
		// 8001 ms back passes the 8 s limit on one tick.
		screens.removeElementAt(0);
		screens.removeElementAt(0);
		Phone.call(dialog, "resume");
		Phone.set(dialog, "pageStartTime", Long.valueOf(System.currentTimeMillis() - 8001));
		phone.tick(1);
		assertEquals("8 s turn the page", 1, Phone.value(dialog, "pageIndex"));
		phone.walk(Canvas.KEY_NUM5, 1);
		assertEquals("a key turns it too", 2, Phone.value(dialog, "pageIndex"));
		screens.removeAllElements();

		// Script 9 is a scrolling text box; length + 40 ticks let it type the whole message, after
		// which every line fits clipWidth, the opening lines have scrolled away and the last line
		// ends the message.
		Phone.call(phone.type("GameScreen"), "playScript", 9);
		Object box = screens.elementAt(0);
		String message = (String) Phone.get(box, "text");
		phone.tick(message.length() + 40);
		Object[] typed = (Object[]) Phone.get(box, "lines");
		int width = Phone.value(box, "clipWidth");
		for (int i = 0; i < typed.length; i++)
			assertTrue(typed[i].toString(), font.stringWidth(typed[i].toString().trim()) < width);
		assertTrue("scrolled past the first lines", typed[0].toString().indexOf("INCOMING") < 0);
		assertTrue(message.endsWith(typed[typed.length - 1].toString()));
		// A DialogBox built directly shows that a newline in its text forces a line break.
		Object split = phone.type("DialogBox").getConstructors()[0].newInstance(new Object[] {0, "Hello\nWorld"});
		assertArrayEquals("a newline breaks the line", new String[] {"Hello", "World"}, (String[]) Phone.get(split, "lines"));
	}

	@Test
	public void touchesNeedMoreThanFourPixelsAShieldTakesAHitAndABlastHitsOnce() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Object player = phone.player();
		phone.floor(2, 1);
		phone.floor(3, 1);
		// A Creature at (28, 16) beside the player on tile (1, 1): with 16-pixel cells they
		// overlap by 16 + 16 - 28 = 4 pixels, which must not count, while at 27 the overlap is 5
		// and it does.
		Object robot = phone.type("Creature").getConstructors()[0].newInstance(new Object[] {28, 16, Byte.valueOf((byte) 1), Byte.valueOf((byte) 0)});
		phone.vector("robots").addElement(robot);
		phone.tick(1);
		assertEquals("4 pixels do not touch", 0, Phone.value(player, "state"));
		// With lives 2 the shield takes the hit instead: lives drop to 1 and the player blinks in
		// state 1.
		Phone.set(player, "lives", Byte.valueOf((byte) 2));
		PlayTest.place(robot, 27, 16);
		phone.tick(1);
		assertEquals("the shield takes the hit", 1, Phone.value(player, "state"));
		assertEquals(1, Phone.value(player, "lives"));
		phone.vector("robots").removeAllElements();

		phone.level(6);
		Object monster = phone.vector("monsters").elementAt(0);
		// A monster with two lives, caught by the other monster's bomb on its own tile, loses one;
		// four more ticks of the same blast take no more.
		Phone.set(monster, "lives", Byte.valueOf((byte) 2));
		int[] cell = phone.cell(monster);
		Object bomb = phone.bomb(phone.vector("monsters").elementAt(1), cell[0] / 16, cell[1] / 16, 1);
		Phone.call(bomb, "detonate", -1);
		phone.tick(1);
		assertEquals(1, Phone.value(monster, "lives"));
		phone.tick(4);
		assertEquals("hit once by one blast", 1, Phone.value(monster, "lives"));
		// With the player on that cell, a range-1 bomb one tile above it reaches the player and
		// sets it dying.
		Phone.call(player, "placeAt", cell[0], cell[1]);
		Phone.call(phone.bomb(phone.vector("monsters").elementAt(1), cell[0] / 16, cell[1] / 16 - 1, 1), "detonate", -1);
		phone.tick(1);
		assertEquals("the player in a blast is hurt", 2, Phone.value(player, "state"));
	}

	@Test
	public void aChasingRobotBesideTheOpenDoorTurnsBackAndStaysOnTheMap() throws Exception {
		Phone phone = new Phone();
		phone.play();
		// The player blinks for good so the robot cannot end the test, and the door on (10, 9) is
		// opened and freed by hand.
		phone.blinkForever();
		phone.floor(9, 8);
		phone.floor(9, 9);
		phone.hide(8, 9, 0);
		((boolean[][]) phone.g("cellFree"))[10][9] = true;
		phone.tiles()[10][9] = 21;
		Phone.set(phone.game, "exitOpen", Boolean.TRUE);
		// A Creature at (144, 128), tile (9, 8), with heading 6; after 40 ticks its tileX must
		// stay under 160, the left edge of tile 10, so it never enters the door's column.
		Object robot = phone.type("Creature").getConstructors()[0].newInstance(new Object[] {144, 128, Byte.valueOf((byte) 1), Byte.valueOf((byte) 10)});
		Phone.set(robot, "heading", Integer.valueOf(6));
		phone.vector("robots").addElement(robot);
		phone.tick(40);
		assertTrue("turns back before the door", Phone.value(robot, "tileX") < 160);
	}
}
