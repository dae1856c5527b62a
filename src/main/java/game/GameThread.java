package game;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Battle screen: placing the boats on the own field
 * and shooting at the opponent's field.
 **/
public class GameThread extends GameCanvas implements Runnable {
	
	public LayerManager layerManager = null;
	
	public GameDesign design = null;
	
	/**
	 * Tasks animating the sea tiles
	 **/
	public TileAnimationTask seaTask   = null;
	public TileAnimationTask fonTask   = null;
	public Timer timer   = null;
	
	/**
	 * Current cursor: the boat being placed
	 * or the sight on the opponent's field
	 **/
	public Sprite cursor = null;
	
	/**
	 * Field the cursor currently moves on
	 **/
	public TiledLayer currentLa = null;
	
	/**
	 * Game loop thread
	 **/
	public Thread thread = null;
	
	/**
	 * Image used for the shot hit test
	 **/
	public Image seaImage = null;
	
	/**
	 * Size of a field cell in pixels
	 **/
	public int cellSize = 8;
	
	/**
	 * Number of layers before the boats are placed
	 **/
	public int initialSize;
	
	/**
	 * Number of layers including the placed boats
	 **/
	public int placedCount;
	
	/**
	 * Orientation of the boat being placed (0 - horizontal orientation; 1 - vertical orientation)
	 **/
	public int orientation;
	
	public String status = "\u041d\u0435\u0444\u0438\u0433\u0430";
	
	/**
	 * Own boats
	 **/
	public Vector sprites = new Vector();
	
	/**
	 * Remaining intact cells of each boat
	 **/
	public Hashtable spriteLengths = new Hashtable();
	
	/**
	 * false - boats are being placed,
	 * true - battle is going on
	 **/
	public boolean play = false;
	
	public boolean auto = false;
	
	public boolean rasstavil = false;
	
	public static final int YOUR_HOD = 0;
	public static final int FRIEND_HOD = 1;
	public static final String YOUR_HOD_STRING = "\u0412\u0430\u0448 \u0445\u043e\u0434";
	public static final String FRIEND_HOD_STRING = "\u0425\u043e\u0434 \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430";
	public int hod_status;
	
	public BlackTooth game = null;
	
	public int fourBoats = 1;	// remaining opponent's 4-cell boats
	public int threeBoats = 2;	// remaining opponent's 3-cell boats
	public int twoBoats = 3;	// remaining opponent's 2-cell boats
	public int oneBoat = 4;		// remaining opponent's 1-cell boats
	
	public boolean running = true;
	public boolean gameOver = false;
	
	/**
	 * Key states of the last frame: placing, turning and fire act once a press,
	 * not again on every frame while the key is held
	 **/
	public int lastKeys = 0;

