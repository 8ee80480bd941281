import javax.microedition.lcdui.Image;

/**
 * The dialog or CG text being shown (GameScreen.dialog): the layers of one view of a dialog file,
 * filled by GameScreen.loadViewData, and the position reached in them. A layer is one scene of
 * a dialog (state 4), a message page (state 5) or one page of a CG scene (scene 15).
 */
public class MapScreen
{
	/**
	 * Seven shorts per layer: [1] speaker (dialogname.bin index and /h/ portrait, 0 none), [3]
	 * portrait side (0 left, 1 right), [4] 0 if [5] is a unit index, else an entity id, [5]
	 * target (-1 none), [6] target animation + 1.
	 */
	public short[][] entries;

	/** Text lines per layer, each line an array of character codes. */
	public int[][][] textLines;

	/** Current layer. */
	public int index;

	/** Current line in the current layer. */
	public int lineIndex;

	/** Portrait of the current speaker, null for none. */
	public Image portrait;

	/** Entity animated by the current layer (entries [4] to [6]), null for none. */
	public Entity target;

	/** Ends the dialog: back to the first line of the first layer, text and target dropped. */
	public void close()
	{
		index = 0;
		lineIndex = 0;
		entries = null;
		textLines = null;
		target = null;
	}
}
