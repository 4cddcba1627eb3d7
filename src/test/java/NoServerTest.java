/*
 * Starts the MIDlet against a port with nothing listening, then checks the error dialog, quitting
 * with the right soft key, and that a restart still has no map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest {

	@Test
	public void connectionErrorShowsAndRightSoftKeyQuits() throws Exception {
		// Binding port 0 and then closing the socket leaves a local port that refuses connections.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Phone.start(closed.getLocalPort());
		Phone.waitFor("the error message", () -> DialogManager.displayReady && MapScreen.dialogs.mode == 2);
		String message = String.join(" ", MapScreen.dialogs.rows[0]);
		assertEquals("Невозможно соединиться с сервером", message);
		Phone.press(MapScreen.softKey2Code);
		Phone.waitFor("the MIDlet to end", () -> !Phone.running());

		// The error saved "no map"; the next start still has none.
		Phone.restart();
		assertEquals(-1, Main.screen.mapId);
		assertTrue(Phone.running());
	}
}