	/**
	 * Fields are set up and the loop thread is started here, so the loop can begin before the
	 * constructor returns.
	 */
	public GameThread(BlackTooth game, GameDesign design, int hod_status){  
		// true suppresses key events for game keys, so all input is polled with getKeyStates() in
		// the loop.
		super(true);
		
		try {

			this.game = game;
			this.hod_status = hod_status;
			
			layerManager = new LayerManager();
			this.design = design;

			design.updateLayerManagerForBattleField(layerManager);
			
			// If this image cannot be loaded, the IOException skips the rest, and neither the
			// timers nor the game loop are started.
			seaImage = Image.createImage(getClass().getResourceAsStream("/sea.png"));
			
			// boat legend below the fields
			placeImage(design.getBoat4H(), design.getFirstSeaField().getX(), design.getFirstSeaField().getHeight());
			placeImage(design.getBoat3H(), design.getFirstSeaField().getX(), design.getFirstSeaField().getHeight() + 10);
			placeImage(design.getBoat2H(), design.getSecondSeaField().getX(), design.getSecondSeaField().getHeight() + 10);
			placeImage(design.get_boat(), design.getSecondSeaField().getX(), design.getSecondSeaField().getHeight());
			
			if(!auto) {
				// The first boat to place is the 4-cell horizontal one. It goes into sprites and
				// spriteLengths at once, so it counts as part of the own fleet.
				cursor = new Sprite(design.getBoat4H());
				cursor.setPosition(design.getFirstSeaField().getX(), design.getFirstSeaField().getY());
				cursor.setVisible(true);
				sprites.addElement(cursor);
				layerManager.insert(cursor, 0);
				orientation = 0;
				spriteLengths.put(cursor, new Integer(4));
				currentLa = design.getFirstSeaField();
			} else {
				placeInitialBoats(); 
				
				/**
				 * Sight on the opponent's field
				 **/
				cursor = design.getMushka();
				currentLa = design.getSecondSeaField();
				cursor.setPosition(currentLa.getX(), currentLa.getY());
				cursor.setVisible(true);
				layerManager.insert(cursor, 0);
				
				if(this.hod_status == YOUR_HOD)
					status = YOUR_HOD_STRING;
				else
					status = FRIEND_HOD_STRING;
				
				play = true;
			} 
			
			seaTask = new TileAnimationTask(this, design.getFirstSeaField(), design.SeaNoiseFirstSeaField, design.SeaNoiseseq001);
			fonTask = new TileAnimationTask(this, design.getGameFon(), design.SeaNoiseFonGameFon, design.SeaNoiseFonSequence);
			
			timer = new Timer(); 
			
			// A delay of 0 runs the first animation step at once.
			timer.scheduleAtFixedRate(seaTask, 0, design.SeaNoiseseq001Delay);
			timer.scheduleAtFixedRate(fonTask, 0, design.SeaNoiseFonSequenceDelay);
			
			// This is taken after the first cursor is inserted, so placedCount == initialSize
			// means the 4-cell boat is still being placed.
			initialSize = layerManager.getSize();
			placedCount = layerManager.getSize();
			
			thread = new Thread(this);
			thread.start();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The legend sprite is drawn 40 px below the given y.
	 */
	private void placeImage(Image boatImage, int x, int y) {
		Sprite image = new Sprite(boatImage);
		image.setPosition(x, y + 40);
		layerManager.insert(image, 0);
		image.setVisible(true);
	}

	private void placeInitialBoats() {
		try{
			placeBoat(design.getBoat4H(), cellSize,  cellSize*2,  new Integer(4));

			placeBoat(design.getBoat3H(),  cellSize*5,  0,  new Integer(3));
			placeBoat(design.getBoat3V(),  cellSize,  cellSize*6,  new Integer(3));

			placeBoat(design.getBoat2H(),  cellSize*7,  cellSize*5,  new Integer(2));
			placeBoat(design.getBoat2H(),  cellSize*4,  cellSize*4,  new Integer(2));
			placeBoat(design.getBoat2V(),  cellSize*8,  cellSize*2,  new Integer(2));

			placeBoat(design.get_boat(),	0,			0,  new Integer(1));
			placeBoat(design.get_boat(),  cellSize*9,  cellSize*9,  new Integer(1));
			placeBoat(design.get_boat(),  cellSize*8,  cellSize*7,  new Integer(1));
			placeBoat(design.get_boat(),  cellSize*5,  cellSize*8,  new Integer(1));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void placeBoat(Image boat, int i, int j, Integer boatSize) {
		try{
			cursor = new Sprite(boat);
			sprites.addElement(cursor);
			spriteLengths.put(cursor, boatSize);
			cursor.setPosition(design.getFirstSeaField().getX() + i, design.getFirstSeaField().getY() + j);
			layerManager.insert(cursor, 0);
			cursor.setVisible(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void run(){
		try{
			Graphics g = getGraphics();

			while(running){
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());

				if(!play)
				{
					updatePlacing();	//Method which processing and placing sprites
				}
				else
				{
					updatePlaying();
				}

				layerManager.paint(g, 0, 0);

				g.setColor(0);

				// status line and the numbers of remaining opponent's boats
				g.drawString(status,design.getFirstSeaField().getX(), (design.getSecondSeaField().getY() + design.getSecondSeaField().getWidth() + 10), (Graphics.TOP | Graphics.LEFT));
				// The counters sit 5 px above the legend rows, which are at field height +40 and
				// +50.
				g.drawString("-" + fourBoats, design.getFourBoatH().getWidth() + design.getFirstSeaField().getX() + 10, design.getFirstSeaField().getHeight() + 35 , Graphics.TOP | Graphics.LEFT);
				g.drawString("-" + threeBoats, design.getThreeBoatH().getWidth() + design.getFirstSeaField().getX() + 17, design.getFirstSeaField().getHeight() + 45 , Graphics.TOP | Graphics.LEFT);
				g.drawString("-" + twoBoats, design.getTwoBoatH().getWidth() + design.getSecondSeaField().getX() + 10, design.getSecondSeaField().getHeight() + 45 , Graphics.TOP | Graphics.LEFT);
				g.drawString("-" + oneBoat, design.getOneBoat().getWidth() + design.getSecondSeaField().getX() + 17, design.getSecondSeaField().getHeight() + 35 , Graphics.TOP | Graphics.LEFT);


				flushGraphics();

				// A 70 ms pause gives about 14 frames per second.
				Thread.sleep(70);	
			}
			// The loop ends only when running is cleared, which happens on fire after gameOver.
			game.stopGame();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Placing the own boats on the first field
	 **/
	private void updatePlacing(){
		try {
			//Movement of the ships on the playing field
			int flags = super.getKeyStates();
			boolean newPress = flags != lastKeys;
			lastKeys = flags;
			// move right
			if(flags == RIGHT_PRESSED){
				// A move is allowed only while the far edge is inside the field. Steps of cellSize
				// keep boats on the grid.
				if((cursor.getX() + cursor.getWidth()) < (currentLa.getX() + currentLa.getWidth()))
					cursor.setPosition(cursor.getX() + cellSize, cursor.getY());
			}
			// move left
			if(flags == LEFT_PRESSED){
				if(cursor.getX() > currentLa.getX())
					cursor.setPosition(cursor.getX() - cellSize, cursor.getY());
			}
			// move up
			if(flags == UP_PRESSED){
				if(cursor.getY() > currentLa.getY())
					cursor.setPosition(cursor.getX(), cursor.getY() - cellSize);
			}
			// move down
			if(flags == DOWN_PRESSED){
				if((cursor.getY() + cursor.getHeight()) < (currentLa.getY() + currentLa.getHeight()))
					cursor.setPosition(cursor.getX(), cursor.getY() + cellSize);
			}
		
			//Placing boats on the playing field
			if(flags == FIRE_PRESSED && newPress){
				if(!checkColisionOnInserting(cursor)){
					// placedCount counts accepted placements, for example with initialSize = N.
					// N+1 and N+2 get 3-cell cursors, N+3..N+5 get 2-cell ones, N+6..N+9 get
					// 1-cell ones, and N+10 means all ten boats are placed.
					placedCount++;
					// next boat: two 3-cell boats
					if(placedCount > initialSize && placedCount < (initialSize + 3))
						addCursor(design.getBoat3H(), new Integer(3));
					// next boat: three 2-cell boats
					if(placedCount >= (initialSize + 3) && placedCount < (initialSize + 6))
						addCursor(design.getBoat2H(), new Integer(2));
					// next boat: four 1-cell boats
					if(placedCount >= (initialSize + 6) && placedCount < (initialSize + 10))
						addCursor(design.get_boat(), new Integer(1));
					// all boats are placed
					if(placedCount == (initialSize + 10)){

						/**
						 * Sight on the opponent's field
						 **/
						cursor = design.getMushka();
						currentLa = design.getSecondSeaField();
						cursor.setPosition(currentLa.getX(), currentLa.getY());
						cursor.setVisible(true);
						layerManager.insert(cursor, 0);
						
						// The opponent is told we are ready before the sight becomes active.
						game.bluetoothLink.notifyReadPlay();
						
						play = true;
					}
				}
			}
			// rotating the boat being placed
			if(flags == GAME_D_PRESSED && newPress){
				// Only 4-, 3- and 2-cell boats rotate, and the rotated boat keeps its top-left corner.
				if(placedCount == initialSize){
					if (orientation == 0) 	// is horizontal
						rotateCursor(design.getBoat4V(), new Integer(4));
					else
						rotateCursor(design.getBoat4H(), new Integer(4));
				}

				if(placedCount > initialSize && placedCount < (initialSize+3)){
					if (orientation == 0) 	// is horizontal
						rotateCursor(design.getBoat3V(), new Integer(3));
					else
						rotateCursor(design.getBoat3H(), new Integer(3));
				}
				if(placedCount >= (initialSize+3) && placedCount < (initialSize+6)){
					if (orientation == 0) 	// is horizontal
						rotateCursor(design.getBoat2V(), new Integer(2));
					else
						rotateCursor(design.getBoat2H(), new Integer(2));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Battle: moving the sight and shooting
	 **/
	private void updatePlaying(){
		//Movement on the battlefield, using the keys of the cursor
		int flags = super.getKeyStates();
		boolean newPress = flags != lastKeys;
		lastKeys = flags;
		// move right
		if(flags == RIGHT_PRESSED){
			if((cursor.getX() + cursor.getWidth()) < (currentLa.getX() + currentLa.getWidth()))
				cursor.setPosition(cursor.getX() + cellSize, cursor.getY());
		}
		// move left
		if(flags == LEFT_PRESSED){
			if(cursor.getX() > currentLa.getX())
				cursor.setPosition(cursor.getX() - cellSize, cursor.getY());
		}
		// move up
		if(flags == UP_PRESSED){
			if(cursor.getY() > currentLa.getY())
				cursor.setPosition(cursor.getX(), cursor.getY() - cellSize);
		}
		// move down
		if(flags == DOWN_PRESSED){
			if((cursor.getY() + cursor.getHeight()) < (currentLa.getY() + currentLa.getHeight()))
				cursor.setPosition(cursor.getX(), cursor.getY() + cellSize);
		}
		
		if(flags == FIRE_PRESSED && newPress){
			try{
				// After the game ends, fire only stops the loop.
				if(gameOver) {
					running = false;
					return;
				}
				
				// A shot is sent only once rasstavil is set and it is our turn.
				if(rasstavil && hod_status == YOUR_HOD){
				
					// Pixel-level test: the sight must cover a non-empty tile of the second field.
					if(cursor.collidesWith(design.getSecondSeaField(), true)){
						
						// This converts to cell indices, for example sight at field x + 24 gives
						// column 3.
						int lndx = (cursor.getX() - currentLa.getX())/cellSize;
						int rndx = (cursor.getY() - currentLa.getY())/cellSize;
						
						// the cell has already been shot at
						if((currentLa.getCell(lndx, rndx) == 2) || (currentLa.getCell(lndx, rndx) == 3))
							return;
						
						// The turn passes before the shot is sent and comes back only when a reply
						// arrives, which can be before writeFriend returns.
						hod_status = FRIEND_HOD;
						status = "\u0416\u0434\u0435\u043c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442...";
						
						// Format: "shot x,y" with the sight's absolute pixel position.
						game.bluetoothLink.writeFriend("shot"+" "+cursor.getX()+","+cursor.getY());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the opponent's shot at the own field
	 **/
	public void makeShot(int x, int y){
		boolean hited = false;
		boolean killed = false;
		try{
			// x and y become offsets from currentLa's origin, which during battle is the second
			// field. The same offset is applied to the first field.
			x = x - currentLa.getX();
			y = y - currentLa.getY();
			
			int lndx = x/cellSize;
			int rndx = y/cellSize;
			
			// A frame of one cell is used as a probe against the own boats.
			Sprite dot = new Sprite(seaImage, cellSize, cellSize);
			dot.setPosition((x + design.getFirstSeaField().getX()), 
					(y + design.getFirstSeaField().getY()));
			
			
			//Search in the array of sprites, so we find a hit or not
			for(int i = 0; i < sprites.size(); i++){
				Sprite sprite = (Sprite)sprites.elementAt(i);
				
				// Bounding-box test: any boat whose rectangle covers the cell counts as hit.
				if(dot.collidesWith(sprite, false)){
					Sprite bah = new Sprite(design.getBah());
					bah.setPosition((x + design.getFirstSeaField().getX()), 
							(y + design.getFirstSeaField().getY()));
					bah.setVisible(true);
					layerManager.insert(bah, 0);
					
					// Each hit lowers that boat's remaining count, and it is sunk at 0.
					int spriteLength = ((Integer)spriteLengths.get(sprite)).intValue();
					spriteLength--;

					spriteLengths.put(sprite, new Integer(spriteLength));
					spriteLength = ((Integer)spriteLengths.get(sprite)).intValue();
					
					// the boat is sunk
					if(spriteLength == 0){
						markSurroundings(sprite);
						
						// Format: "clean width,height,x,y,col,row", with the size in cells, the
						// position in pixels and the shot cell.
						game.bluetoothLink.writeFriend("clean"+" "+
								(sprite.getWidth() / cellSize) +","+
								(sprite.getHeight() / cellSize) +","+
								sprite.getX() +","+
								sprite.getY() +","+
								lndx +","+
								rndx);
						
						Thread.sleep(300);
						killed = true;
					}
					hited = true;
					break;	
				}
			}
			//Miss
			if(!hited)
				design.getFirstSeaField().setCell(x/cellSize, y/cellSize, 5);
			
			// Only a miss gives the turn back. A hit or sink leaves it with the opponent.
			if(!hited){
				game.bluetoothLink.writeFriend("mimo"+" "+
						lndx +","+
						rndx);
				hod_status = YOUR_HOD; 
				status = YOUR_HOD_STRING;
			}
			// hit, but not sunk
			else if(hited && !killed)
				game.bluetoothLink.writeFriend("dead"+" "+
						(x/cellSize) +","+
						(y/cellSize));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Marks the cells around a sunk own boat
	 **/
	private void markSurroundings(Sprite sprite) {
		// Each cell of the boat gets its 8 neighbours marked as missed. Cells off the field are
		// dropped by markCell.
		try {
			
			int sizeX = sprite.getWidth() / cellSize;
			int sizeY = sprite.getHeight() / cellSize;
			int deltaX = sprite.getX() - design.getFirstSeaField().getX();
			int deltaY = sprite.getY() - design.getFirstSeaField().getY();
			int lndx = deltaX / cellSize;
			int rndx = deltaY / cellSize;

			for(int i = 0; i < sizeX; i++) {
				for(int j = 0; j < sizeY; j++) {
					// Top row of the 3x3 ring around cell (lndx+i, rndx+j).
					markCell(lndx + i - 1, rndx + j - 1);
					markCell(lndx + i,     rndx + j - 1);
					markCell(lndx + i + 1, rndx + j - 1);
					
					markCell(lndx + i - 1, rndx + j + 1);
					markCell(lndx + i,     rndx + j + 1);
					markCell(lndx + i + 1, rndx + j + 1);
					
					markCell(lndx + i - 1, rndx + j);
					markCell(lndx + i + 1, rndx + j);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setCell throws for indices off the field, for example column -1 next to a boat at column 0,
	 * and those cells are skipped.
	 */
	private void markCell(int x, int y) {
		try {
			// 5 - missed cell
			design.getFirstSeaField().setCell(x, y, 5);
		} catch (Exception e) {
			// cell outside the field
		}
	}

	/**
	 * Marks the cells around an opponent's sunk boat
	 **/
	public void cleanBattleMap(int sizeX, int sizeY, int x, int y) {
		try {
			int deltaX = x - design.getFirstSeaField().getX();
			int deltaY = y - design.getFirstSeaField().getY();
			// x and y are the opponent's pixel coordinates on his first field. They map to our
			// cells only if both first fields sit at the same screen position.
			int lndx = deltaX / cellSize;
			int rndx = deltaY / cellSize;

			for(int i = 0; i < sizeX; i++) {
				for(int j = 0; j < sizeY; j++) {
					setLayerCell(lndx + i - 1, rndx + j - 1, 2);
					setLayerCell(lndx + i,     rndx + j - 1, 2);
					setLayerCell(lndx + i + 1, rndx + j - 1, 2);

					setLayerCell(lndx + i - 1, rndx + j + 1, 2);
					setLayerCell(lndx + i,     rndx + j + 1, 2);
					setLayerCell(lndx + i + 1, rndx + j + 1, 2);

					setLayerCell(lndx + i - 1, rndx + j, 2);
					setLayerCell(lndx + i + 1, rndx + j, 2);
				}
			}
			
			// This runs after marking, so a win is detected in the same call.
			onShipSunk(sizeX, sizeY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cells holding 3 are kept, so only other cells become 2.
	 */
	private void setLayerCell(int i, int j, int k) {
		try {
			if(currentLa.getCell(i, j) != 3)
				currentLa.setCell(i, j, k);
		} catch (Exception e) {
			// cell outside the field
		}
	}

	/**
	 * This is called when the opponent reports our loss, and the next fire then ends the loop.
	 */
	public void youLooser() {
		try {
			cursor = design.getLooserScreen();
			cursor.setPosition(design.getFirstSeaField().getX() + design.getFirstSeaField().getWidth()/2, design.getFirstSeaField().getY() + 10);
			layerManager.insert(cursor, 0);
			gameOver = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}

	/**
	 * Decrements the counter of the sunk boat's type
	 * and ends the game when no opponent's boats are left
	 **/
	private void onShipSunk(int sizeX, int sizeY) {
		try {
			// Integer division gives the length: 4x1 gives 4/1 = 4, and 1x4 gives 4/1 = 4 from the
			// other side. 1x1 is the only size where both are 1. A zero size throws and leaves all
			// counters unchanged.
			if((sizeX/sizeY == 4) || (sizeY/sizeX == 4))
				fourBoats--;

			if((sizeX/sizeY == 3) || (sizeY/sizeX == 3))
				threeBoats--;

			if((sizeX/sizeY == 2) || (sizeY/sizeX == 2))
				twoBoats--;

			if((sizeX/sizeY == 1) && (sizeY/sizeX == 1))
				oneBoat--;
			
			// After the last sink the opponent gets "you_looser".
			if(oneBoat == 0 && twoBoats == 0 && threeBoats == 0 && fourBoats == 0){
				cursor = design.getWinnerScreen();
				cursor.setPosition(design.getFirstSeaField().getX() + design.getFirstSeaField().getWidth()/2, design.getFirstSeaField().getY() + 10);
				layerManager.insert(cursor, 0);
				gameOver = true;
				game.bluetoothLink.writeFriend("you_looser");
			}
		
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method for check colisions on inserting image on the field
	 **/
	public boolean checkColisionOnInserting(Sprite cursor){
		//Save previous position of the cursor
		int cursorX = cursor.getX();
		int cursorY = cursor.getY();

		for(int i = 0; i < sprites.size(); i++){
			Sprite sprite = (Sprite)sprites.elementAt(i);
			if(cursor != sprite){
				if (cursor.collidesWith(sprite, false)){
					return true;
				}else{
					// The cursor is also tried one cell away in all 8 directions, so a boat may
					// not touch another even at a corner. The position is restored after each try.
					cursor.setPosition(cursorX + cellSize, cursorY);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position

					cursor.setPosition(cursorX - cellSize, cursorY);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position

					cursor.setPosition(cursorX, cursorY - cellSize);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position

					cursor.setPosition(cursorX, cursorY + cellSize);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position
					
					
					
					
					cursor.setPosition(cursorX - cellSize, cursorY - cellSize);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position
					
					cursor.setPosition(cursorX + cellSize, cursorY - cellSize);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position
					
					
					cursor.setPosition(cursorX - cellSize, cursorY + cellSize);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position
					
					cursor.setPosition(cursorX + cellSize, cursorY + cellSize);
					if(collidesAfterMove(cursor, sprite, cursorX, cursorY)) return true;
					cursor.setPosition(cursorX, cursorY);		//return to current position
					
					
				}
			} 
		}
		return false;
	}

	/**
	 * This puts the cursor back before reporting a collision, so the caller may return at once.
	 */
	private static boolean collidesAfterMove(Sprite cursor, Sprite sprite, int cursorX, int cursorY) {
		if(cursor.collidesWith(sprite, false)){
			  cursor.setPosition(cursorX, cursorY);
			  return true;
		}
		else
			return false;
	}
	
	/**
	 * The rotated sprite is tried at the same corner first. The swap is refused if it would stick
	 * out right or below the field.
	 */
	private void rotateCursor(Image image, Integer length){
		//******* Update the position of the sprite
		int x = cursor.getX();
		int y = cursor.getY();

		//Check that the rotated boat stays inside the field
		Sprite rotated = new Sprite(image);
		rotated.setPosition(x, y);

		if((rotated.getX() + rotated.getWidth()) > (currentLa.getX() + currentLa.getWidth()))
			return;
		if((rotated.getY() + rotated.getHeight()) > (currentLa.getY() + currentLa.getHeight()))
			return;
		
		try{
			// The old cursor is removed from all three places, so it leaves no boat behind.
			sprites.removeElement(cursor);
			spriteLengths.remove(cursor);
			layerManager.remove(cursor);
			cursor = new Sprite(image);
			sprites.addElement(cursor);
			spriteLengths.put(cursor, length);
			cursor.setPosition(x, y);
			layerManager.insert(cursor, 0);
			cursor.setVisible(true);
			if (orientation == 0) {
				orientation = 1;
			}
			else {
				orientation = 0;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each new boat starts at the field's top-left corner and horizontal.
	 */
	private void addCursor(Image image, Integer length){
		try{
			cursor = new Sprite(image);
			sprites.addElement(cursor);
			spriteLengths.put(cursor, length);
			cursor.setPosition(design.getFirstSeaField().getX(), design.getFirstSeaField().getY());
			layerManager.insert(cursor, 0);
			orientation = 0;
			cursor.setVisible(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This runs on the Timer thread, not the game loop thread, stepping one animated tile through
	 * a sequence.
	 */
	public static class TileAnimationTask extends TimerTask {

		private TiledLayer delegate_layer;
	    private int tile_index;
	    private int[] seq_animatedTile;
	    private int animatedTileIndex = 0; 
	    
		public TileAnimationTask(GameThread 
				gameThread,								// parent
				TiledLayer layer,						// animated layer
				int tileIndex,							// index of the animated tile
				int [] sequence
			){
			
			delegate_layer = layer;
			tile_index 	 = tileIndex;
			seq_animatedTile 	= sequence;
		}

		public void run() {
			
		    delegate_layer.setAnimatedTile(tile_index, seq_animatedTile[animatedTileIndex]);
		    // The index wraps to 0 after the last entry, so the sequence repeats.
		    if (animatedTileIndex+1 < seq_animatedTile.length)
		    	++animatedTileIndex;
		    else
		    	animatedTileIndex = 0;
		}

	}

}
