/*
 * These tests play one new game in name order: the start position, a walk into a wall, a talk with
 * the guide that begins the travel scene, the arrival on map 1, and a talk there that opens the CG
 * pages and then the ending. Each test starts where the one before stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** World jobs on the shipped data: new game, walking, talking, travel, the CG page and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameDriver {

	@Test
	public void a1NewGamePlacesTheHeroInTheField() throws Exception {
		newGame();
		assertEquals(6, world().currentState);
		assertEquals(264, hero().x);
		assertEquals(543, hero().y);
		// Each entity row is a linked list reached through next; 543 / 16 is row 33, the row that
		// should contain the hero.
		Entity e = ((Entity[]) field(world(), "entityRows"))[543 / 16];
		while (e != null && e != hero()) {
			e = e.next;
		}
		assertSame(hero(), e);
	}

	@Test
	public void a2TheWallStopsTheHero() throws Exception {
		stand(264, 543, 2);
		hold(-2, 20);
		int y = hero().y;
		// The hero moved down from 543 but stays above y 560 (35 × 16).
		assertTrue("moved " + y, y > 543 && y < 35 * 16);
		hold(-2, 5);
		assertEquals(y, hero().y);
	}

	@Test
	public void a3FireAtTheGuideTalksAndTheDialogEnds() throws Exception {
		stand(72, 111, 0);
		key(-5);
		waitState(4, 3000);
		for (int i = 0; i < 20 && world().currentState == 4; i++) {
			key(-5);
		}
		// When the dialog ends, the game is either in state 2 or already in scene 12, the travel
		// scene that a4 waits for.
		assertTrue(world().currentState == 2 || MainCanvas.state == 12);
	}

	@Test
	public void a4TheTravelStepLoadsTheSecondMap() throws Exception {
		waitScene(12, 5000);
		waitScene(11, 20000);
		assertEquals(1, GameScreen.levelFileId);
		assertEquals(1, GameScreen.currentMapId);
		assertEquals(200, hero().x);
		keysUntil(-5, 6, 5);
	}

	@Test
	public void a5TheCgPagesTurnThenTheEndingReturnsToTheMenu() throws Exception {
		stand(200, 95, 0);
		key(-5);
		waitState(4, 3000);
		for (int i = 0; i < 20 && MainCanvas.state != 15; i++) {
			key(-5);
		}
		assertEquals(15, MainCanvas.state);
		int page = world().dialog.index;
		key(-5);
		assertEquals(page + 1, world().dialog.index);
		// Key −6 leaves the pages for state 52, and then fire returns to the menu scene.
		key(-6);
		waitState(52, 3000);
		key(-5);
		waitScene(3, 5000);
	}
}
