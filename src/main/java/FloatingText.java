/**
 * A popup over a hit: a damage number or a special marker, drawn by Renderer.drawFloatingText
 * until updateFloatingTexts drops it.
 */
public class FloatingText {

	/** Screen position (map position minus the camera at creation). */
	public int x;
	public int y;
	/** 0 or 1: the side that took the hit, picks the look of the number. */
	public int kind;
	/**
	 * Damage to show, or a marker: -1 miss, -2 critical, -3 level up, -4 (nothing makes one). The
	 * markers live as long as animation 0 of sprite 201, 202 and 306 for -2, -3 and -4.
	 */
	public int value;
	/** A critical hit. */
	public boolean critical;
	/** Ticks since creation. */
	public int age;
}
