/*
 * Draws the main menu and lets the user choose among five buttons with the keys. The constructor
 * takes the layers and button sprites from GameDesign and puts a cursor sprite on the first
 * button. Its own thread then loops every 50 ms: it clears the screen, polls the keys, paints the
 * layers and flushes. UP and DOWN move selected between 0 and 4 and put the cursor on that button.
 * FIRE stops the loop and hands control to the matching BlackTooth method.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main menu
 * 
 */
public class GameMenu extends GameCanvas implements Runnable {
	
	//--------------------------
	//attrs
	//--------------------------
	public boolean running = true; //working flag
	//graphics
	public LayerManager layers = null; //main layer
	public Thread thread = null; //main thread
	//midp
	public BlackTooth btBlackTooth = null; //my midlet
	/**
	 * Ranges over 0 to 4: server, client, help, credits, exit. The same order is used by
	 * moveCursor and activate.
	 */
	public int selected = 0; //current selected element
	public Sprite cursor = null; //main cursor
	public Sprite serverButton = null;
	public Sprite clientButton = null;
	public Sprite helpButton = null;
	public Sprite creditsButton = null;
	public Sprite exitButton = null;
	//------------------------------------
	//constructor
	//------------------------------------
	public GameMenu(BlackTooth midulet,GameDesign design){
		super(true);
		try {
			setFullScreenMode(true);
			btBlackTooth = midulet;
			//menu
			layers = new LayerManager();
			design.updateLayerManagerForMenuScreen(layers);
			cursor = design.getCursor_but();
			serverButton = design.getServer_but();
			clientButton = design.getClient_but();
			helpButton = design.getHelp_but();
			creditsButton = design.getSozdateli_but();
			exitButton = design.getExit_but();
		    //определяем начальную позицию курсора
		    cursor.setPosition(serverButton.getX(), serverButton.getY());
			// Index 0 is the top of the LayerManager, so the cursor is drawn over the buttons.
			layers.insert(cursor, 0);
			cursor.setVisible(true);
			//init thread
			thread = new Thread(this);
			thread.start();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	//----------------------------------------
	//Core methods
	//----------------------------------------
	public void run() {
		try {
		    // Получение контекста отображения from GameCanvas API
		    Graphics g = getGraphics();
			while (running){
				// paint and check keys
				g.setColor(0xFFFFFF);
			    g.fillRect(0, 0, getWidth(), getHeight());
			    initKeys();
				layers.paint(g, 0, 0);
				//show data and flush graphics from GameCanvas API
			    flushGraphics();
			    // This sleep also sets how fast a held key repeats: one cursor step per 50 ms
			    // frame.
			    Thread.sleep(50);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	//----------------------------------------
	//Buttons
	//----------------------------------------
	public void initKeys(){
		int keyState = getKeyStates();// считываем клавиатуру
        // The key state is compared with ==, so pressing two keys at once, for example UP with
        // FIRE, matches none of the cases.
        if(keyState == GameCanvas.UP_PRESSED){
        	// There is no wrap-around: UP does nothing at 0, and DOWN does nothing at 4.
        	if((selected-1) < 0){
        	    return;
        	}
            selected--;
    	    moveCursor(selected);
        }
        if(keyState == GameCanvas.DOWN_PRESSED){
            if((selected+1) > 4){
            	return;
            }
            selected++;
    	    moveCursor(selected);
        }
        if(keyState == GameCanvas.FIRE_PRESSED){
        	activate();
        }        
	}
	private void moveCursor(int current){
		switch(current){
			case 0:cursor.setPosition(serverButton.getX(), serverButton.getY());break;
			case 1:cursor.setPosition(clientButton.getX(), clientButton.getY());break;
			case 2:cursor.setPosition(helpButton.getX(), helpButton.getY());break;
			case 3:cursor.setPosition(creditsButton.getX(), creditsButton.getY());break;
			case 4:cursor.setPosition(exitButton.getX(), exitButton.getY());break;
		}
	}
	private void activate(){
		switch(selected){
		    // The loop is stopped before the next screen opens, so this menu's thread ends;
		    // BlackTooth builds a new menu when it needs one.
		    case 0:this.running = false;btBlackTooth.startServerGame();break; //server
		    case 1:this.running = false;btBlackTooth.startClientLooker();break; //client
			case 2:this.running = false;btBlackTooth.showHelper();break; //help
		    case 3:this.running = false;btBlackTooth.showCredits();break; //developers
			case 4:this.running = false;btBlackTooth.exitMidlet();break; //exit
		}
	}
}
