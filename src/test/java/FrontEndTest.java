/*
 * Drives one running game through its front end, from the welcome scene to exit. JUnit runs the
 * tests in name order (a1, a2, … d1), and each one starts from the scene and menu entry that the
 * one before left, so running a test alone or reordering them breaks the tests after it. Input
 * goes through GameDriver's key, which presses and releases one loop pass apart. Results are read
 * from MainCanvas's static state, the private subState field and ImageLoader's music flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The front-end jobs, played in order on one running game: welcome, sound prompt, logo, loading,
 * main menu and its entries, pause and resume, the landscape notice, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameDriver {

	@Test
	public void a1WelcomeThenSoundPrompt() throws Exception {
		start();
		// By the time start returns, the game may still be on scene -6 or already on the sound
		// prompt (14), so both are accepted before waiting for 14.
		assertTrue(MainCanvas.state == -6 || MainCanvas.state == 14);
		waitScene(14, 10000);
	}

	@Test
	public void a2SoundPromptTurnsMusicOn() throws Exception {
		// -6 at the prompt turns music on and starts track 14, and the game moves on to scene -7;
		// toMenu's -7 takes the path with music off.
		key(-6);
		assertTrue(ImageLoader.musicEnabled);
		assertEquals(14, ImageLoader.currentTrack);
		assertEquals(-7, MainCanvas.state);
	}

	@Test
	public void a3LogoAndLoadingReachTheMenu() throws Exception {
		// Scene 2 comes first, then the menu (3), each given up to 20 s. By then loading must have
		// filled text table 9 and the shop data.
		waitScene(2, 20000);
		waitScene(3, 20000);
		assertNotNull(GameScreen.textTables[9]);
		assertNotNull(GameData.shopData);
		// The menu starts on entry 0 (new game).
		assertEquals(0, subState());
	}

	@Test
	public void b1MenuWrapsBothWays() throws Exception {
		// The menu has entries 0 to 6: -3 from entry 0 wraps to 6, and -4 from 6 wraps back to 0.
		key(-3);
		assertEquals(6, subState());
		key(-4);
		assertEquals(0, subState());
	}

	@Test
	public void b2ContinueRefusesAnEmptySlot() throws Exception {
		// Entry 1 opens scene 5. A second fire leaves it there, and -7 returns to the menu with
		// the cursor still on entry 1.
		key(-4);
		key(-5);
		assertEquals(5, MainCanvas.state);
		key(-5);
		assertEquals(5, MainCanvas.state);
		key(-7);
		assertEquals(3, MainCanvas.state);
		assertEquals(1, subState());
	}

	@Test
	public void b3MoreGamesStaysOnTheMenu() throws Exception {
		key(-4);
		key(-5);
		assertEquals(3, MainCanvas.state);
	}

	@Test
	public void b4SettingsTurnMusicOff() throws Exception {
		// Entry 3 opens settings (scene 6). Down, then fire on the second row, turns music off and
		// goes back to the menu on entry 3.
		key(-4);
		key(-5);
		assertEquals(6, MainCanvas.state);
		key(-2);
		key(-5);
		assertFalse(ImageLoader.musicEnabled);
		assertEquals(3, MainCanvas.state);
		assertEquals(3, subState());
	}

	@Test
	public void b5AboutClosesBackToItsEntry() throws Exception {
		key(-4);
		key(-5);
		assertEquals(8, MainCanvas.state);
		key(-7);
		assertEquals(3, MainCanvas.state);
		assertEquals(4, subState());
	}

	@Test
	public void b6HelpScrollsAndTurnsPages() throws Exception {
		// Entry 5 opens help (scene 7). One down press scrolls block 0 by exactly one page, so its
		// first line equals its page length. -4 turns to page 1.
		key(-4);
		key(-5);
		assertEquals(7, MainCanvas.state);
		key(-2);
		assertEquals(GameScreen.textBlockPageLines[0], GameScreen.textBlockFirstLine[0]);
		key(-4);
		assertEquals(1, ((Integer) field(canvas, "selectedIndex")).intValue());
		key(-7);
		assertEquals(3, MainCanvas.state);
	}

	@Test
	public void b7SettingsOpenOnTheFirstRowAfterTheHelpPages() throws Exception {
		// Reopens help and turns to page 2. It then walks left from entry 5 to entry 3, where
		// settings must open on row 0 rather than keep the help page's selectedIndex of 2.
		key(-5);
		key(-4);
		key(-4);
		assertEquals(2, ((Integer) field(canvas, "selectedIndex")).intValue());
		key(-7);
		key(-3);
		key(-3);
		key(-5);
		assertEquals(6, MainCanvas.state);
		assertEquals(0, ((Integer) field(canvas, "selectedIndex")).intValue());
		// Fire on the first row turns music on.
		key(-5);
		assertTrue(ImageLoader.musicEnabled);
		// Back on the help entry for the tests after.
		key(-4);
		key(-4);
		assertEquals(5, subState());
	}

	@Test
	public void c1PauseAndResume() throws Exception {
		// hideNotify must clear started at once, before any loop pass.
		canvas.hideNotify();
		assertFalse(canvas.started);
		// Hidden for several loop passes, as when the phone shows something else.
		Thread.sleep(500);
		canvas.showNotify();
		frames(4);
		// keyPressed is called directly, without the release and frame waits that key adds. This
		// press resumes the game, and the cursor stays on entry 5.
		canvas.keyPressed(-4);
		assertTrue(canvas.started);
		// The key that resumes is not passed on.
		assertEquals(5, subState());
		int count = MainCanvas.frameCount;
		frames(2);
		assertTrue(MainCanvas.frameCount > count);
	}

	@Test
	public void c2MinimiseAndRestoreLeaveTheGameRunning() throws Exception {
		// Pauses and restarts the MIDlet through MicroEmulator's bridge. The canvas must come back
		// active and started, and -4 must move 5 to 6 again; the -3 at the end puts the cursor
		// back on 5 for c3.
		MIDletAccess app = MIDletBridge.getMIDletAccess(GameMidlet.instance);
		app.pauseApp();
		app.startApp();
		frames(4);
		assertTrue(canvas.active);
		assertTrue(canvas.started);
		key(-4);
		assertEquals(6, subState());
		key(-3);
	}

	@Test
	public void c3LandscapeIgnoresInput() throws Exception {
		// MicroEmulator reports one resize twice.
		canvas.sizeChanged(640, 360);
		canvas.sizeChanged(640, 360);
		// While the width exceeds the height, the -4 press is dropped and the entry stays 5. Once
		// the size is square again, the same press moves to 6.
		key(-4);
		assertEquals(5, subState());
		canvas.sizeChanged(360, 360);
		canvas.sizeChanged(360, 360);
		key(-4);
		assertEquals(6, subState());
	}

	@Test
	public void d1ExitConfirmBacksOutThenQuits() throws Exception {
		// Fire on entry 6 opens the exit confirm (-128). -6 backs out to entry 0, not 6. Then -3
		// wraps to 6, and fire followed by -7 reaches -8, where one more -7 stops the run loop.
		key(-5);
		assertEquals(-128, MainCanvas.state);
		key(-6);
		assertEquals(3, MainCanvas.state);
		assertEquals(0, subState());
		key(-3);
		key(-5);
		key(-7);
		assertEquals(-8, MainCanvas.state);
		canvas.keyPressed(-7);
		assertFalse(canvas.running);
	}
}
