/*
 * Tests drive the game through the Phone helper: each starts a level by calling startLevel
 * reflectively, advances it tick by tick, presses keys, and reads or overwrites private fields.
 * The three tests cover the queued story screens, the bosses and the exit, and the ending that
 * returns to the title.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The story screens, the boss levels and the ending. */
public class StoryTest {
	@Test
	public void queuedScreensTypeScrollPanAndPageInTurnThenTheGameGoesOn() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Phone.call(phone.game, "startLevel", Byte.valueOf((byte) 3), Byte.valueOf((byte) 3));
		Vector screens = phone.screens();
		// Level 3 queues six screens: one typing text box, four camera pans and one dialog, so 1 +
		// 4 + 1 = 6.
		assertEquals(6, screens.size());
		Object text = screens.elementAt(0);
		assertEquals("ScrollingTextBox", text.getClass().getName());
		// Twelve ticks leave charIndex at 12, and the map stays hidden while the text box is up.
		phone.tick(12);
		assertEquals("types a character a tick", 12, Phone.value(text, "charIndex"));
		assertEquals(Boolean.FALSE, phone.g("drawMap"));
		phone.walk(Canvas.KEY_NUM5, 1);
		assertEquals("a key closes it", 5, screens.size());
		assertEquals(Boolean.TRUE, phone.g("drawMap"));
		int start = phone.num("mapOffsetY");
		int pans = 0, bottom = start;
		// The screens left after the text box are counted down from 5, so once the four pans are
		// gone, size is 1 and pans is 4.
		while (screens.elementAt(0).getClass().getName().equals("CameraPan")) {
			phone.tick(1);
			bottom = Math.min(bottom, phone.num("mapOffsetY"));
			pans = 5 - screens.size();
		}
		assertEquals(4, pans);
		// The lowest offset reached is 204 - 272 = -68.
		assertEquals("pans to the bottom", 204 - 17 * 16, bottom);
		assertEquals("and back", start, phone.num("mapOffsetY"));
		Object dialog = screens.elementAt(0);
		assertEquals("DialogBox", dialog.getClass().getName());
		// Moving pageStartTime back 8001 ms stands for eight seconds on the page without waiting.
		Phone.set(dialog, "pageStartTime", Long.valueOf(System.currentTimeMillis() - 8001));
		phone.tick(1);
		assertEquals("8 s on the last page do not close it", 1, screens.size());
		phone.walk(Canvas.KEY_NUM5, 1);
		assertEquals(0, screens.size());
		assertEquals("the game goes on where it was", 7, phone.state());
	}

	@Test
	public void bossesWalkAndBombAndTheExitOpensWhenAllAreDefeated() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Phone.call(phone.game, "startLevel", Byte.valueOf((byte) 6), Byte.valueOf((byte) 3));
		assertEquals(1, phone.num("mode"));
		Vector monsters = phone.vector("monsters");
		assertEquals(2, monsters.size());
		phone.skipStory();
		phone.ready();
		Object player = phone.player();
		phone.blinkForever();
		Object boss = monsters.elementAt(0);
		int[] cell = phone.cell(boss);
		int x = cell[0], y = cell[1];
		boolean bombed = false;
		// The loop stops after 1000 ticks or as soon as any bomb's owner is this same boss object,
		// compared by identity.
		for (int i = 0; i < 1000 && !bombed; i++) {
			phone.tick(1);
			Vector bombs = phone.vector("bombs");
			for (int b = 0; b < bombs.size(); b++)
				bombed |= Phone.get(bombs.elementAt(b), "owner") == boss;
		}
		assertTrue("walks", cell[0] != x || cell[1] != y);
		assertTrue("drops bombs", bombed);
		// Each monster is left with one life and then counted down, which the test treats as
		// defeating it.
		for (int i = 0; i < monsters.size(); i++) {
			Phone.set(monsters.elementAt(i), "lives", Byte.valueOf((byte) 1));
			Phone.call(monsters.elementAt(i), "countdown");
		}
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(phone.g("exitOpen")); i++)
			phone.tick(1);
		// Tile [14][13] turns to 21 once the exit opens.
		assertEquals("the exit opens", 21, phone.tiles()[14][13]);
		assertEquals(Boolean.TRUE, phone.g("exitOpen"));
		assertEquals(0, phone.screens().size());
		Phone.call(phone.game, "startLevel", Byte.valueOf((byte) 10), Byte.valueOf((byte) 3));
		phone.skipStory();
		phone.ready();
		monsters = phone.vector("monsters");
		assertEquals(3, monsters.size());
		// At level 10, putting all three monsters in state 3 takes only one tick to open the exit
		// and queue a dialog.
		for (int i = 0; i < monsters.size(); i++)
			Phone.set(monsters.elementAt(i), "state", Byte.valueOf((byte) 3));
		phone.tick(1);
		assertEquals(21, phone.tiles()[14][13]);
		assertEquals("a story dialog after level 10", "DialogBox", phone.screens().elementAt(0).getClass().getName());
	}

	@Test
	public void defeatingTheLastMonsterPlaysTheEndingAndReturnsToTheTitle() throws Exception {
		Phone phone = new Phone();
		phone.play();
		Phone.call(phone.game, "startLevel", Byte.valueOf((byte) 11), Byte.valueOf((byte) 3));
		phone.skipStory();
		phone.ready();
		Object zork = phone.vector("monsters").elementAt(0);
		assertEquals(6, Phone.value(zork, "lives"));
		Phone.set(zork, "lives", Byte.valueOf((byte) 1));
		Phone.call(zork, "countdown");
		// Ticks for at most 100 rounds, or until the state leaves 4.
		for (int i = 0; i < 100 && phone.state() == 4; i++)
			phone.tick(1);
		Vector screens = phone.screens();
		assertEquals(2, screens.size());
		assertEquals("ScrollingTextBox", screens.elementAt(0).getClass().getName());
		assertEquals(10, Phone.value(phone.type("GameScreen"), "savedState"));
		phone.skipStory();
		assertEquals("the title", 2, phone.state());
		// 0 is the value the Sound stub's getState returns while playing.
		assertEquals("with its music", 0, phone.soundState(0));
		phone.walk(Canvas.KEY_NUM5, 1);
		phone.waitForCurrent(phone.g("menuList"));
		assertSame(phone.g("menuList"), phone.current());
	}
}
