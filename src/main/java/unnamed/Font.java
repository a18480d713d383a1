/*
 * Draws text either with a platform font (mode 0) or with a bitmap glyph image (mode 1), through
 * one shared instance from getInstance. load switches to bitmap mode, reads the glyph image and,
 * when it has a palette, reads colour pairs from its bottom row; setFont switches to platform mode
 * and stores a list of colours. getTextWidth and drawText look up each character in the glyph
 * table and fall back to the platform font when the lookup throws. selectPalette picks the colour
 * set that either mode uses.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font {
    private static char spaceChar = ' ';
    private static int charSpacing = 0;
    /**
     * 0 means platform font and 1 means bitmap glyphs; it is static, so it holds the choice of
     * whichever of load or setFont ran last.
     */
    private static int mode;
    private int[][] paletteColors;
    private int paletteIndex;
    private int paletteSize;
    private int[] fontColors;
    private int fontColorIndex;
    private int maxPaletteSize = 5;
    /**
     * Each row holds x, y and width of one glyph in glyphImage, indexed from the character after
     * spaceChar: '!' (33) maps to row 0 and 'A' (65) to row 65 - 32 - 1 = 32.
     */
    private static int[][] glyphTable;
    private int glyphHeight;
    private Image glyphImage;
    private javax.microedition.lcdui.Font font;
    private Hashtable paletteImages;
    private static Font instance;
    private boolean hasPalette = false;

    private Font(int size) {
        paletteImages = new Hashtable();
    }

    public final void load(String path, boolean hasPalette, byte[] bytes, int[][] glyphTable, int glyphHeight, int paletteCount) throws IOException {
        this.hasPalette = hasPalette;
        glyphImage = null;
        if (bytes == null)
            glyphImage = Image.createImage(path.charAt(0) == '/' ? path : (new StringBuffer()).append("/").append(path).toString());
        else
            glyphImage = Image.createImage(bytes, 0, bytes.length);
        Font.glyphTable = glyphTable;
        this.glyphHeight = glyphHeight;
        mode = 1;
        paletteIndex = 0;
        // Capped at maxPaletteSize, so a paletteCount of 8 gives 5 pairs.
        paletteSize = Math.min(paletteCount, maxPaletteSize);
        paletteColors = new int[paletteSize][2];
        if (hasPalette) {
            // palette color pairs are stored in the last pixels of the bottom row
            int[] pixels = new int[maxPaletteSize * 2];
            glyphImage.getRGB(pixels, 0, pixels.length, glyphImage.getWidth() - pixels.length, glyphImage.getHeight() - 1, pixels.length, 1);
            int pos = 0;
            // Walks pairs from the right end: with paletteSize 2, q takes 9 then 7, so pair 0 is
            // pixels 9 and 8 and pair 1 is pixels 7 and 6.
            for (int q = pixels.length - 1; q >= pixels.length - paletteSize * 2; q -= 2) {
                paletteColors[pos][0] = pixels[q];
                paletteColors[pos][1] = pixels[q - 1];
                pos++;
            }

            paletteImages.clear();
            // Only palette 0's image is cached here, keyed by its two colours written as decimal
            // text one after the other; selectPalette switches only to palettes whose key is in
            // this table.
            paletteImages.put((new StringBuffer()).append(String.valueOf(paletteColors[0][0])).append(String.valueOf(paletteColors[0][1])).toString(), glyphImage);
        }
    }

	public static final Font getInstance(int size)
	{
	    // Created on the first call; every later call returns the same instance whatever size it
	    // passes.
	    if(instance == null)
	        instance = new Font(size);
	    return instance;
	}

    public final int getLineHeight() {
        switch (mode) {
            case 0:
                return font.getHeight();

            case 1:
                return glyphHeight;
        }
        return -1;
    }

	public final int getTextWidth(String text)
	{
		switch(mode)
		{
		case 1:
			int width = 0;
			for(int idx = 0; idx < text.length(); idx++)
			try
			{
				// A space gives index -1 and throws, as does any character past the table, so its
				// width comes from the platform font in the catch.
				width += glyphTable[text.charAt(idx) - spaceChar - 1][2] + charSpacing;
			}
			catch(Exception e)
			{
				width += font.charWidth(text.charAt(idx)) + charSpacing;
			}
			return width;

		case 0:
			return font.stringWidth(text);
		}
		return -1;
	}

    public final void selectPalette(int index) {
        if (mode == 1) {
            if (!hasPalette) {
                paletteIndex = 0;
                return;
            }
            // A request for the current palette or one at or past paletteSize leaves the state
            // unchanged.
            if (index == paletteIndex || index >= paletteSize)
                return;
            if (paletteImages.containsKey((new StringBuffer()).append(String.valueOf(paletteColors[index][0])).append(String.valueOf(paletteColors[index][1])).toString())) {
                glyphImage = (Image) paletteImages.get((new StringBuffer()).append(String.valueOf(paletteColors[index][0])).append(String.valueOf(paletteColors[index][1])).toString());
                paletteIndex = index;
            }
        } else {
            // In platform mode the index chooses which fontColors entry drawText uses.
            if (index == fontColorIndex || index >= fontColors.length)
                return;
            fontColorIndex = index;
            return;
        }
    }
	public final void setFont(javax.microedition.lcdui.Font font, int[] colors)
	{
		this.font = font;
		mode = 0;
		fontColors = colors;
	}
	public final void drawText(Graphics graphics, String text, int x, int y)
	{
		if(mode == 0)
		{
			graphics.setFont(font);
			graphics.setColor(fontColors[fontColorIndex]);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if(mode == 1)
		{
			int drawX = x;
			int drawY = y;
			for(int k = 0; k < text.length(); k++)
			try
			{
				// Math.max clamps characters at or below the space to row 0: a space gives 32 - 32
				// - 1 = -1, so it advances by row 0's width instead of throwing.
				int[] region = glyphTable[Math.max(text.charAt(k) - spaceChar - 1, 0)];
				if(text.charAt(k) == spaceChar)
					drawX += region[2] + charSpacing;
				else
				{
					graphics.drawRegion(glyphImage, region[0], region[1], region[2], glyphHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					drawX += region[2] + charSpacing;
				}
			}
			catch(Exception e)
			{
				// characters missing from the glyph table fall back to the system font
				if(hasPalette)
					graphics.setColor(paletteColors[paletteIndex][0]);
				else
					graphics.setColor(fontColors[0]);
				graphics.drawString((new StringBuffer()).append("").append(text.charAt(k)).toString(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
				// Advances by the platform font's width so the following glyphs line up after the
				// fallback character.
				drawX += graphics.getFont().charWidth(text.charAt(k)) + charSpacing;
			}

		}
	}
}
