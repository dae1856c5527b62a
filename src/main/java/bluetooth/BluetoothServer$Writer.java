package bluetooth;

import java.io.OutputStream;

/**
 * Write class
 * 
 */
public class BluetoothServer$Writer implements Runnable {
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
	 * Construcor
	 */
	public BluetoothServer$Writer(BluetoothServer server,OutputStream outputStream){
		serv = server;
		out = null;
		thread = null;
		lastSend = "";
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
			// A line break ends each message, so the peer can tell messages apart.
			out.write((str+"\n").getBytes("UTF-8"));
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
			serv.s_gameThread.status = e.toString();
		}
	}
}
