/**
 * One mission (quest): a 127-byte record of /bin/mission.bin, read by GameScreen.loadMissions.
 * A mission becomes active (activateMission), is completed when all its triggers are met
 * (checkQuest), then starts its event, hands out its rewards and updates NPC animators.
 */
public class Mission
{
	/** Index of the mission in missions. */
	public short id;

	/** Mission type: 0 main mission, 1 side mission (quest log groups). */
	public byte type;

	/** Second type byte of the record; no code reads it. */
	public byte subType;

	/** 1 while the mission is active, else 0. */
	public byte status;

	/** Ticks counted while inactive; the mission activates when it reaches delay. Saved. */
	public byte tick;

	/** Ticks an inactive mission waits before it activates. */
	public byte delay;

	/** Number of triggers in the record (0 to 3). */
	public byte triggerCount;

	/**
	 * Completion conditions, {kind, a, b, c, d, e} each: kind 0 talk to NPC b on map a; 1 be
	 * in a zone (zone id a, tile x b, y c, width d, height e; activateMission turns these into
	 * missionZones); 2 stat check on a..d; 3 own b of item a.
	 */
	public short[][] triggers;

	/** Map of the mission's NPC. */
	public short mapId;

	/** Animator (NPC) the mission binds while active, -1 for none. */
	public short animatorIndex;

	/** Animator marker shown while active, stored one higher than the marker. */
	public byte animatorMarker;

	/** Event started on completion (startEvent id), -1 for none. */
	public short eventId;

	/** Type of that event (the N of /bin/event&lt;N&gt;.bin), -1 for none. */
	public byte eventType;

	/**
	 * How rewards are handed out: 0 all, 1 one chosen by the player, 2 every one whose
	 * condition holds, 3 the last one whose condition holds.
	 */
	public byte rewardMode;

	/** Number of rewards in the record (0 to 3). */
	public byte rewardCount;

	/**
	 * Rewards, {id, event id, event type} each: id is a mission that the reward activates (the
	 * choice shows its name from mn.bin), or the mission's own id, which leaves the mission
	 * active, or a negative value for nothing; these two are named by switch.bin. The reward's
	 * event starts after it and hands out the items.
	 */
	public short[][] rewards;

	/**
	 * Conditions of the rewards in modes 2 and 3, parallel to rewards: {kind, a, b, c, d}; kind
	 * 0 own b of item a, other kinds a stat check a..d.
	 */
	public short[][] rewardConditions;

	/** Number of pairs in the record (0 to 3). */
	public byte pairCount;

	/** Two shorts per pair; no code reads them. */
	public short[][] pairs;

	/** Number of NPC updates in the record (0 to 3). */
	public byte npcUpdateCount;

	/**
	 * Animator updates done on completion, {a, animator index (-1 none), b, c}, passed to
	 * Animator.setEvent(index, a, b, (byte) c).
	 */
	public short[][] npcUpdates;
}
