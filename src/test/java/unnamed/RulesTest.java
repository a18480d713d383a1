/*
 * Checks the building blocks that the menu and play tests rely on, one area per test. These areas
 * are the Message line format, the StopWatch countdown, RecordCache writes and reloads, ListView
 * wrapping, scrolling and painting, score-table insertion, and per-difficulty unlocking. The tests
 * that need a canvas or the record store first open the main menu. The shared game is stopped
 * after the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: message layout, the countdown, the record cache, list wrapping and
 * scrolling, high-score insertion and unlocking.
 */
public class RulesTest {

	@AfterClass
	public static void stop() {
		Game.stop();
	}

	@Test
	public void messagesJoinLinesAndCarryWholeMessages() {
		assertEquals("ab\nc", new String(Message.joinLines(new byte[][] { "ab".getBytes(), "c".getBytes() })));
		Message message = new Message(2, "x", "hi".getBytes(), new String[] { "a" });
		// The record id, name, value count, each value, data length and data each take their own
		// line. For example, "hi" gives a length line of 2.
		assertEquals("2\nx\n1\na\n2\nhi", new String(message.toBytes()));

		byte[] inner = new Message(7, "mg", "a\nb".getBytes(), new String[] { "v1", "v2" }).toBytes();
		// The inner message's bytes are embedded after a "mdl" line. readString takes that line,
		// and readBlock parses the rest back into a Message.
		Message outer = new Message(2, "cup", Message.joinLines(new byte[][] { "mdl".getBytes(), inner }), null);
		// The outer message has null values, and getFirstValue returns "" for it.
		assertEquals("", outer.getFirstValue());
		assertEquals("mdl", outer.readString());
		Message back = outer.readBlock();
		assertEquals(7, back.recordId);
		assertEquals("mg", back.name);
		assertEquals("a\nb", new String(back.data));
		assertEquals("v2", back.getValue(1));
		assertEquals("an index past the end gives the last value", "v2", back.getValue(5));

		Message lines = new Message(2, "", "ab\ncd".getBytes(), null);
		assertEquals("ab", lines.readString());
		assertEquals("cd", lines.readString());
		// Once both lines have been read, readLine returns null.
		assertNull(lines.readLine());
	}

	@Test
	public void stopWatchCountsDownOnlyWhileStartedAndStopsAtZero() throws InterruptedException {
		// create(600) sets up a 600 ms countdown that holds still until start. After 300 ms
		// running, between 100 and 400 remain. stop freezes it within 50 ms, and a further 700 ms
		// drives it to 0 but never below.
		StopWatch watch = StopWatch.create(600);
		Thread.sleep(100);
		assertEquals(600, watch.getElapsed());
		watch.start();
		Thread.sleep(300);
		long left = watch.getElapsed();
		assertTrue(left < 400 && left > 100);
		watch.stop();
		Thread.sleep(100);
		assertTrue(watch.getElapsed() <= left && watch.getElapsed() > left - 50);
		watch.start();
		Thread.sleep(700);
		assertEquals(0, watch.getElapsed());
	}

	@Test
	public void recordCacheShowsWritesAfterFlushKeepsOneRecordPerKeyAndReloads() throws Exception {
		Game.toMainMenu();
		RecordCache cache = RecordCache.getInstance((byte) 0);
		cache.putInt("t", 5);
		// An unflushed write is not yet visible: getInt returns Integer.MIN_VALUE until flush.
		assertEquals(Integer.MIN_VALUE, cache.getInt("t"));
		cache.flush();
		assertEquals(5, cache.getInt("t"));
		int records = records();
		cache.putInt("t", 6);
		cache.flush();
		// Rewriting key "t" and flushing must not add a record to the "PRMS" store. reload then
		// reads back 6.
		assertEquals(records, records());
		cache.reload();
		assertEquals(6, cache.getInt("t"));

		RecordCache bytes = RecordCache.getInstance((byte) 1);
		bytes.putBytes("b", new byte[] { 1, 2 });
		bytes.flush();
		// A value stored as bytes reads as null through getString. getBytes with true returns the
		// bytes.
		assertNull(bytes.getString("b"));
		assertArrayEquals(new byte[] { 1, 2 }, bytes.getBytes("b", true));
	}

	/**
	 * Opens "PRMS" without creating it, counts its records and closes it again.
	 */
	private static int records() throws Exception {
		RecordStore store = RecordStore.openRecordStore("PRMS", false);
		int records = store.getNumRecords();
		store.closeRecordStore();
		return records;
	}

