import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The text object Renderer.textRenderer. A text is an int[] of 16-bit character codes (Unicode; code 0
 * is drawn as a space). Texts are drawn with GameData.font, lines LINE_HEIGHT pixels apart.
 *
 * anchor: 0 puts the text's left edge at x, 2 centres it on x; y is its top.
 * style: -1 plain, 0 with a one-pixel shadow down-right, 1 with a one-pixel outline, both in
 * outlineColor.
 */
public class TextRenderer {

	/** Distance between two lines of a text block. */
	private static final int LINE_HEIGHT = 16;

	/**
	 * Reads a text table. The file is big-endian: u16 entry count, then per entry a u16
	 * character count and that many u16 character codes. Returns one int[] per entry.
	 */
	public int[][] loadTable(String path) {
		int[][] table = null;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			table = new int[in.readUnsignedShort()][];
			for (int i = 0; i < table.length; i++) {
				table[i] = new int[in.readUnsignedShort()];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = in.readUnsignedShort();
				}
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return table;
	}

	/** Draws text at (x, y). The clip is opened to the whole screen first. */
	public void drawText(Graphics g, int[] text, int x, int y, int anchor, int style, int outlineColor, int color) {
		String s = asString(text);
		int anchorFlags = anchor == 2 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(GameData.font);
		g.setColor(outlineColor);
		if (style == 0) {
			g.drawString(s, x + 1, y + 1, anchorFlags);
		} else if (style == 1) {
			g.drawString(s, x - 1, y, anchorFlags);
			g.drawString(s, x + 1, y, anchorFlags);
			g.drawString(s, x, y - 1, anchorFlags);
			g.drawString(s, x, y + 1, anchorFlags);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchorFlags);
	}

	/**
	 * Draws count lines of lines from line first on, the first with its top at y and each
	 * following LINE_HEIGHT lower; lines past the end are skipped.
	 */
	public void drawTextBlock(Graphics g, int[][] lines, int count, int first, int x, int y, int anchor, int style,
			int outlineColor, int color) {
		for (int i = 0; i < count && first + i < lines.length; i++) {
			drawText(g, lines[first + i], x, y + i * LINE_HEIGHT, anchor, style, outlineColor, color);
		}
	}

	/**
	 * Splits text into lines no wider than width pixels in GameData.font. A line breaks at
	 * code 10, else after its last space when it has one, else before the character that does
	 * not fit. The space at a break is dropped.
	 */
	public int[][] wrapText(int[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		int lineWidth = 0;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 10) {
				lines.addElement(slice(text, start, i));
				start = i + 1;
				space = -1;
				lineWidth = 0;
				continue;
			}
			int w = GameData.font.charWidth(toChar(text[i]));
			if (lineWidth + w > width && i > start) {
				if (space > start) {
					lines.addElement(slice(text, start, space));
					start = space + 1;
				} else {
					lines.addElement(slice(text, start, i));
					start = i;
				}
				space = -1;
				lineWidth = 0;
				for (int j = start; j < i; j++) {
					lineWidth += GameData.font.charWidth(toChar(text[j]));
				}
			}
			if (text[i] == ' ') {
				space = i;
			}
			lineWidth += w;
		}
		if (start < text.length) {
			lines.addElement(slice(text, start, text.length));
		}
		int[][] result = new int[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/** Number of text lines that fit in height pixels: the page size of a wrapped text. */
	public int linesInHeight(int height) {
		return height / LINE_HEIGHT;
	}

	/** The text a followed by the text b. */
	public int[] concat(int[] a, int[] b) {
		int[] text = new int[a.length + b.length];
		System.arraycopy(a, 0, text, 0, a.length);
		System.arraycopy(b, 0, text, a.length, b.length);
		return text;
	}

	/** The decimal text of n. */
	public int[] number(int n) {
		String s = String.valueOf(n);
		int[] text = new int[s.length()];
		for (int i = 0; i < text.length; i++) {
			text[i] = s.charAt(i);
		}
		return text;
	}

	/** Characters start to end - 1 of text. */
	private static int[] slice(int[] text, int start, int end) {
		int[] line = new int[end - start];
		System.arraycopy(text, start, line, 0, line.length);
		return line;
	}

	/** The character drawn for code c: code 0 is a space. */
	private static char toChar(int c) {
		return c == 0 ? ' ' : (char) c;
	}

	/** text as a String, code 0 as a space. */
	private static String asString(int[] text) {
		char[] chars = new char[text.length];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = toChar(text[i]);
		}
		return new String(chars);
	}
}
