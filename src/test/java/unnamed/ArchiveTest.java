/*
 * Opens the built archive from the classpath once per test instance and checks it entry by entry.
 * Images are decoded with ImageIO and only their sizes are checked against column and row counts;
 * tables go through GameCanvas.relink and only their lengths and a few value ranges are checked;
 * sounds are looked up as separate classpath resources.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Every entry of /zz.dat loads through ImageArchive: the images cut into the frame grids the code
 * uses, and the tables have the shapes the screens, levels and units read.
 */
public class ArchiveTest {
	private final ImageArchive archive = new ImageArchive("/zz.dat");

	private BufferedImage image(String name) throws Exception {
		byte[] bytes = archive.loadEntry(name);
		assertNotNull(name, bytes);
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	private void grid(String name, int columns, int rows) throws Exception {
		BufferedImage image = image(name);
		assertEquals(name, 0, image.getWidth() % columns);
		assertEquals(name, 0, image.getHeight() % rows);
	}

	/**
	 * Tables live under _KEY#, so table("MI") reads entry _MI#.
	 */
	private int[][][][] table(String key) {
		return GameCanvas.relink(archive.loadEntry("_" + key + "#"));
	}

	@Test
	public void imagesCutIntoTheirFrameGrids() throws Exception {
		// Each string is name, columns, rows; md2 5 2 requires a width divisible by 5 and a height
		// divisible by 2.
		String[] grids = { "ld0 1 2", "ld1 1 5", "ld2 2 5", "ld3 1 1", "ld4 2 1", "p 1 1", "l 1 1", "must 1 14", "pu 1 1", "swbg 1 1",
				"s0 1 1", "s1 1 1", "s2 1 2", "s3 2 2", "sp4 1 1", "ckb 2 2", "got 1 1", "rpmk 1 1", "md1 4 1", "md2 5 2", "md3 2 3",
				"0 2 2", "1 2 2", "2 2 2", "grass 5 2", "diabg 1 1", "o4 1 1", "o7 1 1", "boo 2 2", "fire 3 1", "boss 2 2", "score_n 12 1",
				"score_e 3 2" };
		for (String grid : grids) {
			String[] parts = grid.split(" ");
			grid(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		}
		// All these cuts apply to the one entry named by the empty string, so its width must be a
		// multiple of 84 (from 2, 3, 7 and 12) and its height a multiple of 60 (from 2, 6, 4, 3
		// and 5).
		int[][] cuts = { { 2, 2 }, { 3, 6 }, { 7, 1 }, { 1, 4 }, { 2, 1 }, { 1, 3 }, { 12, 1 }, { 3, 1 }, { 1, 5 } };
		for (int[] cut : cuts) {
			grid("", cut[0], cut[1]);
		}
		assertTrue("patched at offset 130", archive.loadEntry("").length >= 130);
		for (String sheet : new String[] { "m", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "mX", "m7X" }) {
			grid(sheet, 32, 32);
			// At least 25 whole tiles, e.g. 160 by 160 gives 5 times 5.
			assertTrue(sheet, image(sheet).getWidth() / 32 * (image(sheet).getHeight() / 32) >= 25);
		}
		assertTrue(image("o4").getWidth() == 88 && image("o4").getHeight() >= 144);
		assertTrue(image("smoke").getWidth() >= 87 && image("smoke").getHeight() >= 200);
		// Only presence and decoding are checked; image fails through assertNotNull when an A
		// entry is missing.
		for (int sheet : Unit.spriteKeyIndex) {
			image("A" + sheet);
		}
		assertTrue("no font sheet", archive.indexByName.get("if") == null);
		for (String sound : new String[] { "/s.wav", "/e.wav", "/h.mid", "/a.mid" }) {
			assertNotNull(sound, getClass().getResourceAsStream(sound));
		}
	}

	@Test
	public void entriesLoadThroughShortReadsAndAMissingArchiveIsEmpty() throws Exception {
		assertTrue(new ImageArchive("/missing.dat").indexByName.isEmpty());
		for (String name : new String[] { "ld0", "_MI#", "A20" }) {
			// Caps every bulk read at 7 bytes; equal output shows loadEntry assembles an entry
			// from partial reads.
			InputStream fewBytesPerRead = new FilterInputStream(getClass().getResourceAsStream("/zz.dat")) {
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 7));
				}
			};
			assertArrayEquals(name, archive.loadEntry(name), archive.loadEntry(name, fewBytesPerRead));
		}
	}

	@Test
	public void menuTablesHaveTheirShapes() {
		int[][] glyphs = table("F")[0][0];
		assertEquals(94, glyphs.length);
		assertEquals(3, glyphs[93].length);
		int[][] scores = table("HS")[0][0];
		assertEquals(3, scores.length);
		for (int[] row : scores) {
			for (int i = 1; i < 5; i++) {
				// Strictly falling values, so each of the three rows needs at least five of them.
				assertTrue(row[i] < row[i - 1]);
			}
		}
		int[][][] items = table("I")[0];
		assertEquals(10, items[0][0].length);
		assertEquals(10, items[1][0].length);
		assertEquals(8, items[2].length);
		int offered = 0;
		for (int[] row : items[2]) {
			// A row of the third group is either empty or holds nine or more values.
			assertTrue(row.length == 0 || row.length >= 9);
			offered += row.length;
		}
		assertTrue("the shop opens before some level", offered > 0);
		assertTrue(table("S")[0][0].length >= 1);
	}

	@Test
	public void levelTablesGiveEveryLevelItsStagesAndLimits() {
		int[][][][] levels = table("MI");
		assertEquals(11, levels.length);
		// stages gives the exact row count of MI part 5 and part 4 for each of the eight levels;
		// scripts gives the least row count of part 2 in tables M0 to M7.
		int[] stages = { 1, 2, 2, 1, 1, 1, 2, 1 };
		int[] scripts = { 5, 2, 2, 1, 3, 1, 4, 3 };
		for (int d = 0; d < 3; d++) {
			for (int lv = 0; lv < 8; lv++) {
				assertEquals(stages[lv], levels[5][d][lv].length);
				assertTrue(levels[5][d][lv][0] >= 1);
				assertTrue(lv == 0 || levels[1][d][lv][0] > 0);
				int power = levels[2][0][d][lv];
				assertTrue(power == 0 || power >= 9);
			}
		}
		for (int lv = 0; lv < 8; lv++) {
			assertEquals(stages[lv], levels[4][lv].length);
			int[][][][] level = table("M" + lv);
			assertEquals(7, level.length);
			assertTrue(level[2].length >= scripts[lv]);
			for (int stage = 0; stage < level[2].length; stage++) {
				// Each stage row of part 2 must be as long as the matching row of part 3.
				assertEquals(level[2][stage].length, level[3][0][stage].length);
			}
			assertEquals(3, level[6][0].length);
		}
		assertTrue(levels[6][0][0].length >= 10);
		assertTrue(levels[7].length >= 9);
		assertEquals(levels[8][0][0].length, levels[7][0].length);
		assertEquals(3, levels[9].length);
		assertEquals(2, table("M2")[0].length);
		assertEquals(2, table("M7")[0].length);
		assertEquals(2, table("M4")[1].length);
		assertEquals(2, table("M4")[5][0][0].length);
		assertTrue(table("M7")[5][0][0].length >= 19);
		assertTrue(table("M4")[4][0].length >= 2);
		int[][] grid = table("M3")[0][0];
		int cells = 0;
		// Only interior cells count, border rows and columns excluded; a 5 by 5 grid contributes
		// at most 9.
		for (int row = 1; row < grid.length - 1; row++) {
			for (int col = 1; col < grid[row].length - 1; col++) {
				cells += grid[row][col] >= 1 && grid[row][col] <= 15 ? 1 : 0;
			}
		}
		assertTrue(cells >= levels[0][0][3][0]);
	}

	@Test
	public void unitTablesCoverEveryType() {
		int[][][][] ai = table("AI");
		for (int t = 0; t < 4; t++) {
			assertEquals(3, ai[t].length);
			assertEquals(51, ai[t][0].length);
		}
		assertEquals(51, ai[4][0].length);
		for (int type = 0; type < 51; type++) {
			int[][][][] unit = table("A" + type);
			// Four values per frame in the first row, e.g. 24 values give 6 frames, and unit[1]
			// needs one box list per frame.
			int frames = unit[0][0][0].length / 4;
			assertEquals(unit[0][0][0].length, unit[0][0][1].length);
			assertEquals(frames, unit[1].length);
			for (int[][] boxes : unit[1]) {
				// Type 50 has no boxes, types 47 to 49 any number, every other type exactly two.
				assertTrue(type == 50 ? boxes.length == 0 : boxes.length == 2 || type >= 47);
			}
			assertEquals(15, unit[2][0].length);
			for (int[] row : unit[2][0]) {
				for (int i = 0; i < row.length; i += 2) {
					// Values come in pairs: an index below the frame count, then a value of at
					// least 1.
					assertTrue(row[i] < frames && row[i + 1] >= 1);
				}
			}
			assertEquals(2, unit[3][0].length);
		}
	}
}
