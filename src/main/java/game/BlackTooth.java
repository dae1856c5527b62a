/*
 * Runs the game as a MIDlet and switches the display between the menu, help, credits and game
 * screens. startApp shows a GameMenu, and the menu's FIRE key calls back into the start and show
 * methods here. Each game start makes a fresh GameDesign and GameThread, shows that canvas, and
 * only then opens the Bluetooth link, a BluetoothServer or a BluetoothClient, which reports status
 * to that GameThread. stopGame ends the link and any client looker, then puts a new menu on
 * screen.
 */
package game;

import bluetooth.BTClientLooker;
import bluetooth.Bluetooth;
import bluetooth.BluetoothClient;
import bluetooth.BluetoothServer;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BlackTooth extends MIDlet implements CommandListener  {
	//attrs
	public GameThread gameThread = null; //game canvas
	public GameDesign design = null; //design holder
	public GameMenu menu = null; //menu canvas
	public Credits credits = null; //credits canvas
	public HelpCanvas helpCanvas = null; //help canvas
	//commands
	private Command exitCommand = new Command("Выход",Command.EXIT,2); //exit command
	//bluetooth
	public Bluetooth bluetoothLink = null;//link to server of client
	public BTClientLooker clientLooker = null;//client looker
	/**
	 * Constructor
	 */
	public BlackTooth(){	
		new Command("Далее",Command.SCREEN,1); //next command
		design = new GameDesign(); //Resource loader
	}
	public void startApp() throws MIDletStateChangeException {
		menu = new GameMenu(this,design);
		Display.getDisplay(this).setCurrent(menu);
	}
	public void pauseApp() {
		//empty
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// The unconditional flag is ignored: the MIDlet always ends.
		notifyDestroyed();
	}
	//----------------------------------------
	//methods to play
	//----------------------------------------
	public void startServerGame(){
		// Each game gets its own GameDesign, so layers from earlier screens are not shared with
		// it.
		design = new GameDesign();
		// The server side has the first turn, the client side waits for it.
		gameThread = new GameThread(this,design,GameThread.YOUR_HOD);
		gameThread.addCommand(exitCommand);
		gameThread.setCommandListener(this);
		Display.getDisplay(this).setCurrent(gameThread);
		// This comes last because the BluetoothServer constructor starts its thread at once, and
		// that thread writes to gameThread.status.
		bluetoothLink = new BluetoothServer(gameThread,this);
	}
	public void startClientLooker(){
		clientLooker = new BTClientLooker(this);
	}
	public void exitMidlet(){
		try {
			destroyApp(true);
		} 
		catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}
	public void stopGame(){
		try{
			// For a server link, stopWork joins the server thread, so the menu only returns once
			// that thread has ended.
			bluetoothLink.stopWork();
			if(clientLooker!=null)
				clientLooker.destroy();
			// A new menu is built because the old one stopped its loop when an item was chosen.
			menu = new GameMenu(this,design);
			Display.getDisplay(this).setCurrent(menu);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The connection comes in already open, from the client looker.
	 */
	public void startClientGame(StreamConnection con){
		design = new GameDesign();
		gameThread = new GameThread(this,design,GameThread.FRIEND_HOD);
		gameThread.addCommand(exitCommand);
		gameThread.setCommandListener(this);
		Display.getDisplay(this).setCurrent(gameThread);
		bluetoothLink = new BluetoothClient(gameThread,con);
	}
	public void showCredits(){
		//Разраб
		design = new GameDesign();
		credits = new Credits(this,design);
		Display.getDisplay(this).setCurrent(credits);
	}
	public void showHelper(){
		//Помощь
		design = new GameDesign();
		helpCanvas = new HelpCanvas(this,design);
		Display.getDisplay(this).setCurrent(helpCanvas);
	}
	public void showMainScreen(){
		menu = new GameMenu(this,design);
		Display.getDisplay(this).setCurrent(menu);
	}
	//----------------------------------------
	//command listeners
	//----------------------------------------
	public void commandAction(Command command, Displayable displayable) {
		//close application by user command
		if(command == exitCommand){
			// Only the exit command is handled; other commands are ignored.
			exitMidlet();
		}
	}
}
