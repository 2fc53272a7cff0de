import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MIDlet suite started in MicroEmulator's window-less host, as org.microemu.app.Headless does,
 * and driven as a player drives it. Its classes belong to the MIDlet class loader, so they are
 * reached by reflection.
 */
public class Phone {
	public final Common emulator;
	public final MIDlet midlet;
	public final Object game;

	/** Starts GameMidlet; with the timer stopped, the test runs the game's tick itself. */
	public Phone(boolean stopTimer, RecordStoreManager records) throws Exception {
		// The Common is private to Headless. A fresh Headless builds one, and it is read by
		// reflection.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(new Headless());
		// In-memory records live only as long as their manager, so a restart keeps them only when
		// that manager is passed in. The suite.classes and suite.jad properties must be set for
		// the run.
		ArrayList args = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclasspath",
				System.getProperty("suite.classes"), "--propertiesjad", System.getProperty("suite.jad"), "GameMidlet"}));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// This must come before initMIDlet so that the MIDlet opens its stores from this manager.
		if (records != null)
			emulator.setRecordStoreManager(records);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		game = get(midlet, "gameCanvas");
		// The timer is cancelled so that only the test's tick calls run update, one at a time.
		if (stopTimer)
			((Timer) get(midlet, "timer")).cancel();
		// waitForCurrent gives up after about 2 s without failing, so callers assert what they
		// expect.
		waitForCurrent(game);
	}

	public Phone() throws Exception {
		this(true, null);
	}

	public static Object get(Object target, String name) throws Exception {
		// A Class target means a static field, read with no instance.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	/** A number field of the target, as an int. */
	public static int value(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		// getDeclaredField sees only the class itself, so the superclasses are searched in turn.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// Methods are matched by name and argument count only, so the first overload with
				// that count wins. invoke unboxes boxed arguments for primitive parameters.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** What a call of the game prints, where the phone's devices report. */
	public static String printed(Object target, String name, Object... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is restored in finally, so a call that throws does not leave output captured.
		System.setOut(new PrintStream(bytes, true));
		try {
			call(target, name, args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/** A class of the suite, as the MIDlet class loader has it. */
	public Class type(String name) throws Exception {
		// The class is resolved through the loader of the running MIDlet, so statics read through
		// it are the running game's.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	public Object g(String name) throws Exception {
		return get(game, name);
	}

	public int num(String name) throws Exception {
		return value(game, name);
	}

	public int state() throws Exception {
		return num("gameState");
	}

	public void tick(int times) throws Exception {
		for (int i = 0; i < times; i++)
			call(game, "update");
	}

	/** Ticks while the game stays in the given state, a bounded number of times. */
	public void tickWhile(int state) throws Exception {
		// Bounded at 2000 ticks, so a stuck state ends in a failed assertion rather than a hang.
		for (int i = 0; i < 2000 && state() == state; i++)
			tick(1);
	}

	public void press(int keyCode) throws Exception {
		call(game, "keyPressed", keyCode);
	}

	public void release(int keyCode) throws Exception {
		call(game, "keyReleased", keyCode);
	}

	public Object current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public byte[][] tiles() throws Exception {
		return (byte[][]) g("levelTiles");
	}

	public Object player() throws Exception {
		return g("player");
	}

	public int[] cell(Object actor) throws Exception {
		return (int[]) get(actor, "cell");
	}

	/** Makes the cell floor through the game's own setFloorTile. */
	public void floor(int x, int y) throws Exception {
		call(game, "setFloorTile", x, y);
	}

	/** A block that hides the object (an item or the key) until a blast breaks it. */
	public void hide(int x, int y, int object) throws Exception {
		// Tile 0 is a block, as clearBlocks treats it. cellFree false keeps walkers out of the
		// cell.
		tiles()[x][y] = 0;
		((boolean[][]) g("cellFree"))[x][y] = false;
		((byte[][]) g("levelObjects"))[x][y] = (byte) object;
	}

	/** A bomb laid by the owner on cell (x, y), through the game's own Bomb. */
	public Object bomb(Object owner, int x, int y, int range) throws Exception {
		// Relies on Bomb's first public constructor taking (owner, x, y, range).
		return type("Bomb").getConstructors()[0].newInstance(new Object[] {owner, x, y, range});
	}

	/** Every block of the level made floor, the pillars left standing. */
	public void clearBlocks() throws Exception {
		byte[][] tiles = tiles();
		// The border rows and columns are skipped.
		for (int x = 1; x < tiles.length - 1; x++) {
			for (int y = 1; y < tiles[x].length - 1; y++) {
				if (tiles[x][y] == 0)
					floor(x, y);
			}
		}
	}

	/** The player blinking, unhurt, for as long as the test runs. */
	public void blinkForever() throws Exception {
		set(player(), "state", Byte.valueOf((byte) 1));
		set(player(), "stateTime", Long.valueOf(1L << 40));
	}

	public void walk(int keyCode, int ticks) throws Exception {
		press(keyCode);
		tick(ticks);
		release(keyCode);
	}

	public Vector vector(String name) throws Exception {
		return (Vector) g(name);
	}

	public Vector screens() throws Exception {
		return (Vector) get(type("GameScreen"), "queue");
	}

	public Object sound(int index) throws Exception {
		return ((Object[]) get(type("GameCanvas"), "sounds"))[index];
	}

	public int soundState(int index) throws Exception {
		return ((Integer) call(sound(index), "getState")).intValue();
	}

	public byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// Only record 1 is read. The store is not created here, so a missing store throws.
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/** The logo runs out and a key on the title opens the menu. */
	public void toMenu() throws Exception {
		// Ticks the logo out, then presses and releases 5 with one tick in between.
		tickWhile(1);
		press(Canvas.KEY_NUM5);
		tick(1);
		release(Canvas.KEY_NUM5);
		waitForCurrent(g("menuList"));
	}

	public void choose(String item) throws Exception {
		List menu = (List) g("menuList");
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(item))
				menu.setSelectedIndex(i, true);
		}
		// Sends the List's implicit select command after the item is selected.
		call(game, "commandAction", List.SELECT_COMMAND, menu);
	}

	/** Any displayable's command, as its soft key gives it. */
	public void command(String field, Object displayable) throws Exception {
		call(game, "commandAction", g(field), displayable);
	}

	/** Menu "Start game" from the title: the title slides out and level 0 is built. */
	public void startGame() throws Exception {
		toMenu();
		choose("Start game");
		waitForCurrent(game);
		tickWhile(3);
	}

	/** Keys through the story screens until the game goes on. */
	public void skipStory() throws Exception {
		// Bounded like tickWhile, so a story that never ends fails rather than hangs.
		for (int i = 0; i < 5000 && state() == 9; i++) {
			press(Canvas.KEY_NUM5);
			tick(1);
			release(Canvas.KEY_NUM5);
		}
	}

	/** Ends the 1.5 s "ready" wait at once. */
	public void ready() throws Exception {
		set(game, "stateTimestamp", Long.valueOf(0));
		tick(1);
	}

	/** A new game played up to the moment level 0 can be played, its robots removed. */
	public void play() throws Exception {
		startGame();
		skipStory();
		ready();
		// With no robots, nothing can hurt the player during a test.
		vector("robots").removeAllElements();
	}

	/** Level n started as completing the one before starts it, played up to its first move. */
	public void level(int n) throws Exception {
		// The second argument is the number of tries, 3.
		call(game, "startLevel", Byte.valueOf((byte) n), Byte.valueOf((byte) 3));
		skipStory();
		ready();
	}

	public void waitForCurrent(Object displayable) throws Exception {
		for (int i = 0; i < 200 && current() != displayable; i++)
			Thread.sleep(10);
	}
}
