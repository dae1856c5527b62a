/*
 * JUnit scenario in which two MicroEmulator phones each run the BlackTooth MIDlet through Phone
 * and play one game against each other over BlueCove's emulator. Every test is a step that relies
 * on the one before it. State passes between tests through static fields: a1 makes the radios and
 * phones and connects them, a2 places both fleets, a3 and a4 fire shots and push malformed lines
 * straight into the links, a5 ends the game, and a6 connects the same two phones again. The
 * helpers select a radio before acting and then poll with Phone.waitFor until a screen or status
 * appears.
 */
package bluetooth;

import static org.junit.Assert.*;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveConfigProperties;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import game.GameMenu;
import game.GameThread;
import game.Phone;

/**
 * Two phones play over BlueCove's emulated radios, both in this JVM: the host and the guest.
 * The game does its Bluetooth work on threads of its own, so the radio of the phone that opens
 * its side of the link is made the default one meanwhile. The tests run in the order of their
 * names, each a step of one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPhonesTest {
	/**
	 * Expected status texts, alert text and command labels; they are compared with equals, so they
	 * must match the game's strings exactly.
	 */
	static final String WAITING = "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f...";
	static final String JOINED = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f ";
	static final String CONNECTED = "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f";
	static final String CONNECT = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f";
	static final String BACK = "\u041d\u0430\u0437\u0430\u0434";
	static final String NO_RADIO = "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e Bluetooth";

	/**
	 * The radios are BlueCove stack IDs kept for every later test. Each name is the friendly name
	 * read while that stack was the current thread's.
	 */
	static Object hostRadio, guestRadio;
	static String hostName, guestName;
	static Phone host, guest;
	static GameThread hostGame, guestGame;

	/**
	 * The caller must release the thread's stack afterwards, so that the next call gets a stack of
	 * its own instead of reusing this one.
	 */
	static Object newRadio() throws Exception {
		EmulatorTestsHelper.useThreadLocalEmulator();
		return BlueCoveImpl.getThreadBluetoothStackID();
	}

	static GameThread hostGame() throws Exception {
		// The host's radio must be the default before startBattle, because the game opens its
		// server side on its own threads.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(hostRadio);
		GameThread game = host.startBattle();
		Phone.waitFor("host waits", () -> WAITING.equals(game.status));
		return game;
	}

	/** Chooses to join from the phone's menu and waits for the list of servers. */
	static List search(Phone phone, Object radio) throws Exception {
		BlueCoveImpl.setDefaultThreadBluetoothStackID(radio);
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		// DOWN and then FIRE picks the second menu item, the one that starts a search.
		phone.tap(Canvas.DOWN);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("search form", () -> phone.current() instanceof Form);
		// While the search runs, the form shows a gauge; the list replaces it once the search
		// ends.
		assertTrue(((Form) phone.current()).get(0) instanceof Gauge);
		Phone.waitFor("list of servers", () -> phone.current() instanceof List);
		return (List) phone.current();
	}

	/**
	 * The host must already be waiting, as hostGame() leaves it; otherwise the list would not hold
	 * exactly one entry.
	 */
	static void join() throws Exception {
		List servers = search(guest, guestRadio);
		assertEquals(1, servers.size());
		assertEquals(hostName, servers.getString(0));
		guest.command(CONNECT);
		Phone.waitFor("guest's battle screen", () -> guest.current() instanceof GameThread);
		guestGame = (GameThread) guest.current();
		Phone.waitFor("guest connected", () -> CONNECTED.equals(guestGame.status));
		// The host's status is JOINED followed by the guest's friendly name, e.g. JOINED +
		// guestName.
		Phone.waitFor("host sees the guest", () -> (JOINED + guestName).equals(hostGame.status));
	}

	/** Moves the sight to the cell, fires and waits for the answer. */
	static void shoot(Phone phone, GameThread game, int col, int row) throws Exception {
		TiledLayer field = game.currentLa;
		// The sight's cell is its pixel offset inside the target field divided by 8. For example,
		// with the sight 16 px right of the field's edge it is on column 2, so shooting column 9
		// takes dx = 7 taps of RIGHT.
		int dx = col - (game.cursor.getX() - field.getX()) / 8, dy = row - (game.cursor.getY() - field.getY()) / 8;
		for (int i = 0; i < Math.abs(dx); i++)
			phone.tap(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
		for (int i = 0; i < Math.abs(dy); i++)
			phone.tap(dy > 0 ? Canvas.DOWN : Canvas.UP);
		phone.tap(Canvas.FIRE);
		// Tile 2 marks a miss and tile 3 a hit. If the cell is already marked, the wait ends at
		// once.
		Phone.waitFor("answer to " + col + "," + row, () -> field.getCell(col, row) == 2 || field.getCell(col, row) == 3);
	}

	/**
	 * Compares by identity, so it asks whether this exact layer object is in the manager.
	 */
	static boolean shows(GameThread game, Layer layer) {
		LayerManager layers = game.layerManager;
		for (int i = 0; i < layers.getSize(); i++)
			if (layers.getLayerAt(i) == layer)
				return true;
		return false;
	}

	/** Runs before any radio is made: BlueCove keeps the first emulator service it reaches. */
	@Test
	public void a0WithoutRadioBothPhonesAskToTurnBluetoothOn() throws Exception {
		// With BlueCove set to the emulator stack at these settings, the current thread's stack is
		// made the default and then released. The games then find no usable radio, and both the
		// host item (FIRE) and the join item (DOWN, FIRE) end in the NO_RADIO alert.
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_STACK, BlueCoveImpl.STACK_EMULATOR);
		BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_EMULATOR_HOST, "localhost");
		BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_EMULATOR_PORT, "1");
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
		BlueCoveImpl.releaseThreadBluetoothStack();
		Phone phone = Phone.start();
		Phone.waitFor("menu", () -> phone.current() instanceof GameMenu);
		phone.tap(Canvas.FIRE);
		Phone.waitFor("alert on host", () -> phone.current() instanceof Alert && NO_RADIO.equals(((Alert) phone.current()).getString()));
		Phone other = Phone.start();
		Phone.waitFor("menu", () -> other.current() instanceof GameMenu);
		other.tap(Canvas.DOWN);
		other.tap(Canvas.FIRE);
		Phone.waitFor("alert on guest", () -> other.current() instanceof Alert && NO_RADIO.equals(((Alert) other.current()).getString()));
	}

	@Test
	public void a1HostGoesBackFromAnEmptyListWaitsAndGuestJoins() throws Exception {
		hostRadio = newRadio();
		hostName = LocalDevice.getLocalDevice().getFriendlyName();
		// Releasing each stack right after reading its name makes the second newRadio call create
		// a separate radio.
		BlueCoveImpl.releaseThreadBluetoothStack();
		guestRadio = newRadio();
		guestName = LocalDevice.getLocalDevice().getFriendlyName();
		BlueCoveImpl.releaseThreadBluetoothStack();
		host = Phone.start();
		guest = Phone.start();
		// with no game hosted the list is empty; going back leaves the host a search with no
		// connection, and its game's end in a5 still brings back the menu
		assertEquals(0, search(host, hostRadio).size());
		// BACK returns the host to the menu, where hostGame() picks the first item.
		host.command(BACK);
		hostGame = hostGame();
		join();
	}

	@Test
	public void a2PlayStartsWhenBothFleetsArePlacedHostFirst() throws Exception {
		host.placeFleet();
		// Once its fleet is placed, the host has play set, but rasstavil stays false until the
		// guest's fleet is placed too.
		Phone.waitFor("host ready", () -> hostGame.play);
		assertFalse(hostGame.rasstavil);
		guest.placeFleet();
		Phone.waitFor("start_play", () -> guestGame.rasstavil && hostGame.rasstavil);
		assertEquals(GameThread.YOUR_HOD_STRING, hostGame.status);
		assertEquals(GameThread.FRIEND_HOD_STRING, guestGame.status);
	}

	@Test
	public void a3MissPassesTheTurnHitKeepsItSinkMarksTheRing() throws Exception {
		// target is the opponent field on the host's screen; guestSea is the guest's own field,
		// where a shot that misses is marked with tile 5.
		TiledLayer target = hostGame.currentLa, guestSea = guestGame.design.getFirstSeaField();
		shoot(host, hostGame, 9, 9);
		assertEquals(2, target.getCell(9, 9));
		assertEquals(5, guestSea.getCell(9, 9));
		Phone.waitFor("guest's turn", () -> GameThread.YOUR_HOD_STRING.equals(guestGame.status));
		assertEquals(GameThread.FRIEND_HOD_STRING, hostGame.status);
		// FIRE out of turn must leave the status as it was.
		host.tap(Canvas.FIRE);
		assertEquals("not the host's turn", GameThread.FRIEND_HOD_STRING, hostGame.status);
		shoot(guest, guestGame, 9, 9);
		Phone.waitFor("host's turn", () -> GameThread.YOUR_HOD_STRING.equals(hostGame.status));

		shoot(host, hostGame, 0, 0);
		assertEquals(3, target.getCell(0, 0));
		assertEquals(GameThread.YOUR_HOD, hostGame.hod_status);
		// The guest's first sprite is its 4-boat, placed turned at column 0 by placeFleet; one hit
		// brings its length from 4 to 3.
		assertEquals(Integer.valueOf(3), guestGame.spriteLengths.get(guestGame.sprites.elementAt(0)));
		// FIRE on a cell that is already marked keeps the turn and the status unchanged.
		host.tap(Canvas.FIRE);
		assertEquals("cell already marked", GameThread.YOUR_HOD_STRING, hostGame.status);
		shoot(host, hostGame, 0, 1);
		shoot(host, hostGame, 0, 2);
		shoot(host, hostGame, 0, 3);
		// The 4-boat fills column 0 rows 0-3. When it sinks, the cells around it (column 1 rows
		// 0-4 and cell (0,4)) are marked as misses on the host's target and with tile 5 on the
		// guest's field.
		Phone.waitFor("4-boat sunk", () -> hostGame.fourBoats == 0);
		for (int row = 0; row < 5; row++) {
			assertEquals(2, target.getCell(1, row));
			assertEquals(5, guestSea.getCell(1, row));
		}
		assertEquals(2, target.getCell(0, 4));
		for (int row = 0; row < 4; row++)
			assertEquals(3, target.getCell(0, row));

		shoot(host, hostGame, 0, 5);
		// The counters hold the boats still afloat. The fleet has four 1-boats, three 2-boats, two
		// 3-boats and one 4-boat, so one sunk 1-boat leaves 3 and one sunk 3-boat leaves 1.
		Phone.waitFor("1-boat sunk", () -> hostGame.oneBoat == 3);
		shoot(host, hostGame, 2, 0);
		shoot(host, hostGame, 3, 0);
		shoot(host, hostGame, 4, 0);
		Phone.waitFor("3-boat sunk", () -> hostGame.threeBoats == 1);
		assertEquals(3, hostGame.twoBoats);
		assertEquals(GameThread.YOUR_HOD_STRING, hostGame.status);
	}

	@Test
	public void a4GarbledMessageIsAskedForAgainAndSentAgain() throws Exception {
		// The bytes below go straight onto a link's output stream and skip the writer's own
		// sending, so the other side reads exactly these lines.
		BluetoothServer hostLink = (BluetoothServer) host.midlet.bluetoothLink;
		BluetoothClient guestLink = (BluetoothClient) guest.midlet.bluetoothLink;
		shoot(host, hostGame, 9, 8);
		Phone.waitFor("guest's turn", () -> GameThread.YOUR_HOD == guestGame.hod_status);

		// The guest's last message, "mimo 9,8", comes again after a garbled clean.
		hostGame.status = "";
		guestLink.writer.outputStream.write("clean 1,x,8,8,0,0\n".getBytes("UTF-8"));
		Phone.waitFor("mimo again", () -> GameThread.FRIEND_HOD_STRING.equals(hostGame.status));

		// The guest's shot at (9,7) arrives garbled and is shot again.
		int x = guestGame.currentLa.getX() + 72, y = guestGame.currentLa.getY() + 56;
		// The guest is set to the state it has after firing, and lastSend to the well-formed
		// message, so that a request to send again carries the correct shot.
		guestGame.hod_status = GameThread.FRIEND_HOD;
		guestLink.writer.lastSend = "shot " + x + "," + y;
		guestLink.writer.outputStream.write(("shot " + x + ";" + y + "\n").getBytes("UTF-8"));
		Phone.waitFor("guest's shot sent again", () -> guestGame.currentLa.getCell(9, 7) == 2);
		assertEquals(5, hostGame.design.getFirstSeaField().getCell(9, 7));

		// The host's last message, "mimo 9,7", comes again after a garbled clean.
		guestGame.status = "";
		hostLink.s_writer.out.write("clean 1,1,8,8,0,0,0\n".getBytes("UTF-8"));
		Phone.waitFor("mimo again", () -> GameThread.FRIEND_HOD_STRING.equals(guestGame.status));

		// The host's shot at (9,6) arrives garbled and is shot again.
		hostGame.hod_status = GameThread.FRIEND_HOD;
		// y - 8 is row 6; the line written below ends with an extra comma.
		hostLink.s_writer.lastSend = "shot " + x + "," + (y - 8);
		hostLink.s_writer.out.write(("shot " + x + "," + (y - 8) + ",\n").getBytes("UTF-8"));
		Phone.waitFor("host's shot sent again", () -> hostGame.currentLa.getCell(9, 6) == 2);
		assertEquals(5, guestGame.design.getFirstSeaField().getCell(9, 6));
		shoot(guest, guestGame, 9, 5);
		Phone.waitFor("host's turn", () -> GameThread.YOUR_HOD == hostGame.hod_status);

		// An answer and the next shot in one read, the answer split over two: the guest's miss at
		// (9,2) and shot at (9,1), then the host's miss at (9,4) and shot at (9,3).
		hostLink.s_writer.out.write("mimo 9,".getBytes("UTF-8"));
		Thread.sleep(50);
		hostLink.s_writer.out.write(("2\nshot " + x + "," + (y - 48) + "\n").getBytes("UTF-8"));
		Phone.waitFor("guest read both", () -> guestGame.currentLa.getCell(9, 2) == 2 && hostGame.currentLa.getCell(9, 1) == 2);
		guestLink.writer.outputStream.write(("mimo 9,4\nshot " + x + "," + (y - 32) + "\n").getBytes("UTF-8"));
		Phone.waitFor("host read both", () -> hostGame.currentLa.getCell(9, 4) == 2 && guestGame.currentLa.getCell(9, 3) == 2);
		Phone.waitFor("host's turn", () -> GameThread.YOUR_HOD == hostGame.hod_status);
	}

	@Test
	public void a5LastSinkShowsWinnerAndLoserAndFireBringsBackTheMenus() throws Exception {
		// These are the cells of the guest fleet that have not been hit yet: the three remaining
		// 1-boats, the 2-boats at (5,2), (2,2) and column 8 rows 2-3, and the 3-boat at (6,0).
		int[][] rest = {{2, 5}, {4, 5}, {6, 5}, {6, 2}, {5, 2}, {3, 2}, {2, 2}, {6, 0}, {7, 0}, {8, 0}, {8, 2}, {8, 3}};
		for (int i = 0; i < rest.length; i++)
			shoot(host, hostGame, rest[i][0], rest[i][1]);
		Layer looser = guestGame.design.getLooserScreen();
		Phone.waitFor("guest lost", () -> guestGame.gameOver && shows(guestGame, looser));
		assertTrue(hostGame.gameOver);
		assertTrue(shows(hostGame, hostGame.design.getWinnerScreen()));
		// A sum of 0 means every boat counter reached zero.
		assertEquals(0, hostGame.oneBoat + hostGame.twoBoats + hostGame.threeBoats + hostGame.fourBoats);

		BluetoothServer hostLink = (BluetoothServer) host.midlet.bluetoothLink;
		BluetoothClient guestLink = (BluetoothClient) guest.midlet.bluetoothLink;
		// the loser leaves before it says goodbye, and the winner's link still closes
		guest.tap(Canvas.FIRE);
		host.tap(Canvas.FIRE);
		Phone.waitFor("host's menu", () -> host.current() instanceof GameMenu);
		Phone.waitFor("guest's menu", () -> guest.current() instanceof GameMenu);
		// Both ends of both links must report that their reader and writer threads have finished.
		Phone.waitFor("links closed", () -> hostLink.readerDone && hostLink.writerDone && guestLink.readerDone && guestLink.writerDone);
	}

	@Test
	public void a6NewGameStartsWhenTheGuestIsReadyFirst() throws Exception {
		// The phones from a1 are reused, now back on their menus after a5.
		hostGame = hostGame();
		join();
		guest.placeFleet();
		Phone.waitFor("guest ready", () -> guestGame.play);
		host.placeFleet();
		Phone.waitFor("start_play", () -> guestGame.rasstavil && hostGame.rasstavil);
		assertEquals(GameThread.YOUR_HOD_STRING, hostGame.status);
		assertEquals(GameThread.FRIEND_HOD_STRING, guestGame.status);
	}
}
