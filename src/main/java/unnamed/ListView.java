/*
 * Lays out and paints one of five list-like views inside a caller-given frame, and moves through
 * it from key codes. The views are wrapped text lines, two-column rows, a table of wrapped entries
 * with a row cursor, a checkable choice list split into groups, and a two-row icon form with a
 * hint footer. The state field picks the view that paint, paintItems and handleInput serve. Each
 * setter (setText or setLines, setRows, setTable, setChoices, initForm) fills that view's fields
 * and switches state; reset returns to no view and drops the content. Frames are {x, y, width,
 * height} arrays, Font measures and draws all text, and wrapText breaks strings to a pixel width
 * for most of the views.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListView
{
	private int defaultFrameColor = 0xffffff;
	private int defaultBarColor = 0x000000;
	private int defaultCursorColor = 0xaaaaaa;

	/**
	 * Mode codes compared against state; while state is stateNone, paint draws nothing and
	 * handleInput ignores keys.
	 */
	private byte stateNone = -1;
	private byte stateText = 0;
	private byte stateRows = 1;
	private byte stateTable = 2;
	private byte stateChoice = 3;
	private byte stateForm = 4;

	private String[] textLines;
	private String[][] rows;
	private String[][] tableCells;
	/**
	 * Total lines in text, rows or table view; in a table it counts wrapped lines, not entries.
	 */
	private int itemCount;
	/**
	 * Lines that fit in the frame height at line height plus lineSpacing, capped at itemCount.
	 */
	private int visibleCount;
	/**
	 * First visible line in text and rows views; in a table, the first entry shown, possibly only
	 * in part.
	 */
	private int topIndex;
	private int[] bounds;
	/**
	 * Table view: the combined wrapped line count of entries topIndex through lastRowIndex.
	 */
	private int rowOffset;
	/**
	 * Table view: the position of topIndex's first wrapped line among all wrapped lines; it places
	 * the scroll bar.
	 */
	private int firstRowIndex;
	private int lastRowIndex;
	/**
	 * Table entry that is highlighted, kept between topIndex and lastRowIndex by handleInput.
	 */
	public int cursor;
	/**
	 * Per-entry flags; when set, entries flagged false are struck through and isSelected reads the
	 * cursor's flag.
	 */
	public boolean[] selected;
	/**
	 * -1 hides cursorOffset lines at the bottom of lastRowIndex; -2 hides them at the top of
	 * topIndex.
	 */
	private int cursorMode;
	/**
	 * Lines by which the shown entries overflow visibleCount, that is rowOffset minus
	 * visibleCount.
	 */
	private int cursorOffset;
	private int[] scrollBounds;
	private int frameColor;
	private int barColor;
	/**
	 * Width and height of the cursor highlight drawn behind each line of the cursor entry.
	 */
	private int[] cellSize;
	private int cursorColor;
	public int lineSpacing;
	private boolean centered;

	private static ListView instance; // Singleton
	private Font font;
	private byte state;
	private int width;
	private int choiceTop;
	public int choiceIndex;
	private int visibleChoices;
	private String[] choices;
	/**
	 * One row per choice: sprite frame of the icon, value shown and summed into checkedCount, and
	 * group number.
	 */
	private int[][] choiceData;
	private int[] choiceInsets;
	private int[] itemInsets;
	/**
	 * 1 for a checked choice, 0 otherwise; index-aligned with choices.
	 */
	public int[] choiceChecked;
	public int checkedCount;
	/**
	 * Frame of the choice list or of the form; in the form it also bounds the hint footer.
	 */
	private int[] area;
	private int itemHeight;
	private Sprite pageIcon;
	private Sprite cursorIcon;
	private Sprite checkIcon;
	private String[] hints;
	private String[] footerLines;
	/**
	 * Per form slot: above 0 draws the item, 1 also puts the slot in the automatic hint cycle.
	 */
	private int[] itemKinds;
	private int[] itemIds;
	/**
	 * Counts cursor frames while visible; a negative value hides the blinking cursor until it
	 * climbs back to 0.
	 */
	private int blinkCounter;
	private int blinkPeriod;
	private int[] iconOffset;
	private int[] markerOffset;
	/**
	 * Form slot whose hint is shown, laid out as index % 5 across and index / 5 down.
	 */
	private int selectedIndex;
	/**
	 * True lets keys move the form selection and draws its highlight; false cycles the hints by
	 * itself.
	 */
	private boolean animated;
	/**
	 * Slot indices of kind 1 in order, followed by -1 to mark the end.
	 */
	private int[] animOrder;
	private int animIndex;


	/**
	 * Starts in no view with line spacing 2 and a blink period of 50 paints; screenWidth is used
	 * only to center lines across the screen.
	 */
	public ListView (Font font, int screenWidth)
	{
		this.frameColor = this.defaultFrameColor;
		this.barColor = this.defaultBarColor;
		this.cursorColor = this.defaultCursorColor;
		this.lineSpacing = 2;
		this.state = this.stateNone;
		this.choiceTop = 0;
		this.choiceIndex = 0;
		this.visibleChoices = 0;
		this.choices = null;
		this.choiceData = null;
		this.choiceInsets = null;
		this.itemInsets = null;
		this.choiceChecked = null;
		this.checkedCount = 0;
		this.area = null;
		this.itemHeight = 0;
		this.pageIcon = null;
		this.cursorIcon = null;
		this.checkIcon = null;
		this.hints = null;
		this.footerLines = null;
		this.itemKinds = null;
		this.itemIds = null;
		this.blinkCounter = 0;
		this.blinkPeriod = 50;
		this.iconOffset = null;
		this.markerOffset = null;
		this.selectedIndex = 0;
		this.animated = false;
		this.animOrder = null;
		this.animIndex = 0;
		this.font = font;
		this.width = screenWidth;
	}

	/**
	 * Draws nothing when every line fits. Otherwise the track is visible line slots tall, framed
	 * one pixel wider on every side; the thumb is step*visible/total tall and moves down by its
	 * free travel scaled by top/(total-visible), with integer math left to right. Example: total
	 * 10, visible 4, line height 10 plus spacing 2 gives step 48; at top 6 the thumb is 19 px tall
	 * at offset 48*6/10 = 28, then *6/6 = 28.
	 */
	private void drawScrollBar (Graphics g, int[] frame, int total, int visible, int top, int yOffset)
	{
		if (visible < total) {
			// Draw scroll frame
			int initial = g.getColor();
			int step = visible * (this.font.getLineHeight() + this.lineSpacing);
			int margin = 1;
			g.setColor(this.frameColor);
			g.fillRect(frame[0] - margin, frame[1] + yOffset - margin, frame[2] + margin * 2, step + margin * 2);

			// Draw scroll bar
			g.setColor(this.barColor);
			g.fillRect(frame[0], frame[1] + yOffset + step * (total - visible) / total * top / (total - visible), frame[2], step * visible / total);

			// Retrieve original color
			g.setColor(initial);
		}
	}

	/**
	 * Paints at the frame's own position; paintItems adds a vertical offset to every y it draws.
	 */
	public final void paint (Graphics g, boolean drawScrollBar)
	{
		paintItems(g, 0, drawScrollBar);
	}

	public final void paintItems (Graphics g, int offsetY, boolean drawScrollBar)
	{
		// Text view draws lines topIndex up to topIndex+visibleCount-1, one line height plus
		// spacing apart, either centered on the screen or left-aligned to the frame.
		if (this.state == this.stateText) {
			int visibleRows = this.topIndex + this.visibleCount;
			for (int i = this.topIndex; i < visibleRows; i++) {
				// A null line is skipped but still keeps its slot, leaving a gap.
				if (this.textLines[i] != null) {
					if (this.centered)
						this.font.drawText(g, this.textLines[i], this.width / 2 - this.font.getTextWidth(this.textLines[i]) / 2, this.bounds[1] + offsetY + (i - this.topIndex) * (this.font.getLineHeight() + this.lineSpacing));
					else
						this.font.drawText(g, this.textLines[i], this.bounds[0], this.bounds[1] + offsetY + (i - this.topIndex) * (this.font.getLineHeight() + this.lineSpacing));
				}
			}

			// Draw scroll bar
			if (drawScrollBar)
				drawScrollBar(g, this.scrollBounds, this.itemCount, this.visibleCount, this.topIndex, offsetY);
		} else if (this.state == this.stateRows) {
			// Rows view puts column 0 at the frame's left edge and right-aligns column 1 to the
			// frame's right edge.
			int visibleRows = this.topIndex + this.visibleCount;
			if (this.rows != null) {
				for (int i = this.topIndex; i < visibleRows; i++) {
					this.font.drawText(g, this.rows[i][0], this.bounds[0], this.bounds[1] + offsetY + (i - this.topIndex) * (this.font.getLineHeight() + this.lineSpacing));
					this.font.drawText(g, this.rows[i][1], this.bounds[0] + this.bounds[2] - this.font.getTextWidth(this.rows[i][1]), this.bounds[1] + offsetY + (i - this.topIndex) * (this.font.getLineHeight() + this.lineSpacing));
				}
			}

			// Draw scroll bar
			if (drawScrollBar)
				drawScrollBar(g, this.scrollBounds, this.itemCount, this.visibleCount, this.topIndex, offsetY);
		} else if (this.state == this.stateTable) {
			// initX counts the lines drawn and serves as the vertical slot index; initY holds the
			// color in use before drawing so the cursor fill can restore it. The scroll bar
			// afterwards uses firstRowIndex, plus the hidden top lines in mode -2, as its
			// position.
			int initW = 0;
			int initH = 0;
			int initX = 0;
			int initY = g.getColor();
			for (int i = this.topIndex; i <= this.lastRowIndex; i++) {
				int start = 0;
				int end = 0;
				// Skipping hidden lines at one end makes exactly visibleCount lines draw. Example:
				// visibleCount 5, entries of 2, 2 and 3 lines, rowOffset 7, cursorOffset 2 in mode
				// -1: the last entry shows only its first line.
				if (i == this.topIndex && this.cursorMode == -2) {
					start = this.cursorOffset;
					end = this.tableCells[i].length;
				} else if (i == this.lastRowIndex && this.cursorMode == -1) {
					start = 0;
					end = this.tableCells[i].length - this.cursorOffset;
				} else {
					start = 0;
					end = this.tableCells[i].length;
				}

				for (int j = start; j < end; j++) {
					// The highlight goes down before the text so the text stays on top; it is
					// centered on the frame width and on the line height.
					if (i == this.cursor) {
						g.setColor(this.cursorColor);
						if (this.centered)
							g.fillRect(this.bounds[0] - (this.cellSize[0] - this.bounds[2]) / 2, this.bounds[1] + offsetY + initX * (this.font.getLineHeight() + this.lineSpacing) - (this.cellSize[1] - this.font.getLineHeight()) / 2, this.cellSize[0] - 1, this.cellSize[1]);
						else
							g.fillRect(this.bounds[0] - (this.cellSize[0] - this.bounds[2]) / 2, this.bounds[1] + offsetY + initX * (this.font.getLineHeight() + this.lineSpacing) - (this.cellSize[1] - this.font.getLineHeight()) / 2, this.cellSize[0] - 1, this.cellSize[1]);
						g.setColor(initY);
					}

					// Holds x, y and text width of the line; the width sets how far the strike
					// line reaches.
					int[] cellPos = new int[] {
						0,
						this.bounds[1] + offsetY + initX * (this.font.getLineHeight() + this.lineSpacing),
						this.font.getTextWidth(this.tableCells[i][j])
					};
					if (this.centered)
						cellPos[0] = this.width / 2 - this.font.getTextWidth(this.tableCells[i][j]) / 2;
					else
						cellPos[0] = this.bounds[0];
					this.font.drawText(g, this.tableCells[i][j], cellPos[0], cellPos[1]);

					// Strike out unselected rows
					if (this.selected != null && !this.selected[i]) {
						g.setColor(GameCanvas.palette[1]);
						g.drawLine(cellPos[0] - 1, cellPos[1] + 4, cellPos[0] + cellPos[2] + 2, cellPos[1] + 4);
					}

					initX++;
				}
			}

			// Draw scroll bar
			if (drawScrollBar)
				drawScrollBar(g, this.scrollBounds, this.itemCount, this.visibleCount, this.firstRowIndex + (this.cursorMode == -2 ? this.cursorOffset : 0), offsetY);
		} else if (this.state == this.stateChoice) {
			drawChoices(g);
		} else if (this.state == this.stateForm) {
			drawForm(g);
		}
	}

	/**
	 * Reads only keys[0]. In text and rows views, -1 and -2 scroll one line, kept within 0 and
	 * itemCount-visibleCount.
	 */
	public final void handleInput (int[] keys)
	{
		if (this.state == this.stateText || this.state == this.stateRows) {
			if (keys[0] == -1) {
				if (this.topIndex > 0)
					this.topIndex--;
			} else if (keys[0] == -2) {
				if (this.topIndex < this.itemCount - this.visibleCount)
					this.topIndex++;
			}
		} else if (this.state == this.stateTable) {
			if (keys[0] == -1) {
				// -1 first moves the cursor inside the shown entries; once it reaches topIndex the
				// window is anchored so that entry shows in full and the overflow is hidden at the
				// bottom.
				if (this.cursor > this.topIndex) {
					this.cursor--;

					if (this.cursor == this.topIndex) {
						// Drops the last entry while the rest still fill at least visibleCount
						// lines, so no whole entry hangs below the frame.
						while (this.rowOffset > this.visibleCount && this.rowOffset - this.tableCells[this.lastRowIndex].length >= this.visibleCount) {
							this.rowOffset -= this.tableCells[this.lastRowIndex].length;
							this.lastRowIndex--;
						}

						this.cursorMode = -1;
						this.cursorOffset = this.rowOffset - this.visibleCount;
					}
				} else if (this.cursor == this.topIndex && this.topIndex > 0) {
					this.topIndex--;
					this.cursor--;
					this.rowOffset += this.tableCells[this.topIndex].length;
					this.firstRowIndex -= this.tableCells[this.topIndex].length;

					while (this.rowOffset > this.visibleCount && this.rowOffset - this.tableCells[this.lastRowIndex].length >= this.visibleCount) {
						this.rowOffset -= this.tableCells[this.lastRowIndex].length;
						this.lastRowIndex--;
					}

					this.cursorMode = -1;
					this.cursorOffset = this.rowOffset - this.visibleCount;
				}
			} else if (keys[0] == -2) {
				// -2 mirrors -1: reaching lastRowIndex drops leading entries while the rest still
				// fill visibleCount lines, then hides any overflow at the top (mode -2).
				if (this.cursor < this.lastRowIndex) {
					this.cursor++;

					if (this.cursor == this.lastRowIndex) {
						// Example: visibleCount 5, entries of 2, 2 and 3 lines, window 0 to 2 with
						// rowOffset 7; dropping entry 0 leaves 5, firstRowIndex 2, topIndex 1, and
						// cursorOffset becomes 0.
						while (this.rowOffset > this.visibleCount && this.rowOffset - this.tableCells[this.topIndex].length >= this.visibleCount) {
							this.rowOffset -= this.tableCells[this.topIndex].length;
							this.firstRowIndex += this.tableCells[this.topIndex].length;
							this.topIndex++;
						}

						this.cursorMode = -2;
						this.cursorOffset = this.rowOffset - this.visibleCount;
					}
				} else if (this.cursor == this.lastRowIndex && this.lastRowIndex < this.tableCells.length - 1) {
					this.lastRowIndex++;
					this.cursor++;
					this.rowOffset += this.tableCells[this.lastRowIndex].length;

					while (this.rowOffset > this.visibleCount && this.rowOffset - this.tableCells[this.topIndex].length >= this.visibleCount) {
						this.rowOffset -= this.tableCells[this.topIndex].length;
						this.firstRowIndex += this.tableCells[this.topIndex].length;
						this.topIndex++;
					}

					this.cursorMode = -2;
					this.cursorOffset = this.rowOffset - this.visibleCount;
				}
			}
		} else if (this.state == this.stateChoice) {
			// Choice view: the cursor stays within 0 and the last choice, and choiceTop follows it
			// when it leaves the visible rows.
			if (keys[0] == -1) {
				this.choiceIndex--;
				if (this.choiceIndex < 0)
					this.choiceIndex = 0;
				if (this.choiceIndex < this.choiceTop)
					this.choiceTop--;
			} else if (keys[0] == -2) {
				this.choiceIndex++;
				if (this.choiceIndex == this.choices.length)
					this.choiceIndex = this.choices.length - 1;
				if (this.choiceIndex == this.choiceTop + this.visibleChoices)
					this.choiceTop++;
			} else if (keys[0] == -5) {
				// -5 toggles the cursor's choice. Checking it first unchecks the first checked
				// choice of the same group, if any, and checkedCount moves by each choice's value.
				int n = 0;
				if (this.choiceChecked[this.choiceIndex] == 1) {
					this.checkedCount -= this.choiceData[this.choiceIndex][1];
					this.choiceChecked[this.choiceIndex] = 0;
				} else {
					if ((n = findMatchingChoice()) != -1) {
						this.checkedCount -= this.choiceData[n][1];
						this.choiceChecked[n] = 0;
					}

					this.choiceChecked[this.choiceIndex] = 1;
					this.checkedCount += this.choiceData[this.choiceIndex][1];
				}
				n = 0;
			}
		} else if (this.state == this.stateForm) {
			// -1 and -2 move a whole row of five, -3 and -4 one slot, within slots 0 to 9; each
			// move rewraps the footer through setHint.
			if (this.animated) {
				switch (keys[0]) {
					case -1:
						if (this.selectedIndex > 4)
							setHint(this.selectedIndex - 5);
						break;

					case -2:
						if (this.selectedIndex < 5)
							setHint(this.selectedIndex + 5);
						break;

					case -3:
						if (this.selectedIndex > 0)
							setHint(this.selectedIndex - 1);
						break;

					case -4:
						if (this.selectedIndex < 9)
							setHint(this.selectedIndex + 1);
						break;
				}
			}
		}
	}

	/**
	 * Builds the shared view on the first call; later calls return it and ignore both arguments.
	 */
	public static final ListView getInstance (Font font, int screenWidth)
	{
		if (instance == null)
			instance = new ListView(font, screenWidth);
		return instance;
	}

	/**
	 * False when there are no flags or the cursor is outside them.
	 */
	public final boolean isSelected ()
	{
		if (this.selected != null && this.cursor >= 0 && this.cursor <= this.selected.length - 1)
			return this.selected[this.cursor];
		return false;
	}

	public final void setColors (int scrollFrame, int scrollBar, int cursor)
	{
		this.frameColor = scrollFrame;
		this.barColor = scrollBar;
		this.cursorColor = cursor;
	}

	/**
	 * Recomputes visibleCount from the frame height. In table view it trims trailing entries and
	 * hides the overflow at the bottom as -1 does, leaving topIndex and the cursor where they are.
	 */
	public final void setLineSpacing (int n)
	{
		this.lineSpacing = n;
		if (this.bounds != null) {
			// Recalculate number of visible rows. If there are less items than visible rows, only show visible rows.
			this.visibleCount = Math.min(this.bounds[3] / (this.font.getLineHeight() + n), this.itemCount);

			// Recalculate rows
			if (this.state == this.stateTable) {
				while (this.rowOffset > this.visibleCount && this.rowOffset - this.tableCells[this.lastRowIndex].length >= this.visibleCount) {
					this.rowOffset -= this.tableCells[this.lastRowIndex].length;
					this.lastRowIndex--;
				}

				this.cursorMode = -1;
				this.cursorOffset = this.rowOffset - this.visibleCount;
			}
		}
	}

	/**
	 * Each entry is wrapped to frame[2]-margin[2] and becomes one table entry; the window then
	 * takes entries from the start until they fill visibleCount lines. Example: visibleCount 5,
	 * entries of 2, 2 and 3 lines: after the third, rowOffset is 7, cursorMode -1 and cursorOffset
	 * 2. The selection flags are cleared and the cursor is put on entry 0.
	 */
	public final void setTable (String[] contents, int[] frame, int[] padding, int[] margin, boolean screenCentered)
	{
		this.selected = null;
		this.bounds = frame;
		this.scrollBounds = margin;
		this.cellSize = padding;
		this.centered = screenCentered;
		this.itemCount = 0;
		this.rowOffset = 0;
		this.topIndex = 0;
		this.lastRowIndex = 0;
		this.cursor = 0;

		// Calculate the number of visible rows
		this.visibleCount = frame[3] / (this.font.getLineHeight() + this.lineSpacing);
		this.tableCells = null;
		this.tableCells = new String[contents.length][]; // Rows

		if (frame != null && contents != null) {
			// Wrap every entry, while counting the number of lines
			for (int i = 0; i < contents.length; i++) {
				// Wrap and copy to row. Each column is a cell.
				this.tableCells[i] = wrapText(contents[i], frame[2] - margin[2]);
				this.itemCount += this.tableCells[i].length;
			}

			// Calculate top and bottom row indices, then calculate visible row offset
			for (int i = 0; i < contents.length; i++) {
				if (this.rowOffset < this.visibleCount) {
					this.rowOffset += this.tableCells[i].length; // Rows
					this.lastRowIndex++; // Rows
				}

				if (this.rowOffset >= this.visibleCount) {
					this.cursorMode = -1;
					this.cursorOffset = this.rowOffset - this.visibleCount;
					break;
				}
			}
			// The loop counts one past the last entry taken; this brings lastRowIndex back to that
			// entry.
			this.lastRowIndex--; // Rows
		}

		// Re-assign number of visible rows
		this.visibleCount = Math.min(this.visibleCount, this.itemCount);

		this.state = this.stateTable;
	}

	/**
	 * Returns the first checked choice in the cursor's group, or -1 when none is checked.
	 */
	public final int findMatchingChoice ()
	{
		for (int i = 0; i < this.choiceData.length; i++) {
			if (this.choiceData[i][2] == this.choiceData[this.choiceIndex][2] && this.choiceChecked[i] == 1)
				return i;
		}

		return -1;
	}

	/**
	 * Each row is the icon frame height of sprites[2] plus 4 px, and visibleChoices is how many
	 * rows fit frame[3], capped at the choice count. Example: frame height 100 with 20 px icons
	 * gives rows of 24 and 4 visible choices.
	 */
	public final void setChoices (String[] contents, int[][] data, int[] frame, String title)
	{
		this.choiceTop = 0;
		this.choiceIndex = 0;
		this.choiceInsets = new int[] {3, 4}; // Horizontal, vertical
		this.itemInsets = new int[] {0, GameCanvas.sprites[2].frameWidth, 70, 24}; // Tab, icon, text, mark

		// Checked state and checkedCount persist across calls until reset; the defaults from
		// itemFlags apply only the first time. The loop reads indices 0..8, so data needs at
		// least 9 rows.
		if (this.choiceChecked == null) {
			this.choiceChecked = new int[data.length];

			// Check if there are any choices assumed by default
			for (int i = 0; i < 9; i++) {
				if (GameCanvas.itemFlags[i] == 1) {
					this.choiceChecked[i] = 1;
					this.checkedCount += data[i][1];
				}
			}
		}

		this.area = frame;
		this.itemHeight = GameCanvas.sprites[2].frameHeight + this.choiceInsets[1];
		this.visibleChoices = Math.min(contents.length, frame[3] / this.itemHeight);
		this.choices = contents;
		this.choiceData = data;
		this.state = this.stateChoice;
	}

	/**
	 * Draws the cursor band first. Then, left to right for each visible choice, it draws a tab,
	 * icon, label wrapped to 70 px, value and check mark, with a separator line and end dots above
	 * each choice whose group number exceeds the last one drawn.
	 */
	private void drawChoices (Graphics g)
	{
		int olColor = 0;
		int boundY = this.area[1]; // Top bound
		int nextPage = 0;
		int prevType = 0;
		int leftBound = this.area[0] - 2;
		int rightBound = this.area[0] + this.area[2] - 2;
		int bonusY = this.choiceInsets[1] / 2 + 2;
		// Starting from the top row's group means no separator is drawn above the first visible
		// choice.
		int choiceType = this.choiceData[this.choiceTop][2];
		Object spare = null;

		// Draw the cursor highlight before anything else is drawn
		g.setColor(0x325d70);
		// The band is raised by half the vertical inset so it is centered on the row content.
		g.fillRect(this.area[0], this.area[1] + (this.choiceIndex - this.choiceTop) * this.itemHeight - this.choiceInsets[1] / 2, this.area[2], this.itemHeight);

		// Draw choices
		for (int i = this.choiceTop; i < this.choiceTop + this.visibleChoices; i++) {
			// Draw item group
			if (choiceType < this.choiceData[i][2]) {
				g.setColor(0xc3dcea);
				g.fillArc(leftBound, boundY - bonusY, 4, 4, 0, 360);
				g.fillArc(rightBound, boundY - bonusY, 4, 4, 0, 360);
				g.drawLine(this.area[0], boundY - this.choiceInsets[1] / 2, this.area[0] + this.area[2], boundY - this.choiceInsets[1] / 2);
				choiceType = this.choiceData[i][2];
			}

			// Draw marker tab
			int[] itemPos = new int[] {this.area[0] + this.itemInsets[0], boundY};
			// The cursor row gets a different tab fill from the others.
			if (i == this.choiceIndex)
				drawTab(g, itemPos[0], itemPos[1], 0x1b323b);
			else
				drawTab(g, itemPos[0], itemPos[1], 0x435f6b);

			// Set choice status mark frame
			if (i == this.choiceIndex)
				Hud.checkSprite.setFrame(2 + this.choiceChecked[i]);
			else
				Hud.checkSprite.setFrame(0 + this.choiceChecked[i]);

			// Draw icon
			GameCanvas.sprites[2].setFrame(this.choiceData[i][0]);
			GameCanvas.sprites[2].setPosition2(itemPos[0], itemPos[1]);
			GameCanvas.sprites[2].paint(g);
			itemPos[0] = itemPos[0] + (this.itemInsets[1] + this.choiceInsets[0]);

			// Draw text
			String[] choiceLines = wrapText(this.choices[i], this.itemInsets[2]);
			itemPos[1] = itemPos[1] + (this.itemHeight - this.font.getLineHeight() * choiceLines.length) / 2;
			for (int j = 0; j < choiceLines.length; j++) {
				this.font.drawText(g, choiceLines[j], itemPos[0], itemPos[1]);
				itemPos[1] = itemPos[1] + this.font.getLineHeight();
			}
			itemPos[0] = itemPos[0] + (this.itemInsets[2] + this.choiceInsets[0]);
			// The value is set on a single centered line measured from the row top, not below the
			// label.
			itemPos[1] = boundY + (this.itemHeight - this.font.getLineHeight()) / 2;

			// Draw value
			this.font.drawText(g, String.valueOf(this.choiceData[i][1]), itemPos[0], itemPos[1]);
			itemPos[0] = itemPos[0] + (this.itemInsets[3] + this.choiceInsets[0]);

			// Draw choice mark
			Hud.checkSprite.setPosition2(itemPos[0], boundY + 2);
			Hud.checkSprite.paint(g);

			boundY += this.itemHeight;
		}

		// Draw top and bottom arrows
		g.setColor(0xffffff);
		// The up arrow shows once scrolled; the down arrow shows while the last row shown is not
		// at choiceChecked's length.
		if (this.choiceTop != 0)
			Painter.drawArrow(g, 12, 6, this.area[0] + (this.area[2] - 12) / 2, this.area[1] - this.choiceInsets[1] / 2 - 6 - 1, 1);
		if (this.choiceTop + this.visibleChoices != this.choiceChecked.length)
			Painter.drawArrow(g, 12, 6, this.area[0] + (this.area[2] - 12) / 2, boundY - this.choiceInsets[1] / 2 + 1, 3);
	}

	/**
	 * n must index hints; the hint is rewrapped to the area width at each call.
	 */
	public final void setHint (int n)
	{
		this.selectedIndex = n;
		this.footerLines = null;
		this.footerLines = wrapText(this.hints[this.selectedIndex], this.area[2]);
	}

	/**
	 * Runs only while itemKinds is null, so after one load later calls do nothing until reset.
	 * Slot count comes from itemInfos, so hints and itemFrames need at least as many entries.
	 * animOrder has one place per slot, so at least one slot must be other than kind 1 to leave
	 * room for the closing -1.
	 */
	public final void initForm (GameCanvas gc, int[] itemFrames, int[] itemInfos, String[] hints, int[] footer, boolean cycle)
	{
		try {
			if (this.itemKinds == null) {
				this.pageIcon = gc.loadSprite("md2", 5, 2); // Page icon
				this.cursorIcon = gc.loadSprite("md3", 2, 3); // Item cursor
				this.checkIcon = gc.loadSprite("md1", 4, 1); // Item image
				this.itemKinds = new int[itemInfos.length];
				this.hints = new String[hints.length];
				this.itemIds = new int[itemFrames.length];
				this.animated = cycle;
				this.animOrder = new int[this.itemKinds.length];
				int j = 0;

				// Enumerate item info and set animation order
				for (int i = 0; i < this.itemKinds.length; i++) {
					this.hints[i] = hints[i]; // Hints
					this.itemKinds[i] = itemInfos[i]; // Item's info
					this.itemIds[i] = itemFrames[i]; // Item image's frame ID
					if (this.itemKinds[i] == 1) {
						this.animOrder[j] = i; // Enumerate animation order
						j++;
					}
				}
				this.animOrder[j] = -1; // End item list

				this.area = footer;
				// The first hint shown is at selectedIndex, which is 0 after construction or
				// reset.
				this.footerLines = wrapText(this.hints[this.selectedIndex], this.area[2]);
				this.iconOffset = new int[] {
					4, // Added to x coordinate
					18 // Added to y coordinate
				};
				this.markerOffset = new int[] {
					-4, // Added to x coordinate
					-4 // Added to y coordinate
				};

				this.state = this.stateForm;
			}
		} catch (Exception e) {
			// Cleared so that the view is left in its earlier state and a later call loads again.
			this.itemKinds = null;
		}
	}

	/**
	 * Slots are laid out five to a row, starting 7 px inside the area and stepping by the icon
	 * size plus 7. Example: slot 7 sits in column 2 of row 1.
	 */
	public final void drawForm (Graphics g)
	{
		int newX = this.area[0] + 7;
		int newY = this.area[1] + 7;
		int gapW = 7;
		int gapH = 7;
		gapW += this.checkIcon.frameWidth;
		gapH += this.checkIcon.frameHeight;

		// Highlight selected icon. If not interactive, cycle through the hints automatically.
		if (this.animated) {
			g.setColor(0x2d454f);
			g.fillRect(newX + gapW * (this.selectedIndex % 5) - 3, newY + gapH * (this.selectedIndex / 5) - 3, this.checkIcon.frameWidth + 7, this.checkIcon.frameHeight + 7); // + 3 for center, + 4 for width
		} else {
			// Without key control, the next kind-1 slot's hint is shown each time blinkCounter
			// returns to 0, once per blink cycle, wrapping at the -1 marker.
			if (this.blinkCounter == 0) {
				setHint(this.animOrder[this.animIndex]);
				this.animIndex++;
				if (this.animOrder[this.animIndex] == -1)
					this.animIndex = 0;
			}
		}

		// Draw form
		for (int i = 0; i < this.itemKinds.length; i++) {
			// Slots above kind 0 draw their item frame and page icon frame i; other slots draw
			// icon frame 3 alone.
			if (this.itemKinds[i] > 0) {
				// Item image
				this.checkIcon.setFrame(this.itemIds[i]);
				this.checkIcon.setPosition2(newX, newY);
				this.checkIcon.paint(g);

				// Page icon
				this.pageIcon.setFrame(i);
				this.pageIcon.setPosition2(newX + this.iconOffset[0], newY + this.iconOffset[1]);
				this.pageIcon.paint(g);

				// Item highlight cursor
				if (this.selectedIndex == i) {
					// After the last cursor frame the counter jumps to -blinkPeriod and the cursor
					// hides while negative. Example: 3 frames, period 50: shown for 3 paints,
					// hidden for 49.
					if (this.blinkCounter == this.cursorIcon.getFrameCount() - 1)
						this.blinkCounter = -this.blinkPeriod;
					this.blinkCounter++;

					if (this.blinkCounter > -1) {
						// The cursor is placed relative to the page icon just positioned, shifted
						// by markerOffset.
						this.cursorIcon.setPosition2(this.pageIcon.x + this.markerOffset[0], this.pageIcon.y + this.markerOffset[1]);
						this.cursorIcon.paint(g);
						this.cursorIcon.nextFrame();
					}
				}
			} else {
				this.checkIcon.setFrame(3);
				this.checkIcon.setPosition2(newX, newY);
				this.checkIcon.paint(g);
			}

			// Offset coordinates for item placement
			if (i == 4) {
				newX = this.area[0] + 7;
				newY += gapH;
			} else
				newX += gapW;
		}

		// Draw line above footer
		g.setColor(0xffffff);
		// The footer line sits three line heights above the area bottom, and hint lines start one
		// line height below it.
		int[] footerY = {this.area[1] + this.area[3] - this.font.getLineHeight() * 3, 0};
		g.drawLine(this.area[0], footerY[0], this.area[0] + this.area[2], footerY[0]);

		// Draw hint text line-by-line, horizontally centered.
		for (int i = 0; i < this.footerLines.length; i++)
			this.font.drawText(g, this.footerLines[i], this.area[0] + (this.area[2] - this.font.getTextWidth(this.footerLines[i])) / 2, footerY[0] + this.font.getLineHeight() * (i + 1));
	}

	public static final void drawTab (Graphics g, int newX, int newY, int fillColor)
	{
		drawTabShape(g, newX, newY, 23, 18, fillColor);
	}

	/**
	 * Fills a rectangle 4 px right of newX and a triangle on each side, giving a parallelogram
	 * width+8 px across, slanting right toward the top.
	 */
	public static final void drawTabShape (Graphics g, int newX, int newY, int height, int width, int fillColor)
	{
		int spaceW = 4;
		int newW = 0;
		g.setColor(fillColor);
		g.fillRect(newX + spaceW, newY, width, height);
		g.fillTriangle(newX, newY + height, newX + spaceW, newY, newX + spaceW, newY + height);
		g.fillTriangle(newX + width + spaceW, newY + height, newX + width + spaceW, newY, newX + width + spaceW + spaceW, newY);
	}

	/**
	 * Wraps to the frame width less the margin width, then shows the lines as the text view.
	 */
	public final void setText (String contents, int[] boundsRect, int[] boundsMargin, boolean screenCentered)
	{
		this.textLines = wrapText(contents, boundsRect[2] - boundsMargin[2]);
		setLines(this.textLines, boundsRect, boundsMargin, screenCentered);
	}

	/**
	 * Measures character by character from j. A space accepts the word, space included, into the
	 * current line; a newline ends the line before it; reaching boundsW ends the line before the
	 * current word, or inside it when the line holds no whole word yet. Example with 6 px letters
	 * and boundsW 30: "ab cd ef" gives "ab ", "cd ", "ef". Input is trimmed first, and the last
	 * line is always added, so empty input gives one empty string.
	 */
	public final String[] wrapText (String contents, int boundsW)
	{
		contents = contents.trim();

		int totalW = 0;
		int maxW = 0;
		int maxH = 0;

		Vector paragraphs = new Vector(); // Wrapped lines

		// Format text
		int letterW = 0; // Width of the current letter
		int wordLength = 0; // Length of all the letters in the (possibly continuing) word
		int paragraphBegin = 0; // Index of the current paragraph's first letter
		for (int j = 0; j < contents.length();) {
			letterW = 0;
			wordLength = 0;

			for (int k = j; k < contents.length(); k++) {
				letterW += this.font.getTextWidth(contents.substring(k, k + 1));
				wordLength++;

				// Space has been detected, which marks the end of a word
				if (contents.charAt(k) == 32) {
					j = j + wordLength;
					totalW = totalW + letterW;
					letterW = 0;
					wordLength = 0;
					break;
				}

				// Newline character has been detected
				if (contents.charAt(k) == 10) {
					// The new line starts just after the newline character.
					paragraphs.addElement(contents.substring(paragraphBegin, k));
					paragraphBegin = j + wordLength;
					totalW = 0; // Reset word count length to zero to prevent additional spaces
					j = paragraphBegin;
					letterW = 0;
					wordLength = 0;
					break;
				}

				// The line is full: wrap at the previous word, or between letters if there is none
				if (totalW + letterW >= boundsW) {
					if (totalW > 0) {
						// Break at previous word limit
						paragraphs.addElement(contents.substring(paragraphBegin, j));
						totalW = 0;
						paragraphBegin = j;
						j = paragraphBegin;
					} else {
						// Break between letters, before letter k; a line keeps at least one letter
						if (k == paragraphBegin)
							k++;
						// Keeping one letter also keeps j advancing when a single letter is wider
						// than boundsW.
						paragraphs.addElement(contents.substring(paragraphBegin, k));
						paragraphBegin = k;
						j = k;
					}

					break;
				}

				// A final word with no break ends the outer loop; the remainder is added after it.
				if (k == contents.length() - 1)
					j = contents.length();

			}
		}

		// Add last paragraph
		paragraphs.addElement(contents.substring(paragraphBegin, contents.length()));

		// Transfer to a paragraph array
		String[] result = new String[paragraphs.size()];

		// Clean up
		paragraphs.copyInto(result);
		paragraphs.removeAllElements();

		// Return the formatted string
		return result;
	}

	/**
	 * Shows the given lines unwrapped, from the first line.
	 */
	public final void setLines (String[] texts, int[] frame, int[] padding, boolean screenCentered)
	{
		this.bounds = frame;
		this.scrollBounds = padding;
		this.centered = screenCentered;
		this.textLines = null;
		this.textLines = texts;
		this.topIndex = 0;
		this.itemCount = this.textLines.length;

		// Calculate number of visible rows. If there are less items than visible rows, only show visible rows.
		this.visibleCount = Math.min(frame[3] / (this.font.getLineHeight() + this.lineSpacing), this.itemCount);

		this.state = this.stateText;
	}

	/**
	 * Each pair is {left text, right text}; centering is left as set by the last text or table
	 * call.
	 */
	public final void setRows (String[][] pairs, int[] frame, int[] padding)
	{
		this.rows = pairs;
		this.bounds = frame;
		this.scrollBounds = padding;
		this.topIndex = 0;
		this.itemCount = pairs.length;

		// Calculate number of visible rows. If there are less items than visible rows, only show visible rows.
		this.visibleCount = Math.min(frame[3] / (this.font.getLineHeight() + this.lineSpacing), this.itemCount);

		this.state = this.stateRows;
	}

	/**
	 * Leaves colors, line spacing and blink period untouched. Clearing choiceChecked makes the
	 * next setChoices apply the itemFlags defaults again, and clearing itemKinds lets initForm
	 * load again.
	 */
	public final void reset ()
	{
		this.state = this.stateNone;
		if (this.tableCells != null) {
			for (int i = 0; i < this.tableCells.length; i++)
				this.tableCells[i] = null;
			this.tableCells = null;
		}
		this.firstRowIndex = 0;
		this.lastRowIndex = 0;
		this.rowOffset = 0;
		this.cursorOffset = 0;
		this.selected = null;
		this.textLines = null;
		this.rows = null;
		this.bounds = null;
		this.scrollBounds = null;
		this.cellSize = null;
		this.choices = null;
		this.choiceData = null;
		this.area = null;
		this.choiceInsets = null;
		this.itemInsets = null;
		this.choiceChecked = null;
		this.checkedCount = 0;
		// The three form sprites are released and dropped so a later initForm loads them again.
		if (this.pageIcon != null) {
			this.pageIcon.release();
			this.pageIcon = null;
			this.cursorIcon.release();
			this.cursorIcon = null;
			this.checkIcon.release();
			this.checkIcon = null;
		}
		this.hints = null;
		this.footerLines = null;
		this.itemKinds = null;
		this.itemIds = null;
		this.iconOffset = null;
		this.markerOffset = null;
		this.blinkCounter = 0;
		this.selectedIndex = 0;
		this.animated = false;
		this.animOrder = null;
		this.animIndex = 0;
	}
}
