import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless device, presses its keys and looks at its screen. */
final class Phone {

	static void start(int serverPort) throws Exception {
		File jad = File.createTempFile("maps", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), ("MIDlet-1: Maps,,Main\nMIDlet-Name: Maps\n"
				+ "Map-Server-URL: socket://127.0.0.1:" + serverPort + "\n").getBytes("UTF-8"));
		// The system class loader makes the tests see the same Main class and statics as the
		// MIDlet.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Main"});
		// tiles is set last when the screen is built, so the tests wait for it.
		waitFor("the map screen", () -> Main.screen != null && Main.screen.tiles != null);
	}

	/** Starts the MIDlet again in the same emulator, which keeps its RMS; statics start fresh as on a phone. */
	static void restart() {
		MapScreen old = Main.screen;
		// The JVM keeps these statics across MIDlet runs, so they are reset by hand.
		DialogManager.displayReady = false;
		DialogManager.contentReady = false;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the map screen again", () -> Main.screen != old && Main.screen.tiles != null);
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == Main.instance;
	}

	static void press(int keyCode) {
		// Press and release at once, so no key repeat or hold takes effect.
		Main.screen.keyPressed(keyCode);
		Main.screen.keyReleased(keyCode);
	}

	static void pressGame(int gameAction) {
		press(Main.screen.getKeyCode(gameAction));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/** The canvas painted into an image, as 0xRRGGBB pixels row by row. */
	static int[] screen() {
		int w = MapScreen.screenWidth, h = MapScreen.screenHeight;
		Image image = Image.createImage(w, h);
		Main.screen.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// Dropping alpha lets pixels compare with 0xRRGGBB constants.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static int pixel(int[] screen, int x, int y) {
		// Row-major: pixel (x, y) is at y * width + x.
		return screen[y * MapScreen.screenWidth + x];
	}

	static boolean shows(int color) {
		for (int pixel : screen()) {
			if (pixel == color) return true;
		}
		return false;
	}
}
