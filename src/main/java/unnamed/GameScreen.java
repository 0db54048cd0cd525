/*
 * Runs a J2ME strategy game on a canvas: a thread started in initGame loops in run(), calling
 * step() about every 20 ms to advance the world and then repainting through paint(). The key and
 * pointer handlers move a map cursor, set scroll flags, drive the menu and issue commands to the
 * selected object. The mode field (plus menuMode) decides what step, paint and the handlers do.
 * Units, structures, enemies, ore fields, shots and explosions live in shared Vectors. loadLevel
 * or loadGame fills these lists, step updates them and resolves hits, and paint draws them in
 * layers. initGame must run before any level or menu use, because it creates the toolbar that
 * clearWorld and paint rely on.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calravik.CalraVikMIDlet;

/**
 * Runnable so that run() can serve as the game loop; initGame starts the thread and stopThread
 * ends the loop.
 */
public class GameScreen implements Runnable
{
	// possible modes of the game
	private static final int LOADING = 0;
	/**
	 * STARTUP waits for the first key or tap to open the main menu. GAME_LOADING shows the loading
	 * text while a level or save is read. LOST is entered two seconds after the leader dies. MENU
	 * is set by pause and by the in-game menu keys. The value -1 is also used as "no mode" while
	 * the main menu is up.
	 */
	private static final int GAME_LOADING = 1;
	private static final int GAME = 2;
	private static final int MENU = 3;
	private static final int LOST = 4;
	private static final int STARTUP = 5;

	// scroll direction flags
	private static final int VIEW_LEFT = 1;
	/**
	 * These are single bits, so two direction keys held at once combine in view and scroll
	 * diagonally.
	 */
	private static final int VIEW_RIGHT = 2;
	private static final int VIEW_UP = 4;
	private static final int VIEW_DOWN = 8;

	/**
	 * Milliseconds a non-modal hint stays up; step compares it with the time stored in lastHint.
	 */
	private static final int HINT_DELAY = 2500;

	private CalraVikMIDlet midlet;
	public Canvas canvas;
	/**
	 * run loops only while this field equals the running thread, so stopThread (setting null) ends
	 * the loop; volatile makes that write visible to the loop thread.
	 */
	private volatile Thread thread;

	public Menu menu;
	/**
	 * While true, direction and fire keys drive the menu or dialog instead of the map, and paint
	 * draws the intro background.
	 */
	private boolean menuMode;
	private TextPanel dialog;
	private AudioPlayer sound=null;

	public GameMap map;
	public Vector units,enemyUnits,structures,enemyStructures,oreFields,projectiles,missiles,explosions;
	public UnitBar toolbar;
	public Scheduler enemyPathfinder,pathfinder;
	public String [] texts;

	/**
	 * OR of the VIEW_* bits for directions currently held; also used by step to scroll an open
	 * dialog.
	 */
	private int view;
	/**
	 * Millisecond timestamps: lastFrame paces frames at over 20 ms, lastFlash refreshes the
	 * backlight once a second, lastAnim moves the cursor at most every 10 ms.
	 */
	private long lastFrame,lastFlash,lastAnim;
	// crosshair size
	private int stepX=15,stepY=11;

	private boolean minimap,soundOn,lightsOn,vibrationOn;
	/**
	 * lastState holds the mode to switch to once the two-second timer expires.
	 */
	private int mode,lastState;
	/**
	 * Nonzero means a delayed transition (lost game or next level) started at this time; step
	 * clears it after 2000 ms.
	 */
	private long timer;
	/**
	 * levels is the number of sections in the current world's map file; when level passes it,
	 * world advances.
	 */
	private int levels,world,level;
	private String caption, description;
	/**
	 * Set when a level is cleared; the next level loads once timer is zero and no hint is showing.
	 */
	private boolean wavePending;
	private String hintText;
	/**
	 * A modal hint waits for confirm or cancel and is never timed out; a non-modal one disappears
	 * after HINT_DELAY.
	 */
	private boolean hint,modal;
	/**
	 * The toolbar command held while a modal confirmation hint is waiting for its answer.
	 */
	private int choice;
	private long lastHint;
	/**
	 * Ensures the level description panel is opened only once per level.
	 */
	private boolean dialogShown;
	// position of the confirm button of a modal hint
	private int hintX=0,hintY=0;
	/**
	 * lastX and lastY are the cursor in map pixels; mapX and mapY are the point handed to
	 * map.scrollTo.
	 */
	private int mapX,mapY,lastX,lastY;
	/**
	 * scrollDistance counts pixels moved since scrolling started; scrollSpeed is derived from it
	 * to accelerate scrolling.
	 */
	private int scrollDistance,scrollSpeed;
	private boolean pointerDown;

	/**
	 * The player's selectable unit or structure receiving commands, or null.
	 */
	private Unit selection;
	public int money;
	/**
	 * The last five key codes, oldest at index 0, checked for the 1298 key sequence.
	 */
	private int[] pressedMap=new int[5];

	private Image currentLogo;
	/**
	 * Asks paint for a full redraw of logo, background or menu; paint clears it after drawing.
	 */
	private boolean isRepaint;
	private int logoBackground;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Leaves mode at -1 until initGame runs. Loads GameUtil resources and audio (sound stays null
	 * if AudioPlayer.create gives none), and reads game.txt into texts, which the class indexes by
	 * number for labels and messages. The toolbar is not created here.
	 */
	public GameScreen(CalraVikMIDlet current)
	{
		midlet=current;
		this.canvas=current.canvas;
		mode=-1;
		lastState=-1;
		view=0;
		minimap=false;
		selection=null;

		scrollDistance=0;scrollSpeed=0;
		currentLogo=null;
		timer=0;
		lastFlash=0;pointerDown=false;lastHint=0;
		hint=false;hintText="";dialogShown=false;

		menuMode=false;
		map=null;
		units=new Vector();
		enemyUnits=new Vector();
		structures=new Vector();enemyStructures=new Vector();
		oreFields=new Vector();missiles=new Vector();projectiles=new Vector();
		explosions=new Vector();

		wavePending=false;
		soundOn=true;
		lightsOn=true;
		vibrationOn=true;

		GameUtil.init(current.getClass());
		sound=AudioPlayer.create();
		if (sound!=null) sound.init(current.getClass());
		texts=GameUtil.readLines("game.txt");
	}

	/**
	 * Empties every object list, drops both schedulers and the selection. toolbar must already
	 * exist, so this is only valid after initGame.
	 */
	private void clearWorld()
	{
		if (map!=null) map.reset(true);
		units.removeAllElements();
		enemyUnits.removeAllElements();
		structures.removeAllElements();
		enemyStructures.removeAllElements();
		oreFields.removeAllElements();
		missiles.removeAllElements();
		projectiles.removeAllElements();
		explosions.removeAllElements();
		enemyPathfinder=null;
		pathfinder=null;
		
		selection=null;
		toolbar.setUnit(null);
		System.gc();
	}

	/**
	 * On first use creates the map at canvas size minus the 18 px toolbar, with size 5 on screens
	 * taller than 80 px and 3 otherwise. Later calls clear the world instead. Fresh schedulers are
	 * built every time.
	 */
	private void initMap()
	{
		if (map!=null)
			clearWorld();
		else
		{
			int size=(canvas.getHeight()>80) ? 5 : 3;
			map=new GameMap(this,midlet.canvas.getWidth(),midlet.canvas.getHeight()-18,size,size);
		}

		enemyPathfinder=new Scheduler(map);
		pathfinder=new Scheduler(map);
	}

