/*
 * Shows a full-screen help screen whose own thread repaints the layers from the design about every
 * 15 ms and polls the keys, until fire ends the loop and returns to the main screen.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public class HelpCanvas extends GameCanvas implements Runnable {

public boolean running = true;
	
	public LayerManager layerManager = null;
	
	public Thread thread = null;
	
	public BlackTooth game = null;
	
	public HelpCanvas(BlackTooth game, GameDesign design){  
		
		super(true);
		
		try{
			this.setFullScreenMode(true);
			
			this.game = game;
			
			layerManager = new LayerManager();
			
			// If this throws IOException, the thread below is never started.
			design.updateLayerManagerForHelpCanva(layerManager);
			
			thread = new Thread(this);
			thread.start();
			
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public void run(){
		try{
			Graphics g = getGraphics();

			while(running){

				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());

				initKeys();	
				
				layerManager.paint(g, 0, 0);

				flushGraphics();

				Thread.sleep(15);	
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initKeys(){
		int flags = super.getKeyStates();

			// fire returns to the main screen
			if(flags == FIRE_PRESSED){
				// The loop still paints and flushes this frame before it ends.
				running = false;
				game.showMainScreen();
			}
	}
}
