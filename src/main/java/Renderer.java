import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static UI drawing helpers, the UI image arrays and the text object.
 *
 * Digit images are strips of ten equal cells holding "0" to "9" from left to right; a cell is a
 * tenth of the image wide and the whole image high.
 *
 * drawSprite narrows the clip to the rectangle it draws and leaves it so; the other helpers open
 * the clip to the whole screen before they draw.
 */
public class Renderer {

	/** The "n" set, /n/<i>.png: panels, frames, icons, digit strips, arrows. */
	public static Image[] images;

	/** The "h" set, /h/<i>.png: the unit picture of the status panel is [1]. */
	public static Image[] hudImages;

	/** The "l" set, /l/<i>.png: the loading bar [0] and its background [1]. */
	public static Image[] loadingImages;

	/** Text tables, text drawing, wrapping and number texts. */
	public static TextRenderer textRenderer;

	/**
	 * Draws the w x h area of img that starts at (srcX, srcY) with its top left corner at (x, y).
	 * The clip is set to that rectangle and left so; nothing outside the image is read.
	 */
	public static void drawSprite(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/** Fills the w x h rectangle at (x, y) with the RGB color. anchor is 0 (top left) in every call. */
	public static void fillRect(Graphics g, int color, int x, int y, int w, int h, int anchor) {
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Draws arrows around a span. img is an arrow pointing left, drawn as it is on the left side
	 * and mirrored or turned for the others. sides is a set of Graphics.LEFT, RIGHT (an arrow
	 * at x and one ending at x + span, both at y) and TOP, BOTTOM (an arrow at y and one ending
	 * at y + span, both at x; turned, so img's width is their height). Every 4 frames the
	 * arrows step bob pixels outwards and back.
	 */
	public static void drawArrow(Graphics g, Image img, int bob, int x, int y, int span, int sides) {
		int w = img.getWidth();
		int h = img.getHeight();
		int off = MainCanvas.frameCount / 4 % 2 * bob;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if ((sides & Graphics.LEFT) != 0) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_NONE, x - off, y, Graphics.TOP | Graphics.LEFT);
		}
		if ((sides & Graphics.RIGHT) != 0) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, x + span - w + off, y, Graphics.TOP | Graphics.LEFT);
		}
		if ((sides & Graphics.TOP) != 0) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT90, x, y - off, Graphics.TOP | Graphics.LEFT);
		}
		if ((sides & Graphics.BOTTOM) != 0) {
			g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT270, x, y + span - w + off, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws value with the digit strip so that its right edge is at x (counts under icons,
	 * stats). At least pad + 1 digits are drawn, with leading zeros (pad 1 for clock fields).
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int pad, Image digits) {
		String text = digitText(value, pad);
		drawDigits(g, text, x - text.length() * (digits.getWidth() / 10), y, digits, 0);
	}

	/**
	 * Draws value with the digit strip starting at x (gold and level after a label). At least
	 * pad + 1 digits are drawn, with leading zeros.
	 */
	public static void drawValue(Graphics g, int value, int x, int y, int pad, Image digits) {
		drawDigits(g, digitText(value, pad), x, y, digits, 0);
	}

	/**
	 * Draws "value/max": the digits from the digit strip, the mark between them from cell
	 * markFrame of marks (cells of the digit cell size). spacing is added after each glyph (-1
	 * draws them one pixel tighter). align 2 centres the whole on x; otherwise x is its left.
	 */
	public static void drawRatio(Graphics g, int x, int y, Image digits, Image marks, int align, int spacing,
			int markFrame, int value, int max) {
		String valueText = String.valueOf(value);
		String maxText = String.valueOf(max);
		int cell = digits.getWidth() / 10;
		if (align == 2) {
			x -= ((valueText.length() + 1 + maxText.length()) * (cell + spacing) - spacing) / 2;
		}
		x = drawDigits(g, valueText, x, y, digits, spacing);
		drawSprite(g, marks, x, y, cell, digits.getHeight(), markFrame * cell, 0);
		drawDigits(g, maxText, x + cell + spacing, y, digits, spacing);
	}

	/**
	 * Draws a floating text at its place, rising 2 pixels a tick. A number uses the digit strip
	 * n/33 (kind 0) or n/34 (kind 1), or the large digits n/29 for a critical hit; a miss (-1)
	 * is the picture n/30. The markers -2, -3 and -4 play action 0 of sprite 201, 202 and 306,
	 * one step per tick.
	 */
	public static void drawFloatingText(Graphics g, FloatingText text) {
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int y = text.y - 20 - 2 * text.age;
		if (text.value >= 0) {
			Image digits = images[text.critical ? 29 : 33 + text.kind];
			String number = String.valueOf(text.value);
			drawDigits(g, number, text.x - number.length() * (digits.getWidth() / 10) / 2, y, digits, 0);
		} else if (text.value == -1) {
			g.drawImage(images[30], text.x, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			int id = text.value == -2 ? 201 : text.value == -3 ? 202 : 306;
			Config.loader.paint(g, text.x, text.y, -1, id, 0, text.age, false, false);
		}
	}

	/** The decimal digits of value, with leading zeros up to pad + 1 digits. */
	private static String digitText(int value, int pad) {
		String text = String.valueOf(value);
		while (text.length() <= pad) {
			text = "0" + text;
		}
		return text;
	}

	/**
	 * Draws the digit characters of text from the strip, the first at x, each cell width plus
	 * spacing after the last. Returns the x after the last digit.
	 */
	private static int drawDigits(Graphics g, String text, int x, int y, Image digits, int spacing) {
		int cell = digits.getWidth() / 10;
		for (int i = 0; i < text.length(); i++) {
			drawSprite(g, digits, x, y, cell, digits.getHeight(), (text.charAt(i) - '0') * cell, 0);
			x += cell + spacing;
		}
		return x;
	}
}
