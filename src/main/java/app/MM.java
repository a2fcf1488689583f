/*
 * MIDlet entry point that keeps its single instance, the display and the main canvas in static
 * fields. The first startApp reads application properties into GameConfig, builds and shows
 * MainCanvas after loading its settings, and plays the loading tune. Every startApp then clears
 * paused and forwards it to the transport. pauseApp sets paused and forwards it the same way, or
 * exits if startApp never ran.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MM extends MIDlet {

	public static MM instance;
	public static MainCanvas screen;
	public static Display display;
	public static boolean paused;
	public static int version = 335;
	public static int fontScale = 1;
	public static boolean exiting = false;
	public static boolean started = false;

	public MM() {
		instance = this;
	}

	public final void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			// gameName is assigned even when the property is absent; the other properties change
			// GameConfig only when present.
			GameConfig.gameName = getAppProperty("MJS-User-ID");
			String value;
			if ((value = getAppProperty("Media-Price")) != null
					&& !value.equals(""))
				GameConfig.defaultId = value;
			if ((value = getAppProperty("Server-Host")) != null)
				GameConfig.serverHost = GameConfig.backupHost = value;
			if ((value = getAppProperty("Gateway-Host")) != null)
				GameConfig.gatewayHost = value;
			screen = new MainCanvas(display);
			screen.loadSettings();
			display.setCurrent(screen);
			BaseCanvas.playMidi("/u/sound/loading.mid", 1);
		}
		MM.paused = false;
		if (screen != null) {
			ChatListener transport = BaseCanvas.getTransport();
			if (transport != null)
				transport.setPaused(paused);
		}
	}

	public final void pauseApp() {
		if (display == null) {
			exitApp();
			return;
		}
		MM.paused = true;
		if (screen != null) {
			ChatListener transport = BaseCanvas.getTransport();
			if (transport != null)
				transport.setPaused(paused);
		}
	}

	public final void destroyApp(boolean flag) {
	}

	/**
	 * instance is cleared after notifyDestroyed, so a second call fails on null and the exception
	 * is swallowed.
	 */
	public static final void exitApp() {
		try {
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception exception) {
		}
	}
}
