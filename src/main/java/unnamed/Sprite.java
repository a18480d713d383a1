/*
 * Wraps an image either as one static picture (type 0) or as a strip cut into columns × rows
 * frames backed by the MIDP game Sprite (type 1). Position, frame and mirroring reach the game
 * Sprite only for type 1. paintClipped draws part of the picture inside a clip limited by the
 * static width set through setClipBounds, then restores the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private byte type = 0;
	public int x;
	public int y;
	public int frameWidth;
	public int frameHeight;
	private int columns = 1;
	private int rows = 1;
	public int frame;
	private boolean mirrored = false;
	private static int clipWidth;
	private static int clipHeight;
	private Image image;
	private javax.microedition.lcdui.game.Sprite sprite;
	private int savedClipX = 0;
	private int savedClipY = 0;
	/**
	 * Taken from the static bounds when the sprite is created; paintClipped overwrites it before
	 * any use.
	 */
	private int savedClipWidth = clipWidth;
	private int savedClipHeight = clipHeight;

	/**
	 * Columns or rows at zero or below give a static picture. Otherwise the frame size is the
	 * image size divided, e.g. a 96×32 image with 3×1 gives 32×32 frames.
	 */
	private Sprite(Image image, int columns, int rows) throws Exception {
		if (columns <= 0 || rows <= 0) {
			type = 0;
			this.image = image;
			frameWidth = image.getWidth();
			frameHeight = image.getHeight();
			return;
		}
		this.columns = columns;
		this.rows = rows;
		frameWidth = image.getWidth() / columns;
		frameHeight = image.getHeight() / rows;
		sprite = new javax.microedition.lcdui.game.Sprite(image, frameWidth, frameHeight);
		type = 1;
	}

	public static final Sprite fromBytes(byte data[]) {
		return fromBytes(data, 0, 0);
	}

	/**
	 * Returns null when decoding or construction throws, e.g. a 100-pixel-wide image with 3
	 * columns gives 33-pixel frames, which the game Sprite rejects because 100 is not a multiple
	 * of 33.
	 */
	public static final Sprite fromBytes(byte data[], int columns, int rows) {
		Sprite result = null;
		try {
			result = new Sprite(Image.createImage(data, 0, data.length), columns, rows);
		} catch (Exception e) {
		}
		return result;
	}

	public static final void setClipBounds(int width, int height) {
		clipWidth = width;
		clipHeight = height;
	}

	public final void paint(Graphics g) {
		if (type == 1) {
			sprite.paint(g);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paintClipped(Graphics g, int offsetX, int offsetY, int width, int height) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
		int tileW = width;
		// Trims the clip so drawing stops at clipWidth, e.g. x 200, width 50 and clipWidth 240
		// give 40; clipRect also intersects with the caller's clip.
		if (this.x + width > clipWidth) {
			tileW = clipWidth - this.x;
		}
		g.clipRect(this.x, this.y, tileW, height);
		if (type == 0) {
			g.drawImage(image, this.x - offsetX, this.y - offsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			if (mirrored) {
				// A mirrored frame is placed so the offset counts from its right edge, keeping the
				// same part of the picture in the window.
				sprite.setPosition(this.x - sprite.getWidth() + offsetX + width, this.y - offsetY);
			} else {
				sprite.setPosition(this.x - offsetX, this.y - offsetY);
			}
			sprite.paint(g);
		}
		// Restores the caller's clip saved on entry, so later drawing is not cut to this sprite's
		// window.
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public final int getFrameCount() {
		return columns * rows;
	}

	public final void nextFrame() {
		// Adding the frame count before the modulo keeps the value non-negative and wraps the last
		// frame to 0; static pictures count one frame, and setFrame ignores them.
		setFrame((frame + getFrameCount() + 1) % getFrameCount());
	}

	public final void setFrame(int target) {
		if (type != 1) {
			return;
		}
		frame = target;
		sprite.setFrame(target);
	}

	public final void setMirror(boolean val) {
		mirrored = val;
		if (type == 1) {
			sprite.setTransform((mirrored) ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
		}
	}

	public final void setPosition2(int x, int y) {
		this.x = x;
		this.y = y;
		if (type == 1) {
			sprite.setPosition(x, y);
		}
	}

	public final void release() {
		image = null;
		sprite = null;
	}
}