	@Test
	public void listViewWrapsAtWordsAndNewLinesAndScrolls() throws Exception {
		Game game = Game.toMainMenu();
		Font font = game.canvas.textRenderer;
		ListView view = new ListView(font, 240);
		// A width one pixel wider than "aaaa bbbb " breaks after that text and keeps the trailing
		// space on the first line.
		String[] lines = view.wrapText("aaaa bbbb cccc", font.getTextWidth("aaaa bbbb ") + 1);
		assertArrayEquals(new String[] { "aaaa bbbb ", "cccc" }, lines);
		assertArrayEquals(new String[] { "ab", "cd" }, view.wrapText("ab\ncd", 200));
		assertArrayEquals("a word wider than the line breaks between letters and keeps them all",
				new String[] { "aaaa", "aaaa", "aa" }, view.wrapText("aaaaaaaaaa", 4 * font.getTextWidth("a") + 1));
		assertEquals("ab", String.join("", view.wrapText("ab", 1)));

		// The frame is three lines tall, so five lines scroll only as far as topIndex 2 (5 − 3),
		// and UP at the top stays at 0.
		int line = font.getLineHeight() + view.lineSpacing;
		int[] frame = { 0, 0, 200, 3 * line };
		view.setText("a\nb\nc\nd\ne", frame, new int[] { 0, 0, 0, 0 }, false);
		view.handleInput(new int[] { Game.UP });
		assertEquals(0, Game.field(view, "topIndex"));
		for (int i = 0; i < 4; i++) {
			view.handleInput(new int[] { Game.DOWN });
		}
		assertEquals("the last line stays at the bottom", 2, Game.field(view, "topIndex"));

		// Five rows in a three-row frame make 2 the last visible row index.
		view.setTable(new String[] { "a", "b", "c", "d", "e" }, frame, new int[] { 200, line }, new int[] { 210, 0, 4, 0 }, false);
		assertEquals(2, Game.field(view, "lastRowIndex"));
		view.setColors(0x0000ff, 0xff0000, 0x00ff00);
		Image image = Image.createImage(240, 320);
		view.paint(image.getGraphics(), true);
		int[] pixel = new int[1];
		// The pixel at (211, 1) must have the second colour passed to setColors.
		image.getRGB(pixel, 0, 1, 211, 1, 1, 1);
		assertEquals("the scroll thumb starts at the top", 0xff0000, pixel[0] & 0xffffff);
		// Three DOWN presses put the cursor on row 3. The view scrolls by one, so rows 1 to 3 show
		// the cursor.
		for (int i = 0; i < 3; i++) {
			view.handleInput(new int[] { Game.DOWN });
		}
		assertEquals(3, view.cursor);
		assertEquals(1, Game.field(view, "topIndex"));
		for (int i = 0; i < 3; i++) {
			view.handleInput(new int[] { Game.UP });
		}
		assertEquals(0, view.cursor);
		assertEquals(0, Game.field(view, "topIndex"));
	}

	@Test
	public void highScoresTakeABetterScoreBelowItsTiesAndDropALowOne() throws Exception {
		Game game = Game.freshMainMenu();
		// A score of 300 is too low, so the fifth entry stays H04. A 1200 tie goes in below the
		// existing 1200 at index 2. The old entries shift down, H03 with 600 ends last, and the
		// name is saved under namePrefix plus "22".
		game.canvas.insertScore("LOW", 300, 2);
		assertEquals("H04", GameCanvas.scoreTable[2][4][0]);
		game.canvas.insertScore("TIE", 1200, 2);
		assertArrayEquals(new String[] { "H01", "1200" }, GameCanvas.scoreTable[2][1]);
		assertArrayEquals(new String[] { "TIE", "1200" }, GameCanvas.scoreTable[2][2]);
		assertArrayEquals(new String[] { "H03", "600" }, GameCanvas.scoreTable[2][4]);
		assertEquals("TIE", RecordCache.getInstance((byte) 0).getString(GameCanvas.namePrefix + "22"));
	}

	@Test
	public void unlockOpensOneLevelAtOneDifficultyAndIsSaved() throws Exception {
		Game game = Game.toMainMenu();
		game.canvas.unlock(3, 1);
		assertTrue(game.canvas.isUnlocked(3, 1));
		assertFalse(game.canvas.isUnlocked(3, 0));
		assertFalse(game.canvas.isUnlocked(4, 1));
		// Level 3 at difficulty 1 is saved as 'T' at character 3*4+1+1 = 14 of the level string.
		assertEquals('T', RecordCache.getInstance((byte) 0).getString(GameCanvas.levelKey).charAt(3 * 4 + 1 + 1));
	}
}
