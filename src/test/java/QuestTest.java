import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quest jobs on the shipped data, played in order on one game: the missions (Meet the Elder with
 * its reward choice, Find the Amulet), the quest log and the world map, and missions in a save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest extends GameDriver {

	static final int ELDER_X = 264, STATUE_X = 392, POTION = 3, ETHER = 4, AMULET = 6;

	static Mission[] missions() {
		return (Mission[]) field(world(), "missions");
	}

	static boolean inField() {
		return world().currentState == 0 || world().currentState == 6;
	}

	/** Walks up to the NPC in the niche at x (facing up) and waits until its script runs. */
	static void talk(int x) throws Exception {
		stand(x, 111, 0);
		key(-5);
		waitFor(new Condition() {
			public boolean met() {
				return !inField();
			}
		}, 3000);
	}

	/** Presses fire through dialogs and pages until the script has ended. */
	static void fireToField() throws Exception {
		for (int i = 0; i < 30 && !inField(); i++) {
			key(-5);
			frames(1);
		}
		assertTrue("state " + world().currentState, inField());
	}

	static void fireUntil(int state) throws Exception {
		for (int i = 0; i < 20 && world().currentState != state; i++) {
			key(-5);
		}
		assertEquals(state, world().currentState);
	}

	/** From the field, opens the system menu (state 3) and picks entry. */
	static void systemMenu(int entry) throws Exception {
		key(-7);
		waitState(3, 3000);
		while (num("menuRow") != entry) {
			key(-2);
		}
		key(-5);
	}

	static String text(int[] chars) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			b.append((char) chars[i]);
		}
		return b.toString();
	}

	static void assertMissions(String active, int elderMission, int elderMarker) {
		assertEquals(active, world().activeMissions.toString());
		for (int i = 0; i < missions().length; i++) {
			assertEquals("status of mission " + i, active.indexOf("" + i) >= 0 ? 1 : 0, missions()[i].status);
		}
		assertEquals(elderMission, GameScreen.animators[0].talkMission());
		assertEquals(elderMarker, GameScreen.animators[0].marker());
	}

	@Test
	public void a1NewGameLoadsTheMissionsAndBindsTheElder() throws Exception {
		newGame();
		assertEquals(3, missions().length);
		// Arrival has no condition: it completed at once and its reward activated Meet the Elder,
		// whose "!" marker (state 1) now sits on the elder.
		assertMissions("[1]", 1, 1);
		assertEquals(200, Unit.gold);
	}

	@Test
	public void a2QuestLogShowsTheMainMission() throws Exception {
		systemMenu(4);
		assertEquals(49, world().currentState);
		assertEquals(1, world().questLogIds.length);
		assertEquals(1, world().questLogIds[0]);
		assertEquals(1, world().firstTabCount);
		assertEquals(0, num("cursorCol"));
		// The description of md.bin, wrapped to lines.
		assertTrue(GameScreen.messageLines.length > 1);
		assertTrue(text(GameScreen.messageLines[0]).startsWith("The elder waits"));
		key(-4);
		assertEquals(1, num("cursorCol"));
		key(-3);
		assertEquals(0, num("cursorCol"));
		key(-7);
		assertEquals(3, world().currentState);
	}

	@Test
	public void a3WorldMapMarksTheMissionScrollsAndCloses() throws Exception {
		key(-1);
		key(-5);
		waitState(45, 3000);
		// Piece 25 of /s/304 (x -48, y 36, 24x24) is centred; the marker of mission 1 is its centre.
		assertEquals("[-36, 48]", field(world(), "missionMarkers").toString());
		assertEquals(0, num("scrollX"));
		key(-4);
		assertTrue(num("scrollX") < 0 && num("scrollX") % 5 == 0);
		hold(-4, 30);
		assertEquals(-108, num("scrollX"));
		hold(-3, 40);
		assertEquals(36, num("scrollX"));
		hold(-1, 30);
		assertEquals(108, num("scrollY"));
		key(-7);
		waitState(3, 3000);
		assertEquals(0, ((java.util.Vector) field(world(), "missionMarkers")).size());
		key(-7);
		assertTrue(inField());
	}

	@Test
	public void b1TheElderOffersTheRewardChoice() throws Exception {
		talk(ELDER_X);
		fireUntil(46);
		assertEquals(0, num("choiceIndex"));
		key(-2);
		assertEquals(1, num("choiceIndex"));
		key(-2);
		assertEquals(0, num("choiceIndex"));
		key(-1);
		assertEquals(1, num("choiceIndex"));
	}

	@Test
	public void b2DecliningKeepsMeetTheElder() throws Exception {
		key(-5);
		fireToField();
		assertMissions("[1]", 1, 1);
		assertEquals(2, inBag(POTION));
	}

	@Test
	public void b3AskedAgainAcceptingActivatesFindTheAmulet() throws Exception {
		talk(ELDER_X);
		fireUntil(46);
		key(-5);
		fireToField();
		// Meet the Elder is done; Find the Amulet binds the elder with its "?" marker (state 2).
		assertMissions("[2]", 2, 2);
		assertEquals(3, inBag(POTION));
	}

	@Test
	public void b4TheStatueSavesWithFindTheAmuletActive() throws Exception {
		talk(STATUE_X);
		fireUntil(44);
		assertEquals(0, GameScreen.selectedSlot);
		key(-5);
		assertEquals(34, world().currentState);
		key(-5);
		key(-7);
		fireToField();
	}

	@Test
	public void c1QuestLogShowsTheSideMissionInTheSecondTab() throws Exception {
		systemMenu(4);
		assertEquals(0, world().firstTabCount);
		assertEquals(1, world().questLogIds.length);
		key(-4);
		assertEquals(1, num("cursorCol"));
		assertEquals(2, world().questLogIds[world().firstTabCount + num("cursorRow")]);
		assertTrue(text(GameScreen.messageLines[0]).startsWith("A grey wolf"));
		key(-7);
		key(-7);
		assertTrue(inField());
	}

	@Test
	public void c2WithoutTheAmuletTheElderOnlyTalks() throws Exception {
		talk(ELDER_X);
		assertEquals(4, world().currentState);
		fireToField();
		assertMissions("[2]", 2, 2);
		assertEquals(200, Unit.gold);
	}

	@Test
	public void c3HandingInTheAmuletCompletesAndPaysTheReward() throws Exception {
		GameScreen.acquireItem(AMULET);
		talk(ELDER_X);
		fireToField();
		assertMissions("[]", -1, -1);
		// event 4: 100 gold and 150 exp; reward event 5: 2 Ethers.
		assertEquals(300, Unit.gold);
		assertEquals(3, inBag(ETHER));
		assertEquals(2, hero().level);
	}

	@Test
	public void c4TalkingAgainPaysNothingMore() throws Exception {
		talk(ELDER_X);
		fireToField();
		assertMissions("[]", -1, -1);
		assertEquals(300, Unit.gold);
		assertEquals(3, inBag(ETHER));
	}

	@Test
	public void c5QuestLogWithNoActiveMissionTurnsItsTabs() throws Exception {
		systemMenu(4);
		assertEquals(0, world().questLogIds.length);
		key(-4);
		key(-4);
		assertEquals(0, num("cursorCol"));
		key(-2);
		assertEquals(49, world().currentState);
		key(-7);
		key(-7);
		assertTrue(inField());
	}

	@Test
	public void d1LoadingTheSaveRestoresTheMission() throws Exception {
		if (world().currentState == 49) {
			// c5 stopped inside the log
			key(-7);
			key(-7);
		}
		systemMenu(5);
		key(-2);
		key(-5);
		assertEquals(37, world().currentState);
		key(-5);
		waitScene(11, 20000);
		fireToField();
		assertMissions("[2]", 2, 2);
		assertEquals(200, Unit.gold);
	}

	@Test
	public void d2QuestLogMainTabStaysEmptyWithOnlyASideMission() throws Exception {
		systemMenu(4);
		assertEquals(0, world().firstTabCount);
		key(-2);
		key(-1);
		assertEquals(0, num("cursorRow"));
		assertEquals(49, world().currentState);
	}
}
