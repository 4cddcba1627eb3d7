import javax.microedition.lcdui.Graphics;

/**
 * Draws the closed polygons of vector tiles. MIDP has no polygon fill, so a polygon is cut into
 * triangles with the pieces in Geometry and filled with Graphics.fillTriangle.
 */
public abstract class PolygonDrawer {

	public static void drawPolygon(Graphics g, int[] x, int[] y) {
		for (int i = 0; i < x.length; i++) {
			// The modulo joins the last vertex back to the first, closing the ring.
			int next = (i + 1) % x.length;
			g.drawLine(x[i], y[i], x[next], y[next]);
		}
	}

	/**
	 * The leftmost vertex is a convex corner. When no other vertex lies in the triangle of that
	 * corner and its neighbours, the triangle is filled and the corner cut off. Otherwise the ring
	 * is split along the diagonal to the vertex in the triangle farthest from the neighbours' line.
	 */
	public static void fillPolygon(Graphics g, int[] x, int[] y) {
		while (x.length > 3) {
			int n = x.length;
			// prev and next wrap around the ring so the corner always has two neighbours.
			int a = Geometry.indexOfMin(x);
			int prev = (a + n - 1) % n;
			int next = (a + 1) % n;
			int inside = -1;
			long farthest = -1;
			for (int i = 0; i < n; i++) {
				if (i != a && i != prev && i != next
						&& Geometry.isPointInTriangle(x[i], y[i], x[prev], y[prev], x[a], y[a], x[next], y[next])) {
					// Twice the area of prev, next and i, which ranks i by distance from the
					// prev–next line; long keeps the product from overflowing at map-sized
					// coordinates.
					long d = Math.abs((long) (x[next] - x[prev]) * (y[i] - y[prev]) - (long) (y[next] - y[prev]) * (x[i] - x[prev]));
					if (d > farthest) {
						farthest = d;
						inside = i;
					}
				}
			}
			if (inside == -1) {
				g.fillTriangle(x[prev], y[prev], x[a], y[a], x[next], y[next]);
				int[][] rest = Geometry.removeVertex(x, y, a);
				x = rest[0];
				y = rest[1];
			} else {
				// The diagonal to the farthest inside vertex leaves no vertex across it; the first
				// ring is filled by recursion, the second by this loop.
				int[][][] rings = Geometry.splitRing(x, y, a, inside);
				fillPolygon(g, rings[0][0], rings[0][1]);
				x = rings[1][0];
				y = rings[1][1];
			}
		}
		// A ring of fewer than three vertices fills nothing.
		if (x.length == 3) {
			g.fillTriangle(x[0], y[0], x[1], y[1], x[2], y[2]);
		}
	}
}
