package bluetooth;

/**
 * Класс соединения
 * 
 */
public class BluetoothServer$Connect implements Runnable  {
	/**
	 * Empty body: a thread started on this returns at once.
	 */
	public void run() {
	}
}
