/*
 * Starts the MIDlet. The constructor records the running instance, builds Settings, initializes
 * VarStore, registers two protocols and creates the Controller. If Settings reports ready, it is
 * shown at once; otherwise an action with code 22 is queued to show the main screen. setScreen
 * remembers the last Displayable so startApp can show it again, and destroyApp saves VarStore
 * before leaving.
 */
package mob2;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Action;
import unnamed.BaseProtocol;
import unnamed.ClientProtocol;
import unnamed.Controller;
import unnamed.Settings;
import unnamed.TaskQueue;
import unnamed.VarStore;

public class App extends MIDlet {
	public static App instance;

	private static Displayable screen;

	public App() {
		// Assigned first because setScreen and other code reach the display through this static.
		instance = this;
		Settings settings = new Settings();
		VarStore.init();

		if (settings.ready)
			App.setScreen(settings);

		BaseProtocol.register(new BaseProtocol());
		BaseProtocol.register(new ClientProtocol());

		new Controller();

		if (!settings.ready)
			TaskQueue.dispatch(new Action(22));
	}

	public void startApp() {
		if (null != screen)
			setScreen(screen);
	}

	public void pauseApp() {
	}

	public static void setScreen(Displayable screen) {
		App.screen = screen;
		Display.getDisplay(instance).setCurrent(screen);
	}

	public void destroyApp(boolean unconditional) {
		VarStore.save();
		App.setScreen(null);
		System.gc();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		notifyDestroyed();
	}

	public static String getSystemProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Exception e) {
		}
		return null;
	}
}
