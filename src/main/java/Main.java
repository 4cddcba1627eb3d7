/*
 * MIDlet entry point that publishes itself, its Display and one MapScreen through static fields so
 * other classes can reach them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main instance;
	public static Display display;
	public static MapScreen screen;
	
	public Main() {
		instance = this;		
		display = Display.getDisplay(this);
		screen = new MapScreen();
	}
	
	public void startApp() {
		display.setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	/**
	 * notifyDestroyed tells the platform the MIDlet has ended.
	 */
	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}
}
