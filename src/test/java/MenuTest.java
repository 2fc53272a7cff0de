/*
 * Drives the game through its MIDlet and menus: launch, the logo and title, the menu list, the
 * settings, instructions and about forms, pausing by key, by soft key or by hiding the canvas, and
 * exit. Every test but the launch one builds a Phone with its timer stopped and ticks by hand,
 * while the launch test keeps the real timer to time the logo. The second Phone in the settings
 * test reuses the first one's record store, so it acts as the program started again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Launch, the menu and its forms, pausing and leaving. */
public class MenuTest {
	@Test
	public void launchShowsLogoThenTitleWithMusicAndAKeyOpensTheMenu() throws Exception {
		// With the timer left running the game advances by itself, so the logo and title are
		// reached by sleeping, not by ticking.
		Phone phone = new Phone(false, null);
		assertSame(phone.game, phone.current());
		assertEquals(44, ((Object[]) phone.g("tiles")).length);
		// A fresh record store gets default records: the last save byte, 31 = 1 | 2 | 4 | 8 | 16,
		// has every introduction flag set, and settings 7 = 1 | 2 | 4 is all three choices on.
		assertArrayEquals(new byte[] {0, 3, 1, 1, 1, 1, 31}, phone.record("save"));
		assertArrayEquals(new byte[] {7}, phone.record("settings"));
		// One second in, still inside the logo's 1.5 s, the state must still be 1; the loop after
		// it waits at most ten seconds for the title.
		Thread.sleep(1000);
		assertEquals("the logo shows for 1.5 s", 1, phone.state());
		for (int i = 0; i < 1000 && phone.state() == 1; i++)
			Thread.sleep(10);
		assertEquals("title", 2, phone.state());
		assertEquals("music plays", 0, phone.soundState(0));
		// Any key on the title opens the menu; the display change is awaited before it is checked.
		phone.press(Canvas.KEY_NUM1);
		phone.waitForCurrent(phone.g("menuList"));
		assertSame(phone.g("menuList"), phone.current());
		Object timer = Phone.get(phone.midlet, "timer");
		// A pause and resume through the MIDlet access must reuse the existing canvas and timer
		// rather than build new ones.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		assertSame("resuming keeps the game", phone.game, Phone.get(phone.midlet, "gameCanvas"));
		assertSame("and its one timer", timer, Phone.get(phone.midlet, "timer"));
	}

	@Test
	public void starPausesAndResumesAndASoftKeyOpensTheMenuWhoseBackResumes() throws Exception {
		Phone phone = new Phone();
		phone.play();
		phone.press(Canvas.KEY_STAR);
		assertEquals("paused", 5, phone.state());
		phone.press(Canvas.KEY_STAR);
		assertEquals(4, phone.state());
		// -6 is the soft key the game answers by pausing, state 5, and showing the menu list.
		phone.press(-6);
		assertEquals(5, phone.state());
		phone.waitForCurrent(phone.g("menuList"));
		assertSame(phone.g("menuList"), phone.current());
		phone.command("gameBackCommand", phone.g("menuList"));
		phone.waitForCurrent(phone.game);
		assertSame(phone.game, phone.current());
		assertEquals(4, phone.state());
		// Showing another displayable hides the canvas, and the game must drop into pause by
		// itself, checked for up to a second.
		javax.microedition.lcdui.Display.getDisplay(phone.midlet).setCurrent((Form) phone.g("helpForm"));
		phone.waitForCurrent(phone.g("helpForm"));
		for (int i = 0; i < 100 && phone.state() != 5; i++)
			Thread.sleep(10);
		assertEquals("hiding the canvas pauses it", 5, phone.state());
	}

	@Test
	public void settingsAreStoredAndMusicOffOnTheTitleStopsIt() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		assertEquals(0, phone.soundState(0));
		phone.choose("Settings");
		phone.waitForCurrent(phone.g("settingsForm"));
		ChoiceGroup choices = (ChoiceGroup) phone.g("settingsChoices");
		assertTrue(choices.isSelected(0) && choices.isSelected(1) && choices.isSelected(2));
		// Turning off choices 0 and 2 leaves only the value 2 in the settings byte, so 7 becomes
		// 2; the asserts below tie choice 0 to the music and choice 2 to vibration.
		choices.setSelectedIndex(0, false);
		choices.setSelectedIndex(2, false);
		phone.command("settingsBackCommand", phone.g("settingsForm"));
		// Leaving the form stores the byte and stops the title music at once, before the menu is
		// current again.
		assertEquals("music stops at once", 1, phone.soundState(0));
		assertArrayEquals(new byte[] {2}, phone.record("settings"));
		phone.waitForCurrent(phone.g("menuList"));
		assertSame(phone.g("menuList"), phone.current());
		Phone.call(phone.type("GameCanvas"), "playSound", 5, 1);
		assertEquals("effects still play", 0, phone.soundState(5));
		// printed captures System.out, where the emulated vibration reports, so an empty string
		// means vibrate did nothing.
		assertEquals("no vibration", "", Phone.printed(phone.game, "vibrate", 100));

		// The settings form and the static musicEnabled flag must come back from the stored byte.
		Phone again = new Phone(true, phone.emulator.getRecordStoreManager());
		choices = (ChoiceGroup) again.g("settingsChoices");
		assertFalse(choices.isSelected(0));
		assertTrue(choices.isSelected(1));
		assertFalse(choices.isSelected(2));
		assertEquals(Boolean.FALSE, Phone.get(again.type("GameCanvas"), "musicEnabled"));
		// Thirty ticks on the title with music off must not start the title music.
		again.tick(30);
		assertEquals("the title stays silent", 1, again.soundState(0));
	}

	@Test
	public void instructionsAndAboutShowTheirTextAndBackReturnsToTheMenu() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		phone.choose("Instructions");
		phone.waitForCurrent(phone.g("helpForm"));
		assertTrue(((StringItem) ((Form) phone.current()).get(0)).getText().indexOf("Press 5 to place bombs.") >= 0);
		phone.command("menuBackCommand", phone.current());
		phone.waitForCurrent(phone.g("menuList"));
		phone.choose("About");
		phone.waitForCurrent(phone.g("aboutForm"));
		assertTrue(((StringItem) ((Form) phone.current()).get(0)).getText().startsWith("Detonate!\n1.0.0\n"));
		phone.command("menuBackCommand", phone.current());
		phone.waitForCurrent(phone.g("menuList"));
		assertSame(phone.g("menuList"), phone.current());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = new Phone();
		phone.toMenu();
		phone.choose("Exit");
		// After Exit the emulator no longer reports this MIDlet as current and its static instance
		// is cleared.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(Phone.get(phone.midlet.getClass(), "instance"));
	}
}
