package bluetooth;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Класс чтеца
 * 
 */
public class BluetoothServer$Reader implements Runnable {
	//links
	private final BluetoothServer serv;
	//streams
	public InputStream in = null;
	//threads
	public Thread thread = null;
	//flags
	public boolean reading = true;
	/**
	 * Construcor
	 */
	public BluetoothServer$Reader(BluetoothServer server,InputStream inputStream){
		// Reads the peer's first message synchronously and shows it in the status. Only after that
		// does the read loop start, so this constructor blocks until the client sends something.
		serv = server;
		in = null;
		thread = null;
		reading = true;
		try{
			in = inputStream;
			//Read designation
			byte[] readBuff = new byte[1024];
			int length = readMessage(in,readBuff);
			String data = "";
			data = new String(readBuff,0,length,"UTF-8");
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
				String command = "";
		        // The bytes up to a line break are taken as exactly one command.
		        command = new String(readBuff,0,zagruzeno,"UTF-8");
		        if(command.startsWith("dead")){
		        	// The offset skips the keyword and one separator, e.g. "dead 2,5" is parsed
		        	// from index 5.
		        	int []dead = serv.getXandY(new String(readBuff,0,zagruzeno), "dead".length()+1);
		        	// A hit keeps the turn: hod_status goes to 0.
		        	if(dead!=null){
				    	//запишем ранение
			        	serv.s_gameThread.currentLa.setCell(dead[0],dead[1],3);
					    //делаем ход
					    serv.s_gameThread.hod_status = 0;
				    	serv.s_gameThread.status = "Ваш ход";
		        	}
		        }
		        else if(command.startsWith("mimo")){
		        	int []mimo = serv.getXandY(new String(readBuff,0,zagruzeno), "mimo".length()+1);
		        	if(mimo!=null){
		        		serv.s_gameThread.currentLa.setCell(mimo[0],mimo[1],2);
				    	// A miss passes the turn: hod_status goes to 1.
				    	serv.s_gameThread.hod_status = 1;
				    	serv.s_gameThread.status = "Ход соперника";
		        	}
		        }
		        else if(command.startsWith("clean")){
					int []clean = serv.getCleanTerritory(new String(readBuff,0,zagruzeno), "clean".length()+1);
		        	if(clean!=null){
		        		serv.s_gameThread.cleanBattleMap(clean[0],clean[1],clean[2],clean[3]);
		        		serv.s_gameThread.currentLa.setCell(clean[4],clean[5],3);
				    	serv.s_gameThread.hod_status = 0;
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
