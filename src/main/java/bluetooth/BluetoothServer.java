package bluetooth;

import game.BlackTooth;
import game.GameThread;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
	public Writer s_writer = null;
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
				s_writer = new Writer(this,s_conn.openOutputStream());
				s_in = s_conn.openInputStream();
				new Reader(this,s_in);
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
	/**
	 * Класс соединения
	 * 
	 */
	public static class Connect implements Runnable  {
		/**
		 * Empty body: a thread started on this returns at once.
		 */
		public void run() {
		}
	}
	/**
	 * Класс чтеца
	 * 
	 */
	public static class Reader implements Runnable {
		//links
		private final BluetoothServer serv;
		//streams
		public InputStream in = null;
		//threads
		public Thread thread = null;
		//flags
		public boolean reading = true;
		/**
		 * Constructor
		 */
		public Reader(BluetoothServer server,InputStream inputStream){
			// Reads the peer's first message synchronously and shows it in the status. Only after that
			// does the read loop start, so this constructor blocks until the client sends something.
			serv = server;
			try{
				in = inputStream;
				//Read designation
				byte[] readBuff = new byte[1024];
				int length = readMessage(in,readBuff);
				String data = new String(readBuff,0,length,"UTF-8");
				serv.s_gameThread.status = "Подключился "+data;
				thread = new Thread(this);
				thread.start();
			}
			catch (Exception e) {
				e.printStackTrace();
				serv.s_gameThread.status = e.toString();
				// No read loop runs, so stopWork's wait is let finish here.
				serv.readerDone = true;
			}
		}
		/**
		 * Reads one message into buff and returns its length. Each message ends with a line break,
		 * as a stream may join two writes or split one; the line break is not stored.
		 */
		static int readMessage(InputStream in,byte[] buff) throws IOException{
			int length = 0;
			for(int b = in.read(); b != '\n'; b = in.read()){
				if(b < 0) throw new EOFException();
				buff[length++] = (byte)b;
			}
			return length;
		}
	//------------------------------
		public void run() {
			try {
				while(serv.running){
					byte[] readBuff = new byte[1024];
					int zagruzeno = 0;
					// Once reading is false the stream is closed instead of read. zagruzeno stays 0,
					// the command is empty and matches nothing, and the loop idles until serv.running
					// drops.
					if(reading)
						zagruzeno = readMessage(in,readBuff);
					else{
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			        // The bytes up to a line break are taken as exactly one command.
			        String command = new String(readBuff,0,zagruzeno,"UTF-8");
			        if(command.startsWith("dead")){
			        	// The offset skips the keyword and one separator, e.g. "dead 2,5" is parsed
			        	// from index 5.
			        	int []dead = serv.getXandY(new String(readBuff,0,zagruzeno), "dead".length()+1);
			        	// A hit keeps the turn.
			        	if(dead!=null){
					    	//запишем ранение
				        	serv.s_gameThread.currentLa.setCell(dead[0],dead[1],3);
						    //делаем ход
						    serv.s_gameThread.hod_status = GameThread.YOUR_HOD;
					    	serv.s_gameThread.status = "Ваш ход";
			        	}
			        }
			        else if(command.startsWith("mimo")){
			        	int []mimo = serv.getXandY(new String(readBuff,0,zagruzeno), "mimo".length()+1);
			        	if(mimo!=null){
			        		serv.s_gameThread.currentLa.setCell(mimo[0],mimo[1],2);
					    	// A miss passes the turn.
					    	serv.s_gameThread.hod_status = GameThread.FRIEND_HOD;
					    	serv.s_gameThread.status = "Ход соперника";
			        	}
			        }
			        else if(command.startsWith("clean")){
						int []clean = serv.getCleanTerritory(new String(readBuff,0,zagruzeno), "clean".length()+1);
			        	if(clean!=null){
			        		serv.s_gameThread.cleanBattleMap(clean[0],clean[1],clean[2],clean[3]);
			        		serv.s_gameThread.currentLa.setCell(clean[4],clean[5],3);
					    	serv.s_gameThread.hod_status = GameThread.YOUR_HOD;
					    	serv.s_gameThread.status = "Ваш ход";
			        	}
			        }
			        else if(command.startsWith("shot")){
			        	int []shot_target = serv.getXandY(new String(readBuff,0,zagruzeno), "shot".length()+1);
			        	if(shot_target!=null){
					    	serv.s_gameThread.makeShot(shot_target[0],shot_target[1]);
			        	}
			        }
			        else if(command.equals("ready")){
			        	// Same readiness check as notifyReadPlay; whichever side becomes ready last
			        	// starts play.
			        	synchronized(serv){
			        	serv.remoteReady = true;
						if(serv.localReady && serv.remoteReady){
					    	serv.s_writer.write("start_play");
							serv.s_gameThread.status = "Игра началась";
							serv.s_gameThread.rasstavil = true;
					    	serv.s_gameThread.status = "Ваш ход";
						}
			        	}
			        }
			        else if(command.equals("you_looser")){
			        	serv.s_gameThread.youLooser();
			        	// Local reading stops before the peer is told to close its stream.
			        	reading = false;
			        	Thread.sleep(350);
			        	serv.writeFriend("close_stream");
			        }
			        else if(command.equals("close_stream")){
				        reading = false;
				    }
				    else if(command.equals("re_transfer")){
				    	// The peer could not parse our last message, so it is sent again.
				    	serv.writeFriend(serv.s_writer.lastSend);
				    }
			        Thread.sleep(15);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				serv.s_gameThread.status = e.toString();
			}
			// Set even after an exception, so stopWork's wait can finish.
			serv.readerDone = true;
		}
	}
	/**
	 * Write class
	 * 
	 */
	public static class Writer implements Runnable {
		//links
		private final BluetoothServer serv;
		//streams
		public OutputStream out = null;
		//threads
		public Thread thread = null;
		/**
		 * Kept so a "re_transfer" request can resend the last message. A "re_transfer" request of
		 * our own is not kept, as the peer may ask for the message before it.
		 */
		public String lastSend = "";
		/**
		 * Constructor
		 */
		public Writer(BluetoothServer server,OutputStream outputStream){
			serv = server;
			out = outputStream;
			thread = new Thread(this);
			thread.start();
		}
	//------------------------------
		public void run() {
			try {
				// This thread only waits for running to drop and then closes the stream. Writes happen
				// on the caller's thread through write().
				while(serv.running){
					Thread.sleep(15);
				}
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				serv.s_gameThread.status = e.toString();
			}
			// Set even after an error, so stopWork's wait can finish.
			serv.writerDone = true;
		}
	//------------------------------
		public synchronized void write(String str){
			try {
				if(!str.equals(Bluetooth.re_transfer))
					lastSend = str;
				writeMessage(out,str);
			}
			catch (Exception e) {
				e.printStackTrace();
				serv.s_gameThread.status = e.toString();
			}
		}
		/**
		 * Sends one message. A line break ends each message, so the peer can tell messages apart;
		 * readMessage reads up to it.
		 */
		static void writeMessage(OutputStream out,String str) throws IOException{
			out.write((str+"\n").getBytes("UTF-8"));
			out.flush();
		}
	}
}
