/*
 * Runs the client side of a game over an open StreamConnection. The constructor starts a thread
 * that builds a Writer and a Reader on the connection's streams. The Reader loops while running,
 * reads each message through BluetoothServer.Reader.readMessage and dispatches on its token to
 * GameThread updates. The Writer sends through BluetoothServer.Writer.writeMessage and keeps the
 * last message so a re_transfer request can resend it. stopWork clears running and closes the
 * streams, and both loops set their done flags as they exit.
 */
package bluetooth;

import game.GameThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;

public class BluetoothClient
        implements Runnable, Bluetooth {

	public StreamConnection connection = null;

	public Thread thread = null;

	public GameThread game = null;

	public Writer writer = null;

	public Reader reader = null;

	/**
	 * Read by the Reader and Writer loops on their own threads; stopWork clears it to end both.
	 */
	public volatile boolean running = true;

	public volatile boolean readerDone = false;
	public volatile boolean writerDone = false;


	public BluetoothClient(GameThread game, StreamConnection connection) {
		this.game = game;
		this.connection = connection;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {
			game.status = "Успешно подключился";
			// The Writer is built first, so its constructor sends the local friendly name before
			// the Reader starts.
			writer = new Writer(this, connection
			        .openOutputStream());
			reader = new Reader(this, connection.openInputStream());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		try {
			writer = new Writer(this, connection
			        .openOutputStream());
			reader = new Reader(this, connection.openInputStream());
		}
		catch (IOException e) {
			e.printStackTrace();
			game.status = e.toString();
		}
	}

	public void writeFriend(String writeText) {
		writer.write(writeText);
	}

	public void notifyReadPlay() {
		writeFriend(client_ready);
	}

	/**
	 * Parses two comma-separated integers from offset on. Example: "dead 3,5" with offset 5 gives
	 * "3,5"; the comma stores 3 and the end stores 5, giving {3, 5}. Without a comma result[0]
	 * stays 0; an empty or non-numeric field throws, and the catch requests re_transfer and
	 * returns null, which every caller checks.
	 */
	public int[] getXandY(String receivedDataMessage, int offset) {
		String ret = null;
		String temp = "";
		int[] result = new int[2];

		try {
			char[] stack;
			ret = receivedDataMessage.substring(offset, receivedDataMessage
			        .length());
			ret.trim();
			stack = ret.toCharArray();
			for (int k = 0; k < stack.length; k++) {
				if (stack[k] == ',') {
					result[0] = Integer.parseInt(temp);
					temp = "";
				}
				else temp += stack[k];
			}
			result[1] = Integer.parseInt(temp);
			return result;
		}
		catch (Exception e) {
			game.status = "Ошибка приема данных. Ретранслируем...";
			writer.write(re_transfer);
			return null;
		}
	}

	/**
	 * Same parsing for six values: "clean 1,2,3,4,5,6" gives {1,2,3,4,5,6}. Fewer values leave
	 * trailing zeros; a seventh overflows the array and, like any parse failure, requests
	 * re_transfer and returns null.
	 */
	public int[] getCleanTerritory(String receivedDataMessage, int offset) {
		String ret = null;
		String temp = "";
		int[] result = new int[6];

		try {
			char[] stack;
			int a = 0;
			ret = receivedDataMessage.substring(offset, receivedDataMessage
			        .length());
			ret.trim();
			stack = ret.toCharArray();
			for (int k = 0; k < stack.length; k++) {
				if (stack[k] == ',') {
					result[a] = Integer.parseInt(temp);
					temp = "";
					a ++;
				}
				else temp += stack[k];
			}
			result[a] = Integer.parseInt(temp);
			return result;
		}
		catch (Exception e) {
			game.status = "Ошибка приема данных. Ретранслируем...";
			writer.write(re_transfer);
			return null;
		}
	}

	public void stopWork() {
		try {
			final BluetoothClient client = this;
			// thread.join below waits only for the constructor's setup thread, so the caller can
			// return before both done flags are set.
			Thread stopThread = new Thread() {
				public void run() {
					try {
						client.running = false;
						// A read still waiting for the server ends only when the connection
						// shuts down, that is once it and both its streams are closed; the
						// Writer closes its own.
						connection.close();
						client.reader.inputStream.close();
						// Polls every 2 ms until both loops have exited; the Writer closes its own
						// stream once running is false.
						while ((client.readerDone == false) || (client.writerDone == false)) {
							try {
								sleep(2);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			stopThread.start();
			thread.join(); // ждем завершения
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}

	}

	public static class Reader
	        implements Runnable {

		public InputStream inputStream;

		public Thread thread;

		/**
		 * Cleared after you_looser or close_stream; the loop then closes the stream and idles
		 * until running is false.
		 */
		public boolean reading;

		private final BluetoothClient client;

		public Reader(BluetoothClient client,
		              InputStream inputStream) {
			this.client = client;
			this.reading = true;

			try {
				this.inputStream = inputStream;
				this.thread = new Thread(this);
				this.thread.start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {

			try {
				while(client.running) {
					// When not reading, len stays 0, so the empty message matches no token.
					byte[] msgByte = new byte[1024];
					int len = 0;
					if (reading) {
						len = BluetoothServer.Reader.readMessage(inputStream, msgByte);
					}
					else {
						try {
							inputStream.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}

					}
					String msg = new String(msgByte, 0, len, "UTF-8");
					// Coordinate tokens are followed by one separator character, which the +1
					// offset skips.
					if (msg.startsWith(client.sbit)) {
						int[] xy = client.getXandY(
						        new String(msgByte, 0, len),
						        client.sbit.length() + 1
						);
						if (xy != null) {
							// A sbit message marks the cell 3 and gives the turn to this side;
							// mimo marks it 2 and passes the turn to the opponent.
							client.game.currentLa.setCell(
							        xy[0],
							        xy[1],
							        3
							);
							client.game.hod_status = GameThread.YOUR_HOD;
							client.game.status = "Ваш ход";
						}
					}
					else if (msg.startsWith(client.mimo)) {
						int[] xy = client.getXandY(
						        new String(msgByte, 0, len),
						        client.mimo.length() + 1
						);
						if (xy != null) {
							client.game.currentLa.setCell(
							        xy[0],
							        xy[1],
							        2
							);
							client.game.hod_status = GameThread.FRIEND_HOD;
							client.game.status = "Ход соперника";
						}
					}
					else if (msg.startsWith(client.clean)) {
						int[] xy = client.getCleanTerritory(
						        new String(msgByte, 0, len),
						        client.clean.length() + 1
						);
						if (xy != null) {
							// The first four values go to cleanBattleMap, the last two mark a cell
							// 3.
							client.game.cleanBattleMap(xy[0], xy[1], xy[2],
							        xy[3]);
							client.game.currentLa.setCell(
							        xy[4],
							        xy[5],
							        3
							);
							client.game.hod_status = GameThread.YOUR_HOD;
							client.game.status = "Ваш ход";
						}
					}
					else if (msg.equals(client.play)) {
						client.game.status = "Игра началась";
						client.game.rasstavil = true;
						client.game.status = "Ход соперника";
					}
					else if (msg.startsWith(client.shot)) {
						int[] xys = client.getXandY(
						        new String(msgByte, 0, len),
						        client.shot.length() + 1
						);
						if (xys != null) {
							client.game.makeShot(xys[0], xys[1]);
						}
					}
					else if (msg.equals(client.you_looser)) {
						// After the loss the Reader stops reading, waits 350 ms, then sends
						// close_stream.
						client.game.youLooser();
						reading = false;
						Thread.sleep(350);
						client.writeFriend(client.close_stream);
					}
					else if (msg.equals(client.close_stream)) {
						reading = false;
					}
					else if (msg.equals(client.re_transfer)) {
						// Resends the last message other than re_transfer, as write records it.
						client.writeFriend(client.writer.lastSend);
					}
					Thread.sleep(15);
				} // while
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Set after the catch, so an exception also releases stopWork's wait.
			client.readerDone = true;
		}
	}

	public static class Writer
	        implements Runnable {

		public OutputStream outputStream;
		public Thread thread;
		/** The last message but a "re_transfer" request, which the server may ask for again */
		public String lastSend = "";

		private final BluetoothClient client;

		public Writer(BluetoothClient client,
		              OutputStream outputStream) {
			this.client = client;

			try {
				this.outputStream = outputStream;

				// The thread only idles until running is false and then closes the stream; write
				// sends on the caller's thread.
				this.thread = new Thread(this);
				this.thread.start();
				this.outputStream.flush();
				BluetoothServer.Writer.writeMessage(this.outputStream,
				        LocalDevice.getLocalDevice().getFriendlyName());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				while (client.running) {
					Thread.sleep(15);
				}
				try {
					outputStream.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			client.writerDone = true;
		}

		/**
		 * Synchronized so calls from the Reader thread and the game do not interleave; a failure
		 * is printed and put in the game status, not thrown.
		 */
		public synchronized void write(String writeText) {
			try {
				if (!writeText.equals(re_transfer))
					this.lastSend = writeText;
				BluetoothServer.Writer.writeMessage(this.outputStream, writeText);
			}
			catch (Exception e) {
				e.printStackTrace();
				client.game.status = e.toString();
			}// try - catch
		}
	}
}
