/**
 * Loot bag a monster leaves when it dies (GameScreen.updateEnemy). The player collects it by
 * walking over it: the gold and up to three items.
 */
public class Pickup extends Entity
{
	/** Sprite of the bag. */
	static final int BAG_SPRITE = 203;

	/** Gold inside. */
	public int gold;

	/** Three drops {chance, item id (-1 none)}. */
	public int[][] drops = new int[3][2];

	/** Taken by the player; GameScreen removes it. */
	public boolean collected;

	/** A bag where the monster stands, in its grid row, with the monster's gold and no items yet. */
	public Pickup(Enemy enemy)
	{
		kind = PICKUP;
		x = enemy.x;
		y = enemy.y;
		row = enemy.row;
		lastRow = enemy.lastRow;
		gold = enemy.goldValue;
		for (int i = 0; i < drops.length; i++)
		{
			drops[i][0] = enemy.dropTable[i][0];
			drops[i][1] = -1;
		}
		animSet = BAG_SPRITE;
		frameStyle = 1;
		visible = true;
		active = true;
		pickable = true;
	}

	/** Animates the bag. */
	public void update()
	{
		animate();
	}
}
