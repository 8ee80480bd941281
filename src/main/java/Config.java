import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite store. Holds the animated sprites read from /s/<id>.sprite, indexed by sprite id, and
 * the images their frames are cut from, indexed by image slot. There is one instance, loader.
 *
 * A sprite is a list of parts (rectangles of an image), a list of frames (parts placed around
 * the sprite's origin, plus hit and attack boxes) and a list of actions (frame sequences).
 * Image slot N normally holds /s/N.png: a sprite's own image is loaded into the slot its file
 * names, and setImage puts a unit's appearance image into the unit's slot. A sprite is loaded
 * once and counted; it is freed when every loadSprite has been matched by an unloadSprite.
 */
public class Config {

	/** The one sprite store. */
	public static Config loader = new Config();

	/**
	 * Frames per sprite id: frames[id][f] holds the frame's pieces as triples (part, dx, dy).
	 * frames[id].length is the sprite's frame count.
	 */
	public short[][][] frames = new short[512][][];

	/**
	 * Actions per sprite id: actionFrames[id][a] is {n, 0, 0, 0, 0, f0, ..., fn-1}: [0] the
	 * number of steps, [4] the shorts per step minus 1 (always 0 here), and from [5] on the frame
	 * index shown at each step.
	 */
	public short[][][] actionFrames = new short[512][][];

	/**
	 * Box data per sprite id and frame: frameInfo[id][f] is {nHit, nAttack, nHit x (x, y, w, h),
	 * nAttack x (x, y, w, h)}. [1] above 0 marks a frame that deals damage.
	 */
	public short[][][] frameInfo = new short[512][][];

	/** Parts per sprite id: parts[id] holds (x, y, w, h) source rectangles, 4 shorts each. */
	private short[][] parts = new short[512][];

	/** Image slot of each sprite's own image, -1 for none. */
	private short[] imageSlots = new short[512];

	/** How many loadSprite calls each loaded sprite has not yet had undone. */
	private int[] refCounts = new int[512];

	/** Image slots: slot N normally holds /s/N.png. */
	private Image[] images = new Image[512];

	/**
	 * Loads the sprite file at path as sprite id. A sprite already loaded is only counted once
	 * more. The sprite's own image is loaded into its slot unless the slot is already filled. A
	 * file that cannot be read leaves the sprite unloaded.
	 */
	public void loadSprite(String path, int id) {
		if (refCounts[id] > 0) {
			refCounts[id]++;
			return;
		}
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			short slot = in.readShort();
			short[] partList = new short[in.readShort() * 4];
			for (int i = 0; i < partList.length; i++) {
				partList[i] = in.readShort();
			}
			short[][] frameList = new short[in.readShort()][];
			short[][] infoList = new short[frameList.length][];
			for (int f = 0; f < frameList.length; f++) {
				frameList[f] = new short[in.readShort() * 3];
				for (int i = 0; i < frameList[f].length; i++) {
					frameList[f][i] = in.readShort();
				}
				short hitCount = in.readShort();
				short attackCount = in.readShort();
				infoList[f] = new short[2 + (hitCount + attackCount) * 4];
				infoList[f][0] = hitCount;
				infoList[f][1] = attackCount;
				for (int i = 2; i < infoList[f].length; i++) {
					infoList[f][i] = in.readShort();
				}
			}
			short[][] actionList = new short[in.readShort()][];
			for (int a = 0; a < actionList.length; a++) {
				short steps = in.readShort();
				actionList[a] = new short[5 + steps];
				actionList[a][0] = steps;
				for (int i = 0; i < steps; i++) {
					actionList[a][5 + i] = in.readShort();
				}
			}
			in.close();
			if (slot >= 0 && images[slot] == null) {
				images[slot] = ImageLoader.loadImage("/s/" + slot + ".png");
			}
			imageSlots[id] = slot;
			parts[id] = partList;
			frames[id] = frameList;
			frameInfo[id] = infoList;
			actionFrames[id] = actionList;
			refCounts[id] = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes one loadSprite of sprite id. On the last one the sprite's data is dropped, and its
	 * own image too when no other loaded sprite uses that slot. Ids that are not loaded are
	 * ignored.
	 */
	public void unloadSprite(int id) {
		if (refCounts[id] <= 0) {
			return;
		}
		refCounts[id]--;
		if (refCounts[id] > 0) {
			return;
		}
		parts[id] = null;
		frames[id] = null;
		frameInfo[id] = null;
		actionFrames[id] = null;
		short slot = imageSlots[id];
		if (slot < 0) {
			return;
		}
		for (int k = 0; k < refCounts.length; k++) {
			if (refCounts[k] > 0 && imageSlots[k] == slot) {
				return;
			}
		}
		images[slot] = null;
	}

	/** Puts image into slot, replacing what the slot held; sprites drawn with the slot change. */
	public void setImage(Image image, int slot) {
		images[slot] = image;
	}

	/** Number of steps of action of sprite id; 0 when the sprite has no such action. */
	public int frameCount(int id, int action) {
		if (action >= actionFrames[id].length) {
			return 0;
		}
		return actionFrames[id][action][0];
	}

	/**
	 * Draws step frame of action of sprite id with its origin at (x, y). The parts are cut from
	 * image slot slot, or from the sprite's own image when slot is -1. mirror flips the frame
	 * about x. A step past the end of the action draws nothing. Returns the next step: frame + 1,
	 * or 0 after the last step when loop is set. Like the Renderer helpers, it opens the clip to
	 * the whole screen first.
	 */
	public byte paint(Graphics g, int x, int y, int slot, int id, int action, int frame, boolean mirror, boolean loop) {
		int steps = frameCount(id, action);
		if (frame < steps) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			short[] list = actionFrames[id][action];
			short[] pieces = frames[id][list[5 + frame * (list[4] + 1)]];
			short[] partList = parts[id];
			Image image = images[slot < 0 ? imageSlots[id] : slot];
			for (int i = 0; i < pieces.length; i += 3) {
				int p = pieces[i] * 4;
				int w = partList[p + 2];
				int h = partList[p + 3];
				if (mirror) {
					g.drawRegion(image, partList[p], partList[p + 1], w, h, Sprite.TRANS_MIRROR,
							x - pieces[i + 1] - w, y + pieces[i + 2], Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawRegion(image, partList[p], partList[p + 1], w, h, Sprite.TRANS_NONE,
							x + pieces[i + 1], y + pieces[i + 2], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		frame++;
		if (loop && frame >= steps) {
			frame = 0;
		}
		return (byte) frame;
	}

	/**
	 * Attack boxes of step frame of action of sprite id as (x, y, w, h) quadruples relative to
	 * the origin, or null when the frame has none. The array is a copy the caller may change.
	 */
	public short[] attackBoxes(int id, int action, int frame) {
		short[] info = frameInfo[id][frameAt(id, action, frame)];
		return copyBoxes(info, 2 + info[0] * 4, info[1]);
	}

	/**
	 * Hit boxes (where the sprite can be hit) of step frame of action of sprite id, as
	 * attackBoxes gives them.
	 */
	public short[] hitBoxes(int id, int action, int frame) {
		short[] info = frameInfo[id][frameAt(id, action, frame)];
		return copyBoxes(info, 2, info[0]);
	}

	/**
	 * Rectangles (x, y, w, h) relative to the origin that the pieces of step frame of action of
	 * sprite id cover, in piece order.
	 */
	public short[] frameRects(int id, int action, int frame) {
		short[] pieces = frames[id][frameAt(id, action, frame)];
		short[] rects = new short[pieces.length / 3 * 4];
		for (int i = 0; i < pieces.length / 3; i++) {
			int p = pieces[i * 3] * 4;
			rects[i * 4] = pieces[i * 3 + 1];
			rects[i * 4 + 1] = pieces[i * 3 + 2];
			rects[i * 4 + 2] = parts[id][p + 2];
			rects[i * 4 + 3] = parts[id][p + 3];
		}
		return rects;
	}

	/**
	 * Bounding box (x, y, w, h) relative to the origin of the pieces of step frame of action of
	 * sprite id.
	 */
	public short[] bounds(int id, int action, int frame) {
		short[] rects = frameRects(id, action, frame);
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < rects.length; i += 4) {
			left = Math.min(left, rects[i]);
			top = Math.min(top, rects[i + 1]);
			right = Math.max(right, rects[i] + rects[i + 2]);
			bottom = Math.max(bottom, rects[i + 1] + rects[i + 3]);
		}
		return new short[] { (short) left, (short) top, (short) (right - left), (short) (bottom - top) };
	}

	/**
	 * Plays animation sequence of entity's sprite facing direction, one step per call, looping.
	 * Directions 0 to 2 use actions sequence to sequence + 2; direction 3 uses sequence + 1
	 * mirrored. A change of action restarts it at step 0.
	 */
	public void animate(Entity entity, int direction, int sequence) {
		int action = sequence + (direction == 3 ? 1 : direction);
		entity.flipped = direction == 3;
		if (entity.animAction != action) {
			entity.animAction = (byte) action;
			entity.animFrame = 0;
		} else {
			entity.animFrame = (byte) ((entity.animFrame + 1) % frameCount(entity.animSet, action));
		}
	}

	/** Frame index shown at step frame of action of sprite id. */
	private int frameAt(int id, int action, int frame) {
		short[] list = actionFrames[id][action];
		return list[5 + frame * (list[4] + 1)];
	}

	/** Copy of count boxes of info starting at start, or null when count is 0. */
	private short[] copyBoxes(short[] info, int start, int count) {
		if (count == 0) {
			return null;
		}
		short[] boxes = new short[count * 4];
		System.arraycopy(info, start, boxes, 0, boxes.length);
		return boxes;
	}
}
