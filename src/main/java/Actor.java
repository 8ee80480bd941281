/**
 * A one-shot effect sprite drawn in the world: the cast and hit effects of a skill (owned by its
 * SpawnGroup, which holds their frame counters), the hit sparks of sprite 299, and the effect
 * sprites that event script steps 11, 20 and 21 spawn.
 */
public class Actor {

	/** Map position in pixels; it files the actor into the row lists by y / 16. */
	public int x;
	public int y;
	/** Sprite in Config.loader, loaded from /s/spriteId.sprite. */
	public int spriteId;
	/**
	 * The skill cast this effect belongs to, or null. An owned actor draws its back layer at
	 * owner.windupFrameB / attackFrameB and its front layer at windupFrameA / attackFrameA.
	 */
	public SpawnGroup owner;
	/** Entity the actor follows (area-3 skill hits, event step 20), or null. */
	public Entity target;
	/** Animation of the front layer; an actor without owner draws only this one, at frame. */
	public int animation;
	/** Animation of the back layer (0 to 2, the cast direction). */
	public int direction;
	/** Drawn mirrored. */
	public boolean flipped;
	/** Own frame of an actor without owner. */
	public int frame;
	/** Script step group (scriptStep + stepGroupSize - 1) that advances this actor. */
	public short scriptGroup;
	/** Plays of the animation left before the script step is done. */
	public int repeats;
	/** Drawn while true; the script step clears it when the actor is done. */
	public boolean active;

	public Actor(int x, int y, int spriteId, SpawnGroup owner) {
		this.x = x;
		this.y = y;
		this.spriteId = spriteId;
		this.owner = owner;
	}
}
