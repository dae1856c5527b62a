package game;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: a phone of MicroEmulator's headless side, running one BlackTooth MIDlet, with its
 * keys and soft keys pressed the way the device passes them to the current screen.
 */
public class Phone {
	private static boolean deviceStarted = false;

	public final BlackTooth midlet;

	private int lastKey;
	private long lastTap;

	private Phone(BlackTooth midlet) {
		this.midlet = midlet;
	}

	/**
	 * The first phone of a JVM is started by MicroEmulator itself, as the README's command does;
	 * the next ones the same way MicroEmulator starts a MIDlet, each in its own MIDlet context.
	 */
	public static synchronized Phone start() throws Exception {
		if (!deviceStarted) {
			deviceStarted = true;
			Headless.main(new String[] {"--appclassloader", "system", "game.BlackTooth"});
			return new Phone((BlackTooth) MIDletBridge.getCurrentMIDlet());
		}
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		BlackTooth midlet = new BlackTooth();
		context.getMIDletAccess().startApp();
		return new Phone(midlet);
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable current() {
		return display().getCurrent();
	}

	/** The MIDlet has ended and MicroEmulator has let go of it. */
	public boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/**
	 * A short tap. The game polls its keys and sees the tap once; the next tap waits for that
	 * poll, as a key held with another one counts for neither, and the same key again waits a
	 * frame more, as a key seen in two frames running is held.
	 */
	public void tap(int gameAction) throws Exception {
		GameCanvas canvas = (GameCanvas) current();
		int key = canvas.getKeyCode(gameAction);
		long wait = lastTap + 100 - System.currentTimeMillis();
		if (key == lastKey && wait > 0)
			Thread.sleep(wait);
		synchronized (canvas) {
			display().keyPressed(key);
			display().keyReleased(key);
		}
		Field latched = GameCanvas.class.getDeclaredField("latchedKeyState");
		latched.setAccessible(true);
		for (int i = 0; i < 100 && latched.getInt(canvas) != 0; i++)
			Thread.sleep(10);
		Thread.sleep(20);
		lastKey = key;
		lastTap = System.currentTimeMillis();
	}

	/** The soft key that holds the command with this label on the current screen. */
	public void command(String label) {
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			Command command = ((CommandUI) e.nextElement()).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Moves the boat being placed from the field's corner to (col, row), turns it if asked, and fires. */
	void place(int col, int row, boolean turn) throws Exception {
		for (int i = 0; i < col; i++)
			tap(Canvas.RIGHT);
		for (int i = 0; i < row; i++)
			tap(Canvas.DOWN);
		if (turn)
			tap(Canvas.GAME_D);
		tap(Canvas.FIRE);
	}

	public GameThread startBattle() throws Exception {
		Phone.waitFor("menu", () -> current() instanceof GameMenu);
		tap(Canvas.FIRE);
		Phone.waitFor("battle screen", () -> current() instanceof GameThread);
		return (GameThread) current();
	}

	/** A fleet that keeps every boat one cell apart from the others. */
	public void placeFleet() throws Exception {
		place(0, 0, true);
		place(2, 0, false);
		place(6, 0, false);
		place(2, 2, false);
		place(5, 2, false);
		place(8, 2, true);
		place(0, 5, false);
		place(2, 5, false);
		place(4, 5, false);
		place(6, 5, false);
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, condition.getAsBoolean());
	}
}
