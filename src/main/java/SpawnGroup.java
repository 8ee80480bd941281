import java.util.Vector;

/**
 * One skill cast in GameScreen.skillCasts, built by queueSkillCast and run by updateSpawnGroups.
 * A cast has a windup (the cast effect sprite, ItemDef.castEffectId) and an attack (the hit
 * effect sprite, ItemDef.hitEffectId), each played on two actions at once: A is the front
 * layer of the effect Actors, B the back layer. The group ends when all four are done.
 */
public class SpawnGroup {

	/** Index into GameScreen.skillDefs. */
	public int skillId;
	/** Skill level of the caster (1 for casters without skill slots). */
	public int level;
	/** Caster position when the cast began; the attack boxes are placed from it. */
	public int originX;
	public int originY;
	/** The caster, at index 0. */
	public Vector casters;
	/** Entities the attack hits. */
	public Vector targets;
	/** Attack action A (front layer), B (back layer) = direction. */
	public int animation;
	public int direction;
	public boolean flipped;
	/** Windup action A is 1, B is 0. The done flags start true for an empty action. */
	public boolean windupDoneA;
	public boolean windupDoneB;
	public int windupFrameA;
	public int windupFrameB;
	/** Set once the windup reaches an active frame, or from the start without a windup. */
	public boolean attacking;
	public boolean attackDoneA;
	public boolean attackDoneB;
	public int attackFrameA;
	public int attackFrameB;
	/** The status effect of the skill has been rolled for this cast. */
	public boolean effectApplied;
	/** Set false at the start; not read. */
	public boolean finished;
	/** Area-3 skill: the hit effect follows the caster. Not read. */
	public boolean attached;
	/** One slot per target. Not read. */
	public int[] targetFrames;
	/** Enhanced skill: bonus value and duration, -1 when not boosted. Not read. */
	public boolean boosted;
	public int boostValue;
	public int boostDuration;
}
