/*
 * Fills and outlines polygons with PolygonDrawer in 100x100 MIDP images backed by the emulator,
 * then checks single pixels. A concave shape must keep its notch empty and a square must fill and
 * outline whole. It also checks Geometry.isPointInTriangle at map-sized coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PolygonDrawerTest {
	static final int RED = 0xFF0000;

	@BeforeClass
	public static void startDevice() {
		// The emulator's device backs the MIDP Image; no MIDlet is needed.
		org.microemu.app.Headless.main(new String[0]);
	}

	static Image fill(int[] x, int[] y) {
		Image image = Image.createImage(100, 100);
		Graphics g = image.getGraphics();
		g.setColor(RED);
		PolygonDrawer.fillPolygon(g, x, y);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void concavePolygonLeavesItsNotchEmpty() {
		// A "C" open to the right: the leftmost corner's triangle holds the notch vertex (30,50).
		Image image = fill(new int[] {10, 90, 30, 90, 10}, new int[] {10, 10, 50, 90, 90});
		assertEquals(RED, pixel(image, 20, 20));
		assertEquals(RED, pixel(image, 15, 50));
		assertEquals(RED, pixel(image, 80, 85));
		// (50,45) and (60,50) lie right of the notch vertex at x=30, in the opening between the
		// arms, so they must keep the white of a new mutable image.
		assertEquals(0xFFFFFF, pixel(image, 50, 45));
		assertEquals(0xFFFFFF, pixel(image, 60, 50));
	}

	@Test
	public void pointInTriangleHoldsForMapSizedCoordinates() {
		// Products of these coordinates reach about 10^10, past the int range. (50000,10000) is
		// inside the right triangle with legs of 100000, while (60000,50000) has x+y above 100000
		// and so lies outside.
		assertTrue(Geometry.isPointInTriangle(50000, 10000, 0, 0, 100000, 0, 0, 100000));
		assertFalse(Geometry.isPointInTriangle(60000, 50000, 0, 0, 100000, 0, 0, 100000));
	}

	@Test
	public void convexPolygonFillsWholeAndOutlineCloses() {
		Image image = fill(new int[] {10, 90, 90, 10}, new int[] {10, 10, 90, 90});
		// The samples run 11, 17 … 89, one pixel inside the edges at 10 and 90.
		for (int x = 11; x < 90; x += 6) {
			for (int y = 11; y < 90; y += 6) {
				assertEquals(x + "," + y, RED, pixel(image, x, y));
			}
		}
		Image outline = Image.createImage(100, 100);
		Graphics g = outline.getGraphics();
		g.setColor(RED);
		PolygonDrawer.drawPolygon(g, new int[] {10, 90, 90, 10}, new int[] {10, 10, 90, 90});
		// (10,50) lies on the segment from the last vertex back to the first, and the center stays
		// white because drawPolygon only strokes.
		assertEquals(RED, pixel(outline, 10, 50));
		assertEquals(0xFFFFFF, pixel(outline, 50, 50));
	}
}
