/*
 * Protocol tokens shared with the peer: the client's Reader matches prefixed tokens with
 * startsWith and whole ones with equals. Implementations send a message, stop their connection and
 * signal readiness.
 */
package bluetooth;

public interface Bluetooth {
	public static final String sbit = "dead";
	public static final String mimo = "mimo";
	public static final String clean = "clean";
	public static final String play = "start_play";
	public static final String shot = "shot";
	public static final String request_done = "request_done";
	public static final String you_looser = "you_looser";
	public static final String client_ready = "ready";
	public static final String close_stream = "close_stream";
	public static final String re_transfer = "re_transfer";

	public void writeFriend(String writeText);

	public void stopWork();
	
	public void notifyReadPlay();

}
