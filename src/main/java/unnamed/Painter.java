/*
 * Fills a small triangle for one of eight directions. drawArrow picks three corner points inside a
 * width-by-height box placed at the origin, shifts each point by x and y, and passes them to
 * Graphics.fillTriangle in the graphics object's current colour.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Painter {
	static {
		int[] origin = { 0, 0 };
		int[][] limits = { { 25, 20, 15, 0, 0 }, { 30, 25, 20, 0, 0 }, { 35, 30, 25, 0, 0 } };
		new Random();
		new Hashtable<>();
		int[] rules = { 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3,
				3, 3, 3, 2, 2, 2, 0 };
		int[][] shifts = { { 0, -30, -50 }, { 0, -20, -30 }, { 0, -12, -25 } };
		int[] colors = { 65280, 16776960, 16711680 };
		int[] steps = { 0, 25, 50 };
	}

	/**
	 * Directions 1 to 4 are isosceles arrows pointing up, right, down and left; 5 to 8 are
	 * right-angled triangles filling one corner of the box. Any other value leaves points null, so
	 * the shift loop throws NullPointerException.
	 */
	public static final void drawArrow(Graphics g, int width, int height, int x, int y, int direction) {
		int[][] points = null;
		switch (direction) {
		case 1:
			// Only the upward arrow enlarges its box before the points are built, e.g. width 10
			// and height 6 give apex (6,0) and base corners (0,7) and (12,7).
			width += 2;
			height += 1;
			points = new int[][] { { width / 2, 0 }, { 0, height }, { width, height } };
			break;
		case 2:
			points = new int[][] { { 0, 0 }, { width, height / 2 }, { 0, height } };
			break;
		case 3:
			points = new int[][] { { 0, 0 }, { width, 0 }, { width / 2, height } };
			break;
		case 4:
			points = new int[][] { { 0, height / 2 }, { width, 0 }, { width, height } };
			break;
		case 5:
			points = new int[][] { { 0, 0 }, { width, 0 }, { width, height } };
			break;
		case 6:
			points = new int[][] { { 0, height }, { width, 0 }, { width, height } };
			break;
		case 7:
			points = new int[][] { { 0, 0 }, { 0, height }, { width, height } };
			break;
		case 8:
			points = new int[][] { { 0, 0 }, { width, 0 }, { 0, height } };
			break;
		}
		// Each point is moved from box-relative to screen coordinates in place, so the array can
		// go straight to fillTriangle.
		int i = 0;
		while (i < points.length) {
			points[i][0] += x;
			points[i][1] += y;
			i++;
		}
		g.fillTriangle(points[0][0], points[0][1], points[1][0], points[1][1], points[2][0], points[2][1]);
	}
}