	private void loadLevel(int world, int level)
	{
		// GAME_LOADING plus a forced repaint puts the loading text on screen before the blocking
		// resource reads below.
		mode=GAME_LOADING;
		canvas.repaint();
		canvas.serviceRepaints();
		clearWorld();

		initMap();

		// Each world has its own files; for example, world 2 reads map_2.tae and map_2.txt.
		byte[] data=GameUtil.readResource("map_"+world+".tae");
		map.readMap(data,0);
		map.applyNames("map_"+world+".txt");
		// Number of sections in this world file; step moves to the next world once level exceeds
		// it.
		levels=map.getObjectCount();

		data=null;
		System.gc();

		SectionLoader section=map.getObject(level);

		money=section.money;
		caption=section.name;
		description=section.label;

		// Kind decides the list: 0..7 go to structures (5 to oreFields), 100 to enemyUnits, 101..104 to
		// units; other kinds are dropped.
		for (int i=section.itemCount()-1;i>=0;i--)
		{
			Unit entry=section.getItem(i);
			switch(entry.kind)
			{
			case 0:
				// the leader also sets the cursor and the view position
				lastX=entry.posX;
				lastY=entry.posY;
				mapX=lastX;
				mapY=lastY;
				// Keeps the initial view centre at least half a view from the right and bottom map
				// edges; for example, pixelWidth 400 and viewWidth 176 clamp a leader at x 350 to
				// mapX 311.
				if (mapX>map.pixelWidth-map.viewWidth/2)
					mapX=map.pixelWidth-map.viewWidth/2-1;
				if (mapY>map.pixelHeight-map.viewHeight/2)
					mapY=map.pixelHeight-map.viewHeight/2-1;
				map.scrollTo(mapX,mapY);
				// falls through
			case 1:
			case 2:
			case 4:
			case 6:
			case 7:
				// Every kind routed here is cast to Infantry so its enemy flag can pick the own or
				// enemy list.
				if (((Infantry)entry).enemy)
					enemyStructures.addElement(entry);
				else
					structures.addElement(entry);
				break;
			case 5:
				oreFields.addElement(entry);
				break;
			case 100:
				enemyUnits.addElement(entry);
				break;
			case 101:
			case 102:
			case 103:
			case 104:
				units.addElement(entry);
				break;
			}
		}

		// Each own unit uncovers a radius of 2 around itself.
		for (int i=units.size()-1;i>=0;i--)
		{
			Building obj=(Building)units.elementAt(i);
			map.revealAround(obj.posX,obj.posY,2);
		}
		for (int i=structures.size()-1;i>=0;i--)
		{
			Infantry obj=(Infantry)structures.elementAt(i);
			// Structures mark map cells sized from their width in half tiles.
			map.revealAround(obj.posX,obj.posY,obj.width/GameUtil.halfTileWidth*2);
			// Placed structures call setBlocked with false, while destroyed or removed ones call
			// it with true.
			map.setBlocked(obj,false);
		}
		for (int i=enemyStructures.size()-1;i>=0;i--)
		{
			Infantry obj=(Infantry)enemyStructures.elementAt(i);
			map.setBlocked(obj,false);
		}
		// Wall pieces are shaped only after all structures are listed, because each shape depends
		// on its neighbours.
		updateWallShapes(structures);
		updateWallShapes(enemyStructures);

		map.reset(false);
		mode=GAME;
		wavePending=false;
		dialogShown=false;
		view=0;
		// Runs after the reveals so every object's inSight matches the uncovered map.
		updateAllVisibility();

		// Shows the section name as a timed hint; once it expires, step opens the description
		// panel because dialogShown was reset.
		showHint(section.name, false);
	}

	/**
	 * Each start or stop resets distance and speed, so scrolling accelerates again from 3 px per
	 * tick.
	 */
	private void startScroll(int direction) {view|=direction;scrollDistance=0;scrollSpeed=0;}
	/**
	 * Only clears a direction that is set; XOR would otherwise turn an unset bit on.
	 */
	private void stopScroll(int direction) {if ((view&direction)>0) {view^=direction;scrollDistance=0;scrollSpeed=0;}}

