/**
 * Static integer geometry helpers for polygons held as parallel x and y arrays. A
 * point-in-triangle test first rejects points outside the triangle's bounding box, then runs three
 * same-side checks, one per edge. Other helpers split a ring at two vertex indices into two rings,
 * drop one vertex, and find the index of the smallest value.
 */
public abstract class Geometry {
	
	private static int minOfThree(int x, int y, int z) {
		return Math.min(Math.min(x, y), z);
	}
	
	private static int maxOfThree(int x, int y, int z) {
		return Math.max(Math.max(x, y), z);
	}
		
	/**
	 * Each d is a cross product whose sign tells which side of line l1-l2 a point lies on; the
	 * long casts keep the products from overflowing int. A zero counts as either side, so points
	 * on the line match. For the line (0,0)-(2,0) and p1=(1,1): d1 = 1*0 - 2*1 = -2.
	 */
	private static boolean sameSide(int p1x, int p1y, int p2x, int p2y, int l1x, int l1y, int l2x, int l2y) {
		long d1 = (long) (p1x - l1x) * (l2y - l1y) - (long) (l2x - l1x) * (p1y - l1y);
		long d2 = (long) (p2x - l1x) * (l2y - l1y) - (long) (l2x - l1x) * (p2y - l1y);
		
		return (d1 >= 0 && d2 >= 0) || (d1 <= 0 && d2 <= 0);
	}

	public static boolean isPointInTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
		if (px < minOfThree(ax, bx, cx) || px > maxOfThree(ax, bx, cx)) {
			return false;
		}
		if (py < minOfThree(ay, by, cy) || py > maxOfThree(ay, by, cy)) {
			return false;
		}
		// Each call compares P with the vertex opposite one edge, so boundary points count as
		// inside.
		return sameSide(px, py, ax, ay, bx, by, cx, cy)
				&& sameSide(px, py, bx, by, ax, ay, cx, cy)
				&& sameSide(px, py, cx, cy, ax, ay, bx, by);
	}
	
	public static int[][][] splitRing(int[] x, int[] y, int a, int b) {
		// c1 counts forward steps from a to b, wrapping past the end. For length 5, a=3, b=1:
		// c1=3, so ring1 takes indices 3,4,0,1, c2=2, and ring2 takes 1,2,3; both rings contain a
		// and b.
		int c1 = (b < a) ? (x.length - a + b) : b - a;
		int c2 = x.length - c1;
		int[][] ring1 = new int[2][c1+1];
		int[][] ring2 = new int[2][c2+1];
		for(int i = 0; i < ring1[0].length; i++) {
	        ring1[0][i] = x[(a + i) % x.length];
	        ring1[1][i] = y[(a + i) % x.length];
		}
		for(int i = 0; i < ring2[0].length; i++) {
	        ring2[0][i] = x[(b + i) % x.length];
	        ring2[1][i] = y[(b + i) % x.length];
		}
		int[][][] res = new int[2][][];
		res[0] = ring1;
		res[1] = ring2;
		return res;
	}

	public static int[][] removeVertex(int[] x, int[] y, int i) {
		int[] nx = new int[x.length - 1];
		int[] ny = new int[y.length - 1];
		int[][] res = new int[2][];
		res[0] = nx;
		res[1] = ny;
		int p = 0;
        for (int j = 0; j < x.length; j++) {
        	// i must be a valid index, or p runs past the shorter arrays and throws.
        	if (j != i) {
            	nx[p] = x[j];
            	ny[p] = y[j];
        		p++;
        	}
        }
        return res;
	}
	
	public static int indexOfMin(int[] xarray) {
		int min = 0;
		int n = xarray[0];
		for(int i = 1; i < xarray.length; i++) {
			// Strict less-than keeps the first index on ties; an empty array throws at xarray[0].
			if(xarray[i] < n) {
				min = i;
				n = xarray[i];
			}
		}
		return min;
	}	
}
