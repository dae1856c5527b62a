/*
 * Single-phone JUnit checks of menu navigation, the help and credits screens, both ways of ending
 * the MIDlet, and the rules for placing boats. Each test starts its own Phone and drives it only
 * with taps and soft-key commands, then reads the game's fields directly to check the result.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public class OnePhoneTest {
	/** A radio of BlueCove's emulator, so that the host waits for a guest instead of alerting. */
	@BeforeClass
	public static void radio() throws Exception {
		EmulatorTestsHelper.useThreadLocalEmulator();
		// The emulator stack made for this thread becomes the default one, so stacks created later
		// on the game's own threads use it as well.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	@Test
	public void menuCursorStopsAtFirstAndLastItem() throws Exception {
		Phone phone = Phone.start();
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		GameMenu menu = (GameMenu) phone.current();
		// Six DOWN taps from the first of the five items stop on the last item, index 4; six UP
		// taps then stop on index 0.
		for (int i = 0; i < 6; i++)
			phone.tap(Canvas.DOWN);
		assertEquals(4, menu.selected);
		assertEquals(menu.exitButton.getY(), menu.cursor.getY());
		for (int i = 0; i < 6; i++)
			phone.tap(Canvas.UP);
		assertEquals(0, menu.selected);
		assertEquals(menu.serverButton.getY(), menu.cursor.getY());
	}

	@Test
	public void helpAndCreditsGoBackToMenuOnFire() throws Exception {
		Phone phone = Phone.start();
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		// Two DOWN taps select index 2, the help item.
		phone.tap(Canvas.DOWN);
		phone.tap(Canvas.DOWN);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("help", () -> phone.current() instanceof HelpCanvas);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("menu after help", () -> phone.current() instanceof GameMenu);
		// Reaching credits with three taps shows that the selection is back on the first item
		// after help.
		for (int i = 0; i < 3; i++)
			phone.tap(Canvas.DOWN);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("credits", () -> phone.current() instanceof Credits);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("menu after credits", () -> phone.current() instanceof GameMenu);
	}

	@Test
	public void exitItemAndExitCommandEndTheMidlet() throws Exception {
		Phone phone = Phone.start();
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		// Four DOWN taps select the last item, which ends the MIDlet.
		for (int i = 0; i < 4; i++)
			phone.tap(Canvas.DOWN);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("ended by the menu", () -> phone.ended());

		Phone second = Phone.start();
		Phone.waitFor("menu", () -> second.current() instanceof GameMenu);
		second.tap(Canvas.FIRE);
		Phone.waitFor("battle screen", () -> second.current() instanceof GameThread);
		// The battle screen's command with this label ends the MIDlet.
		second.command("\u0412\u044b\u0445\u043e\u0434");
		Phone.waitFor("ended by the command", () -> second.ended());
	}

	@Test
	public void fleetIsPlacedInOrderAndThenTheSightStandsOnTheOpponentsField() throws Exception {
		Phone phone = Phone.start();
		GameThread game = phone.startBattle();
		phone.placeFleet();
		Phone.waitFor("sight", () -> game.play);
		int[] lengths = new int[game.sprites.size()];
		for (int i = 0; i < lengths.length; i++)
			lengths[i] = ((Integer) game.spriteLengths.get(game.sprites.elementAt(i))).intValue();
		// Boats are placed in this order of lengths, longest first.
		assertArrayEquals(new int[] {4, 3, 3, 2, 2, 2, 1, 1, 1, 1}, lengths);
		// 32 = 4 cells of 8 px for the 4-boat, which placeFleet turns; sprite 5 is the turned
		// 2-boat at (8,2), so its height is 16.
		assertEquals(32, ((Sprite) game.sprites.elementAt(0)).getHeight());
		assertEquals(16, ((Sprite) game.sprites.elementAt(5)).getHeight());
		assertSame(game.design.getSecondSeaField(), game.currentLa);
		assertSame(game.design.getMushka(), game.cursor);
		// The sight begins at the left edge of the opponent's field.
		assertEquals(game.currentLa.getX(), game.cursor.getX());
		phone.command("\u0412\u044b\u0445\u043e\u0434");
	}

	@Test
	public void boatStaysInsideTheFieldAndTurnsOnlyIfItFits() throws Exception {
		Phone phone = Phone.start();
		GameThread game = phone.startBattle();
		TiledLayer field = game.design.getFirstSeaField();
		// The boat starts 32x8 px, so eight RIGHT taps stop at column 6 (6 + 4 = 10 cells) and
		// eleven DOWN taps stop at row 9, giving offsets of 48 and 72 px.
		for (int i = 0; i < 8; i++)
			phone.tap(Canvas.RIGHT);
		for (int i = 0; i < 11; i++)
			phone.tap(Canvas.DOWN);
		assertEquals(field.getX() + 48, game.cursor.getX());
		assertEquals(field.getY() + 72, game.cursor.getY());
		// At row 9 a 4-cell vertical boat would not fit, so turning is refused and the width stays
		// 32.
		phone.tap(Canvas.GAME_D);
		assertEquals(32, game.cursor.getWidth());
		for (int i = 0; i < 12; i++)
			phone.tap(Canvas.UP);
		// At row 0 the turn fits, so the boat becomes 32 px high.
		phone.tap(Canvas.GAME_D);
		assertEquals(32, game.cursor.getHeight());
		assertEquals(field.getY(), game.cursor.getY());
		int key = game.getKeyCode(Canvas.GAME_D);
		// The pause lets the previous tap's frame pass; the key is then held for 400 ms in all,
		// and the boat must turn only once, back to 32 px wide.
		Thread.sleep(100);
		phone.display().keyPressed(key);
		Thread.sleep(150);
		Sprite turned = game.cursor;
		Thread.sleep(250);
		assertSame("a held key turns the boat once", turned, game.cursor);
		phone.display().keyReleased(key);
		assertEquals(32, turned.getWidth());
		phone.command("\u0412\u044b\u0445\u043e\u0434");
	}

	@Test
	public void boatThatOverlapsOrTouchesAnotherIsRefused() throws Exception {
		Phone phone = Phone.start();
		GameThread game = phone.startBattle();
		phone.tap(Canvas.FIRE);
		// The first FIRE places the 4-boat at the corner, covering columns 0-3 of row 0.
		Phone.waitFor("second boat", () -> game.placedCount == game.initialSize + 1);
		Sprite boat = game.cursor;
		int x = game.design.getFirstSeaField().getX(), y = game.design.getFirstSeaField().getY();
		// The 3-boat also starts at the corner and overlaps the first boat, so FIRE leaves the
		// same sprite as cursor.
		phone.tap(Canvas.FIRE);
		assertSame("overlap", boat, game.cursor);
		// x + 32 is column 4, right next to the first boat's last column 3; (4,1) touches it only
		// at a corner, and both are refused.
		boat.setPosition(x + 32, y);
		assertTrue("side", game.checkColisionOnInserting(boat));
		boat.setPosition(x + 32, y + 8);
		assertTrue("corner", game.checkColisionOnInserting(boat));
		// The check only tests the position and does not move the boat.
		assertEquals(x + 32, boat.getX());
		// Column 5 leaves one empty column between the boats, so this position is accepted.
		boat.setPosition(x + 40, y);
		assertFalse("one cell apart", game.checkColisionOnInserting(boat));
		// At (0,2) one empty row separates the boats, so FIRE places the boat and the count grows
		// by one.
		boat.setPosition(x, y + 16);
		phone.tap(Canvas.FIRE);
		assertEquals(game.initialSize + 2, game.placedCount);
		phone.command("\u0412\u044b\u0445\u043e\u0434");
	}
}
