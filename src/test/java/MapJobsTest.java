/*
 * Drives one MIDlet session in the emulator against MapServer. JUnit runs the steps in name order,
 * so each step starts from the screen, mode and statics the previous one left. Keys are pressed
 * through Phone, and progress is awaited by polling fields of Main.screen and DialogManager. What
 * the MIDlet asked for is read from MapServer.requests, where each line is a command number
 * followed by its arguments. The pixel checks depend on the objects and tiles in the server's data
 * files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs in the order a user does them, in one MIDlet run against the map server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
	/**
	 * Expected colours as 0xRRGGBB, which compare directly with Phone.screen because it masks off
	 * the alpha byte.
	 */
	static final int POLYGON = 0x2080C0, LINE = 0xC02020, MARKER_BAR = 0xA08080, LOADING = 0xB0C4DE, JAR_TILE = 0xFF8000;

	@BeforeClass
	public static void startServerAndMidlet() throws Exception {
		// Port 0 lets the system choose a free port, which Phone writes into the JAD. The accept
		// loop never returns, so it runs on a daemon thread that does not keep the JVM alive after
		// the tests.
		ServerSocket server = MapServer.listen(0);
		Thread thread = new Thread(() -> {
			try {
				MapServer.serve(server);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		Phone.start(server.getLocalPort());
	}

	static boolean asked(String request) {
		return MapServer.requests.contains(request);
	}

	/**
	 * Rows follow the menu checked in step04: 1 leads to the layer list, 2 to the text dialog and
	 * 3 ends the MIDlet.
	 */
	static void openMenuItem(int index) {
		Phone.press(MapScreen.softKey1Code);
		for (int i = 0; i < index; i++) Phone.pressGame(Canvas.DOWN);
		Phone.pressGame(Canvas.FIRE);
	}

	/**
	 * A cell counts as loaded only once it holds an Image other than the shared loading image.
	 */
	static boolean loaded(Object tile) {
		return tile instanceof Image && tile != Main.screen.loadingImage;
	}

	@Test
	public void step01StartShowsTheMapList() {
		// Mode 0 with displayReady is the map list, filled from the reply to command 8.
		Phone.waitFor("the map list", () -> Main.screen.mode == 0 && DialogManager.displayReady);
		assertTrue(asked("8 maps"));
		assertEquals("Карты", MapScreen.dialogs.title);
		assertEquals("Схема города", MapScreen.dialogs.rows[0][0]);
		assertEquals("Рельеф", MapScreen.dialogs.rows[1][0]);
	}

	@Test
	public void step02ChoosingAMapDrawsAndCachesItsTiles() {
		// DOWN then UP checks that the selection moves and comes back. FIRE on row 0 then picks
		// the map with id 1 and closes the dialog at once, while its tile arrives later over the
		// socket.
		Phone.pressGame(Canvas.DOWN);
		assertEquals(1, MapScreen.dialogs.selectedRow);
		Phone.pressGame(Canvas.UP);
		Phone.pressGame(Canvas.FIRE);
		assertEquals(1, Main.screen.mapId);
		assertFalse(DialogManager.displayReady);
		Phone.waitFor("the base tile", () -> loaded(Main.screen.tiles[0][0][0]));
		// The request reads as command 9, map 1, zoom 0, tile 0, 0.
		assertTrue(asked("9 1 0 0 0"));
		Phone.waitFor("the cached tile", () -> Main.screen.recordIndex.containsKey("1-0-0-0"));
	}

	/**
	 * Builds a command 9 reply the way MapServer writes it: map id, zoom, tile x and y, a 0 flag
	 * for an image tile, then the PNG's length and bytes.
	 */
	static InputStream tile(int mapId, int zoom) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataStreams.writeShort(out, mapId);
		DataStreams.writeByte(out, zoom);
		DataStreams.writeShort(out, 0);
		DataStreams.writeShort(out, 0);
		DataStreams.writeByte(out, 0);
		byte[] png = MapServer.drawTile(mapId, zoom, 0, 0);
		DataStreams.writeShort(out, png.length);
		out.write(png);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void step03TileForAnotherMapOrZoomIsDropped() throws IOException {
		// The replies for map 2 and for zoom 1 don't match the screen's map 1 at zoom 0, so the
		// cell must keep the same object. Only the matching reply replaces it.
		Object shown = Main.screen.tiles[0][0][0];
		Main.screen.handleCommand((byte) 9, tile(2, 0));
		Main.screen.handleCommand((byte) 9, tile(1, 1));
		assertSame(shown, Main.screen.tiles[0][0][0]);
		Main.screen.handleCommand((byte) 9, tile(1, 0));
		assertNotSame(shown, Main.screen.tiles[0][0][0]);
	}

	@Test
	public void step04LeftSoftKeyOpensAndClosesTheMainMenu() {
		// The left soft key toggles the main menu: mode 2 shows it, and a second press returns to
		// mode -1 with no dialog.
		Phone.press(MapScreen.softKey1Code);
		assertEquals(2, Main.screen.mode);
		assertTrue(DialogManager.displayReady);
		assertEquals("Обратная связь", MapScreen.dialogs.rows[2][0]);
		assertEquals("Выход", MapScreen.dialogs.rows[3][0]);
		Phone.press(MapScreen.softKey1Code);
		assertEquals(-1, Main.screen.mode);
		assertFalse(DialogManager.displayReady);
	}

	@Test
	public void step05LayerDrawsVectorObjectsOverTheMap() {
		openMenuItem(1);
		Phone.waitFor("the layer list", () -> Main.screen.mode == 1 && DialogManager.displayReady);
		// Row 0 of the layer list is the empty layer, which step12 uses. Here the right soft key
		// chooses row 1, so layerId becomes 1 and layer tiles are asked for with command 11.
		assertEquals("Пусто", MapScreen.dialogs.rows[0][0]);
		assertEquals("Достопримечательности", MapScreen.dialogs.rows[1][0]);
		Phone.pressGame(Canvas.DOWN);
		Phone.press(MapScreen.softKey2Code);
		assertEquals(1, Main.screen.layerId);
		// Slot 1 of a tile cell holds the layer, and a vector reply is kept as an Object[] rather
		// than an Image.
		Phone.waitFor("the layer tile", () -> Main.screen.tiles[0][0][1] instanceof Object[]);
		assertTrue(asked("11 1 0 0 0"));

		int[] screen = Phone.screen();
		// These spots depend on the layer-1 objects: (45,30) is inside the polygon, (45,80) is
		// outside it, and (35,175) is on the line.
		assertEquals(POLYGON, Phone.pixel(screen, 45, 30));
		assertNotEquals(POLYGON, Phone.pixel(screen, 45, 80));
		assertEquals(LINE, Phone.pixel(screen, 35, 175));
		// The photo marker under the center shows its text below it.
		assertEquals(MARKER_BAR, Phone.pixel(screen, 170, MapScreen.screenHeight / 2 + 17));
	}

	@Test
	public void step06FireOpensThePhotoUnderTheCenter() {
		// FIRE picks the marker under the screen center and asks for photo p1 with command 13.
		// Mode 5 shows the photo, and the right soft key closes it.
		Phone.pressGame(Canvas.FIRE);
		Phone.waitFor("the photo", () -> Main.screen.mode == 5 && DialogManager.displayReady);
		assertTrue(asked("13 p1"));
		assertEquals(120, DialogManager.pictureImage.getWidth());
		Phone.press(MapScreen.softKey2Code);
		assertEquals(-1, Main.screen.mode);
		assertFalse(DialogManager.displayReady);
	}

	@Test
	public void step07TextDialogScrollsByLineAndStopsAtBothEnds() {
		openMenuItem(2);
		assertEquals(3, Main.screen.mode);
		DialogManager dialog = MapScreen.dialogs;
		assertEquals("Обратная связь", dialog.title);
		// rows[0] holds one wrapped line per element. subIndex must stop at the last line after
		// three extra DOWN presses, and at 0 with firstRow 0 after as many UP presses.
		int last = dialog.rows[0].length - 1;
		assertTrue(last > 1);
		for (int i = 0; i < last + 3; i++) Phone.pressGame(Canvas.DOWN);
		assertEquals(last, dialog.subIndex);
		Phone.pressGame(Canvas.UP);
		assertEquals(last - 1, dialog.subIndex);
		for (int i = 0; i < last + 3; i++) Phone.pressGame(Canvas.UP);
		assertEquals(0, dialog.subIndex);
		assertEquals(0, dialog.firstRow);
		// A word wider than the box is cut, and no character or line is lost.
		int width = MapScreen.fonts[0].stringWidth("Слои");
		// With the box as wide as the first word, the long word has to be cut over several lines,
		// and the joined lines may lose only the newline and the spaces.
		String joined = "";
		for (String line : DialogManager.wrapText("Слои\nДостопримечательности на карте", width)) {
			assertTrue(line, line.length() > 0 && MapScreen.fonts[0].stringWidth(line) <= width);
			joined += line;
		}
		assertEquals("СлоиДостопримечательностинакарте", joined);
	}

	@Test
	public void step08FeedbackSendsTheTypedText() {
		DialogManager dialog = MapScreen.dialogs;
		// The right soft key turns the text dialog into the feedback form, mode 4, whose row 0 is
		// the text field. FIRE opens editBox as the current displayable.
		Phone.press(MapScreen.softKey2Code);
		assertEquals(4, Main.screen.mode);
		assertEquals("Текст", dialog.rows[0][0]);
		Phone.pressGame(Canvas.FIRE);
		Phone.waitFor("the text editor", () -> Main.display.getCurrent() == dialog.editBox);
		dialog.editBox.setString("Мост закрыт");
		// OK copies the edited string into row 0, while a cancel after a second edit leaves row 0
		// as it was.
		dialog.commandAction(dialog.okCommand, dialog.editBox);
		assertEquals("Мост закрыт", dialog.getRowValue(0));
		Phone.pressGame(Canvas.FIRE);
		dialog.editBox.setString("другое");
		dialog.commandAction(dialog.cancelCommand, dialog.editBox);
		assertEquals("Мост закрыт", dialog.getRowValue(0));
		Phone.waitFor("the map screen", () -> Main.display.getCurrent() == Main.screen);

		// MapServer logs feedback as 12, the zoom, the x and y of the screen center, and the text.
		// The center is the offset plus half the screen, taken at zoom 0.
		int x = Main.screen.offsetX + MapScreen.screenWidth / 2, y = Main.screen.offsetY + MapScreen.screenHeight / 2;
		Phone.press(MapScreen.softKey2Code);
		Phone.waitFor("the feedback", () -> asked("12 0 " + x + " " + y + " Мост закрыт"));
		assertEquals(-1, Main.screen.mode);
	}

	@Test
	public void step09EditorCutsTextLongerThanItsField() {
		openMenuItem(2);
		Phone.press(MapScreen.softKey2Code);
		DialogManager dialog = MapScreen.dialogs;
		// A 100-character value must reach the editor cut to 80 characters.
		dialog.rows[0][1] = new String(new char[100]).replace('\0', 'a');
		Phone.pressGame(Canvas.FIRE);
		assertEquals(80, dialog.editBox.getString().length());
		dialog.commandAction(dialog.cancelCommand, dialog.editBox);
		Phone.press(MapScreen.softKey1Code);
		assertEquals(-1, Main.screen.mode);
	}

	@Test
	public void step10InCanvasEditorTypesWithDigitKeys() {
		// With useTextBox off, the canvas edits in place using multi-tap. Pressing 2 twice cycles
		// a to b as pendingChar. A different key commits b at once, and a pause commits the d from
		// key 3. The pound key sets inputState 1 and starts flashTimer, after which 4 gives
		// capital G.
		DialogManager.useTextBox = false;
		openMenuItem(2);
		Phone.press(MapScreen.softKey2Code);
		Phone.pressGame(Canvas.FIRE);
		DialogManager dialog = MapScreen.dialogs;
		assertTrue(dialog.editing);
		Phone.press(Canvas.KEY_NUM2);
		Phone.press(Canvas.KEY_NUM2);
		assertEquals("b", dialog.pendingChar);
		Phone.press(Canvas.KEY_NUM3);
		assertEquals("b", dialog.text);
		Phone.waitFor("the pause to take the letter", () -> "bd".equals(dialog.text));
		Phone.press(Canvas.KEY_POUND);
		assertEquals(1, dialog.inputState);
		assertTrue(dialog.flashTimer > 0);
		Phone.press(Canvas.KEY_NUM4);
		assertEquals("G", dialog.pendingChar);
		// The left soft key drops the pending G. FIRE then commits the pending J and ends editing,
		// giving "bdJ".
		Phone.press(MapScreen.softKey1Code);
		assertEquals("bd", dialog.text);
		Phone.press(Canvas.KEY_NUM5);
		Phone.pressGame(Canvas.FIRE);
		assertFalse(dialog.editing);
		assertEquals("bdJ", dialog.getRowValue(0));
		Phone.press(MapScreen.softKey1Code);
		// The flag is static, so it is restored for the later steps.
		DialogManager.useTextBox = true;
	}

	@Test
	public void step11ArrowsPanAndDigitsZoom() {
		MapScreen screen = Main.screen;
		int right = screen.getKeyCode(Canvas.RIGHT);
		// Holding RIGHT pans until offsetX wraps below zero. After release the map keeps moving
		// until velocityX reaches 0, so offsetX ends up different from its value at release.
		screen.keyPressed(right);
		Phone.waitFor("the east-west wrap", () -> screen.offsetX < 0);
		screen.keyReleased(right);
		int released = screen.offsetX;
		Phone.waitFor("the map to stop", () -> screen.velocityX == 0);
		assertNotEquals(released, screen.offsetX);

		// Nothing is under the center now, so FIRE asks for no photo.
		Phone.pressGame(Canvas.FIRE);

		// Key 3 zooms in around the center, which doubles the center's coordinates: a center at
		// 100 becomes 200.
		int centerX = screen.offsetX + MapScreen.screenWidth / 2, centerY = screen.offsetY + MapScreen.screenHeight / 2;
		Phone.press(Canvas.KEY_NUM3);
		assertEquals(1, screen.zoom);
		assertEquals(2 * centerX, screen.offsetX + MapScreen.screenWidth / 2);
		assertEquals(2 * centerY, screen.offsetY + MapScreen.screenHeight / 2);
		Phone.waitFor("the tiles of zoom 1", () -> !Phone.shows(LOADING));
		assertTrue(MapServer.requests.stream().anyMatch(request -> request.startsWith("9 1 1 ")));
		// The only command 13 in the log is still step06's, so the FIRE above asked for no photo.
		assertEquals(1, MapServer.requests.stream().filter(request -> request.startsWith("13 ")).count());
		// Key 1 zooms out. The second press at zoom 0 changes nothing, and the center halves back
		// to its earlier value.
		Phone.press(Canvas.KEY_NUM1);
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(0, screen.zoom);
		assertEquals(centerX, screen.offsetX + MapScreen.screenWidth / 2);
	}

	@Test
	public void step12EmptyLayerTakesTheOverlayAway() {
		openMenuItem(1);
		Phone.waitFor("the layer list", () -> Main.screen.mode == 1 && DialogManager.displayReady);
		// FIRE on row 0 chooses the empty layer, which sets layerId to -1 and clears slot 1 of
		// every tile cell.
		Phone.pressGame(Canvas.FIRE);
		assertEquals(-1, Main.screen.layerId);
		for (Object[][] row : (Object[][][]) Main.screen.tiles) {
			for (Object[] cell : row) assertNull(cell[1]);
		}
	}

	@Test
	public void step13ExitSavesThePlaceAndTheNextStartResumesFromTheCache() {
		MapScreen before = Main.screen;
		// Row 3 ends the MIDlet. After the log is cleared, the restarted MIDlet must bring back
		// the map, zoom and offsets, and fill its tiles without a single request, so the log stays
		// "[]".
		openMenuItem(3);
		Phone.waitFor("the MIDlet to end", () -> !Phone.running());
		MapServer.requests.clear();
		Phone.restart();
		assertEquals(before.mapId, Main.screen.mapId);
		assertEquals(before.zoom, Main.screen.zoom);
		assertEquals(before.offsetX, Main.screen.offsetX);
		assertEquals(before.offsetY, Main.screen.offsetY);
		Phone.waitFor("the cached tiles", () -> loaded(Main.screen.tiles[0][0][0]) && !Phone.shows(LOADING));
		assertEquals("[]", MapServer.requests.toString());

		// Tiles carried in the jar come before the cache and the server.
		Phone.press(Canvas.KEY_NUM3);
		Phone.waitFor("the tiles of zoom 1", () -> !Phone.shows(LOADING));
		assertTrue(Phone.shows(JAR_TILE));
		// These are map 1, zoom 1, tiles (0,1) and (1,1), which must come from the jar and not
		// from the server.
		assertFalse(asked("9 1 1 0 1") || asked("9 1 1 1 1"));
	}
}
