/*
 * Entry point that builds the canvas once, loads its assets, starts a fixed-rate tick task and
 * shows the canvas. Static helpers quit the app or replace the screen with an error alert.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private static GameMidlet instance = null;
	public GameCanvas gameCanvas;
	public GameTickTask updateTask;
			
	public Timer timer = null;
	 			
	public GameMidlet () {
		instance = this;
	}
	 
	public void startApp() {
		// A later startApp, after a pause, keeps the existing game instead of rebuilding it.
		if (gameCanvas != null)
			return;
		try { 
			gameCanvas = new GameCanvas (this);
			gameCanvas.loadAssets ();
			gameCanvas.setupScreens (true);
			updateTask = new GameTickTask (gameCanvas);
			timer = new Timer ();
			// GameTickTask runs at once and then every 50 ms on the timer thread.
			timer.schedule (updateTask, 0, 50);
			Display.getDisplay (this).setCurrent (gameCanvas);
		} catch (Exception e) {
			e.printStackTrace ();
			showError (e.toString ());
		}		
	}
	 
	public void destroyApp(boolean unconditional) {
	}
	 
	public void pauseApp() {
	} 

	public static void exitApp () {
		// Stops the tick task before telling the platform the MIDlet is finished.
		if (instance.timer != null)
			instance.timer.cancel ();
		instance.notifyDestroyed ();
		instance = null;
	}
	
	public static void showError (String message) {
		Alert alert = new Alert ("An exception has occured", message, null, AlertType.ERROR);
		alert.setTimeout (Alert.FOREVER);
		Display.getDisplay (instance).setCurrent (alert);
	}
}
