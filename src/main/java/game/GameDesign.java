/*
 * Builds the lcdui images, sprites and tiled layers of the game's screens and adds them to a
 * caller's LayerManager for the menu, help, credits and battle screens. All images pass through
 * one cache keyed by resource path, so every sprite and layer made from the same resource shares
 * one Image. Sprites and layers are kept in fields, so positions or cells that callers change stay
 * changed whenever a screen is rebuilt. The animated tile indexes in the public fields are valid
 * only after the matching battle-field getter has run.
 */
package game;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Game design holder: every getter creates its image, sprite or tiled layer on the first call
 * and keeps it. The pictures in the resources are blank placeholders of one flat colour.
 */
public class GameDesign {
	//--------------------------
	//sea animation
	//--------------------------
	public int SeaNoiseFirstSeaField; //animated tile of the own field
	/**
	 * Holds the negative index returned by createAnimatedTile, and is 0 until getGameFon has run.
	 */
	public int SeaNoiseFonGameFon; //animated tile of the background
	/**
	 * Only the first entry is read here, as the starting static tile of the animated tile; the
	 * indexes count 8x8 tiles of sea.png, while the second sequence counts tiles of fon.png.
	 */
	public int[] SeaNoiseseq001 = {1, 4}; //sea tiles of the own field
	public int[] SeaNoiseFonSequence = {1, 2}; //tiles of the background
	public int SeaNoiseseq001Delay = 400; //ms
	public int SeaNoiseFonSequenceDelay = 600; //ms
	//--------------------------
	//layout: fields of 10x10 cells of 8 px side by side on the 176x176 game canvas
	//--------------------------
	private static final int CELL = 8;
	private static final int CELLS = 10;
	/**
	 * Both sea fields share this top offset; the first starts at x 4 and the second at 4 + 10 * 8
	 * + 8 = 92, so an 80 px field is followed by an 8 px gap.
	 */
	private static final int FIELD_Y = 4;
	//--------------------------
	//resources
	//--------------------------
	private Hashtable images = new Hashtable(); //loaded images by name
	private Sprite cursor_but, server_but, client_but, help_but, sozdateli_but, exit_but;
	private Sprite creatores, helper;
	private TiledLayer firstSeaField, secondSeaField, gameFon;
	private Sprite mushka, looserScreen, winnerScreen;
	private Sprite fourBoatH, threeBoatH, twoBoatH, oneBoat;

