/*
 * Draws and drives the command bar along the bottom of the map for the selected unit. setUnit
 * loads the unit's command codes, and next, previous and pressAt move the selection. paint draws
 * up to three icons from a scrolling window, plus the player's money and a text hint above the
 * bar. The bar body is repainted only while dirty is set. The hint is drawn on every paint until
 * tick hides it two seconds after the last interaction.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UnitBar at the bottom of screen.
 */
public class UnitBar {
	private GameScreen game;
    public int left, top, width, height;
	/**
	 * Index into codes of the highlighted command.
	 */
	private int selected;
    /**
     * Index into codes of the leftmost of the three visible slots. It is kept so that selected
     * stays between scroll and scroll+2.
     */
    private int scroll;
    public boolean dirty;
    private boolean hintVisible;
    private long lastTouch;

    /**
     * Set when the screen has room for the money text beside three icon slots.
     */
    private boolean wide = false;
    
	private Unit unit;
	private int[] codes;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public UnitBar(GameScreen game, int left, int top, int width, int height) {
		this.game = game;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		selected = 0;
        scroll = 0;
		codes = null;
		unit = null;
        // For example, with halfTileWidth 16 the threshold is 3*17+45 = 96, so screens wider than
        // 96 pixels count as wide.
        wide = game.canvas.getWidth() > 3 * (GameUtil.halfTileWidth + 1) + 45;
        dirty = true;
	}
	
	public int selectedCode() {
        // Returns -1 while no unit is set.
        if (codes == null) return -1;
        return codes[selected];
    }
	
