package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

/**
 * Разработчики и авторы игры
 * 
 */
public class Credits extends GameCanvas implements Runnable {
	//--------------------------
	//attrs
	//--------------------------
	public boolean running = true; //working flag
	//graphics
	public LayerManager layers = null; //основной слоев
	public Thread thread = null; //основной поток
	//midp
	public BlackTooth btBlackTooth = null; //маю мидлет
	//------------------------------------
	//constructor
	//------------------------------------
	public Credits(BlackTooth midulet,GameDesign design){
		// true suppresses key events, so keys are polled with getKeyStates in the loop.
		super(true);
		try {
			setFullScreenMode(true);
			btBlackTooth = midulet;
			//Заставка
			layers = new LayerManager();//создаем слоед
			design.updateLayerManagerForCreatores(layers);//добавляем слои
			thread = new Thread(this); //ну и там дела с поточками
			thread.start();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	//----------------------------------------
	//Core methods
	//----------------------------------------
	/**
	 * Потоковый метод
	 */
	public void run() {
		try {
		    // Получение контекста отображения
		    //from GameCanvas API
		    Graphics g = getGraphics();
			// Redraws about every 15 ms until FIRE stops the loop.
			while (running){
				// Очистка фона и отрисовка слоев
				g.setColor(0xFFFFFF);
			    g.fillRect(0, 0, getWidth(), getHeight());
			    initKeys();
				layers.paint(g, 0, 0);
				//from GameCanvas API
			    flushGraphics();
			    Thread.sleep(15);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	//----------------------------------------
	//Buttons
	public void initKeys(){
		int keyState = getKeyStates();// считываем клавиатуру
        // Exact equality: FIRE counts only when no other key is held with it.
        if(keyState == FIRE_PRESSED){
        	// Ends this loop before switching, so this canvas's thread stops.
        	this.running = false;
			btBlackTooth.showMainScreen();
        }
	}
}