	/**
	 * On a miss the image is loaded from the resource path and stored. If createImage throws
	 * IOException, nothing is stored, so the next call tries again.
	 */
	private Image getImage(String name) throws IOException {
		Image image = (Image)images.get(name);
		if(image == null){
			image = Image.createImage(name);
			images.put(name, image);
		}
		return image;
	}
	/**
	 * The sprite has a single frame that is the whole image, with its top-left corner at (x, y).
	 */
	private Sprite createSprite(String name, int x, int y) throws IOException {
		Sprite sprite = new Sprite(getImage(name));
		sprite.setPosition(x, y);
		sprite.setVisible(true);
		return sprite;
	}
	/**
	 * A field of 10x10 cells of sea (tile 1)
	 */
	private TiledLayer createSeaField(int x) throws IOException {
		// The image is cut into 8x8 tiles. Filling with 1, the first tile, is needed because cell
		// value 0 means an empty cell.
		TiledLayer field = new TiledLayer(CELLS, CELLS, getImage("/sea.png"), CELL, CELL);
		field.fillCells(0, 0, CELLS, CELLS, 1);
		field.setPosition(x, FIELD_Y);
		return field;
	}
	//----------------------------------------
	//main menu: buttons stacked top to bottom
	//----------------------------------------
	public void updateLayerManagerForMenuScreen(LayerManager lm) throws IOException {
		lm.append(getServer_but());
		lm.append(getClient_but());
		lm.append(getHelp_but());
		lm.append(getSozdateli_but());
		lm.append(getExit_but());
	}
	public Sprite getCursor_but() throws IOException {
		if(cursor_but == null)
			cursor_but = createSprite("/cursor.png", 28, 20);
		return cursor_but;
	}
	public Sprite getServer_but() throws IOException {
		if(server_but == null)
			server_but = createSprite("/server.png", 28, 20);
		return server_but;
	}
	public Sprite getClient_but() throws IOException {
		if(client_but == null)
			client_but = createSprite("/client.png", 28, 60);
		return client_but;
	}
	public Sprite getHelp_but() throws IOException {
		if(help_but == null)
			help_but = createSprite("/help.png", 28, 100);
		return help_but;
	}
	public Sprite getSozdateli_but() throws IOException {
		if(sozdateli_but == null)
			sozdateli_but = createSprite("/sozdateli.png", 28, 140);
		return sozdateli_but;
	}
	public Sprite getExit_but() throws IOException {
		if(exit_but == null)
			exit_but = createSprite("/exit.png", 28, 180);
		return exit_but;
	}
	//----------------------------------------
	//credits and help
	//----------------------------------------
	public void updateLayerManagerForCreatores(LayerManager lm) throws IOException {
		if(creatores == null)
			creatores = createSprite("/creators.png", 0, 0);
		// When the layer is already in the manager, append removes it first, so calling this twice
		// does not add it twice.
		lm.append(creatores);
	}
	public void updateLayerManagerForHelpCanva(LayerManager lm) throws IOException {
		if(helper == null)
			helper = createSprite("/helper.png", 0, 0);
		lm.append(helper);
	}
	//----------------------------------------
	//battle field
	//----------------------------------------
	public void updateLayerManagerForBattleField(LayerManager lm) throws IOException {
		// The fields are appended before the background, so they are drawn over it.
		lm.append(getFirstSeaField());
		lm.append(getSecondSeaField());
		lm.append(getGameFon());
	}
	public TiledLayer getFirstSeaField() throws IOException {
		if(firstSeaField == null){
			firstSeaField = createSeaField(4);
			SeaNoiseFirstSeaField = firstSeaField.createAnimatedTile(SeaNoiseseq001[0]);
			// Every cell is refilled with the animated tile, so changing that tile's static tile
			// changes the whole field at once. The second field keeps plain tile 1.
			firstSeaField.fillCells(0, 0, CELLS, CELLS, SeaNoiseFirstSeaField);
		}
		return firstSeaField;
	}
	public TiledLayer getSecondSeaField() throws IOException {
		if(secondSeaField == null)
			secondSeaField = createSeaField(4 + CELLS * CELL + 8);
		return secondSeaField;
	}
	public TiledLayer getGameFon() throws IOException {
		if(gameFon == null){
			// 22 cells of 8 px make 176 px each way, enough to cover the canvas.
			gameFon = new TiledLayer(22, 22, getImage("/fon.png"), CELL, CELL);
			SeaNoiseFonGameFon = gameFon.createAnimatedTile(SeaNoiseFonSequence[0]);
			gameFon.fillCells(0, 0, 22, 22, SeaNoiseFonGameFon);
		}
		return gameFon;
	}
	public Image getBoat4H() throws IOException {
		// The boat images are not kept in fields of their own; repeated calls return the cached
		// Image.
		return getImage("/boat4h.png");
	}
	public Image getBoat4V() throws IOException {
		return getImage("/boat4v.png");
	}
	public Image getBoat3H() throws IOException {
		return getImage("/boat3h.png");
	}
	public Image getBoat3V() throws IOException {
		return getImage("/boat3v.png");
	}
	public Image getBoat2H() throws IOException {
		return getImage("/boat2h.png");
	}
	public Image getBoat2V() throws IOException {
		return getImage("/boat2v.png");
	}
	public Image get_boat() throws IOException {
		return getImage("/boat.png");
	}
	public Image getBah() throws IOException {
		return getImage("/bah.png");
	}
	public Sprite getMushka() throws IOException {
		if(mushka == null)
			mushka = createSprite("/mushka.png", 0, 0);
		return mushka;
	}
	public Sprite getLooserScreen() throws IOException {
		// Both end screens start at the origin, like the full-screen credits and help sprites.
		if(looserScreen == null)
			looserScreen = createSprite("/looser.png", 0, 0);
		return looserScreen;
	}
	public Sprite getWinnerScreen() throws IOException {
		if(winnerScreen == null)
			winnerScreen = createSprite("/winner.png", 0, 0);
		return winnerScreen;
	}
	//legend boats
	public Sprite getFourBoatH() throws IOException {
		if(fourBoatH == null)
			fourBoatH = new Sprite(getBoat4H());
		return fourBoatH;
	}
	public Sprite getThreeBoatH() throws IOException {
		if(threeBoatH == null)
			threeBoatH = new Sprite(getBoat3H());
		return threeBoatH;
	}
	public Sprite getTwoBoatH() throws IOException {
		if(twoBoatH == null)
			twoBoatH = new Sprite(getBoat2H());
		return twoBoatH;
	}
	public Sprite getOneBoat() throws IOException {
		if(oneBoat == null)
			oneBoat = new Sprite(get_boat());
		return oneBoat;
	}
}
