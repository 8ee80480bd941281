/**
 * A scripted NPC of /bin/eventNPC.bin (GameScreen.loadCreature). It stands, plays its marker
 * above the head and starts its events when the player talks to it or walks up to it. The
 * static flags are per type id (GameScreen.animators index) and are saved with the game.
 */
public class Creature extends Entity
{
	/** Type is on the map: linked into the grid on load, updated and hittable (saved). */
	public static boolean[] spawned = new boolean[GameData.animatorCount];

	/** Type can be talked to (NPCs) or is hostile (monsters) (saved). */
	public static boolean[] enabledFlags = new boolean[GameData.animatorCount];

	/** An event that showed or hid the type asked to keep it that way. */
	public static boolean[] pinned = new boolean[GameData.animatorCount];

	/**
	 * Byte of the eventNPC.bin record after the sprite id: 1, the player talks to it with fire;
	 * otherwise walking up to it starts its event. 0 keeps its marker animation when selected.
	 */
	public int talkMode;

	/** Waypoint the NPC walks to (-1 none). */
	public int targetIndex = -1;

	/** Each tick: effects, animation and the marker above the head. */
	public void update()
	{
		super.update();
		animate();
		if (markerAnim >= 0)
		{
			markerFrame++;
		}
	}

	/** Selected by the player (every tick while in front): enters newState; stop halts its walk. */
	public void activate(int newState, boolean stop)
	{
		if (state != newState)
		{
			setState(newState, false);
		}
		if (stop)
		{
			targetIndex = -1;
		}
	}
}
