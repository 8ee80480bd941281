import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map piece: a decoration placed on a map cell, read from the object groups of /man/<n>.ff.
 * The static tables are filled by GameScreen.loadLevelFile. Before each draw, the visibility
 * test of GameScreen fills the piece fields from frames and data.
 */
public class Effect {

	/** Map graphics, /mg/<id>.png, in the order of the .ff image list. */
	public static Image[] images;

	/**
	 * Regions of the map graphics: regions[r] is {image, srcX, srcY, width, height[, transform]},
	 * image being an index into images.
	 */
	public static short[][] regions;

	/**
	 * Piece lists: pieceLists[kind][variant] holds the pieces of a map object as triples (region,
	 * offX, offY), the offsets taken from the centre of the object's cell.
	 */
	public static short[][][] pieceLists;

	/** Index into frames, and frame of that entry; variant stays 0. */
	public int kind;
	public int variant;

	/** Map cell of the object. */
	public int row;
	public int col;

	/** Piece being drawn: its region, its offset, and the region's values. */
	public int piece;
	public int offX;
	public int offY;
	public int image;
	public int srcX;
	public int srcY;
	public int width;
	public int height;

	/** Map position of the piece's top left corner. */
	public int mapX;
	public int mapY;

	/** An object of piece list kind on cell (row, col). */
	public Effect(short kind, byte row, byte col) {
		this.kind = kind;
		this.row = row;
		this.col = col;
	}

	/**
	 * Draws the current piece at its map position less the camera. A region with a sixth value
	 * is drawn with that drawRegion transform.
	 */
	public void draw(Graphics g) {
		int transform = regions[piece].length < 6 ? 0 : regions[piece][5];
		g.drawRegion(images[image], srcX, srcY, width, height, transform,
				mapX - GameScreen.cameraX, mapY - GameScreen.cameraY, Graphics.TOP | Graphics.LEFT);
	}
}
