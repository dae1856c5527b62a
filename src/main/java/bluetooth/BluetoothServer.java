package bluetooth;

import game.BlackTooth;
import game.GameThread;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Hosts one game as the Bluetooth server. It advertises an RFCOMM service and accepts a single
 * client. It then hands the connection to a Reader and a Writer, each running on its own thread.
 */
public class BluetoothServer implements Runnable,Bluetooth {
	//constants
	public static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040305555",false);// uuid for service
	//attrs
	public StreamConnectionNotifier s_notf = null;
	public StreamConnection s_conn = null;
	public InputStream s_in = null;
	public Thread s_thread = null;
	public GameThread s_gameThread = null;
	public BluetoothServer$Writer s_writer = null;
	public BlackTooth s_blackTooth = null;
	public int s_alertTimeout = 2000;
	public boolean localReady = false;
	public boolean remoteReady = false;
	public volatile boolean running = true;
	public volatile boolean readerDone = false;
	public volatile boolean writerDone = false;
	/**
	 * Constructor
	 */
	public BluetoothServer(GameThread gameTh,BlackTooth blackTh){
		s_gameThread = gameTh;
		s_blackTooth = blackTh;
		// The server work runs on its own thread, so waiting for a client never blocks the caller.
		s_thread = new Thread(this);
		s_thread.start();
	}
	/**
	 * Server Thread body
	 */
	public void run() {

			try {
				LocalDevice localDevice = null;
			    try {
				    localDevice = LocalDevice.getLocalDevice();
				    // Being discoverable lets the other phone find this device. If Bluetooth is
				    // off this throws, and the user gets an alert instead of a game.
				    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			    }
			    catch (Exception e) {
			    	Alert alert = new Alert("Error", "Включите устройство Bluetooth", null, AlertType.ERROR);
			    	alert.setTimeout(s_alertTimeout);
			    	Display.getDisplay(s_blackTooth).setCurrent(alert);
			    	s_gameThread.status = e.toString();
			    	return;
			    }
				s_notf = (StreamConnectionNotifier) Connector.open("btspp://localhost:"+SERVICE_UUID+
						";name=BTTP;authenticate=false;encrypt=false");
				s_gameThread.status = "Ожидаем подключения...";
				// Blocks until a client connects. Only one connection is ever accepted.
				s_conn = s_notf.acceptAndOpen();
				// The Writer comes first, as the Reader may answer the client as soon as its loop
				// starts. The Reader constructor reads the client's first message before returning.
				s_writer = new BluetoothServer$Writer(this,s_conn.openOutputStream());
				s_in = s_conn.openInputStream();
				new BluetoothServer$Reader(this,s_in);
			} 
			catch (IOException e1) {
				e1.printStackTrace();
				s_gameThread.status = e1.toString();
			}
	}
	public void writeFriend(String str){
		s_writer.write(str);
	}
	public synchronized void notifyReadPlay(){
		localReady = true;
		// Play starts only when both sides are ready. Whichever flag is set last sends
		// "start_play"; Reader does the same check when "ready" arrives.
		if(localReady && remoteReady){
			s_writer.write("start_play");
			s_gameThread.status = "Игра началась";
			s_gameThread.rasstavil = true;
	    	s_gameThread.status = "Ваш ход";
		}
	}
	/**
	 * Get from server's command X and Y like 1,2
	 * @param command
	 * @param offset
	 * @return array with X and Y
	 */
	public int[] getXandY(String command,int offset){
		// Parses "x,y" after offset, e.g. "shot 3,4" with offset 5 gives {3,4}. On bad input it
		// asks the peer for "re_transfer" and returns null, so callers must check for null.
		try {
			String buff = "";
			int[] res = new int[2];
			command = command.substring(offset,command.length());
			command.trim();
			char[] chars = command.toCharArray();
			for(int i=0;i<chars.length;i++){
				if(chars[i]==','){
					res[0] = Integer.parseInt(buff);
					buff = "";
				}
				else{
					buff = buff+chars[i];
				}
			}
			res[1] = Integer.parseInt(buff);
			return res;
		} 
		catch (Exception e) {
			s_gameThread.status = "Ошибка приема данных. Ретранслируем...";
	    	s_writer.write("re_transfer");
	    	return null;
		}
	}
	/**
	 * Get from server's command clean territory 
	 * @param command
	 * @param offset
	 * @return array with territory
	 */
	public int[] getCleanTerritory(String command,int offset){
		try {
			String buff = "";
			// Takes up to six comma-separated values, e.g. "clean 1,2,3,4,5,6" with offset 6 gives
			// {1,2,3,4,5,6}. Fewer values leave trailing zeros, and a seventh throws into the
			// re_transfer path.
			int[] res = new int[6];
			command = command.substring(offset,command.length());
			command.trim();
			char[] chars = command.toCharArray();
			int pos = 0;
			for(int i=0;i<chars.length;i++){
				if(chars[i]==','){
					res[pos] = Integer.parseInt(buff);
					pos++;
					buff = "";
				}
				else{
					buff = buff+chars[i];
				}
			}
			res[pos] = Integer.parseInt(buff);
			return res;
		} 
		catch (Exception e) {
			s_gameThread.status = "Ошибка приема данных. Ретранслируем...";
	    	s_writer.write("re_transfer");
	    	return null;
		}
	}
	public void stopWork(){
		try
        {
			// Closing runs on a separate thread. Closing the notifier ends a wait for a client. A
			// read still waiting for the client ends only when the connection shuts down, that is
			// once it and both its streams are closed; the Writer closes its own. Then it waits
			// until both Reader and Writer report done.
			new Thread(){
				public void run(){
					try {
						running = false;
						s_notf.close();
						if(s_conn != null){
							s_conn.close();
							s_in.close();
							while(!readerDone || !writerDone){
								sleep(2);
							}
						}
					} 
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
			// Waits for the server thread, which ends once the connection has been set up or the
			// notifier is closed.
			s_thread.join();
        }
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
