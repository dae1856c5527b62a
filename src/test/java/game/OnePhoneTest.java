package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class OnePhoneTest {
	@Test
	public void menuCursorStopsAtFirstAndLastItem() throws Exception {
		Phone phone = Phone.start();
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		GameMenu menu = (GameMenu) phone.current();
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
		phone.tap(Canvas.DOWN);
		phone.tap(Canvas.DOWN);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("help", () -> phone.current() instanceof HelpCanvas);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("menu after help", () -> phone.current() instanceof GameMenu);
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
		for (int i = 0; i < 4; i++)
			phone.tap(Canvas.DOWN);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("ended by the menu", () -> phone.ended());

		Phone second = Phone.start();
		Phone.waitFor("menu", () -> second.current() instanceof GameMenu);
		second.tap(Canvas.FIRE);
		Phone.waitFor("battle screen", () -> second.current() instanceof GameThread);
		second.command("\u0412\u044b\u0445\u043e\u0434");
		Phone.waitFor("ended by the command", () -> second.ended());
	}

	/** Moves the boat being placed from the field's corner to (col, row), turns it if asked, and fires. */
	static void place(Phone phone, int col, int row, boolean turn) throws Exception {
		for (int i = 0; i < col; i++)
			phone.tap(Canvas.RIGHT);
		for (int i = 0; i < row; i++)
			phone.tap(Canvas.DOWN);
		if (turn)
			phone.tap(Canvas.GAME_D);
		phone.tap(Canvas.FIRE);
	}

	static GameThread startBattle(Phone phone) throws Exception {
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("battle screen", () -> phone.current() instanceof GameThread);
		return (GameThread) phone.current();
	}

	/** A fleet that keeps every boat one cell apart from the others. */
	static void placeFleet(Phone phone) throws Exception {
		place(phone, 0, 0, true);
		place(phone, 2, 0, false);
		place(phone, 6, 0, false);
		place(phone, 2, 2, false);
		place(phone, 5, 2, false);
		place(phone, 8, 2, true);
		place(phone, 0, 5, false);
		place(phone, 2, 5, false);
		place(phone, 4, 5, false);
		place(phone, 6, 5, false);
	}

	@Test
	public void fleetIsPlacedInOrderAndThenTheSightStandsOnTheOpponentsField() throws Exception {
		Phone phone = Phone.start();
		GameThread game = startBattle(phone);
		placeFleet(phone);
		Phone.waitFor("sight", () -> game.play);
		int[] lengths = new int[game.sprites.size()];
		for (int i = 0; i < lengths.length; i++)
			lengths[i] = ((Integer) game.spriteLengths.get(game.sprites.elementAt(i))).intValue();
		assertArrayEquals(new int[] {4, 3, 3, 2, 2, 2, 1, 1, 1, 1}, lengths);
		assertEquals(32, ((Sprite) game.sprites.elementAt(0)).getHeight());
		assertEquals(16, ((Sprite) game.sprites.elementAt(5)).getHeight());
		assertSame(game.design.getSecondSeaField(), game.currentLa);
		assertSame(game.design.getMushka(), game.cursor);
		assertEquals(game.currentLa.getX(), game.cursor.getX());
		phone.command("\u0412\u044b\u0445\u043e\u0434");
	}

	@Test
	public void boatStaysInsideTheFieldAndTurnsOnlyIfItFits() throws Exception {
		Phone phone = Phone.start();
		GameThread game = startBattle(phone);
		TiledLayer field = game.design.getFirstSeaField();
		for (int i = 0; i < 8; i++)
			phone.tap(Canvas.RIGHT);
		for (int i = 0; i < 11; i++)
			phone.tap(Canvas.DOWN);
		assertEquals(field.getX() + 48, game.cursor.getX());
		assertEquals(field.getY() + 72, game.cursor.getY());
		phone.tap(Canvas.GAME_D);
		assertEquals(32, game.cursor.getWidth());
		for (int i = 0; i < 12; i++)
			phone.tap(Canvas.UP);
		phone.tap(Canvas.GAME_D);
		assertEquals(32, game.cursor.getHeight());
		assertEquals(field.getY(), game.cursor.getY());
		phone.command("\u0412\u044b\u0445\u043e\u0434");
	}

	@Test
	public void boatThatOverlapsOrTouchesAnotherIsRefused() throws Exception {
		Phone phone = Phone.start();
		GameThread game = startBattle(phone);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("second boat", () -> game.placedCount == game.initialSize + 1);
		Sprite boat = game.cursor;
		int x = game.design.getFirstSeaField().getX(), y = game.design.getFirstSeaField().getY();
		phone.tap(Canvas.FIRE);
		assertSame("overlap", boat, game.cursor);
		boat.setPosition(x + 32, y);
		assertTrue("side", game.checkColisionOnInserting(boat));
		boat.setPosition(x + 32, y + 8);
		assertTrue("corner", game.checkColisionOnInserting(boat));
		assertEquals(x + 32, boat.getX());
		boat.setPosition(x + 40, y);
		assertFalse("one cell apart", game.checkColisionOnInserting(boat));
		boat.setPosition(x, y + 16);
		phone.tap(Canvas.FIRE);
		assertEquals(game.initialSize + 2, game.placedCount);
		phone.command("\u0412\u044b\u0445\u043e\u0434");
	}
}