	public void paint(Graphics g) {
        // The hint sits above the bar, outside the dirty check. It is drawn twice: first dark and
        // shifted one pixel, then white, which gives a drop shadow.
        if (codes!=null && hintVisible) {
        	String text = hintText();
        	// Skips drawing when hintText returned its empty literal.
        	if (text!="") {
        		g.setClip(left, top - font.getHeight() - 1, width, font.getHeight() + 1);
        		g.setFont(font);
        		g.setColor(0x404040);
        		g.drawString(text, left + 3, top - font.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        		g.setColor(0xFFFFFF);
        		g.drawString(text, left + 2, top - 1 - font.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        	}
        }
		// The bar body below is repainted only when dirty. The flag is cleared before painting.
		if (!dirty) return;
		else dirty = false;
		
		// Background
		g.setClip(left, top, width, height);
		g.setColor(0x980000);
		g.fillRect(left, top, width, height);
		g.setColor(0xFF0000);
		g.drawLine(left, top, left + width, top);
		
		// Codes
		if (codes!=null) {
			// At most three slots are drawn, starting at codes[scroll]. Slot i starts at left +
			// i*(halfTileWidth+1) + 1; with halfTileWidth 16, slot 2 starts at left+35.
			for (int i = 0; i < (3<=codes.length?3:codes.length); i++) {
				// source offset of the icon for each action code
				int srcTop = 0, srcLeft = 0;
                Image icon = GameUtil.actionIcons;
				// Each code maps to a column of the actionIcons strip, where every column is
				// halfTileWidth wide. Codes 6 to 9 instead use the second column of unitsImage, at
				// a row that depends on the code.
				switch (codes[i + scroll]) {
					case 0: 	srcLeft =  0; break;
					case 1: 	srcLeft =  GameUtil.halfTileWidth; break;
					case 2: 	srcLeft =  2 * GameUtil.halfTileWidth; break;
					case 3: 	srcLeft =  3 * GameUtil.halfTileWidth; break;
					case 4: 	srcLeft =  4 * GameUtil.halfTileWidth; break;
					case 5: 	srcLeft =  7 * GameUtil.halfTileWidth; break;
					case 6: 	icon = GameUtil.unitsImage; srcLeft = GameUtil.halfTileWidth; srcTop = 4 * GameUtil.halfTileWidth; break;
					case 7: 	icon = GameUtil.unitsImage; srcLeft = GameUtil.halfTileWidth; srcTop = 1 * GameUtil.halfTileWidth; break;
					case 8: 	icon = GameUtil.unitsImage; srcLeft = GameUtil.halfTileWidth; srcTop = 2 * GameUtil.halfTileWidth; break;
					case 9: 	icon = GameUtil.unitsImage; srcLeft = GameUtil.halfTileWidth; srcTop = 3 * GameUtil.halfTileWidth; break;
					case 10: 	srcLeft = 10 * GameUtil.halfTileWidth; break;
					case 50: 	srcLeft =  5 * GameUtil.halfTileWidth; break;
					case 51: 	srcLeft =  6 * GameUtil.halfTileWidth; break;
					case 52: 	srcLeft =  7 * GameUtil.halfTileWidth; break;
					case 53: 	srcLeft =  8 * GameUtil.halfTileWidth; break;
					case 54: 	srcLeft =  4 * GameUtil.halfTileWidth; break;
				}
				
				// draw
				int color = 0xEEBB22;
				if(i + scroll == selected) {
					color = 0xEEBB22;
				}
				g.setClip(left + i * (GameUtil.halfTileWidth + 1) + 1, top + 2, GameUtil.halfTileWidth, GameUtil.halfTileWidth);
				g.setColor(color);
				g.fillRect(left + i * (GameUtil.halfTileWidth + 1) + 1, top + 2, GameUtil.halfTileWidth, GameUtil.halfTileWidth);
				// The whole sheet is drawn shifted back by the source offset and clipped to the
				// slot, so only the chosen icon shows.
				g.drawImage(icon, left + i * (GameUtil.halfTileWidth + 1) + 1 - srcLeft, top + 2 - srcTop, Graphics.LEFT | Graphics.TOP);
				if(i + scroll != selected) {
					// Unselected slots get the overlay from column 9 of actionIcons drawn over
					// them.
					g.drawImage(GameUtil.actionIcons, left + i * (GameUtil.halfTileWidth + 1) + 1 - 9*GameUtil.halfTileWidth, top + 2, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
        g.setClip(left, top, width, height);
		// The money is padded to five places and right-aligned 2 pixels inside the bar's right
		// edge.
		if (wide || unit == null) {
			g.setColor(0xD0D0D0);
			g.setFont(font);
			String money = GameUtil.padNumber(game.money,5);
			g.drawString(money, left + width - font.stringWidth(money) - 2,
	                top + 5, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Maps the selected code to an entry of game.texts. Codes with no entry give "".
	 */
	private String hintText() {
		if(codes==null || selected==-1) return "";
		String text="";
		switch (codes[selected]) {
		case 0: 		text = game.texts[1]; break;
		case 1: 		text = game.texts[2]; break;
		case 2: 		text = game.texts[4]; break;
		case 3: 		text = game.texts[3]; break;
		case 4: 		text = game.texts[5]; break;
		case 5: 		text = game.texts[0]; break;
		case 6: 		text = game.texts[9]; break;
		case 7: 		text = game.texts[10]; break;
		case 8: 		text = game.texts[11]; break;
		case 9: 		text = game.texts[12]; break;
		case 10: 		text = game.texts[13]; break;
		case 50: 		text = game.texts[6]; break;
		case 51: 		text = game.texts[7]; break;
		case 52: 		text = game.texts[0]; break;
		case 53: 		text = game.texts[8]; break;
		case 54: 		text = game.texts[5]; break;
		}	return text;
	}

    public void setUnit(Unit unit) {
		this.unit = unit;
        if(unit!=null) {
        	// Kinds below 100 are read as Infantry and take getCommands. All other kinds take
        	// Structure's allowedCommands.
        	if(unit.kind<100){
        		codes = ((Infantry)unit).getCommands();
        	} else {
        		codes = ((Structure)unit).allowedCommands;        		
        	}
        } else codes = null;
		selected = 0;
        scroll = 0;
        // The map can still be null here. The call redraws the 15-pixel strip at the bottom of the
        // view.
        if(game.map!=null)
        	game.map.invalidate(game.map.viewX, game.map.viewY + game.map.viewHeight - 15, width, 15);
        dirty = true;
        hintVisible = true;
        lastTouch = System.currentTimeMillis();
	}

	public void next() {
		if(codes==null) return;
		// The selection stops at the last code and does not wrap. For example, with five codes and
		// scroll 0, moving the selection from 2 to 3 sets scroll to 1.
		if (selected < codes.length -1) {
            selected++;
            if (selected - scroll > 2) scroll++;
        }
		game.map.invalidate(game.map.viewX, game.map.viewY + game.map.viewHeight - 15, width, 15);
        dirty = true;
        hintVisible = true;
        lastTouch = System.currentTimeMillis();
	}
	
	public void previous() {
		if(codes==null) return;
		if (selected > 0) {
			selected--;
			// Moving left past the first visible slot pulls the window back by one.
			if (selected < scroll) scroll--;
		}
		game.map.invalidate(game.map.viewX, game.map.viewY + game.map.viewHeight - 15, width, 15);
        dirty = true;
        hintVisible = true;
        lastTouch = System.currentTimeMillis();
	}
	
	public boolean pressAt(int x, int y) {
        // Returns false when there is no unit, when the tap is right of the third slot, or when it
        // is above the bar.
        if(unit==null || x > 3 * (GameUtil.halfTileWidth + 1) + 1 || y < top) return false;
        // Slot index from the tap, plus scroll, gives the code index; a slot with no code takes no
        // tap.
        int slot = (x - left - 1) / (GameUtil.halfTileWidth + 1) + scroll;
        if (slot >= codes.length) return false;
        selected = slot;
        // Tapping the first visible slot scrolls back one. Tapping the third scrolls forward one
        // if more codes follow, so the neighbouring commands stay reachable.
        if(selected == scroll && scroll > 0) scroll--;
        else if(selected == scroll + 3 - 1 && scroll + 3 - 1 < codes.length - 1) scroll++;

        dirty = true;
        hintVisible = true;
        lastTouch = System.currentTimeMillis();
        return true;
	}

    public void tick(long time) {
        if(codes==null || !hintVisible) return;
        // 2000 ms after the last interaction, the hint is hidden and the map area under it is
        // invalidated so the text is erased.
        if (time - lastTouch > 2000) {
            lastTouch = 0;
            hintVisible = false;
            game.map.invalidate(game.map.viewX, game.map.viewY + game.map.viewHeight - font.getHeight() - 1, game.map.viewWidth, font.getHeight());
        }
    }

}
