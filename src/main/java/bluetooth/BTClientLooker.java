/*
 * Finds game servers over Bluetooth and connects to the one the user picks. The constructor starts
 * a thread that shows a progress form and then, holding this object's monitor, repeats a device
 * inquiry and a per-device service search. After starting each step it waits on the monitor until
 * the DiscoveryListener callbacks notify it. The service records found fill a list in the same
 * order as serviceRecords. The connect command opens the chosen record's URL on its own thread and
 * hands the connection to the game, while the search thread polls finished until back, a connect
 * or destroy sets it.
 */
package bluetooth;

import game.BlackTooth;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

/**
 * Bluetooth look for Server
 * 
 */
public class BTClientLooker
        implements Runnable, DiscoveryListener, CommandListener {
	/**
	 * Searched for together with the 0x1101 class in every service search.
	 */
	private final static UUID SERVICE_UUID = new UUID(
	        "F0E0D0C0B0A000908070605040305555", false);

	private DiscoveryAgent discoveryAgent;

	private BlackTooth game;

	/**
	 * Set by destroy, which also notifies; after each wait this flag tells that wake-up apart from
	 * a completed inquiry or search.
	 */
	private boolean destroyed;

	/** list of RemoteDevice found by inquiry */
	private Vector devices = new Vector();

	/** list of ServiceRecord from searchServices */
	private Vector serviceRecords = new Vector();

	/** Result code from inquiry */
	private int discoveryResult;

	/** Transaction Id for search services */
	private int[] transactionIds;

	/** Uuids to search */
	private UUID[] searchUuids;

	/**
	 * The search thread; destroy joins it, which returns once run has left its polling loop.
	 */
	private Thread thread;

	/** Game connection */
	public StreamConnection connection;

	/** Timeout of status & error Alerts */
	public int alertTimeout = 2000;

	/**
	 * Shown during the search and used as the screen behind every error Alert; the gauge is
	 * appended only when Bluetooth started.
	 */
	private final Form form = new Form(
	        "\u041F\u043E\u0438\u0441\u043A \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u0432 \u041C\u043E\u0440\u0441\u043A\u043E\u0433\u043E \u0431\u043E\u044F");

	/** List of servers */
	private List serverList = new List(
	        "\u0421\u043F\u0438\u0441\u043E\u043A \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u0432",
	        List.IMPLICIT
	);

	/** Figure out if this look is finished */
	public volatile boolean finished = false;

	/** Connect to server and run game */
	public Command connectCommand = new Command(
	        "\u041F\u043E\u0434\u043A\u043B\u044E\u0447\u0438\u0442\u044C\u0441\u044F",
	        Command.OK, 1);

	/** Return to main screen */
	public Command backCommand = new Command(
	        "\u041D\u0430\u0437\u0430\u0434", Command.BACK, 1);

	public BTClientLooker(BlackTooth game) {
		this.game = game;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		boolean show = false;
		try {
			// getLocalDevice throws when the Bluetooth stack cannot start; show then stays false
			// and only an error Alert is shown.
			discoveryAgent = LocalDevice.getLocalDevice()
			        .getDiscoveryAgent();
			show = true;
		}
		catch (Exception e1) {
			System.err.println("Can't initialize bluetooth: " + e1);
		}
		showStartup(show);
		if (! show) return;

		searchUuids = new UUID[2];
		searchUuids[0] = new UUID(0x1101); // Serial Port service class
		searchUuids[1] = SERVICE_UUID;

		// Returns once the list is shown, or when a wait is interrupted or destroy is seen.
		runSearch();

		// Keeps the thread alive, polling every 5 ms, until back, a connected game or destroy sets
		// finished.
		while (! this.finished) {
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/** Inherited methods */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// An inquiry can report the same device more than once; only the first report is kept.
		if (devices.indexOf(btDevice) == - 1) {
			devices.addElement(btDevice);
		}
	}

	/**
	 * Runs on a stack thread; discoveryResult is written before the synchronized notify, so the
	 * search thread sees it after reacquiring the monitor.
	 */
	public void inquiryCompleted(int discType) {
		discoveryResult = discType;
		synchronized (this) {
			notify();
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		for (int i = 0; i < servRecord.length; i++) {
			serviceRecords.addElement(servRecord[i]);
		}
	}

	/**
	 * The search thread is woken only when every slot in transactionIds is -1. Example: ids {7,
	 * -1, 9}; completing 7 leaves {-1, -1, 9} and returns, and completing 9 then notifies.
	 */
	public void serviceSearchCompleted(int transID, int respCode) {
		int index = - 1;
		for (int i = 0; i < transactionIds.length; i++) {
			if (transactionIds[i] == transID) {
				index = i;
				break;
			}
		}

		if (index == - 1) {
			System.err.println("Unexpected transaction index: "
			        + transID);
		}
		else {
			transactionIds[index] = - 1;
		}

		for (int i = 0; i < transactionIds.length; i++) {
			if (transactionIds[i] != - 1) {
				return;
			}
		}
		synchronized (this) {
			notify();
		}
	}

	public final void showStartup(boolean show) {
		if (show) {
			Gauge progressBar = new Gauge(
			        "\u041F\u043E\u0438\u0441\u043A \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u0432...",
			        false,
			        Gauge.INDEFINITE,
			        Gauge.CONTINUOUS_RUNNING);

			form.append(progressBar);

			Display.getDisplay(game).setCurrent(form);
		}
		else {
			Alert alert = new Alert(
			        "Error",
			        "\u0412\u043A\u043B\u044E\u0447\u0438\u0442\u0435 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432\u043E Bluetooth",
			        null,
			        AlertType.ERROR
			);
			alert.setTimeout(alertTimeout);
			Display.getDisplay(game).setCurrent(alert, form);
		}
	}

	public final void showError(String error) {
		Alert alert = new Alert("Error", error, null, AlertType.ERROR);
		alert.setTimeout(alertTimeout);
		Display.getDisplay(game).setCurrent(alert, form);
	}

	/** Inquire devices and return false if need finish */
	private boolean inquire() {
		// Cleared first so a retry never keeps devices from an earlier inquiry.
		devices.removeAllElements();

		// Find devices
		try {
			// runSearch holds the monitor here, so inquiryCompleted cannot notify before the wait
			// below releases it, and no completion is lost.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (BluetoothStateException e) { // Try again later
			System.err.println("Can't start inquiry now: " + e);
			showError(
			        "\u041D\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044F \u043D\u0430\u0447\u0430\u0442\u044C \u043F\u043E\u0438\u0441\u043A");
			// True keeps runSearch looping; with devices empty it starts another inquiry.
			return true;
		}

		/** Wait for discovery result */
		try {
			this.wait();
		}
		catch (InterruptedException e) {
			System.err.println("Unexpected interruption: " + e);
			return false;
		}

		if (this.destroyed) {
			return false;
		}

		switch (discoveryResult) {
		case DiscoveryListener.INQUIRY_COMPLETED:
			if (devices.size() == 0) {
				showError(
				        "\u0421\u0435\u0440\u0432\u0435\u0440\u0430 \u043D\u0435 \u043D\u0430\u0439\u0434\u0435\u043D\u044B");
			}
			break;

		// A terminated inquiry drops its partial results, so runSearch inquires again.
		case DiscoveryListener.INQUIRY_TERMINATED:
			devices.removeAllElements();
			break;

		case DiscoveryListener.INQUIRY_ERROR:
			showError(
			        "\u041E\u0448\u0438\u0431\u043A\u0430 \u043F\u043E\u0438\u0441\u043A\u0430 \u0443\u0441\u0442\u0440\u043E\u0439\u0441\u0442\u0432...");
			devices.removeAllElements();
			return true;

		default:
			System.err.println("system error: unexpected device "
			        + "discovery code: " + discoveryResult);
			return false;
		}
		return true;
	}

	private boolean searchServices() {
		serviceRecords.removeAllElements();

		// One slot per device in the same order, holding that search's transaction id.
		transactionIds = new int[devices.size()];

		boolean res = false;
		for (int k = 0; k < devices.size(); k++) {
			RemoteDevice btDev = (RemoteDevice)devices.elementAt(k);

			try {
				transactionIds[k] = discoveryAgent.searchServices(
				        null,
				        searchUuids,
				        btDev,
				        this);
				res = true;
			}
			catch (BluetoothStateException e) {
				System.err
				        .println("Can't search services for: "
				                + btDev.getBluetoothAddress()
				                + " due to " + e);
				// -1 counts as completed, so serviceSearchCompleted does not wait for a search
				// that never started.
				transactionIds[k] = - 1;
			}
		}

		if (! res) {
			showError("Can't search services.");
			return true;
		}

		try {
			this.wait();
		}
		catch (InterruptedException e) {
			System.err.println("Unexpected interruption: " + e);
			return false;
		}

		if (this.destroyed) {
			return false;
		}

		if (serviceRecords.size() == 0) {
			showError("No proper services were found");
		}

		return true;
	}

	/**
	 * Synchronized because both waits need the monitor. It loops until the list is shown, destroy
	 * is seen, or a wait is interrupted; a pass with no devices starts a new inquiry instead of a
	 * service search.
	 */
	private synchronized void runSearch() {
		while (! destroyed) {
			if (! inquire()) {
				return;
			}

			if (devices.size() == 0) {
				continue;
			}

			if (! searchServices()) {
				return;
			}

			try {
				// Fill the list
				for (int i = 0; i < serviceRecords.size(); i++) {
					// Inserting at index i keeps list index i equal to serviceRecords index i,
					// which commandAction relies on.
					serverList
					        .insert(
					                i,
					                ((ServiceRecord)serviceRecords
					                        .elementAt(i)).getHostDevice()
					                        .getFriendlyName(true),
					                null);
				}
				serverList.addCommand(connectCommand);
				serverList.addCommand(backCommand);
				serverList.setCommandListener(this);
				Display.getDisplay(game).setCurrent(serverList);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets both flags and notifies under the monitor, so a search thread waiting in inquire or
	 * searchServices wakes, sees destroyed and unwinds; run's polling loop then ends and the join
	 * returns.
	 */
	public void destroy() {
		synchronized (this) {
			try {
				destroyed = true;
				finished = true;
				// No connection is open when the list was left with "back".
				if (connection != null)
					connection.close();
				this.notify();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			thread.join();
		}
		catch (InterruptedException e) {
			return;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == connectCommand) {
			// Connector.open can block, so it runs off the thread that delivers commands.
			Thread connectThread = new Thread() {			
				public void run() {
					try {
						// With nothing selected the index is -1 and elementAt throws, which the
						// catch only prints.
						ServiceRecord record = (ServiceRecord)serviceRecords
						        .elementAt(serverList.getSelectedIndex());

						String url = record
						        .getConnectionURL(
						                ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
						                false);

						connection = (StreamConnection)Connector
						        .open(url);

						game.startClientGame(connection);
						// Set only after startClientGame returns; on failure finished stays false
						// and the list stays up.
						finished = true;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			connectThread.start();
		}
		if (command == backCommand) {
			finished = true;
			game.showMainScreen();
		}

	}
}