	/**Draws a frame with a message <code>text</code> to the specified
	* <code>graphics</code> context.
	* @param graphics graphics to draw to
	* @param text text to display
	* @param modal should the frame contain the two button labels
	*/
	public void drawHint(Graphics graphics, String text, boolean modal)
	{
		// Modal boxes are at least wide enough for both button labels plus 5 px; for example, text
		// 40 px wide with labels totalling 60 px gives 65, and the box is 65+16=81 px wide.
		int width=(modal&&font.stringWidth(text)<font.stringWidth(texts[20]+texts[21])+5) ? font.stringWidth(texts[20]+texts[21])+5 : font.stringWidth(text);
		int textWidth=width+16;
		// One text line, plus 25 px for the button row when modal or 10 px otherwise.
		int textHeight=font.getHeight()+(modal ? 25 : 10);
		int x=(canvas.getWidth()-textWidth)/2;
		int y=(canvas.getHeight()-textHeight)/2-8;

		TextPanel.drawRoundBox(graphics, x, y, textWidth, textHeight, 0xCB0000);
		graphics.setFont(font);

		// The text is drawn twice, black 1 px right and down as a shadow, then white on top.
		graphics.setColor(0x000000);
		graphics.drawString(text,x+10,y+7,Graphics.LEFT|Graphics.TOP);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text,x+9,y+6,Graphics.LEFT|Graphics.TOP);
		if (modal)
		{
			graphics.setColor(0x000000);
			// texts[21] sits at the left and texts[20] is right-aligned 4 px from the edge;
			// showHint computes the same texts[20] position into hintX and hintY for tap
			// confirmation.
			graphics.drawString(texts[21],x+7,y+textHeight-(font.getHeight()+3),Graphics.LEFT|Graphics.TOP);
			graphics.drawString(texts[20],(x+textWidth-font.stringWidth(texts[20])-4),y+textHeight-(font.getHeight()+3),Graphics.LEFT|Graphics.TOP);
			graphics.setColor(0xFECB32);
			graphics.drawString(texts[21],x+6,y+textHeight-(font.getHeight()+4),Graphics.LEFT|Graphics.TOP);
			graphics.drawString(texts[20],(x+textWidth-font.stringWidth(texts[20])-5),y+textHeight-(font.getHeight()+4),Graphics.LEFT|Graphics.TOP);
		}
	}

	/**Loads the intro images and draws them as the background to the supplied <code>graphics</code> context.
	* @param graphics graphics context to draw the images to
	*/
	public void drawBackground(Graphics graphics)
	{
		// Clears to black and asks GameUtil to load the intro images before drawing them. In menu
		// mode introRight is drawn at the right edge and introTop near the top. Otherwise introTop
		// is centred on screen.
		graphics.setColor(0);
		graphics.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
		GameUtil.loadIntro();

		if (menuMode&&(GameUtil.introRight!=null))
			graphics.drawImage(GameUtil.introRight,canvas.getWidth()-GameUtil.introRight.getWidth(),0,Graphics.LEFT|Graphics.TOP);
		if (!menuMode)
			graphics.drawImage(GameUtil.introTop,(canvas.getWidth()-GameUtil.introTop.getWidth())/2,(canvas.getHeight()-GameUtil.introTop.getHeight())/2,Graphics.LEFT|Graphics.TOP);
		else
			graphics.drawImage(GameUtil.introTop,(canvas.getWidth()-GameUtil.introTop.getWidth())/2,2,Graphics.LEFT|Graphics.TOP);
	}

	public void paint(Graphics g)
	{
		// The logo or background is drawn only when isRepaint is set, while the progress bar below
		// is redrawn every frame during LOADING.
		if ((mode==LOADING)||(mode==STARTUP))
		{
			if (this.isRepaint)
			{
				g.setColor(logoBackground);
				g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
				if (currentLogo!=null)
					g.drawImage(currentLogo,(canvas.getWidth()-currentLogo.getWidth())/2,(canvas.getHeight()-currentLogo.getHeight())/2,Graphics.LEFT|Graphics.TOP);
				else if (GameUtil.loadProgress>3) drawBackground(g);
				this.isRepaint=false;
			}
			if (mode==LOADING)
			{
				int width=canvas.getWidth()-10;
				// Each of 12 load steps adds width/12+1 px, and step 12 snaps to the full width;
				// with width 166 a step is 14 px, so step 11 fills 154 and step 12 fills 166
				// instead of 168.
				int temp=((width/12)+1)*GameUtil.loadProgress;
				if (12==GameUtil.loadProgress) temp=width;
				g.setColor(0x980000);
				g.fillRect(6,canvas.getHeight()-15,width,2);
				g.setColor(0xFF0000);
				g.drawRect(5,canvas.getHeight()-16,width,3);
				g.fillRect(6,canvas.getHeight()-15,temp,2);
			}
		}
		else
		{
			if (menuMode&&this.isRepaint)
			{
				this.isRepaint=false;
				drawBackground(g);
				if (dialog==null) menu.paint(g);
			}
			if (dialog!=null) dialog.paint(g);
			else
			{
				// A hint raised from the menu, such as the save message, is drawn over it.
				if ((menuMode)&&hint&&(hintText!="")) drawHint(g,hintText,modal);

				if (mode==GAME_LOADING)
				{
					Font temp=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					g.setFont(temp);
					g.setColor(0);
					g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
					g.setColor(0xFFFF00);
					g.drawString(texts[14],(canvas.getWidth()-temp.stringWidth(texts[14]))/2,(canvas.getHeight()-temp.getHeight())/2,Graphics.LEFT|Graphics.TOP);
				}

				if ((mode==GAME)||(mode==LOST))
				{
					if (!menuMode)
					{
						// When the map is smaller than the screen, the uncovered right and bottom
						// strips down to the toolbar are filled black.
						if ((map.pixelWidth<canvas.getWidth())||(map.pixelHeight<canvas.getHeight()))
						{
							g.setColor(0);
							g.fillRect(map.pixelWidth,0,canvas.getWidth()-map.pixelWidth,toolbar.top);
							g.fillRect(0,map.pixelHeight,canvas.getWidth(),toolbar.top-map.pixelHeight);
						}

						// Layers are drawn back to front: dirty map tiles, ore, enemy structures,
						// enemy units, missiles, projectiles, explosions, own structures and own
						// units. The selection is drawn again last so it sits on top.
						map.drawDirty(g,0,0);
						for (int i=oreFields.size()-1;i>=0;i--)
							((Infantry)oreFields.elementAt(i)).draw(g);
						for (int i=enemyStructures.size()-1;i>=0;i--)
							((Infantry)enemyStructures.elementAt(i)).draw(g);
						for (int i=enemyUnits.size()-1;i>=0;i--)
							((Building)enemyUnits.elementAt(i)).paint(g);
						for (int i=missiles.size()-1;i>=0;i--)
							((ImageEffect)missiles.elementAt(i)).paint(g);
						for (int i=projectiles.size()-1;i>=0;i--)
							((ImageEffect)projectiles.elementAt(i)).paint(g);
						for (int i=explosions.size()-1;i>=0;i--)
							((AnimatedSprite)explosions.elementAt(i)).paint(g);

						for (int i=structures.size()-1;i>=0;i--)
							((Infantry)structures.elementAt(i)).draw(g);

						for (int i=units.size()-1;i>=0;i--)
							((Building)units.elementAt(i)).paint(g);

						if (selection!=null) 
						{
							if (selection.kind<100)
								((Infantry)selection).draw(g);
							else ((Building)selection).paint(g);
						}
						// The clip limits the following map layer, crosshair and placement preview
						// to the view area above the toolbar.
						g.setClip(0,0,map.viewWidth,map.viewHeight);
						map.paint(g);

						// settingsData[1]=='1' enables the crosshair image, centred on the cursor
						// by subtracting half of stepX and stepY.
						if (GameUtil.settingsData[1]=='1')
							g.drawImage(GameUtil.crosshairImage,lastX-map.viewX-stepX/2,lastY-map.viewY-stepY/2,Graphics.LEFT|Graphics.TOP);

						// The leader's pending placement is outlined white when map.isSpotClear
						// accepts it and red otherwise, then hatched with diagonals every 5 px.
						if ((selection!=null)&&(selection.kind==0)&&(!((Infantry)selection).working)&&(((Infantry)selection).queuedBuilding!=null))
						{
							Infantry preview=(Infantry)((Infantry)selection).queuedBuilding;
							if (map.isSpotClear(preview))
								g.setColor(0xFFFFFF);
							else
								g.setColor(0xFF0000);
							g.drawRect(preview.posX-map.viewX,preview.posY-map.viewY,preview.width-1,preview.height-1);
							// A 20 px wide preview gets 4 pairs of diagonals.
							for (int j=0;j<preview.width/5;j++)
							{
								g.drawLine(j*5+preview.posX-map.viewX,preview.height-1+preview.posY-map.viewY,
										   preview.width-1+preview.posX-map.viewX,j*5+preview.posY-map.viewY);
								g.drawLine(0+preview.posX-map.viewX,j*5+preview.posY-map.viewY,j*5+preview.posX-map.viewX,
										   preview.posY-map.viewY);
							}
						}

						if (minimap)
						{
							int x=0;
							// The minimap panel is minimapHeight+15 px tall at the bottom,
							// replaces the toolbar and centres the minimap 10 px below its top
							// edge.
							int y=canvas.getHeight()-(map.minimapHeight()+15);
							g.setColor(0x980000);
							g.setClip(x,y,canvas.getWidth(),map.minimapHeight()+15);
							g.fillRect(x,y,canvas.getWidth(),map.minimapHeight()+15);
							g.setColor(0xFF0000);
							g.drawLine(x+6,y+3,x+6,canvas.getHeight()-3);
							g.drawLine(canvas.getWidth()-6,y+3,canvas.getWidth()-6,canvas.getHeight()-3);
							g.drawLine(x+3,y+6,canvas.getWidth()-3,y+6);
							map.render(g,x+(canvas.getWidth()-map.minimapWidth())/2,y+10);
						}
						else toolbar.paint(g);

						// The in-game hint is drawn last so nothing covers it.
						if (hint) drawHint(g,hintText,modal);
					}
				}
			}
		}
	}

	public void keyPressed(int keyCode)
	{
		// Input is ignored during loading, level loading and the MENU mode set by pause, unless
		// the menu is up.
		if ((mode!=STARTUP)&&(mode!=GAME)&&(mode!=LOST)&&(!menuMode))
			return;

		// In STARTUP any key opens the main menu and plays sound 5.
		if (mode==STARTUP)
		{
			mode=-1;
			menu=new Menu(this,5,GameUtil.introTop.getHeight()+4,90,
						  canvas.getHeight()-(GameUtil.introTop.getHeight()+4)-2,false);
			syncOptions(false);
			menuMode=true;
			currentLogo=null;
			System.gc();
			this.isRepaint=true;
			if (sound!=null) sound.play(5);
			return;
		}
		// Direction keys act on the menu when it is up but always set scroll flags too; step uses
		// the UP and DOWN flags to scroll an open dialog, and keyReleased clears them.
		switch (canvas.getGameAction(keyCode))
		{
		case Canvas.UP:
			if (menuMode)
			{
				if (dialog==null) menu.moveUp();
				this.isRepaint=true;
			}
			stopScroll(VIEW_DOWN);
			startScroll(VIEW_UP);
			break;
		case Canvas.LEFT:
			if (menuMode)
			{
				if (dialog==null)
				{
					// Remembering soundOn before the toggle lets a change from on to off stop any
					// playing sounds.
					boolean temp=soundOn;
					menu.releaseItem();
					syncOptions(true);
					if (temp&&!soundOn&&(sound!=null)) sound.stopAll();
				}
				this.isRepaint=true;
			}
			stopScroll(VIEW_RIGHT);
			startScroll(VIEW_LEFT);
			break;
		case Canvas.RIGHT:
			if (menuMode)
			{
				if (dialog==null)
				{
					menu.pressItem();
					syncOptions(true);
					this.isRepaint=true;
				}
				this.isRepaint=true;
			}
			stopScroll(VIEW_LEFT);
			startScroll(VIEW_RIGHT);
			break;
		case Canvas.DOWN:
			if (menuMode)
			{
				if (dialog==null) menu.moveDown();
				this.isRepaint=true;
			}
			stopScroll(VIEW_UP);
			startScroll(VIEW_DOWN);
			break;
		case Canvas.FIRE:
			if (dialog!=null)
			{
				dialog.release();
				dialog=null;
				// In a game, the area the panel covered is redrawn by invalidating the whole view
				// and the toolbar.
				if (mode==GAME)
				{
					map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
					toolbar.dirty=true;
				}
				this.isRepaint=true;
				if (menu!=null) menu.dirty=true;
				return;
			}
			if (menuMode)
			{
				this.isRepaint=true;
				menu.dirty=true;
				// Menu items are identified by comparing their label with menuTexts entries: 4
				// exits, 0 starts a new game, 5 resumes, 6 and 7 open text panels, 8 ends the game
				// and repopulates the menu, 9 saves, and 10 loads.
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[4]))
				{
					midlet.notifyDestroyed();
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[0]))
				{
					// new game
					menuMode=false;
					menu.release();
					menu=null;
					System.gc();
					GameUtil.unloadIntro();
					level=1;
					world=1;
					// A new game always starts at world 1, level 1.
					loadLevel(world,level);
					if (sound!=null) sound.stop(5);
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[5]))
				{
					// back to the game
					menuMode=false;
					menu.release();
					menu=null;
					System.gc();
					GameUtil.unloadIntro();
					map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
					mode=GAME;
					view=0;
					toolbar.dirty=true;
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[6]))
				{
					int width=canvas.getWidth()-20;
					int height=canvas.getHeight()-24;
					dialog=new TextPanel(this,menu.menuTexts[6],"(c)2004 Pat Sample||"+menu.menuTexts[12],
										 5,24,width,height,-1,0xFFFFFF,1);
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[7]))
				{
					int width=canvas.getWidth()-20;
					int height=canvas.getHeight()-24;
					dialog=new TextPanel(this,menu.menuTexts[7],menu.menuTexts[13],5,24,width,height,-1,0xFFFFFF,1);
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[8]))
				{
					mode=-1;
					clearWorld();
					menu.populate(false);
					syncOptions(false);
					hint=false;lastHint=0;hintText="";
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[9]))
				{
					GameUtil.unloadIntro();
					// The intro images are released while saving and loaded again afterwards.
					saveGame();
					showHint(texts[17],false);
					GameUtil.loadIntro();
					break;
				}
				if (menu.items[menu.selectedIndex].label.equals(menu.menuTexts[10]))
				{
					menuMode=false;
					menu.release();
					menu=null;
					System.gc();
					GameUtil.unloadIntro();
					loadGame();
					// Marking the dialog as shown keeps the level description from popping up over
					// the restored game; the return skips the sequence check.
					dialogShown=true;
					return;
				}
				break;
			}
			// FIRE first tries to select what is under the cursor, and only gives the current
			// selection a command when the selection did not change.
			if (!selectUnderCursor(false))
				actOnSelection();
			break;
		}
		if (menuMode) return;
		// Every game key passes through the sequence buffer; a matching sequence consumes the key.
		if (checkCheatCode(keyCode)) return;

		// After the game is lost, any key returns to the main menu.
		if (mode==LOST)
		{
			mode=-1;
			clearWorld();
			GameUtil.loadIntro();
			menu=new Menu(this,5,GameUtil.introTop.getHeight()+4,90,
						  canvas.getHeight()-(GameUtil.introTop.getHeight()+4)-2,false);
			syncOptions(false);
			menuMode=true;
			hint=false;
			lastHint=0;hintText="";
			return;
		}

		switch(keyCode)
		{
		// With a modal hint, -7, 22 and KEY_NUM3 confirm the stored choice and the other keys of
		// this group cancel it. Without one, every key here except 1 and 3 opens the in-game menu.
		// The hint is cleared in both cases.
		case -7: case -6: case 21: case 22: case 23:
		case Canvas.KEY_POUND: case Canvas.KEY_NUM1: case Canvas.KEY_NUM3:
			if ((hint)&&(modal))
			{
				// confirm or cancel the pending command
				if ((selection!=null)&&((keyCode==-7)||(keyCode==22)||(keyCode==Canvas.KEY_NUM3)))
				{
					if (selection.kind<100)
						((Infantry)selection).orderMove(choice,lastX,lastY);
					else
						((Building)selection).useAt(choice,lastX,lastY);
				}
				map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			}
			else if ((keyCode!=Canvas.KEY_NUM1)&&(keyCode!=Canvas.KEY_NUM3))
			{
				mode=MENU;
				if (dialog!=null)
				{
					dialog.release();
					dialog=null;
					System.gc();
				}
				GameUtil.loadIntro();
				menu=new Menu(this,5,GameUtil.introTop.getHeight()+4,90,
						  canvas.getHeight()-(GameUtil.introTop.getHeight()+4)-2,true);
				syncOptions(false);
				menuMode=true;
			}
			hint=false;hintText="";
			break;

		case Canvas.KEY_STAR: //'clear selection'
			for (int i=0;i<units.size();i++)
				((Unit)units.elementAt(i)).setActive(false);
			for (int i=0;i<enemyUnits.size();i++)
				((Unit)enemyUnits.elementAt(i)).setActive(false);
			for (int i=0;i<structures.size();i++)
				((Unit)structures.elementAt(i)).setActive(false);
			for (int i=0;i<enemyStructures.size();i++)
				((Unit)enemyStructures.elementAt(i)).setActive(false);
			map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			selection=null;
			toolbar.setUnit(null);
			break;
		case Canvas.KEY_NUM0: //toggle minimap mode
			minimap=!minimap;
			// Leaving the minimap redraws the view and toolbar that it covered.
			if (!minimap)
			{
				map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
				toolbar.dirty=true;
			}
			break;
		case Canvas.KEY_NUM7: //'previous command in toolbar'
			toolbar.previous();
			// With the leader selected, changing the toolbar command restarts its placement
			// preview at the cursor.
			if ((selection!=null)&&(selection.kind==0))
				((Infantry)selection).startBuild(toolbar.selectedCode(),lastX,lastY);
			break;
		case Canvas.KEY_NUM9: //'next command in toolbar'
			toolbar.next();
			if ((selection!=null)&&(selection.kind==0))
				((Infantry)selection).startBuild(toolbar.selectedCode(),lastX,lastY);
			break;
		}
	}

	public void pointerPressed(int x, int y)
	{
		// pointerDown is recorded even when the tap is ignored; taps do nothing while the menu
		// runs with mode -1 or MENU.
		boolean sels=false;
		pointerDown=true;
		if ((mode!=GAME)&&(mode!=STARTUP)) return;

		if (mode==STARTUP)
		{
			mode=-1;
			menu=new Menu(this,5,GameUtil.introTop.getHeight()+4,90,
						  canvas.getHeight()-(GameUtil.introTop.getHeight()+4)-2,false);
			syncOptions(false);
			menuMode=true;
			currentLogo=null;
			System.gc();
			this.isRepaint=true;
			if (sound!=null) sound.play(5);
			return;
		}
		if (dialog!=null)
		{
			dialog.release();
			dialog=null;
			map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			toolbar.dirty=true;
			this.isRepaint=true;
			return;
		}

		// A tap inside the 15x10 px area at hintX,hintY confirms the stored choice; a tap anywhere
		// else only dismisses the hint.
		if (hint&&modal)
		{
			hint=false;
			hintText="";
			if ((selection!=null)&&(Unit.inRange(hintX,hintX+15,x))&&(Unit.inRange(hintY,hintY+10,y)))
			{
				if (selection.kind<100)
					((Infantry)selection).orderMove(choice,lastX,lastY);
				else
					((Building)selection).useAt(choice,lastX,lastY);
			}
			map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			return;
		}

		// Erases the crosshair at its old spot before the cursor jumps to the tapped map position.
		if (GameUtil.settingsData[1]=='1')
			map.invalidate(lastX-stepX/2,lastY-stepY/2,stepX,stepY);
		lastX=map.viewX+x;
		lastY=map.viewY+y;

		// Taps below toolbar.top go to the toolbar. In the view, a tap within 15 px of an edge
		// scrolls if the map extends that way and pulls the cursor 15 px inside the edge; for
		// example, viewX 100 and x 5 set lastX to 115. Only taps that start no scroll select or
		// command.
		if (y>toolbar.top)
			toolbar.pressAt(x,y);
		else
		{
			// touching the screen border scrolls the view
			if (x<15)
			{
				stopScroll(VIEW_RIGHT);
				if (map.viewX>0)
				{
					startScroll(VIEW_LEFT);
					sels=true;
					lastX=map.viewX+15;
				}
			}
			if (x>map.viewWidth-15)
			{
				stopScroll(VIEW_LEFT);
				if (map.viewX<map.pixelWidth-map.viewWidth)
				{
					startScroll(VIEW_RIGHT);
					sels=true;
					lastX=map.viewX+map.viewWidth-15;
				}
			}
			if (y<15)
			{
				stopScroll(VIEW_DOWN);
				if (map.viewY>0)
				{
					startScroll(VIEW_UP);
					sels=true;
					lastY=map.viewY+15;
				}
			}
			if (y>map.viewHeight-15)
			{
				stopScroll(VIEW_UP);
				if (map.viewY<map.pixelHeight-map.viewHeight)
				{
					startScroll(VIEW_DOWN);
					sels=true;
					lastY=map.viewY+map.viewHeight-15;
				}
			}
			if ((!sels)&&(!selectUnderCursor(false)))
				actOnSelection();
		}
	}

	public void pointerReleased(int x, int y)
	{
		pointerDown=false;
		if (mode!=GAME) return;
		// Lifting the pointer stops every scroll direction at once, unlike keyReleased, which
		// clears one bit.
		view=0;
	}

	public void keyReleased(int keyCode)
	{
		// Only direction keys matter here; each release clears just its own scroll bit.
		if ((mode!=GAME)&&(!menuMode)) return;
		
		switch (canvas.getGameAction(keyCode))
		{
		case Canvas.UP:
			stopScroll(VIEW_UP);
			break;
		case Canvas.LEFT:
			stopScroll(VIEW_LEFT);
			break;
		case Canvas.RIGHT:
			stopScroll(VIEW_RIGHT);
			break;
		case Canvas.DOWN:
			stopScroll(VIEW_DOWN);
			break;
		}
	}

	/**
	 * Returns the first kind-0 structure in the own list, or null once the leader is gone.
	 */
	public Infantry findLeader()
	{
		for (int i=0;i<structures.size();i++)
		{
			Infantry obj=(Infantry)structures.elementAt(i);
			if (obj.kind==0)
			{
				return obj;
			}
		}
		return null;
	}

	public void showHint(String text, boolean modal)
	{
		hintText=text;
		// Modal hints store 0 because only non-modal hints expire in step.
		lastHint=modal ? 0 : System.currentTimeMillis();
		hint=true;
		this.modal=modal;
		if (modal)
		{
			int temp=(modal&&font.stringWidth(text)<font.stringWidth(texts[20]+texts[21])+5) ? font.stringWidth(texts[20]+texts[21])+5 : font.stringWidth(text);
			int width=temp+16;
			int height=font.getHeight()+25;
			// Mirrors drawHint's layout to find where texts[20] is drawn, which pointerPressed
			// treats as the confirm button.
			hintX=(canvas.getWidth()-width)/2+width-font.stringWidth(texts[20])-4;
			hintY=(canvas.getHeight()-height)/2-8+height-(font.getHeight()+3);
		}
	}

	private boolean selectUnderCursor(boolean remove)
	{
		boolean selChanged=false;
		// Returns true only when a different object lies under the cursor. The same object, or
		// nothing with remove false, returns false without changes, which lets the caller issue a
		// command instead.
		Unit newSelection=findObjectAt(units,structures,lastX,lastY);
		if (selection==newSelection) return false;

		if ((remove||(newSelection!=null))&&(selection!=null))
		{
			selection.setActive(false);
			if ((modal)&&(hint))
			{
				hint=false;
				modal=false;
				hintText="";
				map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			}
			else map.invalidate(selection.posX-1,selection.posY-9,selection.width+2,selection.height+9);
			if (selection.kind==0)
			{
				Infantry target=(Infantry)((Infantry)selection).queuedBuilding;
				if (target!=null)
					map.invalidate(target.posX,target.posY,target.width,target.height);
			}
		}
		if (newSelection!=null)
		{
			// setActive receives the negation of selectable, and only selectable objects become
			// the selection and fill the toolbar; touching a non-selectable object clears the
			// selection but still returns true.
			newSelection.setActive(!newSelection.selectable);
			selChanged=true;
		} else if (!remove) return false;
		selection=((newSelection!=null)&&(newSelection.selectable)) ? newSelection : null;
		toolbar.setUnit(((newSelection!=null)&&(newSelection.selectable)) ? newSelection : null);
		if ((newSelection!=null)&&(newSelection.selectable)&&(newSelection.kind<100))
			((Infantry)newSelection).startBuild(toolbar.selectedCode(),lastX,lastY);
		return selChanged;
	}

	private void actOnSelection()
	{
		// A kind-104 unit whose drawable flag is false takes no commands.
		if ((selection==null)||((selection.kind==104)&&(!((Structure)selection).drawable))) return;

		if (selection.kind<100)
		{
			// These commands need a confirmation hint first; choice keeps the
			// command for the answer.
			if (Infantry.needsConfirmation(toolbar.selectedCode()))
			{
				showHint(texts[19],true);
				choice=toolbar.selectedCode();
			}
			else ((Infantry)selection).orderMove(toolbar.selectedCode(),lastX,lastY);
		}
		else
		{
			// Units aim at enemy objects, except kind 104, which looks only at ore fields.
			// Commands that need confirmation store choice and show a modal hint, which keyPressed
			// or pointerPressed answers later with useAt.
			Building building=(Building)selection;

			if (building.selectable)
			{
				Unit target;
				if (building.kind!=104)
					target=findObjectAt(enemyUnits,enemyStructures,lastX,lastY);
				else target=findObjectAt(null,oreFields,lastX,lastY);

				if (Building.needsConfirmation(toolbar.selectedCode()))
				{
					showHint(texts[19],true);
					choice=toolbar.selectedCode();
				}
				else if (target==null)
					building.useAt(toolbar.selectedCode(),lastX,lastY);
				else building.issueTargetCommand(toolbar.selectedCode(),target);
			}
		}
	}

	public void updateWallShapes(Vector list)
	{
		// Wall pieces (kind 6) take a frame from their neighbours on the half-tile grid. A lone
		// piece keeps its frame, because the inner loop never runs.
		Vector sel=new Vector();
		for (int i=list.size()-1;i>=0;i--)
		{
			Infantry obj=(Infantry)list.elementAt(i);
			if (obj.kind==6)
				sel.addElement(obj);
		}
		if (sel.size()==0) return;

		for (int i=sel.size()-1;i>=0;i--)
		{
			Infantry cur=(Infantry)sel.elementAt(i);
			Infantry obj=null;
			int oldTile=0;
			boolean left=false,right=false,top=false,bottom=false;
			int posX=cur.posX/GameUtil.halfTileWidth;
			int posY=cur.posY/GameUtil.halfTileHeight;
			for (int j=sel.size()-1;j>=0;j--)
			{
				if (i==j) continue;

				obj=(Infantry)sel.elementAt(j);
				int objX=obj.posX/GameUtil.halfTileWidth;
				int objY=obj.posY/GameUtil.halfTileHeight;

				// left is set when the other piece is one cell to the right (posX == objX-1), and
				// top when it is one cell below. For pieces at cells (3,2),(4,2),(5,2), the middle
				// gets both flags and frame 0, and (3,2) gets only left and frame 6.
				if (posY==objY)
				{
					if (posX==objX-1) left=true;
					if (posX==objX+1) right=true;
				}
				else if (posX==objX)
				{
					if (posY==objY-1) top=true;
					if (posY==objY+1) bottom=true;
				}
				// The frame is recomputed after each neighbour from the flags found so far, and
				// the area is invalidated whenever it changes.
				oldTile=cur.frame;
				if ((right)&&(left)) cur.frame=0;
				else if ((!top)&&(!bottom)&&((right)||(left)))
				{
					if (right) cur.frame=7;
					else cur.frame=6;
				}
				else if ((top)&&(bottom)) cur.frame=1;
				else if ((!left)&&(!right)&&((top)||(bottom)))
				{
					if (top) cur.frame=8;
					else cur.frame=9;
				}
				else if ((left)&&(top))
					cur.frame=2;
				else if ((right)&&(top))
					cur.frame=3;
				else if ((bottom)&&(left))
					cur.frame=4;
				else if ((bottom)&&(right))
					cur.frame=5;
				if (oldTile!=cur.frame)
					map.invalidate(cur.posX,cur.posY,cur.width,cur.height);
			}
		}
	}

	public Unit findObjectAt(Vector list1, Vector list2, int x, int y)
	{
		// Searches list1 first, then list2, each from last to first, so the latest-added match
		// wins; either list may be null.
		if (list1!=null)
		for (int i=list1.size()-1;i>=0;i--)
		{
			Unit obj=(Unit)list1.elementAt(i);
			if (obj.containsPoint(x,y)) return obj;
		}
		if (list2!=null)
		for (int i=list2.size()-1;i>=0;i--)
		{
			Unit obj=(Unit)list2.elementAt(i);
			if (obj.containsPoint(x,y)) return obj;
		}
		return null;
	}

	private void resolveProjectiles()
	{
		// Projectiles hit own units and structures, and missiles hit enemy ones. A hit removes the
		// shot, calls detach on a shooting unit when the object hit is not its target, and either
		// destroys the object or spawns a small explosion at the shot.
		for (int i=projectiles.size()-1;i>=0;i--)
		{
			ImageEffect projectile=(ImageEffect)projectiles.elementAt(i);
			boolean removed=false;

			for (int j=units.size()-1;j>=0;j--)
			{
				Building obj=(Building)units.elementAt(j);
				if ((obj.visible)&&(obj.collidesWith(projectile)))
				{
					projectiles.removeElement(projectile);
					// The unit loop continues after a hit that does not destroy, so one projectile
					// can damage several overlapping units.
					if ((projectile.parent.kind>=100)&&(((Building)projectile.parent).target!=obj))
						((Building)projectile.parent).detach();
					if (!obj.takeHit(projectile))
					{
						units.removeElement(obj);
						map.invalidate(obj.posX,obj.posY-5,obj.width,obj.height+5);
						removed=true;
						spawnExplosion(obj);
						if (obj.selectable)
						{
							toolbar.setUnit(null);
							selection=null;
						}
						break;
					}
					spawnExplosion(projectile);
				}
			}

			// Structures are checked only if no unit was destroyed; a shot that only
			// damaged a unit can still hit a structure.
			if (!removed)
				for (int j=structures.size()-1;j>=0;j--)
				{
					Infantry sprite=(Infantry)structures.elementAt(j);
					if (sprite.collidesWith(projectile))
					{
						projectiles.removeElement(projectile);
						// The shot's health field is the damage dealt; false means the structure
						// is destroyed.
						if (!sprite.takeDamage(projectile.health))
						{
							structures.removeElement(sprite);
							// true frees the cells that the structure blocked when it was placed.
							map.setBlocked(sprite,true);
							map.invalidate(sprite.posX,sprite.posY-5,sprite.width,sprite.height+5);
							spawnExplosion(sprite);
							if (sprite.selectable)
							{
								toolbar.setUnit(null);
								selection=null;
							}
							// If the destroyed structure was the leader's placement target, the
							// leader drops it and its preview is rebuilt.
							if ((selection!=null)&&(selection.kind==0)&&
								(((Infantry)selection).queuedBuilding==sprite))
							{
								((Infantry)selection).queuedBuilding=null;
								((Infantry)selection).setWorking(false,false);
								toolbar.setUnit(selection);
								((Infantry)selection).startBuild(toolbar.selectedCode(),lastX,lastY);
							}
							if (sprite.kind==0)
							{
								// losing the leader ends the game
								timer=System.currentTimeMillis();
								lastState=LOST;
							}
							break;
						}
						spawnExplosion(projectile);
					}
				}
		}

		for (int i=missiles.size()-1;i>=0;i--)
		{
			ImageEffect missile=(ImageEffect)missiles.elementAt(i);
			boolean removed=false;

			for (int j=enemyUnits.size()-1;j>=0;j--)
			{
				Building obj=(Building)enemyUnits.elementAt(j);
				if (obj.collidesWith(missile))
				{
					missiles.removeElement(missile);
					if ((missile.parent.kind>=100)&&(((Building)missile.parent).target!=obj))
						((Building)missile.parent).detach();
					if (!obj.takeHit(missile))
					{
						enemyUnits.removeElement(obj);
						map.invalidate(obj.posX,obj.posY-5,obj.width,obj.height+5);
						removed=true;
						spawnExplosion(obj);
						break;
					}
					spawnExplosion(missile);
				}
			}

			if (!removed)
			{
				for (int j=enemyStructures.size()-1;j>=0;j--)
				{
					Infantry air=(Infantry)enemyStructures.elementAt(j);
					if (air.collidesWith(missile))
					{
						missiles.removeElement(missile);
						if ((missile.parent.kind>100)&&(((Building)missile.parent).target!=air))
							((Building)missile.parent).detach();
						if (!air.takeDamage(missile.health))
						{
							enemyStructures.removeElement(air);
							map.setBlocked(air,true);
							map.invalidate(air.posX,air.posY-5,air.width,air.height+5);
							spawnExplosion(air);
							// Destroying a kind-4 enemy structure clears the level: the next level
							// loads after the delay.
							if (air.kind==4)
							{
								timer=System.currentTimeMillis();
								showHint(texts[18],false);
								wavePending=true;
							}
							break;
						}
						spawnExplosion(missile);
					}
				}
			}
		}
	}

	/**
	 * A burst is always centred on the object, offset 3 px. Objects half a tile wide add 3 more
	 * and full-tile ones 7 more, at random points inside the object. These start 100, 170, 240 ms
	 * and so on apart.
	 */
	public void spawnExplosion(Unit object)
	{
		int count=0;
		int kind;

		int x=object.posX+object.width/2-3;
		int y=object.posY+object.height/2-3;
		AnimatedSprite anim=new AnimatedSprite(this,GameUtil.explosionImage,x,y,1,5,50,3);
		explosions.addElement(anim);
		anim.setActive(true);
		if (object.width==GameUtil.halfTileWidth)
		{
			count=3;
			kind=0;
		}
		else if (object.width==GameUtil.tileWidth)
		{
			count=7;
			kind=1;
		}
		else kind=4;
		for (int i=0;i<count;i++)
		{
			x=object.posX+GameUtil.randomPositive(object.width);
			y=object.posY+GameUtil.randomPositive(object.height);
			anim=new AnimatedSprite(this,GameUtil.explosionImage,x,y,1,5,50,3);
			anim.setPause(i*70+100);
			explosions.addElement(anim);
			anim.setActive(true);
		}
		if (soundOn&&(sound!=null))
		{
			// Sound 0 or 1 by size is raised by 2 for kinds above 100 and for own structures; for
			// example, an own half-tile structure plays 2 and an enemy kind-100 unit plays 0.
			// Other sizes play 4.
			if ((kind!=-1)&&(kind!=4)&&((object.kind>100)||((object.kind<100)&&(!((Infantry)object).enemy)))) kind+=2;
			if (kind!=-1) sound.play(kind);
		}
		if (vibrationOn)
		{
			GameUtil.vibrate(100);
		}
	}

	private void scrollView()
	{
		// The cursor moves 3+scrollSpeed px per tick, or 30 on the minimap, and is clamped to
		// 0..pixelWidth and 0..pixelHeight. For example, lastX 2 moving left by 5 only moves 2.
		// Speed is distance/25 until it reaches 15, so after 250 px the cursor moves 13 px per
		// tick.
		int i=minimap ? 30 : 3+scrollSpeed;

		// Erases the crosshair at its old place before the cursor moves.
		if (view!=0)
			map.invalidate(lastX-stepX/2,lastY-stepY/2,stepX,stepY);
		if (((view&VIEW_LEFT)>0)&&(lastX>0))
		{
			scrollDistance+=i>lastX ? lastX : i;
			lastX-=i>lastX ? lastX : i;
		}
		if (((view&VIEW_RIGHT)>0)&&(lastX<map.pixelWidth))
		{
			scrollDistance+=i+lastX>map.pixelWidth ? map.pixelWidth-lastX : i;
			lastX+=i+lastX>map.pixelWidth ? map.pixelWidth-lastX : i;
		}
		if (((view&VIEW_UP)>0)&&(lastY>0))
		{
			scrollDistance+=i>lastY ? lastY : i;
			lastY-=i>lastY ? lastY : i;
		}
		if (((view&VIEW_DOWN)>0)&&(lastY<map.pixelHeight))
		{
			scrollDistance+=i+lastY>map.pixelHeight ? map.pixelHeight-lastY : i;
			lastY+=i+lastY>map.pixelHeight ? map.pixelHeight-lastY : i;
		}

		// scrolling speeds up the longer it lasts
		if (scrollSpeed<15) scrollSpeed=scrollDistance/25;

		if (checkPosition())
			updateAllVisibility();
	}

	private boolean checkPosition()
	{
		boolean retval=false;
		// Keeps the cursor 15 px from the view edges by moving mapX or mapY, and returns true if
		// any scrollTo reported a scroll. A cursor more than 1 px below the view is ignored. For
		// example, lastX 200 and viewWidth 176 near the left edge give mapX 273.
		if (lastY-map.viewY-1>map.viewHeight) return false;
		if (lastX-map.viewX<15)
		{
			mapX=lastX-15+map.viewWidth/2;
			retval|=map.scrollTo(mapX,mapY);
		}
		if (lastX-map.viewX>map.viewWidth-15)
		{
			mapX=lastX+15-map.viewWidth/2;
			retval|=map.scrollTo(mapX,mapY);
		}
		if (lastY-map.viewY<15)
		{
			mapY=lastY-15+map.viewHeight/2;
			retval|=map.scrollTo(mapX,mapY);
		}
		if (lastY-map.viewY>map.viewHeight-15)
		{
			mapY=lastY+15-map.viewHeight/2;
			retval|=map.scrollTo(mapX,mapY);
		}
		return retval;
	}

	public void removeObject(Unit obj)
	{
		// Kinds below 100 are treated as structures and unblock their cells; anything else is an
		// own unit, redrawn from 8 px above.
		if (obj==selection) selection=null;
		// Kinds below 100 are structures; losing the leader starts the lost delay.
		if (obj.kind<100)
		{
			structures.removeElement(obj);
			map.invalidate(obj.posX,obj.posY-5,obj.width,obj.height);
			map.setBlocked(obj,true);
			if (obj.kind==0)
			{
				timer=System.currentTimeMillis();
				lastState=LOST;
			}
		}
		else
		{
			units.removeElement(obj);
			map.invalidate(obj.posX,obj.posY-8,obj.width,obj.height);
		}
		spawnExplosion(obj);
		toolbar.setUnit(null);
	}

	public void updateAllVisibility()
	{
		// Recomputes inSight for every list except explosions.
		setVisibilityFor(structures);
		setVisibilityFor(units);
		setVisibilityFor(enemyStructures);
		setVisibilityFor(enemyUnits);
		setVisibilityFor(oreFields);
		setVisibilityFor(missiles);
		setVisibilityFor(projectiles);
	}

	public void setVisibilityFor(Vector cursor)
	{
		for (int i=cursor.size()-1;i>=0;i--)
		{
			Unit obj=(Unit)cursor.elementAt(i);
			obj.inSight=map.isInSight(obj);
		}
	}

	public void invalidateRect(int x, int y, int w, int h)
	{
		invalidateIn(structures,x,y,w,h);
		invalidateIn(units,x,y,w,h);
		invalidateIn(enemyStructures,x,y,w,h);
		invalidateIn(enemyUnits,x,y,w,h);
		invalidateIn(oreFields,x,y,w,h);
		invalidateIn(missiles,x,y,w,h);
		invalidateIn(projectiles,x,y,w,h);
	}

	private void invalidateIn(Vector cursor,int x, int y, int w, int h)
	{
		for (int i=cursor.size()-1;i>=0;i--)
		{
			Unit sprite=(Unit)cursor.elementAt(i);
			if ((!sprite.inSight)||(sprite.dirty)) continue;
			if ((sprite.overlapsRect(x,y,w,h))&&(sprite.inSight))
					sprite.dirty=true;
		}
	}

	private void step(long delta)
	{
		// delta is the absolute time passed by run, so differences such as delta-lastFlash are
		// elapsed milliseconds; the backlight is refreshed at 100 or 0 once a second.
		if (delta-lastFlash>1000)
		{
			lastFlash=delta;
			GameUtil.setLights(lightsOn ? 100 : 0);
		}
		// An open dialog pauses the game, and only the UP and DOWN flags scroll its text.
		if (dialog!=null)
		{
			if ((view&VIEW_UP)>0)
			{
				dialog.scrollUp();
				this.isRepaint=true;
			}
			if ((view&VIEW_DOWN)>0)
			{
				dialog.scrollDown();
				this.isRepaint=true;
			}
			return;
		}

		if (mode==LOADING)
		{
			// Past load step 5 the logo switches to introImage on black.
			if (GameUtil.loadProgress>5)
			{
				currentLogo=GameUtil.introImage;
				logoBackground=0;
				this.isRepaint=true;
				if (currentLogo==null) System.gc();
			}
			return;
		}
		else if ((mode!=GAME_LOADING)&&(!menuMode))
		{
			// Two seconds after timer was set, the mode becomes lastState, unless the player has
			// returned to the menu (mode -1). Doubling lastHint for the lost message places it far
			// ahead of the clock, so the hint does not time out.
			if ((timer!=0)&&(delta-timer>2000))
			{
				timer=0;
				if (mode!=-1)
				{
					mode=lastState;
					lastState=-1;
					if (mode==LOST)
					{
						showHint(texts[16],false);
						lastHint*=2;
					}
				}
			}
			// Level advance: with levels 3, finishing level 3 sets level 1 of world+1. If that
			// world's map file is missing, the game returns to the menu with a closing panel that
			// lists the key sequences.
			if ((timer==0)&&(wavePending)&&(!hint))
			{
				level++;
				if (level>levels)
				{level=1;world++;}
				if (!GameUtil.resourceExists("map_"+world+".tae"))
				{
					// no more maps: back to the menu with the final message
					mode=-1;
					clearWorld();
					GameUtil.loadIntro();
					menu=new Menu(this,5,GameUtil.introTop.getHeight()+4,90,
								  canvas.getHeight()-(GameUtil.introTop.getHeight()+4)-2,false);
					syncOptions(false);
					menuMode=true;
					int width=canvas.getWidth()-20;
					int height=canvas.getHeight()-24;
					dialog=new TextPanel(this,menu.menuTexts[11],
										 menu.menuTexts[14]+
										 "1298* - unhide map|"+
										 "1298# - next level|"+
										 "12986 - add 1000 moneys|"+
										 "12989 - repair selected object|",
										 5,24,width,height,-1,0xFFFFFF,1);
					wavePending=false;
				}
				else
					loadLevel(world,level);
				return;
			}
			// Non-modal hints expire HINT_DELAY ms after being shown.
			if ((hint)&&(!modal)&&(delta-lastHint>HINT_DELAY))
			{
				hint=false;
				hintText="";
				if (mode==GAME)
					map.invalidate(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			}
			if ((mode==GAME)&&(!menuMode))
			{
				// The level description opens once, after the level's name hint is gone, and is at
				// least 92x61 px.
				if ((!hint)&&(!dialogShown))
				{
					int width=canvas.getWidth()-20;
					int height=canvas.getHeight()-30;
					if (width<92) width=92;
					if (height<61) height=61;
					dialogShown=true;
					dialog=new TextPanel(this,caption,description,
										 (canvas.getWidth()-width)/2,
										 (canvas.getHeight()-height)/2,
										 width,height,0xEEBB22,0xFFFFFF,0);
				}

				if (delta-lastAnim>10)
				{
					lastAnim=delta;
					if (view!=0)
					{
						int prevX=lastX,prevY=lastY;
						int size=GameUtil.crosshairImage.getWidth();
						int invSize=GameUtil.crosshairImage.getHeight();

						scrollView();
						if (lastX<prevX)
						{
							size+=prevX-lastX;
							prevX=lastX;
						}
						else if (lastX>prevX)
						{
							size+=lastX-prevX;
						}
						if (lastY<prevY)
						{
							invSize+=prevY-lastY;
							prevY=lastY;
						}
						else if (lastY>prevY)
						{
							invSize+=lastY-prevY;
						}

						// the placement target follows the cursor in tile steps
						if ((selection!=null)&&(selection.kind==0)&&(!((Infantry)selection).working)&&(((Infantry)selection).queuedBuilding!=null))
						{
							// The placement preview snaps to the half-tile grid; for example,
							// halfTileWidth 8 and lastX 37 give x 32.
							int x=(lastX/GameUtil.halfTileWidth)*GameUtil.halfTileWidth;
							int y=(lastY/GameUtil.halfTileHeight)*GameUtil.halfTileHeight;
							Infantry preview=(Infantry)((Infantry)selection).queuedBuilding;
							map.invalidate(preview.posX,preview.posY,preview.width,preview.height);
							preview.posX=x;
							preview.posY=y;
						}
					}
				}
				// Own units, enemy units, enemy structures and own structures update first, then
				// hits are resolved. Shots that are no longer visible are dropped and their
				// shooting unit detached. Finished explosions are erased from the map.
				for (int i=units.size()-1;i>=0;i--)
					((Structure)units.elementAt(i)).update(delta);
				for (int i=enemyUnits.size()-1;i>=0;i--)
					((SeekingUnit)enemyUnits.elementAt(i)).update(delta);
				for (int i=enemyStructures.size()-1;i>=0;i--)
					((Infantry)enemyStructures.elementAt(i)).update(delta);
				for (int i=structures.size()-1;i>=0;i--)
					((Infantry)structures.elementAt(i)).update(delta);

				resolveProjectiles();

				for (int i=missiles.size()-1;i>=0;i--)
				{
					ImageEffect missile=(ImageEffect)missiles.elementAt(i);
					missile.update(delta);
					if (!missile.visible)
					{
						missiles.removeElement(missile);
						if (missile.parent.kind>=100)
							((Building)missile.parent).detach();
					}
				}

				for (int i=projectiles.size()-1;i>=0;i--)
				{
					ImageEffect projectile=(ImageEffect)projectiles.elementAt(i);
					projectile.update(delta);
					if (!projectile.visible)
					{
						projectiles.removeElement(projectile);
						if (projectile.parent.kind>=100)
							((Building)projectile.parent).detach();
					}
				}

				for (int i=explosions.size()-1;i>=0;i--)
				{
					AnimatedSprite explosion=(AnimatedSprite)explosions.elementAt(i);
					explosion.advance(delta);
					if (!explosion.isPlaying())
					{
						map.invalidate(explosion.posX,explosion.posY,explosion.width,explosion.height);
						explosions.removeElement(explosion);
					}
				}

				toolbar.tick(delta);
				// Flags every visible object in view for redraw in the next paint.
				invalidateRect(map.viewX,map.viewY,map.viewWidth,map.viewHeight);
			}
		}
	}

	public void run()
	{
		while (thread==Thread.currentThread())
		{
			if (mode==GAME)
			{
				// In GAME the pathfinders advance every pass (2 for enemies, 6 for own units),
				// while frames only run when more than 20 ms have passed; the 2 ms sleep keeps the
				// loop from spinning.
				if (enemyPathfinder!=null) enemyPathfinder.pump(2);
				if (pathfinder!=null) pathfinder.pump(6);
			}
			if (System.currentTimeMillis()-lastFrame>20)
			{
				lastFrame=System.currentTimeMillis();
				step(lastFrame);
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(2);
			} catch (Exception x) {}
		}
	}
	
	public void initGame()
	{
		// The thread starts before loadImages so the progress bar animates during loading. The
		// toolbar is created before STARTUP, and the map screen size excludes the 18 px toolbar.
		mode=LOADING;

		try
		{
			currentLogo=Image.createImage("/tadDeveloper.png");
			logoBackground=0xFFFFFF;
			isRepaint = true;
		} catch (Exception exception) {}

		thread=new Thread(this);
		thread.start();

		GameUtil.loadImages();
		toolbar=new UnitBar(this,0,canvas.getHeight()-18,canvas.getWidth(),18);
		mode=STARTUP;
		this.isRepaint=true;
		GameUtil.setScreenSize(canvas.getWidth(),canvas.getHeight()-18);
	}

	/**
	 * MENU mode stops unit updates in step, because those run only in GAME.
	 */
	public void pause() {mode=MENU;}
	public void stopThread()
	{
		thread = null;
	}

	private boolean checkCheatCode(int c)
	{
		boolean cheated=false;
		// Shifts the buffer left and appends the new key. After 1, 2, 9, 8, the fifth key picks an
		// action: # clears the level, * reveals the map, 6 adds 1000 money, 9 repairs the
		// selection.
		for (int i=0;i<4;i++)
			pressedMap[i]=pressedMap[i+1];
		pressedMap[4]=c;

		// cheats are entered as 1298 followed by a command key
		if ((pressedMap[0]==Canvas.KEY_NUM1)&&(pressedMap[1]==Canvas.KEY_NUM2)&&(pressedMap[2]==Canvas.KEY_NUM9)&&(pressedMap[3]==Canvas.KEY_NUM8))
		{
			switch (pressedMap[4])
			{
			case Canvas.KEY_POUND:
				timer=System.currentTimeMillis();
				showHint(texts[18],false);
				wavePending=true;
				cheated=true;
				break;
			case Canvas.KEY_STAR:
				map.revealAll();
				cheated=true;
				break;
			case Canvas.KEY_NUM6:
				money+=1000;
				cheated=true;
				break;
			case Canvas.KEY_NUM9:
				if (selection!=null) selection.health=selection.maxHealth;
				break;
			}
			if (cheated)
			{
				// The buffer is reset so the same sequence does not fire again on the next key.
				for (int i=0;i<pressedMap.length;i++)
					pressedMap[i]=0;
			}
		}
		return cheated;
	}

	public void syncOptions(boolean get)
	{
		// Items are found by label; a missing item is skipped. get=true copies checkbox states
		// into the fields, false pushes the fields into the menu.
		MenuItem lightsItem=menu.findItem(menu.menuTexts[1]);
		MenuItem vibrationItem=menu.findItem(menu.menuTexts[3]);
		MenuItem soundItem=menu.findItem(menu.menuTexts[2]);

		if (get)
		{
			if (lightsItem!=null) lightsOn=lightsItem.checked;
			if (vibrationItem!=null) vibrationOn=vibrationItem.checked;
			if (soundItem!=null) soundOn=soundItem.checked;
		} else {
			if (lightsItem!=null) lightsItem.checked=lightsOn;
			if (vibrationItem!=null) vibrationItem.checked=vibrationOn;
			if (soundItem!=null) soundItem.checked=soundOn;
		}
	}

	private void saveGame()
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();

		// Layout after the map data: world, level and levels as single bytes, then high/low byte
		// pairs for lastX, lastY, mapX, mapY and money. For example, lastX 300 is written as 1,
		// 44. Then comes a selection flag with its position, and the objects in the order ore,
		// enemy structures, complete own structures, enemy units, own units.
		int offset=map.writeMap(out,0);
		out.write(world);
		out.write(level);
		out.write(levels);
		out.write(lastX/256);
		out.write(lastX%256);
		out.write(lastY/256);
		out.write(lastY%256);
		out.write(mapX/256);
		out.write(mapX%256);
		out.write(mapY/256);
		out.write(mapY%256);
		out.write(money/256);
		out.write(money%256);

		out.write(selection!=null ? 1 : 0);
		if (selection!=null)
		{
			out.write(selection.posX/256);
			out.write(selection.posX%256);
			out.write(selection.posY/256);
			out.write(selection.posY%256);
		}

		for (int i=0;i<oreFields.size();i++)
			offset=((Infantry)oreFields.elementAt(i)).writeTo(out,offset);
		for (int i=0;i<enemyStructures.size();i++)
			offset=((Infantry)enemyStructures.elementAt(i)).writeTo(out,offset);
		for (int i=0;i<structures.size();i++)
		{
			Infantry sprite=(Infantry)structures.elementAt(i);
			// Only structures marked persistent are written, so the others are absent after a
			// load.
			if (sprite.complete)
				offset=sprite.writeTo(out,offset);
		}

		for (int i=0;i<enemyUnits.size();i++)
			offset=((Building)enemyUnits.elementAt(i)).writeTo(out,offset);
		for (int i=0;i<units.size();i++)
			offset=((Building)units.elementAt(i)).writeTo(out,offset);

		GameUtil.saveRecord("SAVE",1,out.toByteArray());
		try {out.close();} catch (Exception x) {}
		out=null;
		System.gc();
	}
	
	private void loadGame()
	{
		int offset=0;
		int lastx=0,lasty=0;
		boolean selectionSaved;

		mode=GAME_LOADING;
		canvas.repaint();
		canvas.serviceRepaints();
		clearWorld();

		initMap();

		byte[] data=GameUtil.loadRecord("SAVE",1);
		offset=map.restoreState(data,offset);

		// toUnsigned turns each signed byte back into 0..255, so the pair 1, 44 rebuilds 300.
		world=GameUtil.toUnsigned(data[offset++]);
		level=GameUtil.toUnsigned(data[offset++]);
		levels=GameUtil.toUnsigned(data[offset++]);

		lastX=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
		lastY=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
		mapX=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
		mapY=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);

		money=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);

		selectionSaved=data[offset++]==1;
		if (selectionSaved)
		{
			lastx=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
			lasty=GameUtil.toUnsigned(data[offset++])*256+GameUtil.toUnsigned(data[offset++]);
			selection=findObjectAt(units,structures,lastx,lasty);
		}

		// Each object starts with its kind byte; Unit.create builds it and readExtra advances
		// offset. Reading stops once fewer than two bytes remain.
		while (offset<data.length-1)
		{
			Unit obj=Unit.create(GameUtil.toUnsigned(data[offset]));
			obj.owner=this;
			offset=obj.readExtra(data,offset);
			if (obj.kind==5) oreFields.addElement(obj);
			else if (obj.kind<100)
			{
				if (((Infantry)obj).enemy)
					enemyStructures.addElement(obj);
				else
				{
					structures.addElement(obj);
					if (obj.selectable) selection=obj;
				}
			}
			else if (obj.kind==100)
				enemyUnits.addElement(obj);
			else
			{
				units.addElement(obj);
				if (obj.selectable) selection=obj;
			}
		}
		// The selection saved by position replaces any selectable object picked during the loop
		// above.
		if (selectionSaved)
		{
			selection=findObjectAt(units,structures,lastx,lasty);
			toolbar.setUnit(selection);
		}

		view=0;
		// GAME is set last so step and paint see the restored world only once it is complete.
		mode=GAME;
	}
}
